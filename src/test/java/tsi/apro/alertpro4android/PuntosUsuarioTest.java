/*
 * Exercises the PuntosUsuario screen over a User.and holding three user points and a System.tsi
 * whose RADARES rows match them. One test pages through the points, edits one, deletes one and
 * then all, and checks both databases. The other records, plays and deletes a voice note, then
 * sends the current point to the server the Online rule starts. Each test calls open() first,
 * because it builds the data and the screen.
 */
package tsi.apro.alertpro4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PuntosUsuarioTest {
	@Rule
	public final TestData.Online online = new TestData.Online();
	private PuntosUsuario screen;

	/** Three user points, each with its RADARES row (TIPO 12, same FECHA), then the screen. */
	private void open() {
		TestData.emptyUserPoints();
		TestData.emptyRadares();
		SQLiteDatabase user = SQLiteDatabase.openOrCreateDatabase(TestData.file("User.and"), null);
		SQLiteDatabase system = SQLiteDatabase.openOrCreateDatabase(TestData.file("System.tsi"), null);
		// Point i gets latitude 40+i, longitude -3.70381234-i, heading 90*i and road N-i, so point
		// 1 is 41.0, -4.70381234, heading 90, road N-1.
		for (int i = 1; i <= 3; i++) {
			String fecha = "2024-05-0" + i + " 10:00:00";
			user.execSQL("INSERT INTO DATOS_USUARIO (LATITUD, LONGITUD, RUMBO, CARRETERA, PK, FECHA, TIPO, LIMITE) VALUES (?, ?, ?, ?, ?, ?, 12, 80)",
					new Object[] {40 + i, -3.70381234 - i, 90 * i, "N-" + i, String.valueOf(i), fecha});
			// Each RADARES row repeats its point's coordinates and FECHA, so the effect of
			// deleting a point can be checked against the RADARES rows that remain.
			system.execSQL("INSERT INTO RADARES (LATITUD, LONGITUD, TIPO, FECHA) VALUES (?, ?, '12', ?)", new Object[] {40 + i, -3.70381234 - i, fecha});
		}
		user.close();
		system.close();
		// setup() runs create, start and resume, so the first point is already on screen when
		// open() returns.
		screen = Robolectric.buildActivity(PuntosUsuario.class).setup().get();
	}

	private void click(int id) { screen.findViewById(id).performClick(); }

	private String text(int id) { return ((TextView) screen.findViewById(id)).getText().toString(); }

	private static void confirm() {
		// Clicks the positive button of the newest dialog, then idles the looper so the confirmed
		// work is done before the next check.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void browseEditDeleteAndAddPoints() {
		open();
		// The label shows current/total, and the longitude keeps all eight decimals it was stored
		// with.
		assertEquals("(1/3) 41.0 -4.70381234", text(R.id.reclbl) + " " + text(R.id.latituduser) + " " + text(R.id.longitud));
		// The map must hold a marker and a circle at the shown point.
		GoogleMap map = ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals(-4.70381234, map.getMarkers().get(0).getPosition().longitude, 0);
		assertEquals(41.0, map.getCircles().get(0).getCenter().latitude, 0);
		// Last, then Prior, lands on point 2.
		click(R.id.BtnLast);
		click(R.id.BtnPrior);
		assertEquals("(2/3) N-2", text(R.id.reclbl) + " " + text(R.id.carretera));
		click(R.id.BtnNext);
		// past either end the point at that end stays the current one
		click(R.id.BtnNext);
		click(R.id.BtnVoicePlay);
		click(R.id.BtnPost);
		assertEquals("(3/3) N-3", text(R.id.reclbl) + " " + text(R.id.carretera));
		// From point 1, Prior stays on point 1, and saving keeps it current.
		click(R.id.BtnFirst);
		click(R.id.BtnPrior);
		click(R.id.BtnPost);
		assertEquals("(1/3)", text(R.id.reclbl));

		// save writes the screen back, the longitude as it was read
		((EditText) screen.findViewById(R.id.carretera)).setText("A-3");
		click(R.id.BtnPost);
		// The query compares LONGITUD with the read value inside SQL, so a 1 means it was written
		// back unchanged; LATITUD 41 and LIMITE 80 also stay.
		assertEquals("41|1|A-3|80;", TestData.rows("User.and", "SELECT LATITUD, LONGITUD = -4.70381234, CARRETERA, LIMITE FROM DATOS_USUARIO WHERE ID=1"));

		click(R.id.BtnDeleteRecord);
		confirm();
		// Deleting point 1 removes its own DATOS_USUARIO row and its RADARES row, and points 2 and
		// 3 keep theirs.
		assertEquals("2;3;", TestData.rows("User.and", "SELECT ID FROM DATOS_USUARIO"));
		assertEquals("2024-05-02 10:00:00;2024-05-03 10:00:00;", TestData.rows("System.tsi", "SELECT FECHA FROM RADARES"));

		// Menu item 4 adds a blank point, which becomes current as the third of three with
		// latitude 0.0.
		shadowOf(screen).clickMenuItem(4);
		assertEquals("(3/3) 0.0", text(R.id.reclbl) + " " + text(R.id.latituduser));

		// Menu item 1 deletes every point once confirmed, which empties both tables, and the label
		// drops to (0/0).
		shadowOf(screen).clickMenuItem(1);
		confirm();
		assertEquals("(0/0)", text(R.id.reclbl));
		assertEquals("", TestData.rows("User.and", "SELECT * FROM DATOS_USUARIO") + TestData.rows("System.tsi", "SELECT * FROM RADARES"));
	}

	@Test
	public void voiceNoteAndSendingThePoint() throws Exception {
		open();
		// Each playback is ended from a separate thread, and the returned list records the sources
		// asked for.
		List<DataSource> played = TestData.hostPlaysMedia();
		File note = TestData.file("VoiceNote/1.mp3");
		// The play button stays hidden while the current point has no note file.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.BtnVoicePlay).getVisibility());
		click(R.id.BtnVoiceNote);
		// The recorder is read by reflection so its output path and state can be checked through
		// its shadow.
		Field recorder = PuntosUsuario.class.getDeclaredField("mRecorder");
		recorder.setAccessible(true);
		ShadowMediaRecorder shadow = shadowOf((android.media.MediaRecorder) recorder.get(screen));
		// Point 1's note goes to VoiceNote/1.mp3 under apro4and.
		assertEquals(note.getPath(), shadow.getOutputPath());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
		click(R.id.BtnVoiceNote);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
		Files.write(note.toPath(), new byte[] {1, 2, 3}); // what the host's recorder wrote
		// Moving to the first point again refreshes the screen, which now finds the file and shows
		// the play button.
		click(R.id.BtnFirst);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.BtnVoicePlay).getVisibility());
		click(R.id.BtnVoicePlay);
		assertTrue(played.contains(DataSource.toDataSource(note.getPath())));
		click(R.id.BtnVoiceDelete);
		confirm();
		// Confirming the delete removes the file, and the play button is hidden again.
		assertFalse(note.exists());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.BtnVoicePlay).getVisibility());

		// while a note plays the screen goes on, and the player is released when it ends
		Files.write(note.toPath(), new byte[] {1, 2, 3});
		// These players end only while the main thread waits in isPlaying, so a STARTED state
		// right after the click shows the screen did not block on it.
		List<ShadowMediaPlayer> players = TestData.hostEndsMediaTheMainThreadWaitsFor();
		click(R.id.BtnVoicePlay);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// Advancing the looper clock by 100 ms reaches the media's 100 ms length, after which the
		// player must be released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

		click(R.id.BtnSendRecord);
		confirm();
		// The send finishes asynchronously, so the looper is run until the server has recorded one
		// point.
		TestData.await(() -> online.server.points.size() == 1);
		Map<String, String> sent = online.server.points.get(0);
		// Point 1 goes to insertdata1.php with its stored heading 90, type 12 and limit 80.
		assertEquals("insertdata1.php 41.0 -4.70381234 90 12 80", sent.get("page") + " " + sent.get("lat") + " " + sent.get("lon") + " "
				+ sent.get("rbo") + " " + sent.get("tipo") + " " + sent.get("limite"));
	}
}
