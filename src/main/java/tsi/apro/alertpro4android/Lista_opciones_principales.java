/*
 * Shows the start menu as a five-row list and routes each tapped row to an action: toggling or
 * launching the alert service, opening the options or settings screens, opening help in a browser,
 * or closing. The helpers share the preferences read in onCreate. They use isMyServiceRunning to
 * decide whether a tap starts or stops Aproservice. Stopping through stopService(View) first asks
 * SendPositionLive to end an online session when that preference is on.
 */
package tsi.apro.alertpro4android;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Locale;

public class Lista_opciones_principales extends ListActivity {
	private static final String TAG = "Lista_opciones principales activity ->";
	private String[] opciones;
	private ImageView img;
	private static final Boolean D = true;
	protected PowerManager.WakeLock mWakeLock;
	private SharedPreferences prefs;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window feature and flags are set before super.onCreate, so the menu can wake the display
		// and open over the lock screen.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// With readAgain false, defaults from R.xml.config are applied only once, so values the
		// user has saved are kept.
		PreferenceManager.setDefaultValues(this, R.xml.config, false);
		// This row order fixes the positions that onListItemClick and the adapter's icons rely on:
		// 0 start, 1 options, 2 settings, 3 help, 4 exit.
		opciones = new String[] { getString(R.string.app_name), getString(R.string.opciones_menu), getString(R.string.opciones_config), getString(R.string.ayuda), getString(R.string.salir) };
		Lista_opciones_principales_arrayadapter adapter = new Lista_opciones_principales_arrayadapter(this,opciones);
		setListAdapter(adapter);
		img = (ImageView) findViewById(R.id.lista_opciones_logo);
		
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		if (position == 0)
		{
			arrancar(v);
		}
		if (position == 1)
		{
			//Menu_principal
			Intent intentOpciones = new Intent(getBaseContext(), Lista_opciones.class);
			startActivity(intentOpciones);
		}
		if (position == 2)
		{
			//Config
			Intent intent = new Intent(getBaseContext(), Config.class);
			startActivity(intent);
		}
		if (position == 3)
		{
			Ver_Ayuda();
		}
		if (position == 4)
		{
			finish();
		}

	}
	private void arrancar(View v)
	{

		// In background mode a tap on row 0 toggles the service and leaves the menu open unless
		// the navigation preference is set; in standard mode the service is stopped if running and
		// the main screen replaces this menu.
		Boolean ModoFondo = this.prefs.getBoolean("config_iniciales_background", false);  
		if(ModoFondo)
		{
			//Background
			if(!isMyServiceRunning())
			{
				startService(v);
				//Con la navegación de Google activa se cierra el menú.
				if(prefs.getBoolean("config_iniciales_google_navigation", false))
				{
					finish();
				}
			}
			else
			{
				stopService(v);
			}

		}
		else
		{
			//Standard
			if(isMyServiceRunning())
			{
				stopService(v);
			}
			Intent intent = new Intent(getBaseContext(), apro4android.class);
			startActivity(intent);
			finish();
		}	
	}
	/**
	 * Takes the tapped row rather than an Intent; starts Aproservice by explicit class name and
	 * turns the row icon on only when the system returns a component, swallowing any exception.
	 */
	private void startService(View v)
	{
		if(!isMyServiceRunning())
		{
			Intent i = new Intent();
			i.setClassName("tsi.apro.alertpro4android", "tsi.apro.alertpro4android.Aproservice");
			try
			{
				ComponentName cn = startService(i);

				if(cn != null)
				{
					((ImageView) v.findViewById(R.id.lista_opciones_logo)).setImageResource(R.drawable.on);				
				}
			} catch (Exception e) {}
		}
		else
			stopService(v);
	}
	/**
	 * Sends SendPositionLive an estado extra of "0" only when the online alerts preference is
	 * true; a failed start is just logged.
	 */
	private void Live_Cerrar_sesion()
	{
		Boolean Datos_Online = this.prefs.getBoolean("config_iniciales_avisos_online", false); 

		if (Datos_Online)
		{

			if (D) Log.e(TAG, "Adios dentro");
			//================
			//Start Service
			//================
			Intent i = new Intent();
			i.setClassName("tsi.apro.alertpro4android", "tsi.apro.alertpro4android.SendPositionLive");
			try
			{
				i.putExtra("estado", "0");//Adios, salgo
				startService(i);
			}
			catch (Exception e)
			{
				if (D) Log.e(TAG, "Error al levantar servicio " + e.getMessage());	
			}

		}
	}
	/**
	 * The icon turns off only when stopService reports that it stopped something; otherwise a
	 * toast reports the failure, or says the service was already stopped.
	 */
	private void stopService(View v)
	{

		Live_Cerrar_sesion();
		if(isMyServiceRunning())
		{
			Intent i = new Intent();
			i.setClassName("tsi.apro.alertpro4android", "tsi.apro.alertpro4android.Aproservice");
			if(stopService(i))
			{
				((ImageView)v.findViewById(R.id.lista_opciones_logo)).setImageResource(R.drawable.off);

			}
			else
			{
				CharSequence text = "Error when stopping service.";
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(this, text, duration);
				toast.show();			
			}
		}
		else
		{

			CharSequence text = "Service is stopped!!";
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(this, text, duration);
			toast.show();							
		}
	}

	private boolean isMyServiceRunning() 
	{
		ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) 
		{
			if ("tsi.apro.alertpro4android.Aproservice".equals(service.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}
	private void Ver_Ayuda()
	{
		// Uses the first two letters of the default locale: "ca_ES" gives "ca" and maps to the
		// Spanish page, "es_MX" gives "es", and "fr_FR" falls back to English.
		String Lang1 = Locale.getDefault().toString().toLowerCase().substring(0,2);
		String Lang;
		if(Lang1.equals("es"))
		{
			Lang = "es";
		}
		else
		{
			if(Lang1.equals("ca"))
			{
				Lang = "es";
			}
			else
			{
				Lang = "en";
			}
		}
		Intent appIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.help-site.example/help/" + Lang + "/help.php"));
		startActivityForResult(appIntent, 0);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// Reapplied on every resume, so a change made in settings takes effect on return: "P"
		// portrait, "L" landscape, anything else follows the sensor.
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

	}

}
