/*
 * Full-screen alert that wakes the device and shows over the lock screen, with a speed limit text
 * on its single button. The text comes first from the Limite extra of the launching intent and is
 * then updated by broadcasts carrying the OVS action and category, which can also close the
 * screen. The receiver and the wake lock are set up in onResume and dropped in onPause, and onStop
 * releases the lock again if it is still held. Tapping the button broadcasts
 * MY_ACTION_FROMACTIVITY and closes.
 */
package tsi.apro.alertpro4android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class Overspeed extends Activity
{
	private static final String TAG = "Overspeed activity ->";
	private Button boton;
	private SharedPreferences prefs;
	protected PowerManager.WakeLock mWakeLock;
	//Filtro para la actualizacion de datos enviados por broadcast
	public static final String BROADCAST_ACTION_OVS = "tsi.apro.tagacam.SERVICE_BROADCAST_OVS";
    public static final String BROADCAST_ACTION_CATEGORY_OVS = "tsi.apro.tagacam.CATEGORY_OVS";
    private BroadcastReceiver serviceReceiver;
	//=====================================================
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//Elimino la barra de título
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.overspeed);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Fills in preferences not yet saved from R.xml.config before onResume reads the
		// orientation and backlight values.
		PreferenceManager.setDefaultValues(this, R.xml.config, false);		
		boton  = (Button)findViewById(R.id.overspeed_boton);
		boton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Broadcasts this action with the DESCARGA_DB extra to any listening receiver,
				// then closes the alert.
				Intent intent = new Intent();
				intent.setAction("MY_ACTION_FROMACTIVITY");
				intent.putExtra("DESCARGA_DB", 902220);
				sendBroadcast(intent);
				finish();
			}
		});
		Bundle extras = getIntent().getExtras();
		if( extras != null )
		{
			boton.setText(extras.getString("Limite"));
		}		
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		String Orientacion = prefs.getString("config_orientacion_vh", "P");
		if(Orientacion.equals("P"))
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else
		{
			if(Orientacion.equals("L"))
			{
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else
			{
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}		
		// A new receiver is built on each resume because onPause unregisters the previous one; the
		// filter requires both the OVS action and the OVS category.
		IntentFilter serviceActiveFilter=new IntentFilter(BROADCAST_ACTION_OVS);
		serviceActiveFilter.addCategory(BROADCAST_ACTION_CATEGORY_OVS);
        serviceReceiver=new BroadcastReceiver()
        {
        	@Override
            public void onReceive(Context context, Intent intent)
            {
        		if(intent!=null)
                {
                   updateUI(intent);
                }
           }
        };
        registerReceiver(serviceReceiver, serviceActiveFilter);   
		// Any exception while creating or acquiring the wake lock is printed and does not stop the
		// resume.
		try
		{
			activar_luz();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	private void updateUI(Intent intent)
	{
		// Either extra may arrive alone: overspeed_limite replaces the button text, and
		// overspeed_salir equal to "salir" closes the screen.
		if(intent.getStringExtra("overspeed_limite") != null)
		{
			String limite = intent.getStringExtra("overspeed_limite");
			boton.setText(limite);			
		}
		if(intent.getStringExtra("overspeed_salir") != null)
		{
			if(intent.getStringExtra("overspeed_salir").equals("salir"))
				finish();		
		}
	
		Log.d(TAG, "2");
		
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		// The isHeld check avoids a second release when onPause has already released the lock.
		if(mWakeLock.isHeld())
			mWakeLock.release();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		try
		{
			// Exceptions from unregistering are swallowed, so the pause goes on even if the
			// receiver was not registered.
			unregisterReceiver(serviceReceiver);
		}
		catch (Exception e) {}
		if(mWakeLock.isHeld())
			mWakeLock.release();
	}
    private void activar_luz()throws Exception 
    { 
		PowerManager pm= (PowerManager) getSystemService(Context.POWER_SERVICE);
		String Retoiluminacion;
		Retoiluminacion = prefs.getString("config_iniciales_luz_fondo_noche", "0");
		// Maps config_iniciales_luz_fondo_noche, default "0", to a lock level: "1" keeps the
		// screen on but dimmed, "0" keeps it on at full brightness, and "2" keeps only the CPU
		// awake and lets the screen turn off.
		if(Retoiluminacion.equals("1"))
		{
			//Pantalla encendida SCREEN_DIM_WAKE_LOCK     
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag"); 			
		}
		else
		{
			if(Retoiluminacion.equals("0"))
			{
				//Pantalla encendida con brillo
				mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK , "My Tag");			
			}
			else
			{
				if(Retoiluminacion.equals("2"))
				{
					//Pantalla apagada
					mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
					
				}
			}
		}
		mWakeLock.acquire();
    } 
}
