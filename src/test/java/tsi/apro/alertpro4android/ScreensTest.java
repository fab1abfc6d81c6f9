package tsi.apro.alertpro4android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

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

	@Test
	public void otherScreens() {
		// The app's folder, made by the launcher on its first start.
		new File(Environment.getExternalStorageDirectory(), "apro4and").mkdirs();
		opens(Btconfig.class, R.id.guardar, R.id.power_autorun_segundos_edit);
		opens(Buscador_radares.class, R.id.webView);
		opens(ConfigVolumen.class, R.id.configvolumen_barravolumen, R.id.configvolumen_boton_play);
		opens(Overspeed.class, R.id.overspeed_boton);
		opens(Tramocontrolado.class, R.id.tramo_senal, R.id.tramo_velocidad, R.id.tramo_distancia);
		opens(Tramotunel.class, R.id.TramoTunelSenal, R.id.TramoTunelCrono);
		opens(novedades.class, R.id.Textonovedades);
		opens(Filtro_Importar_Robser.class);
	}
}
