/*
 * Follows the app's launches. On the first launch apro4android opens setupmode, and pressing
 * setupmode's first button completes setup. A second launch must open Lista_opciones_principales
 * and leave an empty DATOS_USUARIO table in apro4and/User.and. A CERRAR_APP broadcast with the
 * extra OK must then finish the open activity.
 */
package tsi.apro.alertpro4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class apro4androidTest {

	@Test
	public void firstStartOpensSetupmodeLaterOnesMainMenuMakesUserTablesAndClosesOnCerrarApp() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The package's launch intent must point at apro4android.
		assertEquals(apro4android.class.getName(), launch.getComponent().getClassName());
		Robolectric.buildActivity(apro4android.class, launch).setup();
		Intent setup = shadowOf(app).getNextStartedActivity();
		assertEquals(setupmode.class.getName(), setup.getComponent().getClassName());
		// Pressing the first setupmode button is what makes the next launch go to the main menu
		// instead.
		Robolectric.buildActivity(setupmode.class, setup).setup().get().findViewById(R.id.setupmode_button1).performClick();

		apro4android activity = Robolectric.buildActivity(apro4android.class, launch).setup().get();

		assertEquals(Lista_opciones_principales.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		File user = new File(Environment.getExternalStorageDirectory(), "apro4and/User.and");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(user.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// The table must exist and be empty, because querying a missing table throws instead of
		// returning zero rows.
		assertEquals(0, db.rawQuery("SELECT * FROM DATOS_USUARIO ORDER BY ID", null).getCount());
		db.close();

		app.sendBroadcast(new Intent("CERRAR_APP").putExtra("CERRAR_APP", "OK"));
		// Delivers the queued broadcast before the activity is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
