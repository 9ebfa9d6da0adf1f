/*
 * Checks rules the MIDlet code keeps: day counts from a dd.MM.yyyy date to today, and leap-year
 * month lengths. It also covers the parsing of forecast entries and their day labels, the
 * pipe-separated table and field formats, and Windows-1251 percent-encoding and byte reading.
 * Expected day counts come from java.util.Calendar.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

import org.junit.Test;

public class RulesTest {

	/**
	 * Noon keeps a one-hour daylight-saving shift from moving the date. The rounding in
	 * daysFromToday absorbs days of 23 or 25 hours.
	 */
	static Calendar today(int addDays) {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 12);
		day.add(Calendar.DATE, addDays);
		return day;
	}

	static int daysFromToday(Calendar day) {
		return (int) Math.round((day.getTimeInMillis() - today(0).getTimeInMillis()) / 86400000.0);
	}

	@Test
	public void daysBetweenAcrossMonthAndYearEnds() {
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
		int year = today(0).get(Calendar.YEAR);
		int[] offsets = { 0, 1, -1, 40, -40, 400, -400, 800 };
		for (int i = 0; i < offsets.length; i++) {
			Calendar day = today(offsets[i]);
			assertEquals(format.format(day.getTime()), offsets[i], new DateUtil().daysBetween(format.format(day.getTime())));
		}
		// Dates on either side of a year end, a leap day and the day after it, and the end of
		// February in a common year.
		String[] dates = { "01.01." + (year + 1), "31.12." + (year - 1), "29.02.2028", "01.03.2028", "28.02.2025" };
		for (int i = 0; i < dates.length; i++) {
			Calendar day = today(0);
			try {
				day.setTime(format.parse(dates[i]));
			} catch (java.text.ParseException ex) {
				throw new AssertionError(ex);
			}
			day.set(Calendar.HOUR_OF_DAY, 12);
			assertEquals(dates[i], daysFromToday(day), new DateUtil().daysBetween(dates[i]));
		}
		// isLeapYear also sets February in daysInMonth, so index 1 follows the year asked last.
		// That is 29 after 2000 (divisible by 400) and 28 after 1900 (by 100 only).
		DateUtil dates2 = new DateUtil();
		assertTrue(dates2.isLeapYear(2000));
		assertEquals(29, dates2.daysInMonth[1]);
		assertFalse(dates2.isLeapYear(1900));
		assertEquals(28, dates2.daysInMonth[1]);
	}

	@Test
	public void forecastEntriesAndTheirDateLabels() throws Exception {
		ForecastCanvas forecast = Phone.start(true).forecastScreen;
		// date, part of the day, then icon, temperature, pressure, wind direction and speed, humidity
		forecast.dataRecord = "01.01" + "3" + "a" + "-1..+1  " + "745..747" + "0" + "  " + "60..65"
				+ "5" + "+2..+4  " + "750..752" + "3" + "7 " + "70..75";
		// The record starts in the evening (part digit 3) and is taken as one day old, so the
		// labels do not depend on the clock.
		forecast.baseIndex = 3;
		forecast.dateFormat = 0;
		forecast.daysFromToday = -1;
		// Entry 0 has direction 0, shown as calm with no speed. Trailing blanks of the fixed-width
		// fields go, and the units are appended.
		forecast.parseDayRecord(0);
		assertEquals("a", forecast.weatherCode);
		assertEquals("-1..+1\u00B0C", forecast.temperatureText);
		assertEquals("745..747мм.рт.ст", forecast.pressureText);
		assertEquals("Штиль ", forecast.windDirection);
		assertEquals("60..65 %", forecast.humidityText);
		assertEquals("вчера вечер", forecast.dateLabel);
		// Entry 1 wraps to part (3 + 1) % 4 = 0, the night of the next day, which for a record a
		// day old is today.
		forecast.parseDayRecord(1);
		assertEquals("Вост ", forecast.windDirection);
		assertEquals("7 ", forecast.windSpeed);
		assertEquals("сегодня ночь", forecast.dateLabel);

		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy");
		forecast.baseIndex = 0;
		int[] offsets = { -400, -40, -3, 0, 1, 40, 400 };
		for (int i = 0; i < offsets.length; i++) {
			forecast.daysFromToday = offsets[i];
			String date = format.format(today(offsets[i]).getTime());
			// With first argument 1 the label is expected to be the dd.MM.yy date at every offset.
			// With 0, three days back is past the relative names and also gives the date.
			assertEquals(date, forecast.dayLabel(1, 0));
			if (offsets[i] == -3) {
				assertEquals(date, forecast.dayLabel(0, 0));
			}
		}
		forecast.daysFromToday = 1;
		// Expects the name for two days ahead. daysFromToday adds one day, and index 4 from
		// baseIndex 0 reaches the next day's night, adding another.
		assertEquals("послезавтра", forecast.dayLabel(0, 4));
		// the earlier version's relative labels, past the six names
		WeatherCanvas weather = new WeatherCanvas(null);
		weather.dayShift = 40;
		assertEquals(format.format(today(40).getTime()), weather.dateLabel(0, 0));
	}

	@Test
	public void tablesAndFieldsRoundTrip() {
		Hashtable table = ScreenRenderer.parseTable("Москва|27612|Казань|27595");
		assertEquals(2, table.size());
		assertEquals("27595", table.get("Казань"));
		assertEquals(table, ScreenRenderer.parseTable(ScreenRenderer.serializeTable(table)));
		assertEquals("0", ScreenRenderer.serializeTable(new Hashtable()));
		assertTrue(ScreenRenderer.parseTable("0").isEmpty());

		assertArrayEquals(new String[] { "a", "", "b" }, ScreenRenderer.splitFields("a||b"));
		assertArrayEquals(new String[] { "a", null }, ScreenRenderer.splitFields("a|"));
		String settings = "2|0|1|0|Москва|0";
		assertEquals(settings, ScreenRenderer.joinFields(ScreenRenderer.splitFields(settings)));
	}

	@Test
	public void cityNamesGoAsPercentEncodedWindows1251() {
		assertEquals("%CD%E8%E6%ED%E8%E9%20%CD%EE%E2%E3%EE%F0%EE%E4-2",
				new ByteConverter().urlEncode("Нижний Новгород-2", "Windows-1251"));
		// byteAt gives the unsigned byte, so 'я' is 255 rather than -1.
		Cp1251ByteReader reader = new Cp1251ByteReader();
		reader.loadText("Aя");
		assertEquals(65, reader.byteAt(0));
		assertEquals(255, reader.byteAt(1));
	}
}
