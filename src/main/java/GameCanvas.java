/*
 * Shows a splash image on a blue screen with a progress bar while a worker thread loads the
 * program's images. The first paint starts run() on a new thread. run() fills
 * WeatherCanvas.imageCache and builds the shared UiDrawing images and font metrics, calling tick()
 * after each stage so that paint can show tickCount out of progressMax. When run() ends, normally
 * or after a failed load, it sets splashDone and calls ClimateControl.loadSettings, so the MIDlet
 * must be a ClimateControl.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Класс-загрузчик, отображающий загрузку фоновых и шрифтовых изображений.
// Реализует Runnable для отдельного потока начальной загрузки.
public class GameCanvas extends Canvas implements Runnable
{
    private MIDlet midlet;
    Thread loaderThread;
    
    int tickCount;
    int progressMax;
    
    int loadedSteps;
    int totalSteps;
    
    static int numColors;
    static int panelsPerPage;
    
    String statusText;
    
    int width;
    int height;
    
    boolean loaded;
    boolean splashDone;
    boolean firstPaint;
    
    static Image splashImage;
    String currentName;
    
    public GameCanvas(MIDlet midlet)
    {
        tickCount = 0;
        // 18 equals the ticks run() makes when every load succeeds: 14 sprite images, then the
        // arrow, font, bar and digit stages, so the bar ends at 100%.
        progressMax = 18;
        totalSteps = 0;
        
        width = getWidth();
        height = getHeight();
        
        loaded = false;
        splashDone = false;
        firstPaint = true;
        
        this.midlet = midlet;
        
        // UiDrawing takes its screen size from these statics, so they must be set before any of
        // its helpers draw.
        UiDrawing.screenWidth = width;
        UiDrawing.screenHeight = height;
        
        try
        {
            // A missing or unreadable splash is ignored here, and splashImage keeps whatever value
            // it already held.
            splashImage = Image.createImage("/res/splash.png");
        }
        catch (Exception e)
        {
        }
        
        // This count decides both whether run() builds UiDrawing.shadeImage and whether
        // drawInfoPanel draws it.
        numColors = Display.getDisplay(midlet).numColors();
        
        // Counts whole 58-pixel units after a 14-pixel margin; a 176-pixel-wide screen gives (176
        // - 14) / 58 = 2.
        panelsPerPage = (width - 14) / 58;
    }
    
    public void tick()
    {
        tickCount += 1;
        // Called from the loader thread; serviceRepaints waits until paint has run, so each stage
        // is drawn before the next one starts loading.
        this.repaint();
        serviceRepaints();
    }
    
    protected void paint(Graphics g)
    {
        if (firstPaint) 
        {
            // The flag is cleared before the thread starts, so later repaints never start a second
            // loader.
            firstPaint = false;

            if (!loaded) 
            {
                loaderThread = new Thread(this);
                loaderThread.start();
            }
        }

        g.setColor(0, 0, 255);
        g.fillRect(0, 0, width, height);
        
        g.drawImage(splashImage, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);

        // Once loaded is set, the bar is labelled with statusText and driven by loadedSteps and
        // totalSteps instead of the tick count.
        if (loaded)
            UiDrawing.drawProgressBar(g, 0, height - 13, width - 1, height - 1, 
                                        loadedSteps, totalSteps, true, statusText);

        // After 9 of 18 ticks the bar is half full and reads 50%; once splashDone is set, only the
        // splash image is drawn.
        if (!splashDone && !loaded)
            UiDrawing.drawProgressBar(g, 0, height - 13, width - 1, height - 1, 
                                        progressMax, tickCount, false, null);
    }
    
    protected void keyPressed(int keyCode)
    {
        // The exit key has no effect until loaded is set; after that it cancels the MIDlet's
        // downloadScreen.
        if (loaded && keyCode == WeatherCanvas.keyCodeOf("exit"))
        {
            ((ClimateControl) this.midlet).downloadScreen.cancel();
        }
    }
    
    /**
     * Fills columns x1 to x2 - 1, where x2 arrives in the parameter named width, with each column
     * running from y1 to y2. Colours use fixed point scaled by 10000 so that small per-column
     * steps are not lost: over 54 columns red falls by 760000 / 54 = 14074 per column and ends at
     * 180. An x2 equal to x1 divides by zero.
     */
    static void drawGradientBar(Graphics g, int x1, int y1, int width, int y2, 
            int startR, int startG, int startB, 
            int endR, int endG, int endB) 
    {
        int accScale = 10000;
        width -= x1;
        
        int accR = startR * accScale;
        int accG = startG * accScale;
        int accB = startB * accScale;
        
        int dR = (endR - startR) * accScale / width;
        int dG = (endG - startG) * accScale / width;
        int dB = (endB - startB) * accScale / width;

        for (int idx = 0; idx < width; idx++) 
        {
            g.setColor(accR / accScale, accG / accScale, accB / accScale);
            g.drawLine(x1 + idx, y1, x1 + idx, y2);
            
            accR += dR;
            accG += dG;
            accB += dB;
        }

    }

    public void run() 
    {
        try 
        {
            for (int id = 0; id < 14; id++)
             {
                // Ids 0 to 13 become the hex names 0 to 9 and a to d, used both as the resource
                // file names and as the imageCache keys.
                currentName = Integer.toHexString(id);
                WeatherCanvas.imageCache.put(currentName, 
                        Image.createImage("/res/" + currentName + ".png"));
                
                tick();
             }
        
            UiDrawing.arrowImage = Image.createImage("/res/arrow.png");
            tick();
            UiDrawing.fontImage = Image.createImage("/res/font.png");
            // The font sheet is a 16 by 14 grid of glyph cells, so dividing the sheet gives the
            // size of one cell.
            UiDrawing.charWidth = UiDrawing.fontImage.getWidth() / 16;
            UiDrawing.charHeight = UiDrawing.fontImage.getHeight() / 14;
            tick();
            // Built once: light top and left edges, dark bottom and right edges, a gradient over
            // the rightmost 54 columns and a solid fill over the rest.
            UiDrawing.barImage = Image.createImage(width, 14);
            Graphics bg = UiDrawing.barImage.getGraphics();
            bg.setColor(255, 239, 189);
            bg.drawLine(0, 0, width, 0);
            bg.drawLine(0, 0, 0, 13);
            bg.setColor(132, 107, 0);
            bg.drawLine(1, 13, width, 13);
            bg.drawLine(width - 1, 1, width - 1, 13);
            drawGradientBar(bg, width - 55, 1, width - 1, 12, 255, 204, 0, 179, 143, 3);
            bg.setColor(255, 204, 0);
            // Drawn after the gradient, so the solid part covers the gradient's first columns.
            bg.fillRect(1, 1, width - 54, 12);
            if (numColors > 65535) 
            {
                UiDrawing.shadeImage = Image.createImage(width / 2, 12);
                drawGradientBar(UiDrawing.shadeImage.getGraphics(), 0, 0, width / 2, 12, 252, 175, 90, 225, 220, 170);
            }
            tick();
        
            for(int id = 0; id < 4; id++) 
            {
                UiDrawing.digitImages[id] = Image.createImage("/res/h" + String.valueOf(id) + ".png");
            }
            tick();
            
        }               
        catch(Exception ex)
        {
            // Any failure skips the remaining stages, so the bar stops short of 100% and the later
            // UiDrawing images stay unset; the code below runs anyway.
            System.out.println("ебом!");
        }

        
        // Set whether or not loading succeeded, which hides the tick-driven bar on the next paint.
        this.splashDone = true;
        
        ((ClimateControl)midlet).loadSettings();

        loaderThread = null;
    }
}
