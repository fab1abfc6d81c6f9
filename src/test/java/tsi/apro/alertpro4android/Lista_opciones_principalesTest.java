/*
 * Clicks rows of the main options menu, each on a new menu instance, and checks what the row
 * starts. Row 0 depends on the config_iniciales_background preference. When set, it starts
 * Aproservice, or stops it if the activity manager lists it as running; when unset, it opens
 * apro4android and finishes the menu. Rows 1 to 3 open the options list, the settings and a help
 * link, and row 4 finishes the menu.
 */
package tsi.apro.alertpro4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class Lista_opciones_principalesTest {
	private static final String APROSERVICE = "tsi.apro.alertpro4android.Aproservice";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);

	/**
	 * A fresh menu per click, returned so a test can ask whether the click finished it.
	 */
	private Lista_opciones_principales click(int position) {
		Lista_opciones_principales menu = Robolectric.buildActivity(Lista_opciones_principales.class).setup().get();
		ListView list = menu.getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return menu;
	}

	/**
	 * Full class name for component intents, else the data string.
	 */
	private String nextActivity() {
		Intent next = shadowApp.getNextStartedActivity();
		return next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
	}

	@Test
	public void backgroundModeTogglesAproservice() {
		// commit rather than apply, so the value is written before the menu reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("config_iniciales_background", true).commit();
		click(0);
		assertEquals(APROSERVICE, shadowApp.getNextStartedService().getComponent().getClassName());

		// Listing Aproservice as running turns the same row 0 click into a stop.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, APROSERVICE);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		click(0);
		assertEquals(APROSERVICE, shadowApp.getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void standardModeOpensApro4androidAndOtherRowsTheirScreens() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("config_iniciales_background", false).commit();
		assertTrue(click(0).isFinishing());
		assertEquals(apro4android.class.getName(), nextActivity());
		click(1);
		assertEquals(Lista_opciones.class.getName(), nextActivity());
		click(2);
		assertEquals(Config.class.getName(), nextActivity());
		click(3);
		assertEquals("http://www.help-site.example/help/en/help.php", nextActivity());
		// Row 4 is only checked for finishing the menu, not for what it starts.
		assertTrue(click(4).isFinishing());
	}
}
