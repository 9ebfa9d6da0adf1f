/*
 * Shows a multi-day weather forecast on a MIDP canvas, one page of forecast rows at a time. load
 * parses the header of weatherData and starts RenderThread, which calls parseDay for each record,
 * draws info panels into an offscreen image per page and stores the images in the static
 * pageCache. paint shows the cached page for pageIndex, or a splash until that page exists. Key
 * handlers move pageIndex between 0 and lastPage and pass other keys to the ClimateControl midlet.
 * When the sample icon is taller than iconHeight, an animator thread repaints every frameDelay ms
 * and steps iconY, which paint passes to drawSideIcon for each row.
 */
import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class WeatherCanvas extends Canvas implements Runnable {
    private MIDlet midlet;
    private Image iconImage;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    int pageIndex = 0;
    int rangeStart = 0;
    int rangeEnd = 0;
    int spare;
    /**
     * Width and height are read once when the canvas is constructed; pages are rendered at this
     * size and centred with it.
     */
    int canvasWidth = getWidth();
    int canvasHeight = getHeight();
    int startDay;
    int recordCount;
    int lastPage;
    /**
     * Passed to dateLabel; 0 selects relative day names where the shift allows, other values
     * always give a date.
     */
    int dateFormat;
    int dayShift;
    int rowsPerPage;
    long lastKeyTime;
    /**
     * When false, paint shows only statusText through UiDrawing.drawScreen and load does nothing.
     */
    boolean ready = true;
    /**
     * Cleared by load when the sample icon is at most iconHeight tall; then no animator is started
     * and page 0 is painted once.
     */
    boolean compactIcons = true;
    Image sampleImage;
    Image pageImage;
    String dayLabel;
    String windLabel;
    String dateText;
    String temperatureText;
    String pressureText;
    String windIndex;
    String windSpeed;
    String humidityText;
    String iconName;
    String weatherData;
    String statusText = "";
    String[] relativeDayNames = {"позавчера", "вчера", "сегодня", "завтра", "послезавтра", "через 2 дня"};
    String[] windNames = {"Штиль ", "Сев ", "Сев-Вост ", "Вост ", "Юго-Вост ", "Южн ", "Юго-Зап ", "Зап ", "Сев-Зап "};
    String[] partOfDayNames = {"ночь", "утро", "день", "вечер"};
    /**
     * Icon name of each record, indexed by record number; RenderThread fills it and paint reads
     * the entries of the current page.
     */
    String[] pageIcons = new String[16];
    /**
     * Static, so icons and rendered pages are shared by every WeatherCanvas; pageCache is keyed by
     * the page number as a string.
     */
    static Hashtable imageCache = new Hashtable();
    static Hashtable pageCache = new Hashtable();
    /**
     * Maps names such as "exit", "left" and "request" to key codes stored as decimal strings.
     */
    static Hashtable keyCodes = new Hashtable();
    static Image pageBuffer;
    Thread animator;
    private int frameStartTime;
    private int frameTime;
    /**
     * Length of one forecast record in characters, also passed to drawSideIcon.
     */
    static final int rowHeight = 26;
    static final int iconHeight = 32;
    int frameDelay = 150;
    /**
     * Vertical offset handed to drawSideIcon; run steps it by iconHeight and resets it to 58.
     */
    int iconY = 58;
    /**
     * Set by the RenderThread constructor and cleared at the start of each render pass; setting it
     * again during a pass makes RenderThread start over from page 0.
     */
    public boolean loading;

    public WeatherCanvas(MIDlet midlet) {
        this.midlet = midlet;
    }

    void load() {
        stopThread();
        loading = false;
        if (ready) {
            rowsPerPage = GameCanvas.panelsPerPage;
            // The first 6 characters are a header: date text in 0..4 and the starting part-of-day
            // digit at 5. With 266 characters, (266 - 6) / 26 = 10 records; integer division drops
            // a trailing partial record.
            recordCount = (weatherData.length() - 6) / rowHeight;
            dateText = weatherData.substring(0, 5);
            startDay = Integer.parseInt(weatherData.substring(5, 6));
            // dayShift is added to every record's day offset in dateLabel.
            dayShift = new DateUtil().daysToNearest(dateText);
            pageIndex = 0;
            sampleImage = (Image) imageCache.get("1");
            // imageCache must hold an image under "1" before load runs; its height decides whether
            // icons are animated.
            if (sampleImage.getHeight() <= iconHeight) {
                compactIcons = false;
            }
            // The RenderThread constructor sets loading to true before the wrapping thread starts
            // its run.
            new Thread(new RenderThread(this)).start();
        }
    }

    /**
     * Record fields, counted after the header: icon 1, temperature 8, pressure 8, wind 1, wind speed
     * 2 and humidity 6 characters, 26 in all. The wind digit must be 0..8 to index windNames.
     */
    void parseDay(int day) {
        // Results go into shared fields that RenderThread reads right after each call, so calls
        // must not overlap.
        int base = day * rowHeight;
        iconName = weatherData.substring(6 + base, 7 + base);
        temperatureText = weatherData.substring(7 + base, 15 + base).trim().concat("\u00b0C");
        pressureText = weatherData.substring(15 + base, 23 + base).trim().concat("мм.рт.ст");
        windIndex = weatherData.substring(23 + base, 24 + base);
        windSpeed = weatherData.substring(24 + base, 26 + base);
        humidityText = weatherData.substring(26 + base, 32 + base).trim().concat(" %");
        windLabel = windNames[Integer.parseInt(windIndex)];
        // Each record advances one part of day from startDay: with startDay 2 and day 3, (2 + 3) %
        // 4 = 1 selects partOfDayNames[1].
        dayLabel = dateLabel(dateFormat, day) + " " + partOfDayNames[(startDay + day) % 4];
    }

    protected void paint(Graphics graphics) {
        if (ready) {
            // RenderThread adds pages to pageCache as it finishes them, so the current page can
            // still be missing here.
            this.pageImage = ((Image) pageCache.get(String.valueOf(this.pageIndex)));
            if (this.pageImage != null) {
                graphics.drawImage(this.pageImage, this.canvasWidth / 2, this.canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                // Icons are drawn over the cached page on every repaint, so changes to iconY show
                // without rendering the page again; the bound on recordCount stops at a short last
                // page, and rows sit 58 pixels apart.
                for (int i = 0; (i < this.rowsPerPage) && (this.pageIndex * this.rowsPerPage + i < this.recordCount); i++) {
                    UiDrawing.drawSideIcon(graphics, (Image) imageCache.get(pageIcons[(this.pageIndex * this.rowsPerPage + i)]), rowHeight, iconHeight, this.iconY, i * 58);
                }
            } else {
                // Shown until RenderThread has cached the page for pageIndex.
                graphics.setColor(0, 0, 255);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                graphics.drawImage(GameCanvas.splashImage, this.canvasWidth / 2, this.canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else {
            UiDrawing.drawScreen(graphics, statusText);
        }
    }

    protected void keyRepeated(int keyCode) {
        // lastKeyTime is set only by page moves, so a held key turns at most one page per second
        // and other repeated keys are accepted only after a second without paging.
        if (System.currentTimeMillis() - lastKeyTime > 1000)
            handleKey(keyCode);
    }

    protected void keyPressed(int keyCode) {
        handleKey(keyCode);
    }

    /**
     * The checks are separate ifs, so a code matching more than one name runs each match in order;
     * "request" stops the animator before the download starts.
     */
    void handleKey(int keyCode) {
        if (keyCode == keyCodeOf("exit"))
            ((ClimateControl)midlet).exitApp();
        if (keyCode == keyCodeOf("hotsit"))
            notifyMenu(4);
        if (keyCode == KEY_NUM1) {
            notifyMenu(0);
        }
        if (keyCode == KEY_NUM2) {
            notifyMenu(1);
        }
        if (keyCode == KEY_NUM3) {
            notifyMenu(2);
        }
        if (keyCode == keyCodeOf("request")) {
            stopThread();
            ((ClimateControl)midlet).downloadForecast();
        }
        // lastPage holds the index of the last rendered page, so moving right stops on that page.
        if (((keyCode == getKeyCode(LEFT)) | (keyCode == keyCodeOf("left"))) && pageIndex != 0) {
            lastKeyTime = System.currentTimeMillis();
            pageIndex -= 1;
            repaint();
        }
        if (((keyCode == getKeyCode(RIGHT)) | (keyCode == keyCodeOf("right"))) && pageIndex < lastPage) {
            lastKeyTime = System.currentTimeMillis();
            pageIndex += 1;
            repaint();
        }
    }

    /**
     * Every name passed here must be a key of keyCodes with a numeric value, otherwise
     * Integer.parseInt throws NumberFormatException.
     */
    static int keyCodeOf(String paramString) {
        return Integer.parseInt((String)keyCodes.get(paramString));
    }

    void notifyMenu(int i) {
        ((ClimateControl)midlet).selectSlot(i);
    }

    /**
     * Builds dd.mm.yy: a day or month below 10 gets a leading 0, so 5 and 3 give "05.03.", and the
     * year gives characters 2 and 3 of its decimal form, so it needs at least four digits.
     */
    public String formatDate(int i, int j, int k) {
        String s = "";
        if (i < 10) {
            s = s + "0";
        }

        s = s + i + ".";
        if (j < 10) {
            s = s + "0";
        }
        s = s + j + ".";
        s = s + String.valueOf(k).substring(2, 4);
        return s;
    }

    public String dateLabel(int index, int day) {
        DateUtil dateCalc = new DateUtil();
        // Four records make one day, so startDay + day is divided by 4: startDay 2 and day 5 give
        // 7 / 4 = 1; with dayShift 0 and index 0 this returns relativeDayNames[3].
        int shift = (startDay + day) / 4;
        shift += dayShift;
        // For index 0, shift -2 maps to "позавчера" and 0 to "сегодня" through shift + 2, up to
        // shift 3; other shifts get the date.
        if ((index == 0) && (shift > -3) && (shift < 4)) {
            return relativeDayNames[(shift + 2)];
        }
        // Otherwise the date is found by stepping from today's calendar date one day at a time,
        // shift times.
        Calendar calendar = Calendar.getInstance();
        int dayOfMonth = calendar.get(Calendar.DATE);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        // isLeapYear is called for every year the walk enters, before daysInMonth is read for that
        // year.
        dateCalc.isLeapYear(year);
        if (shift > 0) {
            for (int n = 0; n < shift; n++ ) {
                dayOfMonth++;
                if (dayOfMonth > dateCalc.daysInMonth[month]) {
                    dayOfMonth = 1;
                    month++;
                    if (month > 11) {
                        month = 0;
                        year++;
                        dateCalc.isLeapYear(year);
                    }
                }
            }

        } else
            if (shift < 0) {
                for (int n = shift; n < 0; n++ ) {
                    dayOfMonth--;
                    if (dayOfMonth < 1) {
                        month--;
                        if (month < 0) {
                            month = 11;
                            year--;
                            dateCalc.isLeapYear(year);
                        }
                        // When stepping back past the first of a month, month is decremented
                        // first, so dayOfMonth takes the length of the earlier month.
                        dayOfMonth = dateCalc.daysInMonth[month];
                    }
                }
            }
        return formatDate(dayOfMonth, month + 1, year);
    }

    void startThread() {
        // Only one animator runs at a time; priority 6 is one above Thread.NORM_PRIORITY.
        if (animator == null) {
            animator = new Thread(this);
            animator.setPriority(6);
            animator.start();
        }
    }

    /**
     * Clearing the field ends run at its next check of thread == animator, after the current pass
     * finishes.
     */
    void stopThread() {
        animator = null;
    }

    public void run() {
        Thread thread = Thread.currentThread();
        long startTime = System.currentTimeMillis();
        frameStartTime = 0;
        while (thread == animator) {
            try {
                long frameBegin = System.currentTimeMillis();
                // elapsed is read right after frameBegin, so it is near 0 and each pass waits
                // about frameDelay ms; wait needs the monitor, hence the synchronized block.
                long elapsed = System.currentTimeMillis() - frameBegin;
                if (elapsed < frameDelay) {
                    synchronized (this) {
                        wait(frameDelay - elapsed);
                    }
                } else {
                    Thread.yield();
                }
                // frameStartTime holds milliseconds since run began, and frameTime the gap between
                // two consecutive passes.
                long previous = frameStartTime;
                frameStartTime = 0 + (int) (System.currentTimeMillis() - startTime);
                frameTime = frameStartTime - (int) previous;
            } catch (InterruptedException ie) {
            }
            repaint();
            // After each repaint iconY steps by iconHeight and wraps to 58 once past the sample
            // height plus rowHeight: with a 96-pixel image it cycles 58, 90, 122.
            iconY += iconHeight;
            if (iconY > sampleImage.getHeight() + rowHeight) {
                iconY = 58;
            }
        }

    }

	// Отрисовывает страницы прогноза в фоне и кладёт их в pageCache
	private static class RenderThread extends Thread {
        private final WeatherCanvas canvas;
		
		public RenderThread(WeatherCanvas canvas) {
			this.canvas = canvas;
			this.canvas.loading = true;
		}
		
        @Override
		public void run() {
			// The outer loop renders everything again if loading is set while a pass is running.
			while (this.canvas.loading) {
				this.canvas.loading = false;
				int i;
				// Resetting rangeEnd to -1 makes the page loop start at record 0.
				this.canvas.lastPage = i = 0;
				this.canvas.rangeEnd = -1;
				// Paging stops once the last row index reaches recordCount - 1. With 10 records
				// and 4 rows per page, pages 0 to 2 are drawn and lastPage ends at 2. With 1
				// record page 0 is drawn; with none no page is drawn and paint keeps the splash.
				while (this.canvas.rangeEnd + 1 < this.canvas.recordCount) {
					// Each page gets a new image because pageCache keeps a reference to it;
					// pageBuffer only names the latest one.
					WeatherCanvas.pageBuffer = Image.createImage(this.canvas.canvasWidth, this.canvas.canvasHeight);
					Graphics gg = WeatherCanvas.pageBuffer.getGraphics();
					gg.setColor(255, 255, 255);
					gg.fillRect(0, 0, this.canvas.canvasWidth, this.canvas.canvasHeight);
					// The clip keeps panels and the status bar off the top 14 pixels of the page.
					gg.setClip(0, 14, this.canvas.canvasWidth, this.canvas.canvasHeight);
					this.canvas.rangeStart = i * this.canvas.rowsPerPage;
					for (int j = 0; j < this.canvas.rowsPerPage; j++) {
						// rangeEnd advances even past recordCount on the last page, so
						// drawStatusBar then receives rangeStart + rowsPerPage - 1.
						this.canvas.rangeEnd = this.canvas.rangeStart + j;
						if (this.canvas.rangeEnd < this.canvas.recordCount) {
							this.canvas.parseDay(this.canvas.rangeEnd);
							this.canvas.pageIcons[this.canvas.rangeEnd] = this.canvas.iconName;
							UiDrawing.drawInfoPanel(gg, this.canvas.dayLabel, this.canvas.temperatureText, this.canvas.humidityText,
                                this.canvas.windLabel, this.canvas.windSpeed, this.canvas.pressureText, j * 58);
						}
					}

					UiDrawing.drawStatusBar(gg, this.canvas.rangeStart, this.canvas.rangeEnd, this.canvas.recordCount,
                        this.canvas.statusText);
					WeatherCanvas.pageCache.put(String.valueOf(i), WeatherCanvas.pageBuffer);
					// Once page 0 is cached the display starts: a single repaint when icons are
					// not animated, otherwise the animator; later pages are then rendered at
					// Thread.NORM_PRIORITY.
					if (i == 0) {
						if (!this.canvas.compactIcons) {
							this.canvas.stopThread();
							this.canvas.repaint();
						} else {
							this.canvas.startThread();
						}

						Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
					}

					// lastPage moves only after the page is in pageCache, so right-key moves reach
					// only rendered pages.
					this.canvas.lastPage = i;
					i++;
				}
			}

		}
	}
}
