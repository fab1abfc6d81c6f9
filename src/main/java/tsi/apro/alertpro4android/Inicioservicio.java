/*
 * Start screen where the user can toggle the background service Aproservice, open the options
 * list, the configuration or the online help, or leave. Each image button and its text label run
 * the same action. Start behaves according to config_iniciales_background, either toggling the
 * service or opening the apro4android activity. A service counts as running when its class name
 * appears among the ActivityManager's running services, and onResume shows that state as the on or
 * off image.
 */
package tsi.apro.alertpro4android;

import android.app.Activity;
import android.app.ActivityManager;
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
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class Inicioservicio extends Activity{
	
	private ImageButton startServiceButton;
	private ImageButton stopServiceButton;
	private ImageButton showOpciones;
	private ImageButton showconfig;
	private ImageButton showhelp;
	private TextView    Lbl_startstop;
	private TextView	Lbl_opciones;
	private TextView	Lbl_config;
	private TextView    Lbl_salir;
	private TextView    Lbl_help;
	private static final String TAG = "InicioServicio activity ->";
	protected PowerManager.WakeLock mWakeLock;
	private SharedPreferences prefs;
    
    public void onCreate(Bundle savedInstanceState) {
		
    	// The window features and flags are set before super.onCreate and setContentView, since
    	// requestWindowFeature must come before any content.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.inicioservicio);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
        // With readAgain set to false, defaults from R.xml.config are written only if they have
        // never been applied, so existing user choices stay as they are.
        PreferenceManager.setDefaultValues(this, R.xml.config, false);

        startServiceButton = (ImageButton)this.findViewById(R.id.inicioserviciostart); 
        stopServiceButton = (ImageButton)this.findViewById(R.id.iniciosaliractividad);
        showOpciones = (ImageButton)this.findViewById(R.id.inicio_opciones);
        showconfig = (ImageButton)this.findViewById(R.id.inicio_config);
        showhelp = (ImageButton)this.findViewById(R.id.Inicio_ayuda);
        Lbl_startstop = (TextView)this.findViewById(R.id.inicio_startstop);
        Lbl_opciones = (TextView)this.findViewById(R.id.inicio_opciones_texto);
        Lbl_config = (TextView)this.findViewById(R.id.inicio_config_texto);
        Lbl_salir = (TextView)this.findViewById(R.id.inicio_salir_actividad);
        Lbl_help = (TextView)this.findViewById(R.id.Inicio_ayuda_texto);
        
        // Buttons and their labels are wired in pairs to the same action.
        startServiceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
			
				arrancar();
			}
			});
        
        Lbl_startstop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
			
				arrancar();
			}
			});
        
        stopServiceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
			});

        Lbl_salir.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
			});

        showOpciones.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intentOpciones;
				intentOpciones = new Intent(getBaseContext(), Lista_opciones.class);
				startActivity(intentOpciones);
			}
			});
        
        Lbl_opciones.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intentOpciones;
				intentOpciones = new Intent(getBaseContext(), Lista_opciones.class);
				startActivity(intentOpciones);
			}
			});
        
        showconfig.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				Intent intent;
				intent = new Intent(getBaseContext(), Config.class);
				startActivity(intent);
			}
			});
        
        Lbl_config.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				Intent intent;
				intent = new Intent(getBaseContext(), Config.class);
				startActivity(intent);
			}
			});
        
        showhelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Ver_Ayuda();
			}
			});
        Lbl_help.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Ver_Ayuda();
			}
			});

    }
    
    /**
     * With background mode on, a stopped service is started, and if
     * config_iniciales_google_navigation is also set this screen closes. A running service is
     * stopped instead. With background mode off, any running service is stopped, then apro4android
     * opens and this screen closes.
     */
    private void arrancar() {
    	
    	if(prefs.getBoolean("config_iniciales_background", false)){
			if (!isMyServiceRunning()) {
        		startService();
        		if(prefs.getBoolean("config_iniciales_google_navigation", false))finish();
			} else {
		        stopService();
			}
		}else{
			if(isMyServiceRunning()){
    			stopService();
			}
    		Intent intent;
    		intent = new Intent(getBaseContext(), apro4android.class);
    		startActivity(intent);
    		finish();
		}
    }
    
    protected void onDestroy() {

    	super.onDestroy();
	}
    
    @Override
    protected void onResume() {
		super.onResume();
		String Orientacion;
		Orientacion = prefs.getString("config_orientacion_vh", "P");
		if(Orientacion.equals("P"))setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(Orientacion.equals("L"))setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	
		// The toggle image is refreshed on every resume, because the service may have been started
		// or stopped while this screen was hidden.
		if (!isMyServiceRunning()) {
    			Log.e(TAG,"aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
    			startServiceButton.setImageResource(R.drawable.off);
	    } else {
    			startServiceButton.setImageResource(R.drawable.on);
    			Log.e(TAG,"bbbbbbbbbbbbbbbbbbbbbbbbbbbbb");
	    }
	}
	
    private void OnStop(){
	}

	protected void onStart() {
		super.onStart();
	}
	
	private void startService() {
		
		if (!isMyServiceRunning()) {
			Intent i = new Intent();
			i.setClassName("tsi.apro.alertpro4android", "tsi.apro.alertpro4android.Aproservice");

			try{						
	    		// startService returns the component name, or null when no service was started.
	    		// Only a non-null result switches the image to on, and an exception leaves the
	    		// image unchanged.
	    		if ((startService(i))!= null)
	    			startServiceButton.setImageResource(R.drawable.on);
	    		}
	    	catch (Exception e) {}                

			} 
		else {
			stopService();
			}
	}
	
    private void stopService() {
    	if (isMyServiceRunning()){
    		Intent i = new Intent();
    		i.setClassName("tsi.apro.alertpro4android", "tsi.apro.alertpro4android.Aproservice");
    		// stopService returns true when a running service was stopped. A false result shows an
    		// error toast and leaves the image as it is.
    		if (stopService(i))
    			startServiceButton.setImageResource(R.drawable.off);
    		else
	    		Toast.makeText(this, "Error when stopping service.", Toast.LENGTH_SHORT).show();
    		    	
	    } else {
			Toast.makeText(this, "Service is stopped!!", Toast.LENGTH_SHORT).show();          
		}
	}
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Passing Integer.MAX_VALUE puts no practical limit on the list. The match is on the exact
        // class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("tsi.apro.alertpro4android.Aproservice".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
	private void Ver_Ayuda(){
		// The first two letters of the default locale are lowercased, so es_ES gives es and pt_BR
		// gives pt.
		String Lang = (Locale.getDefault().toString()).toLowerCase().substring(0, 2);
		
	    // Languages outside the six listed fall back to en before the help page opens in a viewer.
	    if (! (  Lang.equals("es") || Lang.equals("en") || Lang.equals("fr") || Lang.equals("pt") || Lang.equals("de") || Lang.equals("it")) ) Lang = "en";
		
		Intent appIntent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("http://www.radarapp.example/help/"+ Lang + "/help.php"));
		startActivityForResult(appIntent, 0);
	}
}
