/*
 * Stand-in for the forecast server that the MIDlet asks at http://climate.example/ (the real one
 * cannot be had here). It answers the two requests the MIDlet makes:
 *   GET /town.php?t=<name, Windows-1251, percent-encoded>&m=<platform>
 *       -> the city's five-digit code from its own small table, or 00000 for a name it does not know
 *   GET /weather2.php?d=<1..3>&c=<code>&m=<platform>
 *       -> the forecast record: today's date "dd.mm", the current part of the day (0 night,
 *          1 morning, 2 day, 3 evening), then one 26-character entry a part of the day: icon (hex
 *          digit), temperature (8), pressure (8), wind direction (digit 0-8), wind speed (2),
 *          humidity (6); 4, 8 or 10 entries for d=1, 2 or 3. A code it does not know gets 404.
 * The values are computed from the code, the date and the part of the day.
 * Run: java stubs/ClimateServer.java [port]   (the emulator reaches it through -Dhttp.proxyHost)
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Hashtable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ClimateServer {

	static final String[] TOWNS = { "Москва", "27612", "Санкт-Петербург", "26063", "Новосибирск",
			"29634", "Екатеринбург", "28440", "Казань", "27595", "Самара", "28900", "Омск", "28698",
			"Владивосток", "31960", "Мурманск", "22113" };

	static final int[] ENTRIES = { 4, 8, 10 };

	static Hashtable codes = new Hashtable();

	static {
		for (int i = 0; i < TOWNS.length; i += 2) {
			codes.put(TOWNS[i], TOWNS[i + 1]);
		}
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/town.php", ClimateServer::town);
		server.createContext("/weather2.php", ClimateServer::weather);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		start(port);
		System.out.println("forecast server stand-in on 127.0.0.1:" + port);
	}

	/** The query's parameters; values are percent-decoded from Windows-1251. */
	static Hashtable query(HttpExchange exchange) throws IOException {
		Hashtable params = new Hashtable();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "windows-1251"));
				}
			}
		}
		return params;
	}

	static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("windows-1251");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=windows-1251");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	static void town(HttpExchange exchange) throws IOException {
		Object name = query(exchange).get("t");
		Object code = name == null ? null : codes.get(((String) name).trim());
		reply(exchange, 200, code == null ? "00000" : (String) code);
	}

	static void weather(HttpExchange exchange) throws IOException {
		Hashtable params = query(exchange);
		String code = (String) params.get("c");
		int days;
		try {
			days = Integer.parseInt((String) params.get("d"));
		} catch (RuntimeException ex) {
			days = 0;
		}
		if (code == null || !codes.contains(code) || days < 1 || days > 3) {
			reply(exchange, 404, "not found");
			return;
		}
		reply(exchange, 200, forecast(Integer.parseInt(code), days, Calendar.getInstance()));
	}

	static String forecast(int code, int days, Calendar now) {
		int day = now.get(Calendar.DATE);
		int month = now.get(Calendar.MONTH);
		int part = now.get(Calendar.HOUR_OF_DAY) / 6;
		StringBuilder record = new StringBuilder();
		record.append(two(day)).append('.').append(two(month + 1)).append(part);

		// colder in winter and in the north-east (higher codes), warmest by day
		int season = 12 - Math.abs(month - 6) * 4;
		int[] diurnal = { -3, -1, 3, 1 };
		for (int i = 0; i < ENTRIES[days - 1]; i++) {
			int p = (part + i) % 4;
			int seed = Math.abs((code * 31 + (now.get(Calendar.DAY_OF_YEAR) + (part + i) / 4) * 17 + p * 7) % 97);
			int temp = season + diurnal[p] + seed % 7 - 3 - (code - 26000) / 1500;
			int pressure = 740 + (seed + code) % 25;
			int direction = seed % 9;
			int speed = direction == 0 ? 0 : 1 + seed % 12;
			int humidity = 55 + seed % 35;
			record.append(Integer.toHexString(seed % 14));
			record.append(pad(signed(temp) + ".." + signed(temp + 2), 8));
			record.append(pad(pressure + ".." + (pressure + 2), 8));
			record.append(direction);
			record.append(pad(direction == 0 ? "" : String.valueOf(speed), 2));
			record.append(pad(humidity + ".." + (humidity + 5), 6));
		}
		return record.toString();
	}

	static String two(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}

	static String signed(int value) {
		return value > 0 ? "+" + value : String.valueOf(value);
	}

	static String pad(String text, int width) {
		StringBuilder padded = new StringBuilder(text);
		while (padded.length() < width) {
			padded.append(' ');
		}
		return padded.substring(0, width);
	}
}
