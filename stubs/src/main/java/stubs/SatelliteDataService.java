/*
 * Stand-in for the app's satellite data service (named in the README). It answers the paths that
 * the app's code asks for under MobileApps/, whatever the host name: the main menu page, the
 * satellites of a category with their azimuth, elevation and range over the coming minutes (SGP4
 * through predict4java), the clock, city and satellite suggestions, error reports, and the pages
 * that the app opens in the browser (about, satellite lookup, compass calibration). Its data is
 * Debian's gpredict package, read at run time from the folder given as the first argument.
 *
 * Usage: java -cp ... stubs.SatelliteDataService GPREDICT_DATA_DIR REPORT_FILE [PORT]
 */
package stubs;

import com.github.amsacode.predict4java.AbstractSatellite;
import com.github.amsacode.predict4java.GroundStationPosition;
import com.github.amsacode.predict4java.SatPos;
import com.github.amsacode.predict4java.Satellite;
import com.github.amsacode.predict4java.SatelliteFactory;
import com.github.amsacode.predict4java.TLE;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class SatelliteDataService {
	/** Categories listed on the plain menu; "&more=y" lists them all. */
	private static final int PLAIN_MENU_SIZE = 6;
	/** AER points are given every STEP_SEC seconds for the coming POINTS_MINUTES minutes. */
	private static final int STEP_SEC = 30;
	private static final int POINTS_MINUTES = 10;
	private static final int PASS_SEARCH_MINUTES = 2 * 24 * 60;
	private static final DateTimeFormatter TIME_FORMAT =
			DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'").withZone(ZoneOffset.UTC);

	/** SSC number to TLE, in the order of satellites.dat. */
	private final Map<String, TLE> _tles = new LinkedHashMap<>();
	/** Category id (the .cat file's name) to its title and SSC numbers. */
	private final Map<String, String> _categoryTitles = new TreeMap<>();
	private final Map<String, List<String>> _categorySats = new HashMap<>();
	/** Lines of locations.dat: region;country;city;code;lat;lon;alt. */
	private final List<String[]> _cities = new ArrayList<>();
	private final Path _reportFile;

	public SatelliteDataService(Path dataDir, Path reportFile) throws IOException {
		_reportFile = reportFile;
		Path satData = dataDir.resolve("satdata");
		String ssc = null;
		Map<String, String> fields = new HashMap<>();
		for (String line : Files.readAllLines(satData.resolve("satellites.dat"), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.startsWith("[") && line.endsWith("]")) {
				addTle(ssc, fields);
				ssc = line.substring(1, line.length() - 1);
				fields.clear();
			} else if (line.indexOf('=') > 0) {
				fields.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
			}
		}
		addTle(ssc, fields);
		for (File cat : satData.toFile().listFiles((d, name) -> name.endsWith(".cat"))) {
			List<String> lines = Files.readAllLines(cat.toPath(), StandardCharsets.UTF_8);
			String id = cat.getName().substring(0, cat.getName().length() - 4);
			_categoryTitles.put(id, lines.get(0).trim());
			List<String> sats = new ArrayList<>();
			for (String line : lines.subList(1, lines.size())) {
				if (_tles.containsKey(line.trim())) {
					sats.add(line.trim());
				}
			}
			_categorySats.put(id, sats);
		}
		for (String line : Files.readAllLines(dataDir.resolve("locations.dat"), StandardCharsets.ISO_8859_1)) {
			String[] parts = line.split(";");
			if (parts.length >= 6) {
				_cities.add(parts);
			}
		}
	}

	private void addTle(String ssc, Map<String, String> fields) {
		if (ssc != null && fields.containsKey("NAME") && fields.containsKey("TLE1") && fields.containsKey("TLE2")) {
			try {
				_tles.put(ssc, new TLE(new String[] { fields.get("NAME"), fields.get("TLE1"), fields.get("TLE2") }));
			} catch (IllegalArgumentException ex) {
				// a malformed element set is left out
			}
		}
	}

	public static void main(String[] args) throws IOException {
		SatelliteDataService service = new SatelliteDataService(Path.of(args[0]), Path.of(args[1]));
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 80;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		server.createContext("/MobileApps/", service::handle);
		server.start();
		System.out.println("Satellite data service stand-in listening on port " + port + " with "
				+ service._tles.size() + " satellites, " + service._cities.size() + " cities");
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
		String type = "text/xml; charset=utf-8";
		String body;
		int status = 200;
		try {
			if (path.endsWith("/MainMenu.aspx")) {
				type = "text/html; charset=utf-8";
				body = mainMenu(q);
			} else if (path.endsWith("/Satellites.asmx/GetSatOverflightList")) {
				body = overflightList(q, new Date());
			} else if (path.endsWith("/Satellites.asmx/Clock")) {
				body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ClockInfo><Now>" + format(new Date()) + "</Now></ClockInfo>";
			} else if (path.endsWith("/Service.asmx/GetCities")) {
				body = cities(q.getOrDefault("name", ""), limit(q));
			} else if (path.endsWith("/Service.asmx/SuggestSats")) {
				body = suggestSats(q.getOrDefault("name", ""), limit(q));
			} else if (path.endsWith("/about.htm")) {
				type = "text/html; charset=utf-8";
				body = page("About Satellite AR", "<p>Satellite AR, version " + xml(q.getOrDefault("version", "unknown")) + ".</p>\n");
			} else if (path.endsWith("/Lookup.aspx")) {
				type = "text/html; charset=utf-8";
				body = lookup(q.getOrDefault("ssc", ""));
				status = _tles.containsKey(q.getOrDefault("ssc", "")) ? 200 : 404;
			} else if (path.endsWith("/CalibrationInfo.aspx")) {
				type = "text/html; charset=utf-8";
				body = page("Calibrating the compass", "<p>If the view points the wrong way, or the app warns that the compass is"
					+ " unreliable, calibrate the phone's compass:</p>\n<ol><li>Step away from metal, magnets and other"
					+ " electronics.</li>\n<li>Wave the phone slowly in a figure eight a few times, turning it over as you go.</li>\n"
					+ "<li>Go back to the app: the warning goes once the compass reads well.</li></ol>\n");
			} else if (path.endsWith("/Report.ashx") && "POST".equals(ex.getRequestMethod())) {
				String report = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				Files.writeString(_reportFile, report, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				System.out.println(report);
				type = "text/plain; charset=utf-8";
				body = "Thank you, the error report was received.";
			} else {
				status = 404;
				type = "text/plain; charset=utf-8";
				body = "Not found: " + path;
			}
		} catch (RuntimeException e) {
			status = 500;
			type = "text/plain; charset=utf-8";
			body = e.toString();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	private static int limit(Map<String, String> q) {
		try {
			return Integer.parseInt(q.getOrDefault("limit", "20"));
		} catch (NumberFormatException e) {
			return 20;
		}
	}

	private static String format(Date date) {
		return TIME_FORMAT.format(date.toInstant());
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String url(String s) {
		return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** A plain HTML page for the browser, with the title as its heading. */
	private static String page(String title, String content) {
		return "<html><head><title>" + xml(title) + "</title></head><body>\n<h1>" + xml(title) + "</h1>\n" + content + "</body></html>\n";
	}

	/** Titles of the categories that hold the satellite. */
	private List<String> categoriesOf(String ssc) {
		List<String> titles = new ArrayList<>();
		_categorySats.forEach((cat, sats) -> {
			if (sats.contains(ssc)) {
				titles.add(_categoryTitles.get(cat));
			}
		});
		return titles;
	}

	/** The lookup page of one satellite: its name, SSC, categories and orbit from its element set. */
	private String lookup(String ssc) {
		TLE tle = _tles.get(ssc);
		if (tle == null) {
			return page("Satellite not found", "<p>No satellite has the SSC number " + xml(ssc) + ".</p>\n");
		}
		List<String> titles = categoriesOf(ssc);
		return page(tle.getName(), "<p>SSC: " + ssc + "</p>\n<p>Categories: "
			+ (titles.isEmpty() ? "none" : xml(String.join(", ", titles))) + "</p>\n"
			+ String.format(Locale.ROOT, "<p>Inclination: %.2f&deg;</p>\n<p>Period: %.1f minutes</p>\n",
				tle.getIncl(), 1440 / tle.getMeanmo()));
	}

	private boolean nameMatches(String ssc, String text) {
		return _tles.get(ssc).getName().toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
	}

	/** The menu page: a link per category, a name search form and the app's action links. */
	private String mainMenu(Map<String, String> q) {
		StringBuilder b = new StringBuilder();
		b.append("<html><head><title>Satellite AR Main Menu</title></head><body>\n")
			.append("<p>Location: <span id=\"loc\"></span></p>\n")
			.append("<script>document.getElementById('loc').textContent = SatAR.GetLocationName() || 'unknown';</script>\n");
		String text = q.get("q");
		String suggestion = q.get("sug");
		if (suggestion != null) {
			b.append("<p><a href=\"?sn=").append(xml(url(suggestion))).append("\">Show ").append(xml(suggestion)).append("</a></p>\n");
		}
		int shown = 0;
		for (Map.Entry<String, String> cat : _categoryTitles.entrySet()) {
			boolean listed;
			if (text != null) {
				listed = _categorySats.get(cat.getKey()).stream().anyMatch(ssc -> nameMatches(ssc, text));
			} else {
				listed = "y".equals(q.get("more")) || shown < PLAIN_MENU_SIZE;
			}
			if (listed) {
				b.append("<p><a href=\"?g=").append(xml(url(cat.getKey()))).append("\">").append(xml(cat.getValue())).append("</a></p>\n");
				shown++;
			}
		}
		if (text != null && shown == 0) {
			b.append("<p>No category has a satellite named like ").append(xml(text)).append(".</p>\n");
		}
		b.append("<form action=\"\" method=\"get\"><input type=\"text\" name=\"sn\"/><input type=\"submit\" value=\"Find\"/></form>\n");
		if (!"y".equals(q.get("more"))) {
			b.append("<p><a href=\"?a=big\">More categories...</a></p>\n");
		}
		for (String[] action : new String[][] { { "search", "Search" }, { "prefs", "Settings" }, { "about", "About" },
				{ "privacy", "Privacy" }, { "reload", "Reload" } }) {
			b.append("<p><a href=\"?a=").append(action[0]).append("\">").append(action[1]).append("</a></p>\n");
		}
		return b.append("</body></html>\n").toString();
	}

	/**
	 * One OverflightInfo per satellite of the group, or per satellite whose name holds sn for the
	 * group "search": AER points while it is above the horizon, or else the start of its next pass.
	 */
	String overflightList(Map<String, String> q, Date now) {
		GroundStationPosition observer = new GroundStationPosition(
				Double.parseDouble(q.getOrDefault("Latitude", "0")),
				Double.parseDouble(q.getOrDefault("Longitude", "0")),
				Double.parseDouble(q.getOrDefault("Altitude", "0")));
		String group = q.getOrDefault("SatGroup", "");
		List<String> sats = new ArrayList<>();
		if (group.equals("search")) {
			String text = q.getOrDefault("sn", "");
			_tles.keySet().stream().filter(ssc -> !text.isEmpty() && nameMatches(ssc, text)).limit(50).forEach(sats::add);
		} else {
			sats.addAll(_categorySats.getOrDefault(group, List.of()));
		}
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ArrayOfOverflightInfo>\n");
		for (String ssc : sats) {
			TLE tle = _tles.get(ssc);
			StringBuilder points = new StringBuilder();
			String nextPass = null;
			try {
				Satellite satellite = SatelliteFactory.createSatellite(tle);
				for (int sec = 0; sec <= POINTS_MINUTES * 60; sec += STEP_SEC) {
					Date t = new Date(now.getTime() + sec * 1000L);
					SatPos pos = satellite.getPosition(observer, t);
					if (!(pos.getElevation() >= 0)) {
						break;
					}
					boolean lit = ((AbstractSatellite) satellite).getEclipseDepth() < 0;
					points.append("<AERtime><Time>").append(format(t)).append("</Time>")
						.append("<Azimuth>").append(Math.toDegrees(pos.getAzimuth())).append("</Azimuth>")
						.append("<Elevation>").append(Math.toDegrees(pos.getElevation())).append("</Elevation>")
						.append("<Range>").append(pos.getRange()).append("</Range>")
						.append("<Lit>").append(lit).append("</Lit></AERtime>");
				}
				// the next pass starts at the first minute of the coming two days that finds it risen
				for (int min = 1; points.length() == 0 && nextPass == null && min <= PASS_SEARCH_MINUTES; min++) {
					Date t = new Date(now.getTime() + min * 60000L);
					if (satellite.getPosition(observer, t).getElevation() >= 0) {
						nextPass = format(t);
					}
				}
			} catch (Exception e) {
				// an element set that SGP4 can't take forward to now gives neither points nor a pass
			}
			b.append("<OverflightInfo><Name>").append(xml(tle.getName())).append("</Name><SSC>").append(ssc).append("</SSC>");
			if (nextPass != null) {
				b.append("<NextPass>").append(nextPass).append("</NextPass>");
			}
			b.append("<AER>").append(points).append("</AER></OverflightInfo>\n");
		}
		return b.append("</ArrayOfOverflightInfo>\n").toString();
	}

	private String cities(String name, int limit) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ArrayOfCityInfo>\n");
		String text = name.trim().toLowerCase(Locale.ROOT);
		_cities.stream().filter(c -> c[2].trim().toLowerCase(Locale.ROOT).startsWith(text)).limit(limit).forEach(c ->
			b.append("<CityInfo><Name>").append(xml(c[2].trim())).append("</Name><Province>").append(xml(c[1].trim()))
				.append("</Province><Country>").append(xml(c[0].trim())).append("</Country><Latitude>").append(c[4].trim())
				.append("</Latitude><Longitude>").append(c[5].trim()).append("</Longitude></CityInfo>\n"));
		return b.append("</ArrayOfCityInfo>\n").toString();
	}

	private String suggestSats(String name, int limit) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ArrayOfSatInfo>\n");
		_tles.keySet().stream().filter(ssc -> nameMatches(ssc, name)).limit(limit).forEach(ssc -> {
			List<String> titles = categoriesOf(ssc);
			b.append("<SatInfo><Name>").append(xml(_tles.get(ssc).getName())).append("</Name><Desc>SSC ").append(ssc)
				.append(titles.isEmpty() ? "" : ", " + xml(String.join(", ", titles))).append("</Desc></SatInfo>\n");
		});
		return b.append("</ArrayOfSatInfo>\n").toString();
	}
}
