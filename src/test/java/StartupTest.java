/*
 * Starts the MIDlet fresh and checks what it loads: the bundled cities, the image cache, the font
 * cell size, the key map and whole resource files. The second test checks that a stored forecast
 * shows at start without a request. With load-on-start set, the start downloads it instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartupTest {

	@Test
	public void firstRunLoadsEverythingAndShowsTheSettings() throws Exception {
		ClimateControl midlet = Phone.start(true);
		assertSame(midlet.settingsForm, Phone.current());
		String[] cities = { "Москва", "Санкт-Петербург", "Новосибирск", "Екатеринбург", "Казань" };
		assertEquals(cities.length, midlet.cityChoice.size());
		assertEquals(cities[0], midlet.cityChoice.getString(0));
		for (int i = 1; i < cities.length; i++) {
			assertTrue(cities[i], midlet.cityMap.containsKey(cities[i]));
		}
		assertEquals(14, ForecastCanvas.imageCache.size());
		assertTrue(ForecastCanvas.running);
		assertEquals(6, ScreenRenderer.charWidth);
		assertEquals(8, ScreenRenderer.charHeight);
		assertEquals("48", ForecastCanvas.keyCodes.get("exit"));

		// a resource over 1024 bytes is read whole
		assertEquals(2348, midlet.readResourceFile("font.png").length());
		// with no record store yet, the bundled cities still load
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; i < stores.length; i++) {
			RecordStore.deleteRecordStore(stores[i]);
		}
		assertEquals(4, ScreenRenderer.loadCityMap(ScreenRenderer.splitFields(midlet.readResourceFile("file.ini"))).size());
	}

	@Test
	public void aStoredForecastShowsAtStartAndLoadOnStartDownloads() throws Exception {
		ClimateControl midlet = Phone.start(true);
		ForecastTest.download(midlet, 0, 4);
		// Clears load-on-start, which exit saves with the other settings.
		midlet.loadChoice.setSelectedIndex(0, false);
		Phone.command(midlet.exitCommand);

		// a stored forecast, no download
		Phone.stopServer();
		// With the server stopped any download would fail, so the 4 entries can only come from the
		// store, and forecastUrl stays null.
		try {
			midlet = Phone.start(false);
			Phone.waitForForecast(midlet, "Москва", 4);
			assertEquals(null, midlet.forecastUrl);
			midlet.loadChoice.setSelectedIndex(0, true);
			Phone.command(midlet.exitCommand);
		} finally {
			Phone.startServer();
		}

		// With load-on-start set and the server back, the start requests d=1 with Москва's code.
		midlet = Phone.start(false);
		Phone.waitForForecast(midlet, "Москва", 4);
		assertTrue(midlet.forecastUrl.indexOf("weather2.php?d=1&c=27612") > 0);
	}
}
