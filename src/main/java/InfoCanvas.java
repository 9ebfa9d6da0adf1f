/*
 * Shows either an about-and-memory screen or a wrapped error message, chosen by setState before
 * the canvas is painted. The constructor fills the storage figures of the info lines once.
 * drawInfo adds the version on its first call and refreshes free memory on every paint. Key
 * handling scrolls the info lines, or returns to the main screen through the ClimateControl midlet
 * from either mode.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class InfoCanvas extends Canvas {
	private MIDlet midlet;

	int width = getWidth();
	int height = getHeight();
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	int fontHeight = font.getHeight();
	Image logoIcon;
	boolean showInfo;
	boolean firstPaint = true;

	Runtime runtime = Runtime.getRuntime();

	long lastKeyTime;
	static String version = "0.6.1";
	String messageText = "";
	RecordStoreHandle recordStore;
	int usedBytes;
	int scrollOffset = 0;
	int topY;
	
	String errorTitle = ResourceStrings.errorLabel + "!";
	String title = "Climate     Control";
String[] infoLines = {
		"Версия: ", "Авторы:",
		"(C) First Author", "author1.example",
		"(C) Second Author", "author2.example",
		"Инструкция:", "climate.author2.example",
		"E-Mail:", "climate@author2.example",
		"Занято в хранилище", "",
		"Всего в хранилище", "",
		"Всего памяти:", String.valueOf(runtime.totalMemory()),
		"Свободно:", "" };

	/**
	 * Sums getStoreSize(false) over every record store on the device. An exception from any store
	 * ends the loop, and the total so far is still shown.
	 */
	public InfoCanvas(MIDlet midlet) {
		this.midlet = midlet;
		try {
			String[] recordStores = RecordStore.listRecordStores();
			for (int i = 0; i < recordStores.length; i++) {
				recordStore = new RecordStoreHandle(recordStores[i]);
				usedBytes += recordStore.getStoreSize(false);
				recordStore.close();
			}
		} catch (Exception e) {
		}
		infoLines[11] = String.valueOf(usedBytes);
		// The "climate" store is opened again on its own and measured with getStoreSize(true),
		// which fills the line after "Всего в хранилище".
		recordStore = new RecordStoreHandle("climate");
		infoLines[13] = String.valueOf(recordStore.getStoreSize(true));
		recordStore.close();

		try {
			logoIcon = Image.createImage("/res/icon.png");
		} catch (Exception e) {
		}
	}

	/**
	 * A state of true selects the info screen and false selects the error message. The offset is
	 * the starting scroll, counted in lines.
	 */
	public void setState(boolean state, int offset, String text) {
		showInfo = state;
		scrollOffset = offset;
		messageText = text;
	}

	void drawInfo(Graphics g) {
		g.setClip(0, 14, width, height);
		g.setColor(0x0000FF);
		g.setFont(font);
		// The flag keeps the version from being appended again on later repaints.
		if (firstPaint) {
			infoLines[0] = infoLines[0] + version;
		}
		firstPaint = false;
		infoLines[17] = String.valueOf(runtime.freeMemory());
		// The 18 lines are centred in the space below the title bar, but never start above y = 24.
		// Example: a height of 160 and a fontHeight of 12 give 216 pixels of text for 144 pixels
		// of space. The spare is then -36, so topY is 24 and the rest is reached by scrolling.
		int infoHeight = fontHeight * 18;
		int topSpace = height - 16;
		int spare = (topSpace - infoHeight) / 2;
		topY = spare < 0 ? 24 : 24 + spare;
		for (int i = 0; i < 18; i++) {
			g.drawString(infoLines[i], width / 2, topY
					+ fontHeight * (i - scrollOffset), Graphics.BASELINE
					| Graphics.HCENTER);
		}
		// title bar
		g.setClip(0, 0, width, 14);
		g.drawImage(ScreenRenderer.titleBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		ScreenRenderer.drawText(g, title, ScreenRenderer
				.centerOffset(title), 3);
		// The clip limits the logo to a 16 by 12 box centred in the title bar.
		g.setClip(width / 2 - 8, 1, 16, 12);
		g.drawImage(logoIcon, width / 2 - 8, -1, Graphics.TOP | Graphics.LEFT);
	}

	void drawMessage(Graphics g) {
		// light red title bar with the error title
		g.setClip(0, 0, width, 14);
		g.setColor(255, 200, 200);
		g.fillRect(0, 0, width, 14);
		ScreenRenderer.drawText(g, errorTitle, ScreenRenderer
				.centerOffset(errorTitle), 3);
		g.setClip(0, 14, width, height);
		int rowCount = 0;
		// Each row holds the screen width in characters minus two. Example: a width of 128 and a
		// charWidth of 6 give 19 characters, so a 45-character message is drawn as rows of 19, 19
		// and 7.
		int rowLength = (width / ScreenRenderer.charWidth) - 2;
		int length = messageText.length();
		for (int i = 0; i < length; i += rowLength) {
			int rUsed = rowLength;
			if (i + rowLength >= length)
				rUsed = length - i;
			ScreenRenderer.drawText(g, messageText.substring(i, i + rUsed),
					ScreenRenderer.charWidth, 17 + (ScreenRenderer.charHeight + 2) * rowCount);
			rowCount++;
		}
	}

	protected void paint(Graphics g) {
		// white background
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		if (showInfo) {
			drawInfo(g);
		} else {
			drawMessage(g);
		}
	}

	protected void keyRepeated(int keycode) {
		// Repeats within 100 ms of the last scroll step are dropped.
		if (System.currentTimeMillis() - lastKeyTime <= 100) {
			return;
		}
		handleKey(keycode);
	}

	protected void keyPressed(int keycode) {
		handleKey(keycode);
	}

	void handleKey(int keyCode) {
		if (showInfo) {
			if (keyCode == this.getKeyCode(UP) && scrollOffset != 0) {
				lastKeyTime = System.currentTimeMillis();
				scrollOffset--;
				this.repaint(0, 14, width, height);
			}
			// Scrolling down is allowed only when the 18 lines are taller than the screen, and it
			// stops once the offset reaches fontHeight + 2 lines.
			if (keyCode == this.getKeyCode(DOWN)
					&& scrollOffset < fontHeight + 2 && height < fontHeight * 18) {
				lastKeyTime = System.currentTimeMillis();
				scrollOffset++;
				this.repaint(0, 14, width, height);
			}
			// Key code -12 returns to the main screen, as the exit key does.
			if(keyCode==-12||keyCode==ForecastCanvas.keyCodeFor("exit")) {
				((ClimateControl)midlet).openMainScreen();
			}
		} else {
			// In message mode any nonzero key dismisses the error.
			if (keyCode != 0) {
				((ClimateControl)midlet).openMainScreen();
			}
		}
	}
}
