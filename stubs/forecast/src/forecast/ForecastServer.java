/*
 * Stand-in for the forecast server, which can't be had here. A small HTTP server on 127.0.0.1 that
 * answers what the app asks for: /bin/init, /bin/findlocation (places from places.csv beside this
 * folder), /bin/sailingforecast, /bin/sailingcitytag, /bin/sailing, and the one-colour symbol images
 * under /symbols/ and /files/. The app reaches it as its HTTP proxy (http.proxyHost, http.proxyPort).
 */
package forecast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ForecastServer {

	// main page -> its pages, as the menu shows them
	static final Map<String, List<String>> MENU = new LinkedHashMap<>();
	// program -> its pages: one request brings every page of its program
	static final Map<String, List<String>> PROGRAMS = new LinkedHashMap<>();
	static {
		MENU.put("forecast", Arrays.asList("4day", "8day", "12day", "12hours"));
		MENU.put("maps", Arrays.asList("pressure", "precip", "wave"));
		MENU.put("winds", Arrays.asList("wind", "wind_meer"));
		PROGRAMS.put("sailingforecast", Arrays.asList("4day", "8day", "12day"));
		PROGRAMS.put("sailingcitytag", Arrays.asList("12hours"));
		PROGRAMS.put("sailing", Arrays.asList("pressure", "precip", "wave", "wind", "wind_meer"));
	}

	static final String[] KEYS = { "forecast", "maps", "winds", "4day", "8day", "12day", "12hours", "pressure", "precip", "wave", "wind", "wind_meer" };
	static final String[] NAMES_EN = { "Forecast", "Maps", "Wind", "4 days", "8 days", "12 days", "12 hours", "Pressure", "Precipitation", "Waves", "Wind", "Wind at sea" };
	static final String[] NAMES_DE = { "Vorhersage", "Karten", "Wind", "4 Tage", "8 Tage", "12 Tage", "12 Stunden", "Luftdruck", "Niederschlag", "Wellen", "Wind", "Wind auf See" };

	// image name -> its colour
	static final Map<String, Integer> COLOURS = new HashMap<>();
	static {
		COLOURS.put("sun", 0xFFD600);
		COLOURS.put("cloud", 0x9E9E9E);
		COLOURS.put("rain", 0x1E88E5);
		COLOURS.put("storm", 0x6A1B9A);
		COLOURS.put("pressure", 0x43A047);
		COLOURS.put("precip", 0x3949AB);
		COLOURS.put("wave", 0x00ACC1);
		COLOURS.put("wind", 0xFB8C00);
		COLOURS.put("wind_meer", 0xF4511E);
	}
	static final String[] WEATHER = { "sun", "cloud", "rain", "storm" };

	// wmo, zip, name, country, landkey, lat, lon
	private final List<String[]> places = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("http.proxyPort", 18080);
		start(port, Paths.get(args.length > 1 ? args[1] : "stubs/forecast/places.csv"));
		System.out.println("forecast server stand-in on 127.0.0.1:" + port);
	}

	public static HttpServer start(int port, Path placesFile) throws IOException {
		ForecastServer forecastServer = new ForecastServer();
		List<String> lines = Files.readAllLines(placesFile, StandardCharsets.UTF_8);
		for (String line : lines.subList(1, lines.size())) {
			forecastServer.places.add(line.split(","));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", forecastServer::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String program = path.startsWith("/bin/") ? path.substring(5) : "";
		String image = path.endsWith(".gif") ? path.substring(path.lastIndexOf('/') + 1, path.length() - 4) : "";
		byte[] body = null;
		String type = "text/xml; charset=utf-8";

		if (path.equals("/bin/init")) {
			body = init(query.getOrDefault("LANG", "")).getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/bin/findlocation")) {
			body = findLocation(query).getBytes(StandardCharsets.UTF_8);
		} else if (PROGRAMS.containsKey(program) && PROGRAMS.get(program).contains(query.get("PAGEKEY"))) {
			body = forecasts(PROGRAMS.get(program), query).getBytes(StandardCharsets.UTF_8);
		} else if ((path.startsWith("/symbols/") || path.startsWith("/files/")) && COLOURS.containsKey(image)) {
			body = gif(COLOURS.get(image));
			type = "image/gif";
		}

		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	static String name(String key, String lang) {
		return (lang.equals("de") ? NAMES_DE : NAMES_EN)[Arrays.asList(KEYS).indexOf(key)];
	}

	/**
	 * The init document: menu.xml with the pages and their programs in the asked language, and the
	 * static pages
	 */
	static String init(String lang) {
		StringBuilder menu = new StringBuilder("<init>");
		for (Map.Entry<String, List<String>> page : MENU.entrySet()) {
			menu.append("<page key=\"").append(page.getKey()).append("\" name=\"").append(name(page.getKey(), lang)).append("\">");
			for (String key : page.getValue()) {
				String program = PROGRAMS.entrySet().stream().filter(p -> p.getValue().contains(key)).findFirst().get().getKey();
				menu.append("<item key=\"").append(key).append("\" name=\"").append(name(key, lang)).append("\" program=\"").append(program).append("\"/>");
			}
			menu.append("</page>");
		}
		menu.append("</init>");

		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<init>"
				+ file("menu.xml", menu.toString())
				+ file("loading.html", html(lang, "<p>Loading...</p>"))
				+ file("nodata.html", html(lang, "<p>No forecast for this location.</p>"))
				+ file("impressum.html", html(lang, "<h1>About</h1><p>Marine forecasts for sailors, served by the forecast server's stand-in.</p>"))
				+ "</init>";
	}

	static String file(String name, String content) {
		return "<file name=\"" + name + "\"><![CDATA[" + content + "]]></file>";
	}

	static String html(String lang, String body) {
		return "<html lang=\"" + lang + "\"><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
	}

	/**
	 * Places whose name holds SEARCH, or the three nearest to LAT/LON
	 */
	String findLocation(Map<String, String> query) {
		List<String[]> found = new ArrayList<>();
		if (query.containsKey("SEARCH")) {
			for (String[] place : places) {
				if (place[2].toLowerCase().contains(query.get("SEARCH").toLowerCase())) {
					found.add(place);
				}
			}
		} else if (query.containsKey("LAT") && query.containsKey("LON")) {
			double lat = Double.parseDouble(query.get("LAT"));
			double lon = Double.parseDouble(query.get("LON"));
			found.addAll(places);
			found.sort(Comparator.comparingDouble(place -> Math.pow(Double.parseDouble(place[5]) - lat, 2)
					+ Math.pow((Double.parseDouble(place[6]) - lon) * Math.cos(Math.toRadians(lat)), 2)));
			found = found.subList(0, Math.min(3, found.size()));
		}

		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<locations>");
		for (String[] place : found) {
			xml.append("<location><wmo>").append(place[0]).append("</wmo><zip>").append(place[1])
					.append("</zip><name>").append(place[2]).append("</name><country>").append(place[3])
					.append("</country><landkey>").append(place[4]).append("</landkey></location>");
		}
		return xml.append("</locations>").toString();
	}

	/**
	 * A forecast of each page of the program for WMO, in the units asked for (TI, SI, WI), with
	 * "LOCATION" for the app to put the city's name in, and the images that the pages show
	 */
	static String forecasts(List<String> pages, Map<String, String> query) {
		String wmo = query.getOrDefault("WMO", "");
		String lang = query.getOrDefault("LANG", "");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<forecasts>");
		List<String> images = new ArrayList<>();

		for (String page : pages) {
			StringBuilder body = new StringBuilder("<h1>LOCATION</h1><h2>" + name(page, lang) + "</h2>");
			if (page.endsWith("day") || page.equals("12hours")) {
				// a row a day, or an hour: weather symbol, temperature, wind, visibility
				int rows = Integer.parseInt(page.replaceAll("[^0-9]", ""));
				body.append("<table>");
				for (int i = 0; i < rows; i++) {
					// Each row's symbol, temperature, wind and visibility come from different bit
					// ranges of a hash of WMO, page and row number, not from weather data. A
					// request for the same place and page therefore always gets the same figures.
					int seed = seed(wmo + "/" + page + "/" + i);
					String weather = WEATHER[Math.floorMod(seed >> 16, WEATHER.length)];
					if (!images.contains(weather)) {
						images.add(weather);
					}
					body.append("<tr><td>").append(page.equals("12hours") ? (i + 1) + "h" : "+" + i + "d")
							.append("</td><td><img src=\"").append(weather).append(".gif\" width=\"24\" height=\"24\" alt=\"").append(weather)
							.append("\"></td><td>").append(temperature(5 + Math.floorMod(seed >> 4, 20), query.get("TI")))
							.append("</td><td>").append(wind(2 + Math.floorMod(seed >> 8, 40), query.get("WI")))
							.append("</td><td>").append(distance(1 + Math.floorMod(seed >> 12, 15), query.get("SI")))
							.append("</td></tr>");
				}
				body.append("</table>");
			} else {
				// a map shared by every location, and the value at this location
				int seed = seed(wmo + "/" + page);
				body.append("<img src=\"").append(page).append(".gif\" width=\"240\" height=\"240\" alt=\"").append(page).append("\"><p>");
				if (page.equals("pressure")) {
					body.append(980 + Math.floorMod(seed, 60)).append(" hPa");
				} else if (page.equals("precip")) {
					body.append(Math.floorMod(seed, 30)).append(" mm");
				} else if (page.equals("wave")) {
					body.append(Math.floorMod(seed, 60) / 10.0).append(" m");
				} else {
					body.append(wind(2 + Math.floorMod(seed, 40), query.get("WI")));
				}
				body.append("</p>");
				images.add(page);
			}
			xml.append("<forecast wmo=\"").append(wmo).append("\" pagekey=\"").append(page).append("\"><![CDATA[")
					.append(html(lang, body.toString())).append("]]></forecast>");
		}

		// a group of symbols an image: the day pages' name url, path and alt; the maps name fname and url
		for (String image : images) {
			if (pages.contains(image)) {
				xml.append("<symbols><symbol fname=\"").append(image).append(".gif\" url=\"files/").append(image).append(".gif\"/></symbols>");
			} else {
				xml.append("<symbols><symbol url=\"").append(image).append("\" path=\"symbols\" alt=\"").append(image).append("\"/></symbols>");
			}
		}
		return xml.append("</forecasts>").toString();
	}

	// a number that stays the same for the same text, its bits well mixed
	static int seed(String text) {
		int hash = text.hashCode() * 0x9E3779B1;
		return hash ^ (hash >>> 15);
	}

	static String temperature(int celsius, String unit) {
		return "F".equals(unit) ? Math.round(celsius * 9 / 5.0 + 32) + " &deg;F" : celsius + " &deg;C";
	}

	static String wind(int knots, String unit) {
		if ("bft".equals(unit)) {
			int[] limits = { 1, 4, 7, 11, 17, 22, 28, 34, 41, 48, 56, 64 };
			int beaufort = 0;
			while (beaufort < limits.length && knots >= limits[beaufort]) {
				beaufort++;
			}
			return beaufort + " Bft";
		} else if ("ms".equals(unit)) {
			return Math.round(knots * 0.5144) + " m/s";
		} else if ("kmh".equals(unit)) {
			return Math.round(knots * 1.852) + " km/h";
		}
		return knots + " kn";
	}

	static String distance(int nauticalMiles, String unit) {
		if ("km".equals(unit)) {
			return Math.round(nauticalMiles * 1.852) + " km";
		} else if ("mi".equals(unit)) {
			return Math.round(nauticalMiles * 1.15078) + " mi";
		}
		return nauticalMiles + " nm";
	}

	/**
	 * A GIF of one pixel in one colour; the pages size it
	 */
	static byte[] gif(int rgb) {
		return new byte[] { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
				(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb, 0, 0, 0,
				0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B };
	}
}
