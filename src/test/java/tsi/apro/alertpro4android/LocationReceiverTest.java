/*
 * Drives LocationReceiver with the broadcasts a parking service sends. Each event is broadcast and
 * the main looper idled so the receiver runs, then the service it started is built with that exact
 * intent and given one start. A depart event must open dual_start, and a parking event must finish
 * an open apro4android and store the spot's latitude and longitude as floats in the CONFIG
 * preferences.
 */
package tsi.apro.alertpro4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationReceiverTest {

	@Test
	public void departOpensAppAndParkingClosesItAndStoresSpot() {
		Application app = RuntimeEnvironment.getApplication();
		event(app, new Intent(LocationReceiver.FENRONOR_DEPART));
		assertEquals("tsi.apro.alertpro4android.dual_start", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// The screen is opened before the parking event so the test can see that event finish it.
		apro4android open = Robolectric.buildActivity(apro4android.class).setup().get();

		event(app, new Intent(LocationReceiver.FENRONOR_PARKING).putExtra("Lat", 41.3851).putExtra("Long", 2.1734)
				.putExtra("Accuracy", 12f).putExtra("Duration", 5000L));
		assertTrue(open.isFinishing());
		SharedPreferences spot = app.getSharedPreferences(LocationReceiver.CONFIG, 0);
		// The value is stored as a float, so 41.3851 is compared in float form with zero
		// tolerance, and the 0 default fails the check if nothing was written.
		assertEquals(41.3851f, spot.getFloat("PARKING_EVENT_LAT", 0), 0);
		assertEquals(2.1734f, spot.getFloat("PARKING_EVENT_LONG", 0), 0);
	}

	// The parking service's broadcast reaches LocationReceiver, which starts autorun_service.
	private static void event(Application app, Intent event) {
		app.sendBroadcast(event);
		// Runs the queued broadcast delivery so the receiver has started its service before the
		// next started service is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The service gets the receiver's own intent, so the event's extras reach it; startCommand
		// passes no flags and start id 1.
		Robolectric.buildService(autorun_service.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}
}
