/*
 * Runs the two download services against live data under the Online rule. The database service
 * uses the shadow DownloadManager, whose work the test does by hand; the voice service fetches on
 * its own. Success is seen as a broadcast carrying DESCARGADO=OK plus a notification with the
 * download-complete text. For the database, the test also checks a fetched radar row and that the
 * user's own points are merged in when the service is destroyed.
 */
package tsi.apro.alertpro4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;


import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	@Rule
	public final TestData.Online online = new TestData.Online();

	/**
	 * Scans every broadcast sent so far, not just new ones, so any earlier matching announcement
	 * also counts.
	 */
	private boolean announced(String action) {
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction()) && "OK".equals(i.getStringExtra("DESCARGADO"))) return true;
		return false;
	}

	/**
	 * Content text of the notification posted under the given id, as a string.
	 */
	private String notified(int id) {
		return String.valueOf(shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(id)).getContentText());
	}

	@Test
	public void radarDatabaseIsFetchedInstalledWithTheUserPointsAndAnnounced() throws Exception {
		// Seeds one user point of type 12 and leaves an old System.tsi that the service must
		// remove before its download.
		TestData.emptyUserPoints();
		SQLiteDatabase user = SQLiteDatabase.openOrCreateDatabase(TestData.file("User.and"), null);
		user.execSQL("INSERT INTO DATOS_USUARIO (LATITUD, LONGITUD, RUMBO, TIPO, FECHA, LIMITE) VALUES (?, ?, ?, ?, ?, ?)",
				new Object[] {39.5, -0.375, 45, 12, "2024-05-01 10:00:00", 50});
		user.close();
		Files.write(TestData.file("System.tsi").toPath(), "old".getBytes());

		ServiceController<Downloadservicedb> service = Robolectric.buildService(Downloadservicedb.class).create().startCommand(0, 1);
		// the system's DownloadManager: fetch the request's URI into its destination, then announce completion
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager sdm = shadowOf(dm);
		// The service must have queued exactly one request and already deleted the old System.tsi.
		assertEquals(1, sdm.getRequestCount());
		long id = 0; // the first request
		ShadowDownloadManager.ShadowRequest request = shadowOf(sdm.getRequest(id));
		assertFalse(TestData.file("System.tsi").exists());
		// The URI is opened with java.net.URL, so this step needs network access.
		try (InputStream in = new URL(request.getUri().toString()).openStream()) {
			Files.copy(in, new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// await polls until the announcement broadcast appears.
		TestData.await(() -> announced(Downloadservicedb.MY_ACTION));
		assertEquals(app.getString(R.string.notify_descarga_completa), notified(2345));

		// Row text is split on | or ; into columns; RUMBO and VEL are stored encrypted and are
		// decoded with different TestData keys.
		String[] first = TestData.rows("System.tsi", "SELECT TIPO, RUMBO, VEL, CARRETERA FROM RADARES WHERE ROWID=1").split("[|;]");
		assertEquals("1 90 50 M-30", first[0] + " " + TestData.decrypt(TestData.ED * 3 + 17, first[1]) + " "
				+ TestData.decrypt(TestData.ED * 3 + 5, first[2]) + " " + first[3]);
		// leaving, the service copies the user's points into the new database
		service.destroy();
		// The user point is found by TIPO '12' and must keep its coordinates and date, with
		// heading 45 and limit 50 in the encrypted RUMBO and VEL columns.
		String[] point = TestData.rows("System.tsi", "SELECT LATITUD, LONGITUD, RUMBO, VEL, FECHA FROM RADARES WHERE TIPO='12'").split("[|;]");
		assertEquals("39.5 -0.375 45 50 2024-05-01 10:00:00", point[0] + " " + point[1] + " " + TestData.decrypt(TestData.ED * 3 + 17, point[2])
				+ " " + TestData.decrypt(TestData.ED * 3 + 5, point[3]) + " " + point[4]);
	}

	@Test
	public void voicesOfTheCurrentLanguageAreFetchedIntoTheirFolderAndAnnounced() throws Exception {
		// No DownloadManager stepping here: the voice service fetches by itself.
		Robolectric.buildService(DownloadserviceVoice.class).create().startCommand(0, 1);
		TestData.await(() -> announced(DownloadserviceVoice.MY_ACTION_VOICE));
		assertEquals(app.getString(R.string.notify_descarga_completa), notified(2234));
		// The voices folder is reached as the parent of a nonexistent EN/x path and must then hold
		// 91 files.
		File[] voices = TestData.file("EN/x").getParentFile().listFiles();
		assertEquals(91, voices.length);
		byte[] saved = Files.readAllBytes(TestData.file("EN/guardar.ogg").toPath());
		// The saved voice must be over 1000 bytes and begin with the RIFF tag.
		assertTrue(saved.length > 1000 && new String(saved, 0, 4).equals("RIFF"));
	}
}
