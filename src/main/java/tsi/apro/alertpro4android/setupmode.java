/*
 * Lets the user pick between two display modes and then restarts the app. Each button writes a
 * boolean background preference, schedules the start activity to reopen shortly after, and kills
 * the current process so the next launch reads the new setting from a fresh start.
 */
package tsi.apro.alertpro4android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class setupmode extends Activity {
	private Typeface font1;
	private TextView titulo;
	private TextView texto;
	private TextView desc1;
	private TextView desc2;
	private TextView pie;
	private Button boton1;
	private Button boton2;
    private SharedPreferences prefs;
    
    protected PowerManager.WakeLock mWakeLock;
    
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// The typeface is loaded from the app assets and applied to the title and both buttons.
		font1 =  Typeface.createFromAsset(getAssets(), "fonts/franklingothic.ttf");
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.setupmode);
		
		titulo=(TextView) findViewById(R.id.setupmode_titulo);
		texto=(TextView) findViewById(R.id.setupmode_texto);
		desc1=(TextView) findViewById(R.id.setupmode_desc1);
		desc2=(TextView) findViewById(R.id.setupmode_desc2);
		pie=(TextView) findViewById(R.id.setupmode_pie);
		titulo.setTypeface(font1);
		boton1=(Button) findViewById(R.id.setupmode_button1);
		boton2=(Button) findViewById(R.id.setupmode_button2);
		boton1.setTypeface(font1);
		boton2.setTypeface(font1);
		
		// Botones
		boton1.setOnClickListener(new View.OnClickListener() {
            
            // commit writes the preference synchronously, so the value is stored before reiniciar
            // ends the process; boton1 stores false.
            public void onClick(View v) {
                //Vamos en modo Nocturno
            	prefs.edit().putBoolean("config_iniciales_background", false).commit(); 
            	//Realizar el Reinicio
            	reiniciar();
            	finish();	
            }
		});
		
		
		boton2.setOnClickListener(new View.OnClickListener() {
            
            // boton2 stores true under the same key, the only difference from boton1.
            public void onClick(View v) {
                //Vamos en modo Diaurno
            	prefs.edit().putBoolean("config_iniciales_background", true).commit(); 
            	//Realizar el Reinicio
            	reiniciar();
            	finish();	
            }
        });
		
		
		
	}
	
	 private void reiniciar()
     {
   	  
   	  // The alarm uses wall-clock time without waking the device and fires the start activity one
   	  // second (1000 ms) after now, so it runs after the process below has been killed.
   	  AlarmManager alm = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
   	  alm.set(AlarmManager.RTC, System.currentTimeMillis() + 1000,   PendingIntent.getActivity(getBaseContext(), 0,
   	                    new Intent(getBaseContext(), dual_start.class), 0));
   	  
   	  try {
   	  // Sending SIGNAL_KILL to its own pid ends the whole process at once; the pending alarm, held
   	  // by the system, is what relaunches the app.
   	  android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
   	  }
   	  catch(Exception e)
   	  {
   	  
   	  }
     }
}
