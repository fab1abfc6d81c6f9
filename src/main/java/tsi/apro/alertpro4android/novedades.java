/*
 * Shows a fixed news text from resources in a full-screen activity that can wake the screen and
 * appear over the lock screen, and applies the user's orientation preference each time it resumes.
 */
package tsi.apro.alertpro4android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.TextView;

public class novedades extends Activity {
	private TextView Descripcion;
	private TextView Titulo;
	private SharedPreferences prefs;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
// The window flags are added before the layout is set, so the screen turns on and the keyguard is
// dismissed when this activity opens.
getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);        
super.onCreate(savedInstanceState);    
setContentView(R.layout.novedades);

prefs = PreferenceManager.getDefaultSharedPreferences(this);    

Descripcion = (TextView) findViewById(R.id.Textonovedades);    

Descripcion.setText(R.string.news);
}        


protected void onDestroy() {
    super.onDestroy();
    
}

protected void onPause() {
	
    super.onPause();
}


protected void onResume() {

super.onResume();

//Establecer la orientacion de la aplicacion

String Orientacion = prefs.getString("config_orientacion_vh","P");

// An unset preference reads as "P" and gives portrait; "L" gives landscape, and any other value
// lets the sensor decide.
if(Orientacion.equals("P"))
{
setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
}
else if (Orientacion.equals("L"))
{
setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
}
else
{
setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
}
}


protected void onStart() {

super.onStart();

}

protected void onStop() {

super.onStop();

}
}
