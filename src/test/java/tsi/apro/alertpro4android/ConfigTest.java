/*
 * Exercises the Config preference screen and the ConfigVolumen screen it opens. Choosing a start
 * tone plays it, and the volume screen saves its level and plays a test sequence without blocking.
 * The reset entry either leaves everything alone on cancel, or deletes the data folder and
 * schedules the app's restart. Preference listeners are invoked directly instead of through clicks
 * on the list.
 */
package tsi.apro.alertpro4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new test instance per test, so each test gets its own Config activity, taken
	 * through create, start, resume and visible by setup.
	 */
	private final Config config = Robolectric.buildActivity(Config.class).setup().get();

	@Test
	public void choosingATonePlaysIt() {
		final List<MediaPlayer> players = new ArrayList<>();
		// ShadowMediaPlayer needs media info for a data source before it will play it; here every
		// source gets default info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// The listener records players in creation order, so the last one is the player made by
		// the tone change.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Preference tone = config.findPreference("config_tono_inicial1");
		// Value "3" is expected to select R.raw.warn3 and start it at once.
		tone.getOnPreferenceChangeListener().onPreferenceChange(tone, "3");

		MediaPlayer played = players.get(players.size() - 1);
		assertEquals(R.raw.warn3, shadowOf(played).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(played).getState());
	}

	@Test
	public void volumeScreenSavesTheLevel() {
		Preference volume = config.findPreference("config_volumen_nivel");
		volume.getOnPreferenceClickListener().onPreferenceClick(volume);
		// The click only starts an intent; taking it from the shadow queue to build the screen
		// means the screen receives exactly what Config sent.
		ConfigVolumen screen = Robolectric.buildActivity(ConfigVolumen.class, shadowOf(app).getNextStartedActivity()).setup().get();
		((SeekBar) screen.findViewById(R.id.configvolumen_barravolumen)).setProgress(40);
		screen.findViewById(R.id.configvolumen_boton_aceptar).performClick();
		// The level is kept as a string preference, hence "40" rather than an int.
		assertEquals("40", PreferenceManager.getDefaultSharedPreferences(app).getString("config_volumen_nivel", null));
	}

	/** The volume test plays the gap and both beeps, one after the other, and the screen stays free meanwhile. */
	@Test
	public void volumeTestPlaysWhileTheScreenStaysFree() {
		final List<MediaPlayer> players = new ArrayList<>();
		// Each clip reports a 100 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			players.add(player);
			// a screen that waits on a clip sees it end from the host's own thread, as on a device
			Thread host = new Thread(() -> {
				// Waits up to about 10 s (2000 × 5 ms) for the player to start, then marks it
				// completed from this thread.
				for (int wait = 0; wait < 2000 && shadow.getState() != ShadowMediaPlayer.State.STARTED; wait++) SystemClock.sleep(5);
				shadow.setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
			});
			// Daemon, so a player that never starts cannot keep the JVM alive.
			host.setDaemon(true);
			host.start();
		});
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Volume 3 is set here and checked at the end: playing the test must leave the music
		// stream as it found it.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		ConfigVolumen screen = Robolectric.buildActivity(ConfigVolumen.class).setup().get();
		View play = screen.findViewById(R.id.configvolumen_boton_play);
		// Both the play button and the image start the test, but only a tap on play is expected to
		// disable play while it runs, hence tap != play.
		for (View tap : new View[] {play, screen.findViewById(R.id.configvolumen_imagen)}) {
			int first = players.size();
			tap.performClick();
			// back from the tap with the gap playing, the beeps to come
			assertEquals(first + 1, players.size());
			assertEquals(tap != play, play.isEnabled());
			// Three 100 ms looper steps let the gap, warn0 and soundtest clips each end and the
			// next start; afterwards exactly three new players exist in that order and play is
			// enabled again.
			for (int clip = 0; clip < 3; clip++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertEquals(first + 3, players.size());
			assertEquals(R.raw.gap650, shadowOf(players.get(first)).getSourceResId());
			assertEquals(R.raw.warn0, shadowOf(players.get(first + 1)).getSourceResId());
			assertEquals(R.raw.soundtest, shadowOf(players.get(first + 2)).getSourceResId());
			assertTrue(play.isEnabled());
		}
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void resetCancelledLeavesTheServiceRunning() {
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app.getPackageName(), Aproservice.class.getName());
		// Listing Aproservice as running gives the reset a service it could stop; cancelling must
		// stop nothing.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		Preference reset = config.findPreference("config_rest");
		reset.getOnPreferenceClickListener().onPreferenceClick(reset);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void resetAsksThenClearsDataAndRestartsApp() throws InterruptedException {
		File data = new File(Environment.getExternalStorageDirectory(), "apro4and");
		// A subfolder gives the reset a non-empty tree to delete; mkdirs must succeed for the
		// check to hold.
		assertTrue(new File(data, "es").mkdirs());
		Preference reset = config.findPreference("config_rest");
		reset.getOnPreferenceClickListener().onPreferenceClick(reset);
		// Clicking the entry only asks: the data stays until the positive button is pressed.
		assertTrue(data.exists());

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Deletion may finish off the main thread, so the test polls for up to 5 s before
		// asserting that the folder is gone.
		for (int i = 0; i < 50 && data.exists(); i++) Thread.sleep(100);
		assertFalse(data.exists());
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The restart is a scheduled alarm whose pending intent targets apro4android.
		assertEquals(apro4android.class.getName(),
				shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
	}
}
