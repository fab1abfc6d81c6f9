package tsi.apro.alertpro4android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import com.EvvaLio.CryptoBase64;
import com.EvvaLio.CryptoTripleDES;
import com.EvvaLio.CryptoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.StubServer;

/** Test helpers: the app's files under /apro4and, their rows, and waiting for the jobs' threads. */
final class TestData {
	static final int ED = 142376;

	/** For one test: the licence disabled by the test, and the stand-in server as the JVM's http proxy. */
	static final class Online extends ExternalResource {
		StubServer server;

		@Override
		protected void before() throws Exception {
			CryptoUtils.DisableLicensing();
			server = StubServer.startAsProxy();
		}

		@Override
		protected void after() {
			server.stop();
			CryptoUtils.EnableLicensing();
		}
	}

	static File file(String name) {
		File f = new File(Environment.getExternalStorageDirectory(), "apro4and/" + name);
		f.getParentFile().mkdirs();
		return f;
	}

	/** An empty System.tsi with RADARES as the stand-in server builds it. */
	static void emptyRadares() {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file("System.tsi"), null);
		db.execSQL(StubServer.SCHEMA);
		db.close();
	}

	/** An empty User.and with DATOS_USUARIO as the app creates it (Btconfig). */
	static void emptyUserPoints() {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file("User.and"), null);
		db.execSQL("CREATE TABLE DATOS_USUARIO (ID INTEGER PRIMARY KEY AUTOINCREMENT, LATITUD numeric(20,2), LONGITUD numeric(20,10),"
				+ " RUMBO smallint NOT NULL DEFAULT 0, CARRETERA varchar(100), PK varchar(10), COMENTARIO varchar(100), FECHA datetime,"
				+ " TIPO varchar(10) DEFAULT 12, LIMITE integer DEFAULT 0)");
		db.close();
	}

	/** The rows of a query on /apro4and/<name>, fields joined by '|', rows by ';'. */
	static String rows(String name, String sql) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file(name), null);
		StringBuilder b = new StringBuilder();
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++) b.append(i == 0 ? "" : "|").append(c.getString(i));
				b.append(';');
			}
		}
		db.close();
		return b.toString();
	}

	/** A RUMBO (ED*3+17) or VEL (ED*3+5) field back in plain text. */
	static String decrypt(int pass, String field) throws Exception {
		CryptoBase64 b64 = new CryptoBase64();
		b64.decrypt(field);
		CryptoTripleDES tdes = new CryptoTripleDES();
		tdes.DeriveKeyFromPassword(String.valueOf(pass), null, 1);
		return tdes.decryptText(b64.getResult());
	}

	/**
	 * The host's media player: every source plays for a moment and the host ends it from its own
	 * thread, as a device does while the app waits on isPlaying(). Returns the sources asked for.
	 */
	static List<DataSource> hostPlaysMedia() {
		List<DataSource> asked = Collections.synchronizedList(new ArrayList<DataSource>());
		ShadowMediaPlayer.setMediaInfoProvider(ds -> { asked.add(ds); return new ShadowMediaPlayer.MediaInfo(100, 0); });
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			Thread host = new Thread(() -> {
				for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
					if (shadow.getState() == ShadowMediaPlayer.State.STARTED) {
						shadow.setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
						return;
					}
					try { Thread.sleep(5); } catch (InterruptedException e) { return; }
				}
			});
			host.setDaemon(true);
			host.start();
		});
		return asked;
	}

	/**
	 * The host's media player: time passes on a device while the main thread waits in isPlaying(),
	 * so the host ends the playback from its own thread then; else it plays until the main looper's
	 * clock reaches its end. Returns the players made, in order.
	 */
	static List<ShadowMediaPlayer> hostEndsMediaTheMainThreadWaitsFor() {
		Thread main = Thread.currentThread();
		List<ShadowMediaPlayer> made = Collections.synchronizedList(new ArrayList<ShadowMediaPlayer>());
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			made.add(shadow);
			Thread host = new Thread(() -> {
				for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
					if (shadow.getState() == ShadowMediaPlayer.State.STARTED
							&& Arrays.stream(main.getStackTrace()).anyMatch(f -> f.getMethodName().endsWith("isPlaying"))) {
						shadow.setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
						return;
					}
					try { Thread.sleep(2); } catch (InterruptedException e) { return; }
				}
			});
			host.setDaemon(true);
			host.start();
		});
		return made;
	}

	/** Runs the main looper until done holds (10 s at most). */
	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
