/*
 * Imports a CSV of points into RADARES of System.tsi through the importar screen. The file is
 * written to the cache, picked through the result of the file explorer the screen starts, and
 * imported once confirmed while a progress dialog shows. The Origen extra chooses the rules:
 * normal maps the type codes, and robser also follows its preference filters. A test that disables
 * licensing sets a flag so the licence is enabled again after it.
 */
package tsi.apro.alertpro4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.EvvaLio.CryptoUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class importarTest {
	// longitude, latitude, type, speed, -, heading
	private static final String CSV = "LON,LAT,TIPO,VEL,X,RUMBO\n"
			+ "-3.5,40.5,1,50,a,0\n" + "-3.6,40.6,2,80,a,90\n" + "-3.7,40.7,6,30,a,180\n"
			+ "-3.8,40.8,9,0,a,270\n" + "-3.9,40.9,11,100,a,45\n" + "X,41.0,1,50,a,10\n";

	/**
	 * Set by a test that disabled licensing, so that licence() turns it back on afterwards.
	 */
	private boolean licensed;

	@After
	public void licence() { if (licensed) CryptoUtils.EnableLicensing(); }

	private importar importFile(String origen, String text) throws Exception {
		File csv = new File(RuntimeEnvironment.getApplication().getCacheDir(), "radares.csv");
		Files.write(csv.toPath(), text.getBytes());
		// The Origen extra picks which import rules apply, normal or robser.
		ActivityController<importar> c = Robolectric.buildActivity(importar.class,
				new Intent().putExtra("Origen", origen)).setup();
		importar a = c.get();
		// the file explorer the app asks for answers with the picked file
		a.findViewById(R.id.importarBoton1).performClick();
		// Answers the started picker with RESULT_OK and the CSV's file URI, as the explorer would.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
		// The picked path must be shown before the import starts.
		assertEquals(csv.getPath(), ((TextView) a.findViewById(R.id.importarTextFile)).getText().toString());
		a.findViewById(R.id.importarBotonImportar).performClick();
		confirmAndWait();
		return a;
	}

	private static void confirmAndWait() throws InterruptedException {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Once the import is confirmed, the progress dialog is the newest dialog, and await runs
		// the looper until the import dismisses it.
		Dialog progress = ShadowDialog.getLatestDialog();
		TestData.await(() -> !progress.isShowing());
	}

	@Test
	public void normalOriginMapsTypesAndSkipsXAndUnknownCodes() throws Exception {
		CryptoUtils.DisableLicensing();
		licensed = true;
		TestData.emptyRadares();
		importar a = importFile("normal", CSV);
		// Types 1, 2 and 6 become 1, 8 and 12, while the rows with codes 9 and 11 and the row with
		// longitude X are not stored.
		assertEquals("40.5|-3.5|1;40.6|-3.6|8;40.7|-3.7|12;", TestData.rows("System.tsi", "SELECT LATITUD, LONGITUD, TIPO FROM RADARES"));
		String[] heading0 = TestData.rows("System.tsi", "SELECT RUMBO, VEL FROM RADARES WHERE TIPO='1'").split("[|;]");
		// Heading 0 is stored as 360, and speed 50 is kept, both encrypted.
		assertEquals("360", TestData.decrypt(TestData.ED * 3 + 17, heading0[0]));
		assertEquals("50", TestData.decrypt(TestData.ED * 3 + 5, heading0[1]));

		// menu Delete empties RADARES once confirmed
		shadowOf(a).clickMenuItem(1);
		confirmAndWait();
		assertEquals("", TestData.rows("System.tsi", "SELECT * FROM RADARES"));
	}

	@Test
	public void robserOriginFollowsItsFiltersAndTheLicenceStaysInForce() throws Exception {
		TestData.emptyRadares();
		// Turns off the mobile-radar filter preference, which the robser import reads.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("filtro_radar_movil", false).commit();
		importar a = importFile("robser", CSV);
		// 2 (mobile) dropped by its filter, 9 and 11 mapped, X skipped; with the licence on, every row
		// is still stored, with empty heading and speed, and the failure is told on the screen
		assertEquals("40.5|1||;40.7|10||;40.8|7||;40.9|15||;",
				TestData.rows("System.tsi", "SELECT LATITUD, TIPO, RUMBO, VEL FROM RADARES"));
		assertEquals("Licence has expired!", ShadowToast.getTextOfLatestToast());

		// Menu item 2 opens the robser filter settings, which must offer the filtro_radar_movil
		// preference.
		shadowOf(a).clickMenuItem(2);
		Intent filter = shadowOf(a).getNextStartedActivity();
		assertEquals(Filtro_Importar_Robser.class.getName(), filter.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(Filtro_Importar_Robser.class, filter).setup().get()
				.findPreference("filtro_radar_movil") != null);
	}

	@Test
	public void blankLineIsSkippedAndTheRowsAfterItImported() throws Exception {
		TestData.emptyRadares();
		// A blank line between two rows must not stop the import, and the type 2 row after it is
		// still mapped to 8.
		importFile("normal", "LON,LAT,TIPO,VEL,X,RUMBO\n-3.5,40.5,1,50,a,0\n\n-3.6,40.6,2,80,a,90\n");
		assertEquals("40.5|1;40.6|8;", TestData.rows("System.tsi", "SELECT LATITUD, TIPO FROM RADARES"));
	}

	@Test
	public void screenIsKeptOnOnlyWhileShown() {
		ActivityController<importar> c = Robolectric.buildActivity(importar.class).setup();
		// setup() resumes the screen, so a wake lock has been taken and is held.
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		assertTrue(first.isHeld());
		c.pause();
		assertFalse(first.isHeld());
		// The lock is fetched again as the latest one because resuming may create a new wake lock.
		c.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
