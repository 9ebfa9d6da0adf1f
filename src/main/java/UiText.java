/**
 * Holds the Russian texts of the user interface as package-visible string constants: command
 * labels, settings captions, and loading and error messages. They carry no logic, and phrases such
 * as noCityText, forecastText and notLoadedText are fragments that callers can join into one
 * message. Because they are static final fields set from literals, they are compile-time constants
 * that Java copies into every class using them, so those classes must be recompiled after a
 * change.
 */
public class UiText {
    static final String exitText = "Выход";
    static final String backText = "Назад";
    static final String aboutText = "О программе";
    static final String saveText = "Сохранить";
    static final String cancelText = "Отмена";
    static final String loadText = "Загрузить";
    static final String settingsText = "Настройки";
    static final String cityListText = "Список городов";
    static final String cityText = "Город";
    static final String deleteText = "Удалить";
    static final String addText = "Добавить";
    static final String buttonText = "Кнопка";
    static final String badCityText = "Город введён неверно или его нет в базе данных";
    static final String noCityText = "На данный город";
    static final String forecastText = "прогноз";
    static final String notLoadedText = "не загружен";
    static final String dayCountText = "Количество дней";
    static final String dateFormatText = "Формат даты";
    static final String loadingText = "Загрузка";
    static final String loadOnStartText = "Загружать при запуске";
    static final String soundText = "Звук в конце загрузки";
    static final String loadCancelledText = "Загрузка отменена";
    static final String connectionErrorText = "Сбой связи";
    static final String errorText = "Ошибка";
    static final String cannotSaveText = "Не могу сохраненить запись";
}
