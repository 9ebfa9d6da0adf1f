import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Shows a forecast record as pages of entries. PreloadThread renders the pages into offscreen
 * images, and the worker thread (run) repaints to animate the weather icons.
 */
public class ForecastCanvas extends Canvas implements Runnable {
	private MIDlet midlet;
	private Thread worker;

	int pageIndex = 0;
	int pageStartIndex = 0;
	int currentIndex = 0;
	int savedCounter;
	int canvasWidth = getWidth();
	int canvasHeight = getHeight();
	int baseIndex;
	int entryCount;
	int lastPage;
	int dateFormat;
	int daysFromToday;
	int itemsPerPage;
	
	long lastKeyTime;

	boolean isPaged = true;
	boolean firstPreload = true;
	static boolean running;
	static boolean loading;
	boolean pageReady = false;
	boolean cancelRequested = false;
	boolean loadingDone = false;

	static Image sampleImage;

	String dateLabel;
	String windDirection;
	String dateText;

	// fields of the current weather record
	String temperatureText;
	String pressureText;
	String windIndex;
	String windSpeed;
	String humidityText;
	String weatherCode;

	String dataRecord;
	String titleText = "";
	String[] relativeDayNames = ResourceStrings.relativeDayNames;
	String[] windNames = ResourceStrings.windDirectionNames;
	String[] dayPartNames = ResourceStrings.dayPartNames;
	String[] pageKeys;

	static Hashtable imageCache = new Hashtable();
	static Hashtable keyCodes = new Hashtable(); // key codes by key name

	Image currentPage;
	Image pageImages[];
	final static int CELL_WIDTH = 26;
	final static int CELL_HEIGHT = 32;
	int frameDelayMs = 150;
	int iconY = 58;

	public ForecastCanvas(MIDlet midlet) {
		// Started only once, by PreloadThread when the first page is ready; the firstPreload flag
		// guards it because a Thread can be started only once.
		worker = new Thread(this);
		worker.setPriority(Thread.MIN_PRIORITY);
		this.midlet = midlet;
	}

	/**
	 * Record layout: five characters parsed as day and month, one digit for baseIndex, then one
	 * 26-character entry per day part. A length of 110 gives (110 - 6) / 26 = 4 entries.
	 */
	void loadData(String data, boolean paged, int dateFormat,
			String title, int perPage) {
		dataRecord = data;
		titleText = title;
		isPaged = paged;
		this.dateFormat = dateFormat;
		System.gc();

		loading = true;
		loadingDone = false;
		if (paged) {
			// A perPage of 0 falls back to SplashCanvas.panelsPerPage.
			itemsPerPage = perPage == 0 ? SplashCanvas.panelsPerPage : perPage;
			entryCount = (data.length() - 6) / CELL_WIDTH;
			pageImages = new Image[entryCount];
			pageKeys = new String[entryCount];
			dateText = data.substring(0, 5);
			baseIndex = Integer.parseInt(data.substring(5, 6));
			// The five characters are dd.mm, with no year.
			daysFromToday = new DateUtil().daysToNearest(dateText);
			pageIndex = 0;
			new PreloadThread(this);
		} else {
			loading = false;
			loadingDone = true;
		repaint();
		}
		}

	// builds the page images in the background
	private static class PreloadThread extends Thread {
		private final ForecastCanvas owner;

		public PreloadThread(ForecastCanvas canvas) {
			owner = canvas;
			start();
			setPriority(MIN_PRIORITY);
		}

		public void run() {
			int page = 0;
			owner.lastPage = page;
			// The inner loop leaves currentIndex on the last entry of the page just drawn. It
			// starts at -1, so a single entry gets its page too.
			for (owner.currentIndex = -1; owner.currentIndex + 1 < owner.entryCount;) {
				// Cleared at the start of each page, so a cancel takes effect only after the page
				// being drawn is finished.
				owner.cancelRequested = false;
				Image pageImage = owner.pageImages[page];
				if (pageImage == null) {
					pageImage = Image
							.createImage(owner.canvasWidth,
									owner.canvasHeight);
					owner.pageImages[page] = pageImage;
				}
				Graphics pageGraphics = pageImage.getGraphics();

				pageGraphics.setColor(0xFFFFFF);
				pageGraphics.fillRect(0, 0, owner.canvasWidth,
						owner.canvasHeight);
				// Entries are drawn below the 14-pixel title strip.
				pageGraphics.setClip(0, 14,
						owner.canvasWidth, owner.canvasHeight);
				owner.pageStartIndex = page * owner.itemsPerPage;
				// Each entry takes 58 pixels of height; paint uses the same step for the icons.
				for (int linesOnPage = 0; linesOnPage < owner.itemsPerPage; linesOnPage++) {
					owner.currentIndex = owner.pageStartIndex + linesOnPage;
					if (owner.currentIndex < owner.entryCount) {
						owner.parseDayRecord(owner.currentIndex);
						// Indexed by entry, not by page. paint uses the weather code stored here
						// as its imageCache key.
						owner.pageKeys[owner.currentIndex] = owner.weatherCode;
						ScreenRenderer.drawInfoPanel(pageGraphics, owner.dateLabel,
								owner.temperatureText, owner.humidityText, owner.windDirection,
								owner.windSpeed, owner.pressureText, linesOnPage
										* 58);
					}
				}
				ScreenRenderer.drawTitleBar(pageGraphics, owner.pageStartIndex,
						owner.currentIndex, owner.entryCount, owner.titleText);

				if (owner.cancelRequested) {
					break;
				}

				// first page ready: start the animation and show the forecast
				if (owner.pageImages[0] != null && page == 0) {
					owner.pageReady = true;
					// Runs once, for page 0. It starts the animation and, if still loading,
					// shows the forecast screen. Clearing loading lets paint show pages instead of
					// the splash.
					if (owner.firstPreload) {
						owner.worker.start();
					}
					owner.firstPreload = false;
					
					Thread.yield();
					if (loading) {
						((ClimateControl) owner.midlet).showForecastScreen();
					}
					loading = false;
				}
				// Limits the right key to pages that are already rendered.
				owner.lastPage = page;
				page++;
			}
			// Releases the wait loops in handleKey and openForecast.
			owner.loadingDone = true;
			System.gc();
		}

	}

	/**
	 * Entry i starts at 6 + 26 * i (entry 2 starts at 58). Its fields are: 1 weather code, 8
	 * temperature, 8 pressure, 1 wind index, 2 wind speed and 6 humidity characters.
	 */
	void parseDayRecord(int i) {
		int linePos = CELL_WIDTH * i;
		weatherCode = dataRecord.substring(6 + linePos, 6 + linePos + 1);
		temperatureText = dataRecord.substring(7 + linePos, 7 + linePos + 8).trim().concat("\u00B0C");
		pressureText = dataRecord.substring(15 + linePos, 15 + linePos + 8).trim().concat("мм.рт.ст");
		windIndex = dataRecord.substring(23 + linePos, 23 + linePos + 1);
		windSpeed = dataRecord.substring(24 + linePos, 24 + linePos + 2);
		humidityText = dataRecord.substring(26 + linePos, 26 + linePos + 6).trim().concat(" %");
		// The wind field must be a digit from 0 to 8, or parseInt or the array index throws.
		windDirection = windNames[Integer.parseInt(windIndex)];
		dateLabel = dayLabel(dateFormat, i) + " "	+ dayPartNames[(baseIndex + i) % 4];
	}

	protected void paint(Graphics g) {
		if (isPaged) {
			currentPage = pageImages[pageIndex];
			if (currentPage == null || loading) {
				g.setColor(0x0000FF);
				g.fillRect(0, 0, canvasWidth, canvasHeight);
				g.drawImage(SplashCanvas.splashImage,canvasWidth/2, canvasHeight/2, Graphics.HCENTER|Graphics.VCENTER);
			} else {
				// draw the prebuilt page
				g.drawImage(currentPage, canvasWidth / 2,
						canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				// draw the weather icons on top
				for (int i = 0; i < itemsPerPage; i++) {
					// The last page may hold fewer than itemsPerPage entries.
					if (pageIndex * itemsPerPage + i >= entryCount) {
						break;
					}
					// iconY is advanced by run() on every frame.
					ScreenRenderer.drawRightAligned(g, (Image) imageCache
							.get(pageKeys[pageIndex * itemsPerPage + i]),
							CELL_WIDTH, CELL_HEIGHT, iconY,
							i * 58);
				}
			}
		} else {
			ScreenRenderer.drawStatusScreen(g, titleText);
		}
	}

	protected void keyRepeated(int keycode) {
		// repeat not faster than one key per second
		if (System.currentTimeMillis() - lastKeyTime > 1000) {
			handleKey(keycode);
		}
	}

	protected void keyPressed(int keycode) {
		handleKey(keycode);
	}

	void handleKey(int keycode) {
		// Every name passed to keyCodeFor must be present in keyCodes; otherwise parseInt gets
		// null and throws.
		if (keycode == keyCodeFor("exit")) {
			((ClimateControl) midlet).exitApp();
		}
		if (keycode == keyCodeFor("hotsit")) {
			openForecast(4);
		}
		if (keycode == KEY_NUM1) {
			openForecast(0);
		}
		if (keycode == KEY_NUM2) {
			openForecast(1);
		}
		if (keycode == KEY_NUM3) {
			openForecast(2);
		}
		if (keycode == keyCodeFor("request")) {
			// Asks PreloadThread to stop, then spins until it finishes, so the pages are not being
			// written while the view switches.
			cancelRequested = true;
			while (!loadingDone) { }
			pageReady = false;
			((ClimateControl) midlet).cityLookup = false;
			((ClimateControl) midlet).downloadForecast();
		}
  	// previous page
		if ((keycode == getKeyCode(LEFT) | keycode == keyCodeFor("left"))
				&& pageIndex != 0) {
			lastKeyTime = System.currentTimeMillis();
			pageIndex--;
			repaint();
		}
		// next page
		if ((keycode == getKeyCode(RIGHT) | keycode == keyCodeFor("right"))
				&& pageIndex < lastPage) {
			lastKeyTime = System.currentTimeMillis();
			pageIndex++;
			repaint();
		}
	}
	
	static int keyCodeFor(String name) {
		return Integer.parseInt((String) keyCodes.get(name));
	}

	/**
	 * Returns without switching when the slot is empty, is "0", or already holds the current city
	 * (weatherSettings[4]).
	 */
	void openForecast(int id) {
		// navigate to HOTSIT city, if available
		if (id == 4) {
			if (ClimateControl.weatherSettings[4] == ClimateControl.defaultCity[0]) {
				System.gc();
				return;
			}
		} else {
			if (ClimateControl.slotCities[id] == null) {
				System.gc();
				return;
			}
			if (ClimateControl.slotCities[id].equals("0")) {
				System.gc();
				return;
			}
			if (ClimateControl.slotCities[id]
					.equals(ClimateControl.weatherSettings[4])) {
				System.gc();
				return;
			}
		}
		// navigate to city directly
		cancelRequested = true;
		while (!loadingDone) { }
		pageReady = false;
		((ClimateControl) midlet).selectSlot(id);
	}

	// formats a date as dd.mm.yy
  public String formatDate(int day, int month, int year) {
    String date = "";
    if (day < 10)
      date += "0";
    date = date + String.valueOf(day) + ".";
    if (month < 10)
      date = date + "0";

		return date+String.valueOf(month)+"."+String.valueOf(year).substring(2, 4);
  }

  public String dayLabel(int dateFormat, int i) {
		DateUtil dateUse = new DateUtil();
		// Four entries per day: with daysFromToday -1, baseIndex 2 and i 3, the result is -1 + 5 /
		// 4 = 0.
		int dayOffset = daysFromToday + (baseIndex + i) / 4;
		// relativeDayNames has six entries, for offsets -2 to 3; other offsets get the date.
		if (dateFormat == 0 && dayOffset > -3 && dayOffset < 4) {
			return relativeDayNames[dayOffset + 2];
		} else {
			Calendar calendar = Calendar.getInstance();
			int day = calendar.get(Calendar.DATE);
			int month = calendar.get(Calendar.MONTH);
			int year = calendar.get(Calendar.YEAR);
			// Sets February's length in dateUse before stepping through days. It is set again on
			// every change of year.
			dateUse.isLeapYear(year);
			if (dayOffset > 0) {
				for (int d = 0; d < dayOffset; d++) {
					day++;
					if (day > dateUse.daysInMonth[month]) {
						day = 1;
						month++;
						if (month > 11) {
							month = 0;
							year++;
							dateUse.isLeapYear(year);
						}
					}
				}
			} else if (dayOffset < 0) {
				for (int d = dayOffset; d < 0; d++) {
					day--;
					if (day < 1) {
						month--;
						if (month < 0) {
							month = 11;
							year--;
							dateUse.isLeapYear(year);
						}
						// Assigned after the month decrement, so the day takes the length of the
						// new month.
						day = dateUse.daysInMonth[month];
					}
				}
			}
			return formatDate(day, month + 1, year);
		}
	}

	// icon animation loop
	public void run() {
		while (running) {
			if (this.pageReady) {
				repaint();
				try {
					long frameStart = System.currentTimeMillis();
					// Both times are read back to back, so each frame waits almost the full
					// frameDelayMs.
					long elapsed = System.currentTimeMillis() - frameStart;
					if (elapsed < frameDelayMs)
						synchronized (this) {
							// wait needs the object's monitor, hence the synchronized block.
							this.wait(frameDelayMs - elapsed);
						}
				} catch (InterruptedException e) { }
				// change Y
				iconY = (iconY + CELL_HEIGHT);
				// Steps 58, 90, 122 and so on by CELL_HEIGHT, wrapping back once past the logo
				// height plus CELL_WIDTH.
				if (iconY > sampleImage.getHeight() + CELL_WIDTH) {
					iconY = 58;
				}
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException ie) { }
			}
		}
	}
}
