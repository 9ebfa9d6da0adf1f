import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CityListTest {

	/**
	 * A linear search over the list's shown strings, giving -1 when the city is not listed.
	 */
	static int indexOf(ClimateControl midlet, String city) {
		for (int i = 0; i < midlet.cityList.size(); i++) {
			if (midlet.cityList.getString(i).equals(city)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Opens the add form, types the name and saves. The save sends the name to the server, so
	 * callers wait for the screen that follows.
	 */
	static void add(ClimateControl midlet, String name) {
		Phone.command(midlet.addCommand);
		midlet.cityTextField.setString(name);
		Phone.command(midlet.saveCityCommand);
	}

	@Test
	public void addSelectSlotAndDelete() throws Exception {
		ClimateControl midlet = Phone.start(true);
		Phone.command(midlet.cityListCommand);
		add(midlet, "Самара");
		Phone.waitFor(() -> Phone.current() == midlet.cityList && indexOf(midlet, "Самара") >= 0);
		// The name goes as six %XX groups, one Windows-1251 byte a letter, followed by the
		// platform parameter.
		assertTrue(midlet.forecastUrl.endsWith("town.php?t=%D1%E0%EC%E0%F0%E0&m=" + midlet.platform));
		assertEquals("28900", midlet.cityMap.get("Самара"));
		assertTrue(midlet.readRecord("climate", ClimateControl.MAP_KEY).indexOf("Самара|28900") >= 0);

		// a slot, shown by the list icons
		midlet.cityList.setSelectedIndex(indexOf(midlet, "Самара"), true);
		// Putting the same city in slot 2 and then in slot 3 moves it. Index 1 goes back to "0"
		// and index 2 holds the city.
		Phone.command(midlet.slot2Command);
		midlet.cityList.setSelectedIndex(indexOf(midlet, "Самара"), true);
		Phone.command(midlet.slot3Command);
		assertEquals("0", ClimateControl.slotCities[1]);
		assertEquals("Самара", ClimateControl.slotCities[2]);
		assertSame(ScreenRenderer.icons[2], midlet.getCityIcon("Самара"));
		assertSame(ScreenRenderer.icons[3], midlet.getCityIcon("Казань"));

		// select: back to the settings with it chosen
		midlet.cityList.setSelectedIndex(indexOf(midlet, "Самара"), true);
		Phone.command(javax.microedition.lcdui.List.SELECT_COMMAND);
		Phone.waitUntilShown(midlet.settingsForm);
		assertEquals("Самара", midlet.cityChoice.getString(midlet.cityChoice.getSelectedIndex()));
		assertEquals("Самара", ScreenRenderer.splitFields(midlet.readRecord("climate", ClimateControl.SETTINGS_KEY))[4]);

		// its forecast, then delete it: the store goes and the default city takes its place
		Phone.command(midlet.loadCommand);
		Phone.waitForForecast(midlet, "Самара", 10);
		Phone.command(midlet.settingsCommand);
		Phone.command(midlet.cityListCommand);
		midlet.cityList.setSelectedIndex(indexOf(midlet, "Самара"), true);
		// Deleting the chosen city puts the default Москва back in settings field 4. It also
		// removes the city's own record store, whose record 1 held the forecast loaded just
		// before.
		Phone.command(midlet.deleteCommand);
		assertEquals(-1, indexOf(midlet, "Самара"));
		assertFalse(midlet.cityMap.containsKey("Самара"));
		assertEquals("Москва", ClimateControl.weatherSettings[4]);
		assertEquals(null, midlet.readRecord("Самара", 1));
	}

	@Test
	public void unknownAndEmptyNames() throws Exception {
		ClimateControl midlet = Phone.start(true);
		Phone.command(midlet.cityListCommand);
		add(midlet, "");
		Phone.waitUntilShown(midlet.cityList);
		add(midlet, "Нигде");
		Phone.waitUntilShown(midlet.errorScreen);
		assertEquals("Город введён неверно или его нет в базе данных", midlet.errorScreen.messageText);
		assertFalse(midlet.cityMap.containsKey("Нигде"));
	}

	@Test
	public void serverRepliesOfOtherLengths() throws Exception {
		ClimateControl midlet = Phone.start(true);
		Phone.command(midlet.cityListCommand);
		Phone.command(midlet.addCommand);
		midlet.cityTextField.setString("Тест");
		midlet.saveCity("12345 ");
		assertEquals("12345", midlet.cityMap.get("Тест"));
		midlet.saveCity("1234");
		assertTrue(midlet.errorScreen.messageText, midlet.errorScreen.messageText.indexOf("[Получено: 1234] [Символов: 4]") > 0);
		midlet.saveCity("00000");
		assertEquals("Город введён неверно или его нет в базе данных", midlet.errorScreen.messageText);
	}
}
