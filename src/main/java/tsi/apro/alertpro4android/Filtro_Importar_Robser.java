/*
 * Shows the preference screen from R.xml.filtro_importar with no title bar. The window may turn
 * the screen on and dismiss the keyguard, and on each resume the orientation follows the shared
 * config_orientacion_vh setting.
 */
package tsi.apro.alertpro4android;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

@SuppressWarnings("deprecation")
public class Filtro_Importar_Robser extends PreferenceActivity {
	
	private SharedPreferences prefs;
	   	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before the content is set, so the window setup comes
		// ahead of super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		super.onCreate(savedInstanceState);
		try{
			addPreferencesFromResource(R.xml.filtro_importar);
		}catch(Exception e){
			// If the XML fails to load, its message is shown in a toast and the activity closes.
			Toast.makeText(getBaseContext(), e.getMessage(), 1000).show();
			finish();
		}
	}
	@Override
    protected void onResume() {
		super.onResume();
		String Orientacion;
		// P gives portrait, L gives landscape, and any other value follows the sensor. Applying it
		// on every resume lets a change made elsewhere take effect when the user returns.
		Orientacion = prefs.getString("config_orientacion_vh", "P");
		if(Orientacion.equals("P"))setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(Orientacion.equals("L"))setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
}
