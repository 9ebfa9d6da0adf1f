/**
 * Holds the Russian text of the interface: menu and command labels, settings captions, and the
 * messages for a missing city, a cancelled load, a failed connection and full storage. The three
 * arrays are read by index. relativeDayNames has six entries for day offsets -2 to 3, looked up at
 * offset + 2. windDirectionNames has nine entries, with calm at index 0 followed by the eight
 * compass directions, looked up by a one-digit wind index. dayPartNames has four entries, night to
 * evening, looked up at (baseIndex + i) % 4.
 */
public class ResourceStrings {
	static final String exitLabel = "Выход";
	static final String backLabel = "Назад";
	static final String aboutLabel = "О программе";
	static final String saveLabel = "Сохранить";
	static final String cancelLabel = "Отмена";
	static final String loadLabel = "Загрузить";
	static final String settingsLabel = "Настройки";
	static final String cityListLabel = "Список городов";
	static final String cityLabel = "Город";
	static final String deleteLabel = "Удалить";
	static final String addLabel = "Добавить";
	static final String buttonLabel = "Кнопка";
	
	static final String cityNotFoundMessage = "Город введён неверно или его нет в базе данных";
	static final String noDataForCityMessage = "На данный город";
	static final String forecastWord = "прогноз";
	static final String notLoadedText = "не загружен";
	static final String dayCountLabel = "Количество дней";
	static final String dateFormatLabel = "Формат даты";
	static final String loadingLabel = "Загрузка";
	static final String loadOnStartLabel = "Загружать при запуске";
	static final String soundOnLoadLabel = "Звук в конце загрузки";
	static final String displayLabel = "Дисплей";
	static final String noForecastLabel = "-1 прогноз";
	
	static final String loadCancelledMessage = "Загрузка отменена";
	static final String connectionFailedMessage = "Сбой связи";
	static final String errorLabel = "Ошибка";
	static final String cannotSaveRecordMessage = "Не могу сохраненить запись";
	static final String storageFullMessage = "хранилище заполнено";
	
	static String[] relativeDayNames = { "позавчера", "вчера",
			"сегодня", "завтра",
			"послезавтра",
			"через 2 дня" };
	static String[] windDirectionNames = { "Штиль ", "Сев ",
			"Сев-Вост ", "Вост ",
			"Юго-Вост ", "Южн ",
			"Юго-Зап ", "Зап ", "Сев-Зап " };
	static String[] dayPartNames = { "ночь", "утро", "день", "вечер" };
}
