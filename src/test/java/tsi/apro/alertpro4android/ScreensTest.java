package tsi.apro.alertpro4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Chronometer;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/** Each screen opens on its own layout and shows the views it looks up. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private static void opens(Class<? extends Activity> screen, int... views) {
		Activity a = Robolectric.buildActivity(screen).setup().get();
		for (int id : views)
			assertTrue(screen.getSimpleName() + " shows " + a.getResources().getResourceEntryName(id),
					a.findViewById(id).isShown());
	}

	@Test
	public void alertInEverySize() {
		for (int size = 0; size <= 5; size++) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("config_iniciales_tamano_pantalla", String.valueOf(size)).commit();
			opens(Alertanormal.class, R.id.alerta_tipo_aviso, R.id.alerta_senal_limite, R.id.alerta_velocidad,
					R.id.alerta_distancia, R.id.imageView1);
		}
	}

	/** The alert listens to the service once however often it comes back to the front, and not at all once closed. */
	@Test
	public void alertListensOnceAndStopsWhenClosed() {
		Intent aviso = new Intent(Alertanormal.BROADCAST_ACTION).addCategory(Alertanormal.BROADCAST_ACTION_CATEGORY);
		ActivityController<Alertanormal> alert = Robolectric.buildActivity(Alertanormal.class).setup();
		alert.pause().resume().pause().resume();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(aviso).size());
		alert.pause().stop().destroy();
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(aviso).size());
	}

	/** A tunnel screen's first tick past its target second (80 s for 2500 m at 120), as on coming back to it late, closes it. */
	@Test
	public void tunnelClosesOnATickPastItsEnd() {
		for (Class<? extends Activity> screen : Arrays.asList(Tramotunel.class, Tramotunel2.class)) {
			Intent tramo = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("Distancia", 2500).putExtra("Limite", 120);
			Activity a = Robolectric.buildActivity(screen, tramo).setup().get();
			Chronometer crono = a.findViewById(R.id.TramoTunelCrono);
			ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
			crono.getOnChronometerTickListener().onChronometerTick(crono);
			assertTrue(screen.getSimpleName(), a.isFinishing());
		}
	}

	/** The foreground tunnel screen; the other screens open in the tests of their jobs. */
	@Test
	public void tunnel() {
		opens(Tramotunel.class, R.id.TramoTunelSenal, R.id.TramoTunelCrono);
	}
}
