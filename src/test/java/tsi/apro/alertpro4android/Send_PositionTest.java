/*
 * Checks Send_Position, the service that stores a marked position. A mark is started either by an
 * intent carrying latitude, longitude, direction and sentido, or by the widget's opposite-way
 * action while Aproservice appears to be running. Each mark must land in DATOS_USUARIO and in
 * RADARES, where its heading and speed are encrypted. When online avisos are on it must also be
 * sent to the server, and its sound must play at the set share of the music stream's volume
 * without holding the main thread.
 */
package tsi.apro.alertpro4android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;


import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Send_PositionTest {
	@Rule
	public final TestData.Online online = new TestData.Online();

	/** A mark as the widget's MarcarEnDireccion / ...Opuesta / MarcarRadial actions start it. */
	private static void mark(Intent i) {
		// Builds the service with the given intent and delivers one start, with no flags and start
		// id 1.
		Robolectric.buildService(Send_Position.class, i).create().startCommand(0, 1);
	}

	private static Intent position(String sentido, float direction) {
		Intent i = new Intent();
		// Naming the component explicitly makes the intent resolve to Send_Position.
		i.setClassName("tsi.apro.alertpro4android", "tsi.apro.alertpro4android.Send_Position");
		// Every mark uses the same coordinates, and only the sentido and direction differ.
		return i.putExtra("latitude", 40.25).putExtra("longitude", -3.5).putExtra("direction", direction).putExtra("sentido", sentido);
	}

	/** The widget's opposite-way button while the alert service runs: AproWidgetService2 starts Send_Position. */
	private static Intent fromWidget() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningServiceInfo alerting = new ActivityManager.RunningServiceInfo();
		alerting.service = new ComponentName(app, Aproservice.class);
		// With Aproservice listed as running, the widget's opposite-way action starts
		// Send_Position.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(alerting));
		Robolectric.buildService(AproWidgetService2.class, new Intent(app, AproWidgetService2.class)
				.setAction(AproWidgetService2.MARCAR_DIRECCION_OPUESTA).putExtra(AproWidgetService2.MARCAR_LATITUD, 40.25)
				.putExtra(AproWidgetService2.MARCAR_LONGITUD, -3.5).putExtra(AproWidgetService2.MARCAR_RUMBO, 90f)).create().startCommand(0, 1);
		// The widget starts the service asynchronously, so the main looper is run until a started
		// service is queued.
		TestData.await(() -> shadowOf(app).peekNextStartedService() != null);
		// its own sound plays at the set share of the stream's maximum
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The level is integer arithmetic on the stream maximum, so a maximum of 15 at level 40
		// would give 15*40/100 = 6.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 40 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Returns the intent the widget started with, so mark() runs Send_Position exactly as the
		// widget asked.
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void marksAreStoredInBothDatabasesAndSentWhenOnline() throws Exception {
		TestData.emptyUserPoints();
		TestData.emptyRadares();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("config_iniciales_avisos_online", true).putString("config_volumen_nivel", "40").commit();
		// Each sound is ended from another thread, so no mark waits forever on its playback.
		TestData.hostPlaysMedia();
		mark(position("N", 0));
		mark(fromWidget());
		mark(position("R", 45));
		// heading 0 is stored as 1, the opposite way turns it by 180, a radial mark is 360
		assertEquals("40.25|-3.5|1|12;40.25|-3.5|270|12;40.25|-3.5|360|12;",
				TestData.rows("User.and", "SELECT LATITUD, LONGITUD, RUMBO, TIPO FROM DATOS_USUARIO ORDER BY ID"));
		StringBuilder headings = new StringBuilder();
		// Only the three marks' rows are read, matched by type 12 and latitude 40.25.
		for (String f : TestData.rows("System.tsi", "SELECT RUMBO, VEL FROM RADARES WHERE TIPO='12' AND LATITUD=40.25").split(";")) {
			String[] v = f.split("\\|");
			// RUMBO and VEL are decrypted with their two ED-derived passwords, and every mark's
			// speed comes back as 0.
			headings.append(TestData.decrypt(TestData.ED * 3 + 17, v[0])).append('/').append(TestData.decrypt(TestData.ED * 3 + 5, v[1])).append(' ');
		}
		assertEquals("1/0 270/0 360/0 ", headings.toString());
		// Sending is asynchronous, so the looper is run until the server has all three points.
		TestData.await(() -> online.server.points.size() == 3);
		StringBuilder sent = new StringBuilder();
		for (java.util.Map<String, String> p : online.server.points)
			sent.append(p.get("page")).append(' ').append(p.get("lat")).append(',').append(p.get("lon")).append(',').append(p.get("rbo")).append(';');
		// Each mark goes to insertdata.php with its heading as stored, in the order the marks were
		// made.
		assertEquals("insertdata.php 40.25,-3.5,1;insertdata.php 40.25,-3.5,270;insertdata.php 40.25,-3.5,360;", sent.toString());
	}

	@Test
	public void markSpeaksAtTheSetVolumeWithoutHoldingTheMainThread() throws Exception {
		TestData.emptyUserPoints();
		TestData.emptyRadares();
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("config_volumen_nivel", "40").commit();
		// The spoken file lives in a folder named by the locale's first two letters in upper case,
		// so en_US reads EN/guardarn.ogg.
		Files.write(TestData.file(Locale.getDefault().toString().substring(0, 2).toUpperCase() + "/guardarn.ogg").toPath(), new byte[] {1});
		// A player here ends only while the main thread waits in isPlaying, so the second player
		// still reaching STARTED shows the service did not block.
		List<ShadowMediaPlayer> players = TestData.hostEndsMediaTheMainThreadWaitsFor();
		mark(position("N", 0));
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 40 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// the spoken mark is the second player, after the click sound
		TestData.await(() -> players.size() == 2 && players.get(1).getState() == ShadowMediaPlayer.State.STARTED);
	}
}
