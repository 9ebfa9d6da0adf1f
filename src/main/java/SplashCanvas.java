/*
 * Shows a start-up screen while a loader thread creates every image the app draws with and fills
 * the static fields of ScreenRenderer and ForecastCanvas. The constructor records the screen size
 * in ScreenRenderer before constructing it, because that constructor reads the height. The first
 * paint starts run on a thread of priority 7. run calls advanceStep after each stage, and its
 * synchronous repaint moves the bar. Finally run sets loadDone so that paint passes control to the
 * MIDlet's startNavigation.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas
        extends Canvas
        implements Runnable {

    MIDlet midlet;
    Thread loaderThread;

    int stepCount = 0;
    /**
     * Matches the advanceStep calls in run: the splash image, 14 numbered images, the arrow, the
     * font, the title bar, the h icons, the settings and the resources give 21.
     */
    int progressTotal = 21;
    int frameCounter;

    static int colorCount;
    static int panelsPerPage;

    int screenWidth;
    int screenHeight;

    boolean needsStart;
    boolean loadDone;
    static Image splashImage;
    String resourceKey;

    public SplashCanvas(MIDlet midlet) {
        loadDone = false;
        needsStart = true;
        screenWidth = getWidth();
        screenHeight = getHeight();
        this.midlet = midlet;
        ScreenRenderer.screenWidth = screenWidth;
        ScreenRenderer.screenHeight = screenHeight;
        new ScreenRenderer();
        colorCount = Display.getDisplay(midlet).numColors();
        // Counts the 58-pixel panels that fit beside a 14-pixel margin: a 176-wide screen gives
        // 162/58 = 2.
        panelsPerPage = (screenWidth - 14) / 58;
    }

    public void advanceStep() {
        stepCount++;
        repaint();
        serviceRepaints();
        System.gc();
    }

    protected void paint(Graphics graphics) {
        if (needsStart) {
            needsStart = false;
            loaderThread = new Thread(this);
            loaderThread.setPriority(7);
            loaderThread.start();
        }
        if (loadDone) {
            ((ClimateControl) midlet).startNavigation();
            loaderThread = null;
        }
        graphics.setColor(0, 0, 255);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // splashImage stays null until run loads it, so earlier paints draw only the background
        // and the bar.
        if (splashImage != null) { graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER); }
        ScreenRenderer.drawProgressBar(graphics, 0, screenHeight - 13, screenWidth - 1, screenHeight - 1, progressTotal, stepCount, false, null);
    }

    // horizontal gradient, colour components kept in fixed point
    static void drawGradientBar(Graphics graphics, int x1, int y1, int x2, int y2, int red1, int green1, int blue1, int red2, int green2, int blue2) {
        int scale = 10000;
        int width = x2 - x1;
        int red = red1 * scale;
        int green = green1 * scale;
        int blue = blue1 * scale;
        // Per-column change is scaled by 10000 so small fractions survive integer division: red
        // going from 255 to 179 over 54 columns steps by -14074 and ends near 179.
        int redStep = (red2 - red1) * scale / width;
        int greenStep = (green2 - green1) * scale / width;
        int blueStep = (blue2 - blue1) * scale / width;
        
        for(int i = 0; i < width; ++i) {
            graphics.setColor(red / scale, green / scale, blue / scale);
            graphics.drawLine(x1 + i, y1, x1 + i, y2);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }

    }


    public void run() {
        try {
            ClimateControl ctrl = (ClimateControl) midlet;
            ClimateControl.loadStarted = true;

            splashImage = Image.createImage("/res/splash.png");
            advanceStep();

            for(int i = 0; i < 14; i++) {
                // Image names are the hex digits 0 to d.
                resourceKey = Integer.toHexString(i);
                ForecastCanvas.imageCache.put(resourceKey, Image.createImage("/res/" + resourceKey + ".png"));
                advanceStep();
            }
            ForecastCanvas.sampleImage = (Image) ForecastCanvas.imageCache.get("1");
            ForecastCanvas.running = ForecastCanvas.sampleImage.getHeight() > 32;

            ScreenRenderer.arrowImage = Image.createImage("/res/arrow.png");
            advanceStep();

            ScreenRenderer.fontImage = Image.createImage("/res/font.png");
            ScreenRenderer.charWidth = ScreenRenderer.fontImage.getWidth() / 16;
            // The font image holds 16 columns and 14 rows of glyphs, covering codes 32 to 255,
            // which is the grid drawGlyph reads.
            ScreenRenderer.charHeight = ScreenRenderer.fontImage.getHeight() / 14;
            advanceStep();

            ScreenRenderer.titleBarImage = Image.createImage(screenWidth, 14);
            Graphics graphics = ScreenRenderer.titleBarImage.getGraphics();
            graphics.setColor(255, 239, 189);
            graphics.drawLine(0, 0, screenWidth, 0);
            graphics.drawLine(0, 0, 0, 13);
            graphics.setColor(132, 107, 0);
            graphics.drawLine(1, 13, screenWidth, 13);
            graphics.drawLine(screenWidth - 1, 1, screenWidth - 1, 13);
            // The right 54 columns get a gradient and the rest a flat fill of the gradient's start
            // colour, inside a two-tone border.
            drawGradientBar(graphics, screenWidth - 55, 1, screenWidth - 1, 12, 255, 204, 0, 179, 143, 3);
            graphics.setColor(255, 204, 0);
            graphics.fillRect(1, 1, screenWidth - 54, 12);
            if (colorCount > 65535) {
                ScreenRenderer.shadeImage = Image.createImage(screenWidth / 2, 12);
                drawGradientBar(ScreenRenderer.shadeImage.getGraphics(), 0, 0, screenWidth / 2, 12, 252, 175, 90, 225, 220, 170);
            }
            advanceStep();

            for(int i = 0; i < 4; ++i) ScreenRenderer.icons[i] = Image.createImage("/res/h" + String.valueOf(i) + ".png");
            advanceStep();

            ctrl.loadSettings();
            advanceStep();

            ctrl.loadResources();
            advanceStep();

        } catch (Exception e) {
            // Any exception ends loading early, but loadDone is still set below, so navigation
            // starts with whatever was loaded.
            System.out.println("ебом!");
        }
        
        loadDone = true;
        repaint();

    }

}
