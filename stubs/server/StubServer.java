/*
 * Stand-in for the app's web servers, which can't be had here: the radar-database update
 * (updates/System.an1), the voice files (apro4android/<LANG>/<file>), the collection of the
 * users' points (aproserver/insertdata.php and insertdata1.php), and the finder and help pages.
 * The app's fixed host names reach it through the JVM's http.proxyHost/http.proxyPort
 * (127.0.0.1 and this server's port): a proxy request carries the absolute URI, and the
 * handlers are chosen by its path. Other parts add their handlers with handle(path, handler).
 * By hand: java -cp target/classes server.StubServer 8080
 */
package server;

import com.EvvaLio.CryptoBase64;
import com.EvvaLio.CryptoTripleDES;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

	/** The cameras it ships: latitude, longitude, type, heading, speed limit, road, country. */
	static final String[][] CAMERAS = {
		{"40.4168", "-3.7038", "1", "90", "50", "M-30", "ES"},
		{"40.4500", "-3.6900", "2", "360", "80", "A-1", "ES"},
		{"41.3851", "2.1734", "3", "180", "120", "AP-7", "ES"},
		{"37.3891", "-5.9845", "8", "270", "60", "SE-30", "ES"},
		{"48.8566", "2.3522", "1", "0", "70", "A1", "FR"},
	};
	/** The key constant the app's RADARES writers derive their passwords from (ED*3+17 heading, ED*3+5 speed). */
	static final int ED = 142376;
	public static final String SCHEMA = "CREATE TABLE RADARES (LATITUD numeric(20,10), LONGITUD numeric(20,10), TIPO varchar(10),"
			+ " RUMBO varchar(50), VEL varchar(50), ESPECIAL varchar(1), CARRETERA varchar(100), LATDST numeric(20,10),"
			+ " LONDST numeric(20,10), FECHA datetime)";
	private static final int PAGE = 4096;

	/** The points received, in order: the query's fields, plus "page" (insertdata.php or insertdata1.php). */
	public final List<Map<String, String>> points = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final HttpServer http;
	/** The parking service's endpoints and what they received. */
	public final ParkingServer parking;

	public StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		handle("/aproserver/", this::insertData);
		handle("/updates/System.an1", ex -> reply(ex, 200, "application/octet-stream", radarDatabase()));
		handle("/apro4android/", StubServer::voice);
		handle("/finder_f/index.php", StubServer::finder);
		handle("/help/", ex -> reply(ex, 200, "text/html", ("<html><body><h1>Help (" + ex.getRequestURI().getPath().split("/")[2]
				+ ")</h1><p>Radar alerts, user points, downloads.</p></body></html>").getBytes(StandardCharsets.UTF_8)));
		parking = new ParkingServer(this);
	}

	/** What answers the requests under one path prefix. */
	public interface Handler { void handle(HttpExchange ex) throws Exception; }

	/** Registers a handler for a path prefix; a failing handler answers 500 with its message. */
	public StubServer handle(String path, Handler h) {
		http.createContext(path, ex -> {
			try { h.handle(ex); }
			catch (Exception e) { reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); }
		});
		return this;
	}

	public StubServer start() { http.start(); return this; }

	public int port() { return http.getAddress().getPort(); }

	/** For tests: starts it on a free port and points the JVM's http proxy at it. */
	public static StubServer startAsProxy() throws IOException {
		StubServer s = new StubServer(0).start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(s.port()));
		return s;
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
		System.out.println("Stub server on 127.0.0.1:" + s.port() + " (run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port() + ")");
	}

	public static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new LinkedHashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	public static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(body); }
	}

	private void insertData(HttpExchange ex) throws IOException {
		String page = ex.getRequestURI().getPath().substring("/aproserver/".length());
		Map<String, String> q = query(ex);
		if (!page.matches("insertdata1?\\.php") || !q.containsKey("lat") || !q.containsKey("lon")) {
			reply(ex, 404, "text/plain", new byte[0]);
			return;
		}
		q.put("page", page);
		points.add(q);
		reply(ex, 200, "text/plain", ("OK " + points.size()).getBytes(StandardCharsets.UTF_8));
	}

	/** Any voice file apro4android/<LANG>/<name>.ogg: a short tone whose pitch follows the name (WAV data). */
	private static void voice(HttpExchange ex) throws IOException {
		String[] p = ex.getRequestURI().getPath().split("/");
		if (!ex.getRequestMethod().equals("GET") || p.length != 4 || !p[2].matches("[A-Z]{2}") || !p[3].endsWith(".ogg")) {
			reply(ex, ex.getRequestMethod().equals("GET") ? 404 : 405, "text/plain", new byte[0]);
			return;
		}
		int rate = 8000, n = rate / 5;
		double hz = 400 + Math.floorMod(p[3].hashCode(), 600);
		ByteBuffer w = ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		w.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
			.putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
		for (int i = 0; i < n; i++) w.put((byte) (128 + 60 * Math.sin(2 * Math.PI * hz * i / rate)));
		reply(ex, 200, "audio/wav", w.array());
	}

	private static void finder(HttpExchange ex) throws IOException {
		String cty = query(ex).get("cty");
		StringBuilder b = new StringBuilder("<html><body><h1>Radar finder (" + cty + ")</h1><table>");
		for (String[] c : CAMERAS)
			if (c[6].equals(cty)) b.append("<tr><td>").append(c[5]).append("</td><td>").append(c[0]).append(", ").append(c[1])
				.append("</td><td>").append(c[4]).append(" km/h</td></tr>");
		reply(ex, 200, "text/html", b.append("</table></body></html>").toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Heading and speed as the app's writers store them: TripleDES under the derived password, then Base64. */
	static String encrypt(int pass, String text) throws Exception {
		CryptoTripleDES tdes = new CryptoTripleDES();
		tdes.DeriveKeyFromPassword(String.valueOf(pass), null, 1);
		tdes.encryptText(text);
		return new CryptoBase64().encrypt(tdes.getResult());
	}

	/** The radar database as an SQLite file: the schema on page 1, table RADARES on page 2, rows from CAMERAS. */
	public static byte[] radarDatabase() throws Exception {
		List<Object[]> rows = new ArrayList<>();
		for (String[] c : CAMERAS)
			rows.add(new Object[] {Double.valueOf(c[0]), Double.valueOf(c[1]), c[2], encrypt(ED * 3 + 17, c[3]),
				encrypt(ED * 3 + 5, c[4]), "N", c[5], 0L, 0L, null});
		ByteBuffer db = ByteBuffer.allocate(2 * PAGE);
		// header: page size, file format 1/1, no reserved bytes, payload fractions 64/32/32, change counter 1, 2 pages,
		// no free list, schema cookie 1, schema format 4, default cache, no auto-vacuum, UTF-8; version-valid-for 1
		db.put("SQLite format 3\0".getBytes(StandardCharsets.US_ASCII)).putShort((short) PAGE).put(new byte[] {1, 1, 0, 64, 32, 32})
			.putInt(1).putInt(2).putInt(0).putInt(0).putInt(1).putInt(4).putInt(0).putInt(0).putInt(1);
		db.putInt(92, 1).putInt(96, 3046000);
		leafPage(db, 0, 100, Collections.singletonList(new Object[] {"table", "RADARES", "RADARES", 2L, SCHEMA}));
		leafPage(db, PAGE, 0, rows);
		return db.array();
	}

	/** One table b-tree leaf page holding the rows, rowids 1.., cells packed at the page's end. */
	private static void leafPage(ByteBuffer db, int start, int header, List<Object[]> rows) throws IOException {
		int end = start + PAGE, pointer = start + header + 8;
		db.put(start + header, (byte) 13).putShort(start + header + 3, (short) rows.size());
		long rowid = 0;
		for (Object[] row : rows) {
			byte[] rec = record(row);
			ByteArrayOutputStream cell = new ByteArrayOutputStream();
			varint(cell, rec.length);
			varint(cell, ++rowid);
			cell.write(rec);
			end -= cell.size();
			db.put(end, cell.toByteArray()).putShort(pointer, (short) (end - start));
			pointer += 2;
		}
		db.putShort(start + header + 5, (short) (end - start));
	}

	private static byte[] record(Object[] values) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream(), body = new ByteArrayOutputStream(), rec = new ByteArrayOutputStream();
		for (Object v : values) {
			if (v == null) varint(head, 0);
			else if (v instanceof Long) { varint(head, 6); body.write(ByteBuffer.allocate(8).putLong((Long) v).array()); }
			else if (v instanceof Double) { varint(head, 7); body.write(ByteBuffer.allocate(8).putDouble((Double) v).array()); }
			else { byte[] t = ((String) v).getBytes(StandardCharsets.UTF_8); varint(head, 2L * t.length + 13); body.write(t); }
		}
		varint(rec, head.size() + 1);
		head.writeTo(rec);
		body.writeTo(rec);
		return rec.toByteArray();
	}

	private static void varint(ByteArrayOutputStream out, long v) {
		int n = 1;
		while (n < 9 && (v >>> (7 * n)) != 0) n++;
		for (int i = n - 1; i > 0; i--) out.write((int) (v >>> (7 * i)) & 0x7f | 0x80);
		out.write((int) v & 0x7f);
	}
}
