/*
 * Saves every settings choice, restarts the MIDlet on the same record store and expects the
 * choices back. An older version string written to the store then makes the next start fall back
 * to the defaults. Last, RecordStorage is checked on records of different lengths.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {

	@Test
	public void savedSettingsComeBackAfterARestart() throws Exception {
		ClimateControl midlet = Phone.start(true);
		midlet.cityChoice.setSelectedIndex(midlet.cityChoice.size() - 1, true);
		String city = midlet.cityChoice.getString(midlet.cityChoice.size() - 1);
		midlet.dayChoice.setSelectedIndex(0, true);
		midlet.dateFormatChoice.setSelectedIndex(1, true);
		midlet.loadChoice.setSelectedIndex(1, true);
		midlet.displayChoice.setSelectedIndex(0, true);
		Phone.command(midlet.saveCommand);
		// No forecast is stored for the chosen city, so saving shows its not-loaded screen.
		Phone.waitForForecast(midlet, city, 0);
		assertEquals(InfoCanvas.version, midlet.readRecord("climate", ClimateControl.VERSION_KEY));

		midlet = Phone.start(false);
		// Field 0 holds the day choice, field 1 the date format and field 4 the city.
		assertArrayEquals(new String[] { "0", "1", "0", "1", city, "1" }, ClimateControl.weatherSettings);
		Phone.command(midlet.settingsCommand);
		assertEquals(city, midlet.cityChoice.getString(midlet.cityChoice.getSelectedIndex()));
		assertEquals(0, midlet.dayChoice.getSelectedIndex());
		assertEquals(1, midlet.dateFormatChoice.getSelectedIndex());
		assertTrue(midlet.loadChoice.isSelected(1));
		assertTrue(midlet.displayChoice.isSelected(0));

		// a store of another version is dropped
		Phone.command(midlet.exitCommand);
		RecordStoreHandle store = new RecordStoreHandle("climate");
		// Overwriting the version record before the next start makes the store count as another
		// version's.
		store.writeRecord(ClimateControl.VERSION_KEY, "0.5");
		store.close();
		midlet = Phone.start(false);
		assertEquals("2", ClimateControl.weatherSettings[0]);
		assertEquals("Москва", ClimateControl.weatherSettings[4]);

		// RecordStorage reads a record longer than the one written last
		RecordStorage storage = new RecordStorage("storage");
		storage.writeRecord(1, "Санкт-Петербург");
		// Writing a one-character record second checks that reading record 1 afterwards is not cut
		// to that length.
		storage.writeRecord(2, "0");
		assertEquals("Санкт-Петербург", storage.readRecord(1));
		storage.close();
	}
}
