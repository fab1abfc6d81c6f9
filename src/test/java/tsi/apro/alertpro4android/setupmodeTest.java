/*
 * Checks the two setupmode buttons. Each stores config_iniciales_background and schedules an alarm
 * that restarts the app through dual_start, which the test then runs at once. The foreground
 * button must stop Aproservice and open apro4android. The background button must finish an open
 * apro4android and start Aproservice.
 */
package tsi.apro.alertpro4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class setupmodeTest {
	/**
	 * Services are checked by class-name string against this.
	 */
	private static final String APROSERVICE = "tsi.apro.alertpro4android.Aproservice";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);

	/** Presses a setupmode button, then runs the restart it schedules, as the alarm would. */
	private void pressAndRestart(int button) {
		setupmode setup = Robolectric.buildActivity(setupmode.class).setup().get();
		setup.findViewById(button).performClick();
		// The restart is read from the saved intent of the next scheduled alarm's PendingIntent,
		// and it must target dual_start.
		Intent restart = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(dual_start.class.getName(), restart.getComponent().getClassName());
		Robolectric.buildActivity(dual_start.class, restart).setup();
		// Idles the looper so the work dual_start posts has run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void foregroundButtonStopsServiceAndOpensApro4android() {
		pressAndRestart(R.id.setupmode_button1);
		// The default of true means a missing value fails the check.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("config_iniciales_background", true));
		assertEquals(APROSERVICE, shadowApp.getNextStoppedService().getComponent().getClassName());
		assertEquals(apro4android.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backgroundButtonClosesAppAndStartsService() {
		// apro4android is opened first so the test can see the background choice close it.
		apro4android open = Robolectric.buildActivity(apro4android.class).setup().get();
		pressAndRestart(R.id.setupmode_button2);
		// The default of false means only a stored true passes.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("config_iniciales_background", false));
		assertTrue(open.isFinishing());
		assertEquals(APROSERVICE, shadowApp.getNextStartedService().getComponent().getClassName());
	}
}
