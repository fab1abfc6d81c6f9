package tsi.apro.alertpro4android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.PreferenceManager;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Send_PositionTest {
	@Rule
	public final TestData.Online online = new TestData.Online();

	/** A mark as the widget's MarcarEnDireccion / ...Opuesta / MarcarRadial actions start it. */
	private static void mark(String sentido, float direction) {
		Intent i = new Intent();
		i.setClassName("tsi.apro.alertpro4android", "tsi.apro.alertpro4android.Send_Position");
		i.putExtra("latitude", 40.25).putExtra("longitude", -3.5).putExtra("direction", direction).putExtra("sentido", sentido);
		Robolectric.buildService(Send_Position.class, i).create().startCommand(0, 1);
	}

	@Test
	public void marksAreStoredInBothDatabasesAndSentWhenOnline() throws Exception {
		TestData.emptyUserPoints();
		TestData.emptyRadares();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("config_iniciales_avisos_online", true).commit();
		TestData.hostPlaysMedia();
		mark("N", 0);
		mark("I", 90);
		mark("R", 45);
		// heading 0 is stored as 1, the opposite way turns it by 180, a radial mark is 360
		assertEquals("40.25|-3.5|1|12;40.25|-3.5|270|12;40.25|-3.5|360|12;",
				TestData.rows("User.and", "SELECT LATITUD, LONGITUD, RUMBO, TIPO FROM DATOS_USUARIO ORDER BY ID"));
		StringBuilder headings = new StringBuilder();
		for (String f : TestData.rows("System.tsi", "SELECT RUMBO, VEL FROM RADARES WHERE TIPO='12' AND LATITUD=40.25").split(";")) {
			String[] v = f.split("\\|");
			headings.append(TestData.decrypt(TestData.ED * 3 + 17, v[0])).append('/').append(TestData.decrypt(TestData.ED * 3 + 5, v[1])).append(' ');
		}
		assertEquals("1/0 270/0 360/0 ", headings.toString());
		TestData.await(() -> online.server.points.size() == 3);
		StringBuilder sent = new StringBuilder();
		for (java.util.Map<String, String> p : online.server.points)
			sent.append(p.get("page")).append(' ').append(p.get("lat")).append(',').append(p.get("lon")).append(',').append(p.get("rbo")).append(';');
		assertEquals("insertdata.php 40.25,-3.5,1;insertdata.php 40.25,-3.5,270;insertdata.php 40.25,-3.5,360;", sent.toString());
	}
}
