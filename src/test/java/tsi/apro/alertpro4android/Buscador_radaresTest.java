/*
 * Checks that the radar finder screen, opened with no active network, loads no page and shows the
 * no-connection message. It also checks that the screen finishes once the dialog's positive button
 * is pressed.
 */
package tsi.apro.alertpro4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Buscador_radaresTest {

	@Test
	public void withoutNetworkSaysSoAndCloses() {
		Context app = RuntimeEnvironment.getApplication();
		// A null active network is how the shadow ConnectivityManager reports no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Buscador_radares finder = Robolectric.buildActivity(Buscador_radares.class).setup().get();

		assertNull(shadowOf((WebView) finder.findViewById(R.id.webView)).getLastLoadedUrl());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.noconnection), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's work may be posted, so the looper is drained before asserting that the
		// activity is finishing.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(finder.isFinishing());
	}
}
