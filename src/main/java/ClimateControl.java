/*
 * Runs a weather-forecast client on a phone. It restores settings, slot assignments and a
 * city-to-code map from record stores, builds the settings form, the city list and the city-input
 * screens, and sends every command through commandAction. A download is started by building a URL
 * into forecastUrl and handing it to DownloadCanvas; the reply comes back through handleDownload.
 * loadSettings must run before loadResources, and loadResources before startNavigation, because
 * each reads what the previous one fills. Changes are persisted by saveAllSettings, which is
 * called from most command branches and again on exit.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class ClimateControl extends MIDlet implements CommandListener {

	Command exitCommand = new Command("Выход", Command.EXIT, 6);
	Command saveCommand = new Command("Сохранить", Command.ITEM, 1);
	Command cancelCommand = new Command("Отмена", Command.BACK, 4);
	Command loadCommand = new Command("Загрузить", Command.ITEM, 1);
	Command settingsCommand = new Command("Настройки", Command.SCREEN, 2);
	Command aboutCommand = new Command("О программе", Command.HELP, 5);
	Command cityListCommand = new Command("Список городов", Command.SCREEN, 1);
	Command deleteCommand = new Command("Удалить", Command.ITEM, 1);
	Command addCommand = new Command("Добавить", Command.ITEM, 1);
	Command saveCityCommand = new Command("Сохранить", Command.SCREEN, 1);
	Command backCommand = new Command("Назад", Command.BACK, 4);
	Command cancelCityCommand = new Command("Отмена", Command.BACK, 4);

	/**
	 * The three slot commands pass slot indices 0, 1 and 2 to selectSlotCity, matching the
	 * positions in slotCities and in the first three entries of ScreenRenderer.icons.
	 */
	Command slot1Command = new Command("Кнопка 1", Command.ITEM, 4);
	Command slot2Command = new Command("Кнопка 2", Command.ITEM, 4);
	Command slot3Command = new Command("Кнопка 3", Command.ITEM, 4);

	DownloadCanvas downloadScreen;
	ForecastCanvas forecastScreen;
	InfoCanvas errorScreen;
	/**
	 * Static and set once in the constructor, so every screen switch in this class goes through
	 * the same Display.
	 */
	static Display display;
	String forecastUrl;

	String baseUrl = "http://climate.example/";
	/**
	 * The cache starts with a placeholder pair, so the first getStoredForecast call for any other
	 * city name reads that city's store.
	 */
	String lastCity = "z";
	String lastForecast = "z";
	Form settingsForm;
	Form cityInputForm;
	List cityList;
	/**
	 * Maps a city name to the code sent in the c= parameter; loadResources replaces it and
	 * saveCity adds to it.
	 */
	Hashtable cityMap = new Hashtable();

	ChoiceGroup dayChoice;
	ChoiceGroup loadChoice;
	ChoiceGroup dateFormatChoice;
	ChoiceGroup cityChoice;
	ChoiceGroup displayChoice;

	TextField cityTextField;

	String storeName = "climate";
	String platform = System.getProperty("microedition.platform");
	String charset = "Windows-1251";
	/**
	 * Record ids inside the "climate" store; saveAllSettings writes all four and loadSettings
	 * reads them back.
	 */
	static int SETTINGS_KEY = 1;
	static int SLOTS_KEY = 2;
	static int MAP_KEY = 3;
	static int VERSION_KEY = 4;

	String slotsData;
	String settingsData;
	String cityMapData;

	boolean cityLookup = false;

	/**
	 * Six string fields: [0] day-count index, [1] date-format index, [2] load at start ("1"/"0"),
	 * [3] sound after load, [4] selected city name, [5] the display option passed on as
	 * compactMode.
	 */
	static String[] weatherSettings = new String[6];

	/**
	 * City names assigned to the three quick slots; "0" marks an empty slot.
	 */
	static String[] slotCities = new String[3];
	/**
	 * Filled from def.ini: [0] is the default city's name and [1] is its code.
	 */
	static String[] defaultCity = new String[2];

	static boolean loadStarted = false;
	RecordStoreHandle recordStore;
	Image cityIcon;

	/**
	 * The forecast screen gets load, settings, about and exit; the error screen offers only exit.
	 */
	public ClimateControl() {
		display = Display.getDisplay(this);
		forecastScreen = new ForecastCanvas(this);
		errorScreen = new InfoCanvas(this);
		downloadScreen = new DownloadCanvas(this);
		forecastScreen.addCommand( loadCommand);
		forecastScreen.addCommand( settingsCommand);
		forecastScreen.addCommand(aboutCommand);
		forecastScreen.addCommand(exitCommand);
		forecastScreen.setCommandListener(this);

		errorScreen.addCommand(exitCommand);
		errorScreen.setCommandListener(this);
	}

	public void startApp() {
		display.setCurrent(new SplashCanvas(this));
	}

	public void loadSettings() {
		// The version is kept under VERSION_KEY. On a mismatch the store is deleted before the other
		// records are read, so they come back null and loadResources falls back to defaults.
		String storedVersion = readRecord(storeName, VERSION_KEY);

		// Stored data from another version is discarded
		if ((storedVersion == null) || (!storedVersion.equals(InfoCanvas.version))) {
			RecordStoreHandle.deleteStore("climate");
		}

		settingsData = readRecord(storeName, SETTINGS_KEY);
		slotsData = readRecord(storeName, SLOTS_KEY);
		cityMapData = readRecord(storeName, MAP_KEY);
	}

	public void loadResources() {
		// On first run, or after loadSettings discards an old store, the map is built from
		// file.ini; otherwise it is parsed from the stored serialized table.
		cityMap = cityMapData == null ? ScreenRenderer.loadCityMap(ScreenRenderer.splitFields(readResourceFile("file.ini")))
				: ScreenRenderer.parseTable(cityMapData);

		defaultCity = ScreenRenderer.splitFields(readResourceFile("def.ini"));

		// key.ini is parsed into the table that ForecastCanvas reads as its key codes.
		ForecastCanvas.keyCodes = ScreenRenderer.parseTable(readResourceFile("key.ini"));

		// Defaults: day index 2 (three days), relative dates, no load at start, no sound, default
		// city, display option off.
		if (settingsData == null) {
			weatherSettings[0] = "2";
			weatherSettings[1] = "0";
			weatherSettings[2] = "0";
			weatherSettings[3] = "0";
			weatherSettings[4] = defaultCity[0];
			weatherSettings[5] = "0";
		} else {
			weatherSettings = ScreenRenderer.splitFields(settingsData);
		}

		if (slotsData == null) {
			for (int i = 0; i < slotCities.length; i++)
				slotCities[i] = "0";
		} else {
			// The split result replaces the array, so the slot count follows the stored data.
			slotCities = ScreenRenderer.splitFields(slotsData);
		}

		// Builds the form without showing it, so the choice groups exist before saveFormSettings
		// or a command reads them.
		showSettingsForm(false);
	}

	/**
	 * With load at start on, a download begins; otherwise the settings form opens when the
	 * selected city has no stored forecast, and the stored forecast is loaded when one exists.
	 */
	public void startNavigation() {
		if (Integer.parseInt(weatherSettings[2]) == 1) {
			downloadForecast();
		} else if (getStoredForecast(weatherSettings[4]).equals("0")) {
			showSettingsForm(true);
		} else {
			showMainScreen(true, null);
		}
	}

	public void pauseApp() {
		display.setCurrent(null);
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Any exception from a branch is printed and swallowed, so the current screen stays in place.
	 */
	public void commandAction(Command c, Displayable s) {
		try {
			if (c == exitCommand) {
				exitApp();
			} else if (c == loadCommand) {
				// The form values are copied first, so the download uses the city and day count
				// just chosen.
				saveFormSettings();
				downloadForecast();
			} else if (c == settingsCommand) {
				showSettingsForm(true);
			} else if (c == saveCommand) {
				saveFormSettings();
				saveAllSettings();

				// Without a stored forecast the forecast screen is loaded in its inactive state and
				// shown directly.
				if (getStoredForecast(weatherSettings[4]).equals("0")) {
					showMainScreen(false, null);
					showForecastScreen();
				} else {
					showMainScreen(true, null);
				}
			} else if (c == aboutCommand) {
				showErrorScreen(null);
			} else if (c == cancelCommand) {
				openMainScreen();
			} else if (c == backCommand) {
				showSettingsForm(true);
			} else if (c == cityList.SELECT_COMMAND) {
				// Choosing a row in the implicit list makes that city current and persists the
				// change at once.
				weatherSettings[4] = cityList.getString(cityList.getSelectedIndex());
				saveAllSettings();
				showSettingsForm(true);
			} else if (c == cancelCityCommand) {
				showCityList();
			} else if (c == cityListCommand) {
				showCityList();
			} else if (c == addCommand) {
				display.setCurrent(getCityInputScreen());
			} else if (c == saveCityCommand) {
				// The lookup is sent only when checkCityStore reports at least 300 from
				// getStoreSize(true).
				if (checkCityStore()) {
					String name = cityTextField.getString();
					// An empty name returns to the list without any request.
					if (name.length() < 1) {
						display.setCurrent(cityList);
					} else {
						requestCityCode(name);
					}
				} else {
					showErrorScreen("Не могу сохранеить запись хранилище заполнено");
				}
			} else if (c == deleteCommand) {
				// Deleting the current city falls back to the default city; the store named after
				// the city and its map entry are both removed.
				String name = cityList.getString(cityList.getSelectedIndex());
				if (weatherSettings[4].equals(name)) {
					weatherSettings[4] = defaultCity[0];
				}
				RecordStoreHandle.deleteStore(name);
				cityMap.remove(name);
				saveAllSettings();
				showCityList();
			} else if (c == slot1Command) {
				selectSlotCity(cityList.getString(cityList.getSelectedIndex()), 0);
			} else if (c == slot2Command) {
				selectSlotCity(cityList.getString(cityList.getSelectedIndex()), 1);
			} else if (c == slot3Command) {
				selectSlotCity(cityList.getString(cityList.getSelectedIndex()), 2);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Returns the cached record of the last requested city unless it is missing
	public String getStoredForecast(String city) {
		// Re-reads record 1 of the city's store when the city changed or the cached value is
		// missing.
		if ((!lastCity.equals(city))
				|| ((lastForecast == "0") || (lastForecast == null))) {
			lastForecast = readRecord(city, 1);
			lastCity = city != null ? city : "0";
		}

		// "0" means no stored forecast, and callers compare against it to decide whether a city can
		// be shown.
		return lastForecast != null ? lastForecast : "0";
	}

	/**
	 * Copies the choice-group state into weatherSettings; the groups must already exist, which
	 * loadResources ensures through showSettingsForm.
	 */
	public void saveFormSettings() {
		weatherSettings[0] = String.valueOf(dayChoice.getSelectedIndex());
		weatherSettings[1] = String.valueOf(dateFormatChoice.getSelectedIndex());
		weatherSettings[2] = loadChoice.isSelected(0) ? "1" : "0";
		weatherSettings[3] = loadChoice.isSelected(1) ? "1" : "0";
		weatherSettings[4] = cityChoice.getString(cityChoice.getSelectedIndex());
		weatherSettings[5] = displayChoice.isSelected(0) ? "1" : "0";
	}

	public void saveCity(String cityCode) {
		// A six-character reply is cut to its first five, so "123456" becomes "12345".
		if (cityCode.length() == 6) {
			cityCode = cityCode.substring(0, 5);
		}

		// Rejects the code "00000" and any code whose length is not five after trimming.
		if ((cityCode.equals("00000")) | (cityCode.length() != 5)) {
			destroyApp(false);
			if (cityCode.length() != 5) {
				String codes = "";
				// Replies shorter than 11 characters also list their byte values, so "ab" is
				// reported as "-97-98".
				if (cityCode.length() < 11) {
					byte[] bytes = cityCode.getBytes();
					for (int i = 0; i < cityCode.length(); i++) {
						codes = codes + "-" + String.valueOf(bytes[i]);
					}
				}
				showErrorScreen("Город введён неверно или его нет в базе данных [Получено: "
						+ cityCode + "] [Символов: " + cityCode.length()
						+ "] [Коды: " + codes + "]");
			} else {
				showErrorScreen("Город введён неверно или его нет в базе данных");
			}
		} else {
			// The key is the name still in cityTextField, so the field must not change between the
			// request and the reply.
			String name = cityTextField.getString();
			cityMap.put(name, cityCode);
			saveAllSettings();
			showCityList();
		}
	}

	void applyForecast(String forecast) {
		saveAllSettings();
		// The forecast goes to record 1 of a store named after the city, which is the record
		// getStoredForecast reads.
		saveForecast(weatherSettings[4], forecast);
		// The sound plays only when the sound option is "1".
		if (Integer.parseInt(weatherSettings[3]) == 1) {
			AlertType.INFO.playSound(display);
			System.out.println("пищщит");
		}

		// The new forecast is passed straight through instead of being read back from the store.
		showMainScreen(true, forecast);
	}

	void handleDownload(String input) {
		// requestCityCode sets cityLookup to true and downloadForecast sets it to false. The
		// reply is therefore stored as a new city code or shown as a forecast.
		if (cityLookup) {
			saveCity(input);
		} else {
			applyForecast(input);
		}
	}

	public void requestCityCode(String city) {
		String encoded = encodeCityName(city);
		// The typed name is URL-encoded in Windows-1251 before it goes into the t= parameter.
		forecastUrl = baseUrl + "town.php?t=" + encoded + "&m=" + platform;
		cityLookup = true;
		// progressTotal is 10 for a city lookup, while downloadForecast uses 11, 17 or 20
		// depending on the day count.
		downloadScreen.progressTotal = 10;
		showDownloadScreen();
	}

	void showDownloadScreen() {
		// cityLookup is handed to the download screen together with the URL.
		downloadScreen.setRequest(forecastUrl, true, cityLookup);
		display.setCurrent(downloadScreen);
	}

	void downloadForecast() {
		// The d= parameter is the index plus one, so index 2 sends d=3 and sets progressTotal to
		// 20.
		int day = Integer.parseInt(weatherSettings[0]);
		forecastUrl = baseUrl + "weather2.php?d=" + String.valueOf(day + 1)
				+ "&c=" + getCityCodeForUrl(weatherSettings[4]) + "&m="
				+ platform;
		cityLookup = false;
		if (day == 0)
			downloadScreen.progressTotal = 11;
		else if (day == 1)
			downloadScreen.progressTotal = 17;
		else
			downloadScreen.progressTotal = 20;

		showDownloadScreen();
	}

	/**
	 * The form is built only on the first call; later calls rebuild the city choices and the
	 * cancel command.
	 */
	public void showSettingsForm(boolean show) {
		if (settingsForm == null) {
			settingsForm = new Form("Настройки");
			settingsForm.addCommand(saveCommand);
			settingsForm.addCommand( cityListCommand);
			settingsForm.addCommand( loadCommand);
			settingsForm.addCommand( cancelCommand);
			settingsForm.addCommand(aboutCommand);
			settingsForm.addCommand(exitCommand);
			settingsForm.setCommandListener(this);

			cityChoice = new ChoiceGroup("Город", Choice.EXCLUSIVE);
			// The default city is always entry 0, and every later entry comes from cityMap.
			cityChoice.append(defaultCity[0], null);

			loadChoice = new ChoiceGroup("Загрузка", Choice.MULTIPLE);
			loadChoice.append("Загружать при запуске", null);
			loadChoice.append("Звук в конце загрузки", null);

			displayChoice = new ChoiceGroup("Дисплей", Choice.MULTIPLE);
			displayChoice.append("-1 прогноз", null);

			dateFormatChoice = new ChoiceGroup("Формат даты", Choice.EXCLUSIVE);
			dateFormatChoice.append("Относительный", null);
			dateFormatChoice.append("дд.мм.гг", null);

			dayChoice = new ChoiceGroup("Количество дней", Choice.EXCLUSIVE);
			dayChoice.append("1", null);
			dayChoice.append("2", null);
			dayChoice.append("3", null);

			settingsForm.append(cityChoice);
			settingsForm.append(dayChoice);
			settingsForm.append(dateFormatChoice);

			// This item is appended only when panelsPerPage > 1, but saveFormSettings reads its
			// state either way.
			if (SplashCanvas.panelsPerPage > 1) {
				settingsForm.append(displayChoice);
			}

			settingsForm.append(loadChoice);
			settingsForm.append(" ");

			// Initial selections are taken from weatherSettings only while the form is being
			// built.
			if (Integer.parseInt(weatherSettings[2]) == 1) {
				loadChoice.setSelectedIndex(0, true);
			}
			if (Integer.parseInt(weatherSettings[3]) == 1) {
				loadChoice.setSelectedIndex(1, true);
			}
			if (Integer.parseInt(weatherSettings[5]) == 1) {
				displayChoice.setSelectedIndex(0, true);
			}

			dayChoice.setSelectedIndex(Integer.parseInt(weatherSettings[0]),true);
			dateFormatChoice.setSelectedIndex(Integer.parseInt(weatherSettings[1]),true);
		}

		// Removes every entry after the default city before fillCityChoices appends the map keys
		// again.
		while (cityChoice.size() > 1) {
			cityChoice.delete(1);
		}

		if (weatherSettings[4].equals(defaultCity[0])) {
			cityChoice.setSelectedIndex(0, true);
		}

		fillCityChoices();

		// Cancel is offered only when the selected city has a stored forecast longer than one
		// character. The "0" placeholder hides it.
		if (getStoredForecast(weatherSettings[4]).length() < 2) {
			settingsForm.removeCommand(cancelCommand);
		}

		if (getStoredForecast(weatherSettings[4]).length() > 1) {
			settingsForm.addCommand(cancelCommand);
		}

		if (show) {
			display.setCurrent(settingsForm);
		}
	}

	/**
	 * Appends each map key after entry 0; index counts appended keys, so it equals the new entry's
	 * position and selects the entry matching the current city.
	 */
	void fillCityChoices() {
		Enumeration keys = cityMap.keys();
		int index = 0;

		while (keys.hasMoreElements()) {
			index++;

			String key = String.valueOf(keys.nextElement());
			cityChoice.append(key, null);

			if (weatherSettings[4].equals(key)) {
				cityChoice.setSelectedIndex(index, true);
			}

			if (weatherSettings[4].equals(defaultCity[0])) {
				cityChoice.setSelectedIndex(0, true);
			}
		}
	}

	/**
	 * A new List is built on each call; delete and the slot commands appear only when the map
	 * holds at least one city.
	 */
	void showCityList() {
		cityList = new List("Список городов", List.IMPLICIT);
		cityList.addCommand(addCommand);

		if (cityMap.size() > 0) {
			cityList.addCommand(deleteCommand);
			cityList.addCommand(slot1Command);
			cityList.addCommand(slot2Command);
			cityList.addCommand(slot3Command);
		}

		cityList.addCommand(backCommand);
		cityList.setCommandListener(this);

		Enumeration keys = cityMap.keys();
		int index = 0;

		while (keys.hasMoreElements()) {
			index++;

			String key = String.valueOf(keys.nextElement());
			// Each row's icon shows which slot, if any, holds that city.
			cityList.append(key, getCityIcon(key));
		}

		display.setCurrent(cityList);
	}

	/**
	 * The form and field are built once; the text is cleared on each opening.
	 */
	private Screen getCityInputScreen() {
		if (cityInputForm == null) {
			cityInputForm = new Form("Введите город");
			cityInputForm.addCommand(saveCityCommand);
			cityInputForm.addCommand(cancelCityCommand);
			cityInputForm.setCommandListener(this);
			// The city name is limited to 20 characters.
			cityTextField = new TextField(null, "", 20, TextField.ANY);
			cityInputForm.append(cityTextField);
		}

		cityTextField.setString("");
		return cityInputForm;
	}

	void saveAllSettings() {
		// recordStore is shared with saveSetting, so saveSetting must be called only between this
		// open and the close below.
		recordStore = new RecordStoreHandle("climate");

		saveSetting(ScreenRenderer.joinFields(weatherSettings), SETTINGS_KEY);
		saveSetting(ScreenRenderer.joinFields(slotCities), SLOTS_KEY);
		saveSetting(ScreenRenderer.serializeTable(cityMap), MAP_KEY);
		// The current version is written so loadSettings keeps this store on the next start.
		saveSetting(InfoCanvas.version, VERSION_KEY);

		recordStore.close();
	}

	void saveSetting(String value, int key) {
		if (!recordStore.writeRecord(key, value)) {
			showErrorScreen("Не могу сохранеить запись");
		}
	}

	void saveForecast(String city, String forecast) {
		// Each city's forecast lives in its own store named after the city.
		recordStore = new RecordStoreHandle(city);

		if (!recordStore.writeRecord(1, forecast)) {
			showErrorScreen("Не могу сохранеить запись");
		}

		recordStore.close();
		// getStoredForecast would otherwise keep returning the record this one replaced.
		lastCity = city;
		lastForecast = forecast;
	}

	public boolean checkCityStore() {
		// Opens the settings store only to read its size and closes it before returning.
		recordStore = new RecordStoreHandle("climate");

		boolean result = recordStore.getStoreSize(true) >= 300;
		recordStore.close();
		return result;
	}

	/**
	 * Opens the named store, reads record i and closes it; the result can be null, which
	 * loadSettings and getStoredForecast check.
	 */
	public String readRecord(String recordName, int i) {
		String s = null;
		recordStore = new RecordStoreHandle(recordName);
		s = recordStore.readRecord(i);
		recordStore.close();
		return s;
	}

	/**
	 * The message is the exception class name followed by its message, or "Ошибка" when no
	 * throwable is given.
	 */
	void showError(Throwable throwable) {
		String message = "Ошибка";

		if (throwable != null) {
			throwable.printStackTrace();
			message = throwable.getClass().getName() + " "
					+ (throwable.getMessage() == null ? "" :
							throwable.getMessage());
		}

		showErrorScreen(message);
	}

	public final String encodeCityName(String str) {
		return new ByteConverter().urlEncode(str, charset);
	}

	/**
	 * Saves the form values and all settings before notifyDestroyed ends the MIDlet.
	 */
	public void exitApp() {
		synchronized (this) {
			saveFormSettings();
			saveAllSettings();
		}

		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * With a stored forecast the screen is marked ready and shown again without reloading;
	 * otherwise the settings form opens.
	 */
	public void openMainScreen() {
		if (!getStoredForecast(weatherSettings[4]).equals("0")) {
			forecastScreen.pageReady = true;
			display.setCurrent(forecastScreen);
		} else {
			showSettingsForm(true);
		}
	}

	/**
	 * A city holds at most one slot: slots [A, 0, B] with A assigned to slot 2 become [0, 0, A].
	 */
	void selectSlotCity(String city, int slotIndex) {
		for (int i = 0; i < slotCities.length; i++) {
			if (city.equals(slotCities[i])) {
				slotCities[i] = "0";
			}
		}

		slotCities[slotIndex] = city;

		showCityList();
	}

	/**
	 * Returns icons[i] when the city is in slot i and icons[3] when it is in none.
	 */
	public Image getCityIcon(String city) {
		for (int i = 0; i < slotCities.length; i++) {
			cityIcon = (city.equals(slotCities[i]) ?
					ScreenRenderer.icons[i] : ScreenRenderer.icons[3]);
			if (city.equals(slotCities[i])) {
				break;
			}
		}

		return cityIcon;
	}

	/**
	 * num 4 selects the default city, and 0 to 2 select the slot cities; the screen is active only
	 * when a stored forecast exists.
	 */
	public void selectSlot(int num) {
		weatherSettings[4] = (num == 4) ? defaultCity[0] : slotCities[num];

		fillCityChoices();

		showMainScreen(!getStoredForecast(weatherSettings[4]).equals("0"), null);
	}

	/**
	 * Parses the date format and the display option from the settings and passes the given
	 * forecast, or the stored one when none is given.
	 */
	public void showMainScreen(boolean active, String forecast) {
		int dateFormat = Integer.parseInt(weatherSettings[1]);
		int compactMode = Integer.parseInt(weatherSettings[5]);

		forecastScreen.loadData(forecast != null ? forecast : getStoredForecast(weatherSettings[4]),
				active, dateFormat, weatherSettings[4], compactMode);
	}

	public void showForecastScreen() {
		display.setCurrent(forecastScreen);
	}

	public void showErrorScreen(String message) {
		errorScreen.setState(message == null, 0, message);
		display.setCurrent(errorScreen);
	}

	public String getCityCodeForUrl(String city) {
		// The default city's code is the second field of def.ini. Codes shorter than two
		// characters, and a city missing from the map, are sent as "unknown".
		if (city.equals(defaultCity[0])) {
			return defaultCity[1];
		}

		String code = (String) cityMap.get(city);
		return code == null || code.length() < 2 ? "unknown" : code;
	}

	/**
	 * Reads /res/filename in 1024-byte chunks and decodes the bytes as Windows-1251.
	 */
	public String readResourceFile(String filename) {
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			InputStream in = getClass().getResourceAsStream("/res/" + filename);

			int count;
			// Stops when read returns 0 or -1.
			while ((count = in.read(buffer)) > 0) {
				baos.write(buffer, 0, count);
			}

			baos.flush();
			baos.close();
			in.close();
		} catch (Exception ex) {
			// On failure the error screen is shown and whatever bytes were read, possibly none,
			// are still decoded and returned.
			showError(ex);
		}

		return new ByteConverter().decode(baos.toByteArray(), charset);
	}
}
