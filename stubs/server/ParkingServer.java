/*
 * Stand-in for the parking service's servers (fenronor.pd.service), which can't be had here,
 * served by StubServer: the reports (php/services/p_f_ed.php) with the KeepAlive and Parked
 * replies built from this stand-in's own settings, the log lines (php/services/l_h_ed.php) and
 * crash reports (php/services/crash_report.php), the real-time spots (php/real_time/rtp4.php)
 * and the parking history (php/services/d_p.php) taken from the Parked reports it holds, the
 * parking lots within the bounds asked (poi/parking_lots.php), and a walking route
 * (api/1.0/gosmore.php, KML) whose travel time follows the distance between its two points.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ParkingServer {

	/** Walking pace of the route service, metres per second (5 km/h). */
	static final double WALK_MPS = 5000.0 / 3600;
	/** Distance from the asked point within which rtp4.php lists spots, metres. */
	static final double SPOT_RANGE = 2000;

	/** KeepAlive reply, in the order checkReportRc reads it; the server addresses (8-13) are this server's own. */
	public final Map<String, String> keepAlive = settings("reportInterval", "0", "chargerReportInterval", "0", "reportPeriod", "0",
			"reportSampleTime", "0", "reportMinInterval", "0", "workingMode", "3", "checkSimVsNetwork", "1",
			"parkingServer", null, "keepAliveServer", null, "hyperLocalServer", null, "testServer", null,
			"parkingLotsServer", null, "trafficServer", null, "heavyProcessInterval", "4");
	/** Parked reply, in the order checkReportRc reads it. */
	public final Map<String, String> parked = settings("approach", "0", "approachInterval", "15", "approachDistance", "100",
			"parkingInPerimeter", "0", "approachEnableDistance", "100", "approachStartHour", "0", "approachEndHour", "24",
			"workingMode", "3", "maybeParkWakeInterval", "15", "drivingWakeInterval", "15", "parkWakeInterval", "15",
			"stillWakeInterval", "60", "movingWakeInterval", "30", "networkInterval", "120", "networkDistance", "50",
			"enableApproachReport", "0", "locationBufferSize", "100", "accelerometerInterval", "10", "driveChargeInterval", "3600");
	/** The reports received, decoded, in order. */
	public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** The log lines received, decoded. */
	public final List<String> logLines = Collections.synchronizedList(new ArrayList<String>());
	/** The crash reports received, as their form fields. */
	public final List<Map<String, String>> crashes = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** The parking lots it holds: latitude, longitude, name, access, surface. */
	public final List<String[]> lots = Collections.synchronizedList(new ArrayList<>(Arrays.asList(
		new String[] {"32.0853", "34.7818", "Central", "public", "asphalt"},
		new String[] {"32.0700", "34.7900", "Station", "customers", "paved"},
		new String[] {"40.4170", "-3.7040", "Sol", "public", "concrete"})));

	ParkingServer(StubServer s) {
		s.handle("/php/services/p_f_ed.php", this::report);
		s.handle("/php/services/l_h_ed.php", ex -> {
			logLines.add(decode(StubServer.query(ex).get("params")));
			StubServer.reply(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
		});
		s.handle("/php/services/crash_report.php", ex -> {
			crashes.add(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			StubServer.reply(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
		});
		s.handle("/php/services/d_p.php", this::history);
		s.handle("/php/real_time/rtp4.php", this::spots);
		s.handle("/poi/parking_lots.php", this::parkingLots);
		s.handle("/api/1.0/gosmore.php", ParkingServer::route);
	}

	private static Map<String, String> settings(String... kv) {
		Map<String, String> m = Collections.synchronizedMap(new LinkedHashMap<String, String>());
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	/** The parameters as EncodingUtil sends them: each byte XOR 6, then Base64 ("_" for a line break; query() undoes the URL escapes). */
	static String decode(String params) {
		byte[] b = Base64.getDecoder().decode(params.replace("_", ""));
		for (int i = 0; i < b.length; i++) b[i] ^= 6;
		return new String(b, StandardCharsets.UTF_8);
	}

	/** Splits "k=v&k=v", undoing URL escapes when asked. */
	static Map<String, String> fields(String text, boolean urlEncoded) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String kv : text.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			m.put(urlEncoded ? URLDecoder.decode(k, StandardCharsets.UTF_8) : k, urlEncoded ? URLDecoder.decode(v, StandardCharsets.UTF_8) : v);
		}
		return m;
	}

	private static Map<String, String> form(String body) { return fields(body, true); }

	private void report(HttpExchange ex) throws IOException {
		String params = StubServer.query(ex).get("params");
		if (params == null) {
			StubServer.reply(ex, 400, "text/plain", new byte[0]);
			return;
		}
		Map<String, String> r = fields(decode(params), false);
		reports.add(r);
		String own = "127.0.0.1:" + ex.getLocalAddress().getPort(), answer = "OK";
		if ("keepAlive".equals(r.get("task"))) {
			List<String> v = new ArrayList<>();
			synchronized (keepAlive) {
				for (Map.Entry<String, String> e : keepAlive.entrySet()) v.add(e.getValue() == null ? own : e.getValue());
			}
			answer = String.join("_", v);
		} else if ("Parked".equals(r.get("type"))) {
			synchronized (parked) {
				answer = String.join("_", parked.values());
			}
		}
		StubServer.reply(ex, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
	}

	private List<Map<String, String>> parkedReports() {
		List<Map<String, String>> p = new ArrayList<>();
		synchronized (reports) {
			for (Map<String, String> r : reports) if ("Parked".equals(r.get("type"))) p.add(r);
		}
		return p;
	}

	/** The user's Parked reports: "count&lat,lon,Parked,clientTime&...", coordinates in microdegrees as sent. */
	private void history(HttpExchange ex) throws IOException {
		String user = fields(decode(StubServer.query(ex).get("params")), false).get("user");
		StringBuilder b = new StringBuilder();
		int n = 0;
		for (Map<String, String> r : parkedReports())
			if (r.get("user") != null && r.get("user").equals(user)) {
				b.append('&').append(r.get("lat")).append(',').append(r.get("long")).append(",Parked,").append(r.get("clientTime"));
				n++;
			}
		StubServer.reply(ex, 200, "text/plain", (n + b.toString()).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Spots from the Parked reports near lat1/long1 after lastIndex:
	 * "count&lat,lng,type,age,allowed,lot,bus,heading,radius,index&...|lastIndex", age in minutes.
	 */
	private void spots(HttpExchange ex) throws IOException {
		Map<String, String> q = StubServer.query(ex);
		double lat = Double.parseDouble(q.get("lat1")), lon = Double.parseDouble(q.get("long1"));
		long after = q.containsKey("lastIndex") ? Long.parseLong(q.get("lastIndex")) : 0, last = after;
		StringBuilder b = new StringBuilder();
		int n = 0;
		List<Map<String, String>> p = parkedReports();
		for (int i = 0; i < p.size(); i++) {
			Map<String, String> r = p.get(i);
			double sLat = Long.parseLong(r.get("lat")) / 1E6, sLon = Long.parseLong(r.get("long")) / 1E6;
			if (i + 1 <= after || distance(lat, lon, sLat, sLon) > SPOT_RANGE) continue;
			long age = (System.currentTimeMillis() / 1000 - Long.parseLong(r.get("unixTime"))) / 60;
			b.append('&').append(sLat).append(',').append(sLon).append(",1,").append(age).append(",1,0,0,0,")
				.append(r.get("radius")).append(',').append(i + 1);
			last = i + 1;
			n++;
		}
		StubServer.reply(ex, 200, "text/plain", (n + b.toString() + "|" + last).getBytes(StandardCharsets.UTF_8));
	}

	/** JSON array of the lots within lat1..lat2, lon1..lon2; each centre is "lon lat". */
	private void parkingLots(HttpExchange ex) throws IOException {
		Map<String, String> q = StubServer.query(ex);
		double lat1 = Double.parseDouble(q.get("lat1")), lat2 = Double.parseDouble(q.get("lat2"));
		double lon1 = Double.parseDouble(q.get("lon1")), lon2 = Double.parseDouble(q.get("lon2"));
		List<String> out = new ArrayList<>();
		synchronized (lots) {
			for (String[] l : lots) {
				double lat = Double.parseDouble(l[0]), lon = Double.parseDouble(l[1]);
				if (lat >= Math.min(lat1, lat2) && lat <= Math.max(lat1, lat2) && lon >= Math.min(lon1, lon2) && lon <= Math.max(lon1, lon2))
					out.add("{\"parking_lot_center\":\"" + l[1] + " " + l[0] + "\",\"name\":" + json(l[2]) + ",\"access\":" + json(l[3])
						+ ",\"surface\":" + json(l[4]) + "}");
			}
		}
		StubServer.reply(ex, 200, "application/json", ("[" + String.join(",", out) + "]").getBytes(StandardCharsets.UTF_8));
	}

	private static String json(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** A walking route from flat/flon to tlat/tlon as KML: distance in km, traveltime in seconds at WALK_MPS. */
	private static void route(HttpExchange ex) throws IOException {
		Map<String, String> q = StubServer.query(ex);
		double fLat = Double.parseDouble(q.get("flat")), fLon = Double.parseDouble(q.get("flon"));
		double tLat = Double.parseDouble(q.get("tlat")), tLon = Double.parseDouble(q.get("tlon"));
		double metres = distance(fLat, fLon, tLat, tLon);
		String kml = String.format(Locale.US, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://earth.google.com/kml/2.0\">\n"
			+ "<Document>\n<name>Route</name>\n<distance>%.3f</distance>\n<traveltime>%d</traveltime>\n<Folder><Placemark><LineString>"
			+ "<coordinates>\n%s,%s\n%s,%s\n</coordinates></LineString></Placemark></Folder>\n</Document>\n</kml>\n",
			metres / 1000, Math.round(metres / WALK_MPS), q.get("flon"), q.get("flat"), q.get("tlon"), q.get("tlat"));
		StubServer.reply(ex, 200, "application/vnd.google-earth.kml+xml", kml.getBytes(StandardCharsets.UTF_8));
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}
}
