import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ForecastTest {

	static ForecastCanvas download(ClimateControl midlet, int dayIndex, int panels) throws Exception {
		midlet.dayChoice.setSelectedIndex(dayIndex, true);
		Phone.command(midlet.loadCommand);
		return Phone.waitForForecast(midlet, "Москва", panels);
	}

	@Test
	public void downloadStoresAndShowsTheForecast() throws Exception {
		ClimateControl midlet = Phone.start(true);
		midlet.loadChoice.setSelectedIndex(1, true);
		ForecastCanvas forecast = download(midlet, 0, 4);
		assertEquals("http://climate.example/weather2.php?d=1&c=27612&m=" + midlet.platform, midlet.forecastUrl);
		assertEquals(forecast.dataRecord, midlet.readRecord("Москва", 1));
		// Six header characters (dd.mm and the part-of-day digit) plus 26 per entry: 6 + 4 * 26 =
		// 110.
		assertEquals(6 + 4 * 26, forecast.dataRecord.length());
	}

	@Test
	public void pagesAndDateLabels() throws Exception {
		ClimateControl midlet = Phone.start(true);
		ForecastCanvas forecast = download(midlet, 2, 10);
		String[] parts = ResourceStrings.dayPartNames;
		int part = forecast.dataRecord.charAt(5) - '0';
		forecast.parseDayRecord(0);
		assertEquals("сегодня " + parts[part], forecast.dateLabel);
		// Entry i falls on part (part + i) % 4, with sixth character part, so entry 4 - part is
		// the next night. With part 2, entry 2 gives (2 + 2) % 4 = 0 on the following day.
		forecast.parseDayRecord(4 - part);
		assertEquals("завтра ночь", forecast.dateLabel);

		// Rounds the panel count up to pages and takes the last index. With 4 panels a page, (10 -
		// 1) / 4 = 2, which is pages 0 to 2.
		int lastPage = (10 - 1) / SplashCanvas.panelsPerPage;
		assertEquals(lastPage, forecast.lastPage);
		// RIGHT and key 6 (code 54) go forward twice, and Math.min allows for fewer than three
		// pages. LEFT and key 4 (52) twice then go back three steps, more than were taken, and
		// must stop at 0.
		Phone.key(forecast.getKeyCode(Canvas.RIGHT));
		Phone.key(54);
		Phone.waitFor(() -> forecast.pageIndex == Math.min(2, lastPage));
		Phone.key(forecast.getKeyCode(Canvas.LEFT));
		Phone.key(52);
		Phone.key(52);
		Phone.waitFor(() -> forecast.pageIndex == 0);

		// dd.mm.yy, one panel a page
		Phone.command(midlet.settingsCommand);
		midlet.dateFormatChoice.setSelectedIndex(1, true);
		midlet.displayChoice.setSelectedIndex(0, true);
		midlet.dayChoice.setSelectedIndex(0, true);
		Phone.command(midlet.saveCommand);
		// The shown forecast keeps its 10 entries, though the day choice now names d=1. With one
		// panel a page that is 10 pages, last index 9.
		Phone.waitForForecast(midlet, "Москва", 10);
		assertEquals(9, forecast.lastPage);
		forecast.parseDayRecord(0);
		assertEquals(new SimpleDateFormat("dd.MM.yy").format(new Date()) + " " + parts[part], forecast.dateLabel);

		// a record of a single entry gets its page too
		midlet.showMainScreen(true, forecast.dataRecord.substring(0, 6 + 26));
		Phone.waitForForecast(midlet, "Москва", 1);
		assertFalse(ForecastCanvas.loading);
	}

	@Test
	public void quickSwitchKeys() throws Exception {
		ClimateControl midlet = Phone.start(true);
		download(midlet, 0, 4);
		Phone.command(midlet.settingsCommand);
		Phone.command(midlet.cityListCommand);
		midlet.cityList.setSelectedIndex(CityListTest.indexOf(midlet, "Казань"), true);
		Phone.command(midlet.slot1Command);
		Phone.command(midlet.backCommand);
		Phone.command(midlet.cancelCommand);
		Phone.waitForForecast(midlet, "Москва", 4);

		// KEY_NUM1 shows slot 1's city Казань, which has no stored forecast, so the not-loaded
		// screen appears (panels 0). '#' (35) then downloads it with Казань's code.
		Phone.key(Canvas.KEY_NUM1);
		Phone.waitForForecast(midlet, "Казань", 0);
		Phone.key(35);
		Phone.waitForForecast(midlet, "Казань", 4);
		assertTrue(midlet.forecastUrl.indexOf("c=27595&") > 0);
		Phone.key(Canvas.KEY_NUM2);
		Phone.key(42);
		Phone.waitForForecast(midlet, "Москва", 4);
		assertEquals("Москва", ClimateControl.weatherSettings[4]);
	}

	@Test
	public void theSettingsFormShowsTheForecastLoadedLast() throws Exception {
		ClimateControl midlet = Phone.start(true);
		download(midlet, 0, 4);
		Phone.command(midlet.settingsCommand);
		download(midlet, 1, 8);
		Phone.command(midlet.settingsCommand);
		Phone.command(midlet.saveCommand);
		Phone.waitForForecast(midlet, "Москва", 8);
	}

	@Test
	public void exitKeyOnTheProgressScreenCancels() throws Exception {
		ClimateControl midlet = Phone.start(true);
		// A ServerSocket that never accepts still takes the connection into its backlog but never
		// replies. The download stays on the progress screen until key 48 cancels it.
		ServerSocket silent = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
		try {
			Phone.command(midlet.loadCommand);
			Phone.waitUntilShown(midlet.downloadScreen);
			Phone.key(48);
			Phone.waitUntilShown(midlet.errorScreen);
			assertEquals("Загрузка отменена", midlet.errorScreen.messageText);
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(Phone.port));
			silent.close();
		}
		// the worker still ends on its own, with the failed connection
		Phone.waitFor(() -> !"Загрузка отменена".equals(midlet.errorScreen.messageText));
	}

	/** Answers a request held by the socket with the stand-in's forecast of that many days. */
	static void answer(Socket socket, int days) throws Exception {
		BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		// Skips the request line and headers up to the blank line that ends them. It then answers
		// as HTTP/1.0 with a Content-Length and a body for Москва's code in Windows-1251.
		while (request.readLine().length() > 0) { }
		byte[] body = ClimateServer.forecast(27612, days, Calendar.getInstance()).getBytes("windows-1251");
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
		out.write(body);
		socket.close();
	}

	@Test
	public void aCancelledDownloadThatEndsLateLeavesTheNextOneAlone() throws Exception {
		ClimateControl midlet = Phone.start(true);
		ServerSocket held = new ServerSocket(0);
		held.setSoTimeout(20000);
		System.setProperty("http.proxyPort", String.valueOf(held.getLocalPort()));
		try {
			midlet.dayChoice.setSelectedIndex(0, true);
			Phone.command(midlet.loadCommand);
			Socket first = held.accept();
			Thread cancelled = midlet.downloadScreen.worker;
			Phone.key(48);
			Phone.waitUntilShown(midlet.errorScreen);
			Phone.key(Canvas.KEY_NUM5);
			Phone.waitUntilShown(midlet.settingsForm);
			midlet.dayChoice.setSelectedIndex(2, true);
			Phone.command(midlet.loadCommand);
			Socket second = held.accept();
			// The cancelled download's 4-entry reply comes only after the second request is held.
			// Joining its worker makes it finish first, so the screen must then show the second
			// reply's 10 entries.
			answer(first, 1);
			cancelled.join(20000);
			answer(second, 3);
			Phone.waitForForecast(midlet, "Москва", 10);
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(Phone.port));
			held.close();
		}
	}

	@Test
	public void failedConnectionShowsTheErrorAndAnyKeyLeaves() throws Exception {
		ClimateControl midlet = Phone.start(true);
		Phone.stopServer();
		try {
			Phone.command(midlet.loadCommand);
			Phone.waitUntilShown(midlet.errorScreen);
			assertFalse(midlet.errorScreen.showInfo);
			assertTrue(midlet.errorScreen.messageText, midlet.errorScreen.messageText.startsWith("java.net.ConnectException"));
			Phone.key(Canvas.KEY_NUM5);
			Phone.waitUntilShown(midlet.settingsForm);
		} finally {
			// startServer reuses the stored port, so the proxy setting still reaches the new
			// server.
			Phone.startServer();
		}
		// a new download after the failed one
		download(midlet, 0, 4);
	}

	@Test
	public void exitSavesTheSettingsAndEnds() throws Exception {
		ClimateControl midlet = Phone.start(true);
		download(midlet, 0, 4);
		// The date format is changed but not saved, and exiting with key 48 must still write it to
		// settings field 1.
		midlet.dateFormatChoice.setSelectedIndex(1, true);
		Phone.key(48);
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertEquals("1", ScreenRenderer.splitFields(midlet.readRecord("climate", ClimateControl.SETTINGS_KEY))[1]);
	}
}
