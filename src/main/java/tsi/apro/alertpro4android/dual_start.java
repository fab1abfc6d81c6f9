/*
 * Routing activity that shows nothing and finishes at once. With the background preference off, it
 * stops Aproservice and opens the apro4android activity. With it on, it broadcasts CERRAR_APP so
 * the foreground screen closes, then starts Aproservice.
 */
package tsi.apro.alertpro4android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

@SuppressWarnings("deprecation")
public class dual_start extends Activity{
	
	private SharedPreferences prefs;
	final static String MY_ACTION_CLOSE = "CERRAR_APP";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this); 
		if (!prefs.getBoolean("config_iniciales_background", false)){
			Log.e("Dual_Start->","Paro primero");
			Intent ii = new Intent();    
			ii.setClassName("tsi.apro.alertpro4android", "tsi.apro.alertpro4android.Aproservice");
			stopService(ii);
			
			Log.e("Dual_Start->","Arranco 1 Plano");
		    Intent intent1 = new Intent(getBaseContext(), apro4android.class);
		    startActivity(intent1);	
		}else{
			Intent intento = new Intent();
			intento.setAction(MY_ACTION_CLOSE);
			intento.putExtra(MY_ACTION_CLOSE, "OK");	
			try{
			// Delivery errors are ignored so that the service still starts.
			sendBroadcast(intento);
			}catch(Exception e){}
			Intent i = new Intent();
			i.setClassName("tsi.apro.alertpro4android", "tsi.apro.alertpro4android.Aproservice");
			startService(i);
		}
		
		finish();
	}
}
