/*
 * Runs the app's preference screen and reacts to some of its entries. Picking an alert tone or
 * proximity sound plays that sound once, and changing window position or size opens the sample
 * alert activity. Three clickable entries open the help page, the volume screen or a reset
 * confirmation. A confirmed reset stops the app's running services, asks the main activity to
 * close, deletes the app's external folder, schedules the main activity to start again and kills
 * this process. The prefs field is filled in onCreate and read in onResume, which the activity
 * lifecycle always runs afterwards.
 */
package tsi.apro.alertpro4android;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Config extends PreferenceActivity {
	
	/**
	 * Prefix used by the Log.e calls in the reset flow.
	 */
	private static String TAG = "Config->";
	/**
	 * Default shared preferences, the same store the preference screen writes to, so onResume
	 * reads the values the user has just saved.
	 */
	private SharedPreferences prefs;
	/**
	 * The activity itself, kept so the reset dialog's builder gets an activity context even though
	 * it is built inside another method.
	 */
	private Context context = this;
	/**
	 * Used both as the broadcast action and as the extra key of the close request, so a receiver
	 * has to match this exact string.
	 */
	static final String MY_ACTION_CLOSE = "CERRAR_APP";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before super.onCreate, because PreferenceActivity sets
		// its content view there and asking for a feature after that throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Together these flags turn the display on and let this screen appear over the lock
		// screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				
	    super.onCreate(savedInstanceState);
				
		prefs =  PreferenceManager.getDefaultSharedPreferences(this);
      	// If the preference XML fails to load, the exception message is shown as a toast and the
      	// activity is asked to finish.
      	try {
      		addPreferencesFromResource(R.xml.config);
        } catch (Exception e) {
        	Toast.makeText(getBaseContext(),e.getMessage(),Toast.LENGTH_LONG).show();
        	finish(); // Close config activity
        }
        //Get button instace
        final Preference help = findPreference("config_help");     
        //Set onClick listener
        help.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            // Returning true marks the click as handled, so no default handling follows.
            public boolean onPreferenceClick(Preference preference) {  
                if (preference == help ){
                	Ver_Ayuda();
                }
                return true; 
            }
        });
        
        /* Botón reset*/   
        final Preference reset = findPreference("config_rest");       
        reset.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {  
                if (preference == reset ){
                	Resetear_App();
                }
                return true; 
            }
        });

        final Preference customPref = findPreference("config_volumen_nivel"); 
        customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() { 
        public boolean onPreferenceClick(Preference preference) { 
        	if (preference == customPref ){
        	      Set_Volumen();
            } 
            return true; 
        } 
        });
        
        /* Al cambiar un tono nos tiene que avisar para ponerlo */
        Preference Tono0 = findPreference("config_tono_inicial1");
        // For a list preference, newValue is the selected entry value as a string, and Suena
        // parses it as a tone index. Returning true lets the preference store the new value.
        Tono0.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
 
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Suena(newValue);
				return true;
			}
        });
        
        /* Al cambiar un tono nos tiene que avisar para ponerlo */
        Preference Tono1 = findPreference("config_tono_inicial2");
        Tono1.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
 
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Suena(newValue);
				return true;
			}
        });
        
        /* Al cambiar un tono nos tiene que avisar para ponerlo */
        Preference Tono2 = findPreference("config_tono_inicial3");
        Tono2.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
 
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Suena(newValue);
				return true;
			}
        });
        
        /* Al cambiar un tono nos tiene que avisar para ponerlo */
        Preference Tono3 = findPreference("config_tono_inicial4");
        Tono3.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
 
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Suena(newValue);
				return true;
			}
        });
        
        /* Al cambiar un tono nos tiene que avisar para ponerlo */
        Preference Tono4 = findPreference("config_tono_inicial5");
        Tono4.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
 
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Suena(newValue);
				return true;
			}
        });
        
        /* Al cambiar un tono nos tiene que avisar para ponerlo */
        Preference Tono5 = findPreference("config_tono_inicial6");
        Tono5.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
 
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Suena(newValue);
				return true;
			}
        });
        
        /* Al cambiar un tono nos tiene que avisar para ponerlo */
        Preference Tono6 = findPreference("config_tono_inicial7");
        Tono6.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
 
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Suena(newValue);
				return true;
			}
        });
        
        /* Al cambiar un tono nos tiene que avisar para ponerlo */
        Preference Tono7 = findPreference("config_tono_inicial8");
        Tono7.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
 
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Suena(newValue);
				return true;
			}
        });
        
        /* Al cambiar un tono nos tiene que avisar para ponerlo */
        Preference Tono8 = findPreference("config_tono_inicial9");
        Tono8.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
 
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Suena(newValue);
				return true;
			}
        });
        
        /* Al cambiar un tono nos tiene que avisar para ponerlo */
        Preference Tono9 = findPreference("config_tono_inicial12");
        // Same wiring as the tone keys above, and it also plays the chosen sound through Suena.
        Tono9.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
 
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Suena(newValue);
				return true;
			}
        });
        
        /* Al cambiar un tono nos tiene que avisar para ponerlo */
        Preference Tono10 = findPreference("config_tono_inicial13");
        Tono10.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
 
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Suena(newValue);
				return true;
			}
        });
        
        /* Al cambiar un tono nos tiene que avisar para ponerlo */
        Preference Tono11 = findPreference("config_tono_inicial14");
        Tono11.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
 
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Suena(newValue);
				return true;
			}
        });
        
        /* Al cambiar un tono nos tiene que avisar para ponerlo */
        Preference Tono12 = findPreference("config_tono_inicial15");
        Tono12.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
 
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Suena(newValue);
				return true;
			}
        });
        
        /* Al cambiar un tono nos tiene que avisar para ponerlo */
        Preference Tono13 = findPreference("config_tono_inicial16");
        Tono13.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
 
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Suena(newValue);
				return true;
			}
        });
        
        /* Al cambiar un tono nos tiene que avisar para ponerlo */
        Preference Proxi_Sound = findPreference("config_tono_alerta_proximidad");
        // The proximity sound uses a different range of values, 1 to 12, so it goes through
        // Suena_Prox instead of Suena.
        Proxi_Sound.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
 
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Suena_Prox(newValue);
				return true;
			}
        });
        
        /* Al cambiar la posición de la ventana se muestra la alerta de ejemplo */
        Preference Pos_Windows = findPreference("config_iniciales_posicion_pantalla");
        // The sample alert opens on every change, so the user sees the effect of the chosen
        // position.
        Pos_Windows.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
 
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Intent intentAlertPro1 = new Intent(getBaseContext(), Alertanormal.class);
				startActivity(intentAlertPro1);
				return true;
			}
        });
        
        /* Al cambiar el tamaño de la ventana se muestra la alerta de ejemplo */
        Preference Size_Windows = findPreference("config_iniciales_tamano_pantalla");
        Size_Windows.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
 
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Intent intentAlertPro1 = new Intent(getBaseContext(), Alertanormal.class);
				startActivity(intentAlertPro1);
				return true;
			}
        });	
	}
	private void Ver_Ayuda() {
		// Takes the first two letters of the default locale and lowercases them. For example,
		// "es_ES" gives "es", "ca_ES" also maps to "es", and "fr_FR" falls to "en".
		String Lang1 = Locale.getDefault().toString().toLowerCase().substring(0,2);
		
		if (Lang1.equals("es"))
			Lang1="es";
		else if (Lang1.equals("ca"))
			Lang1="es";
		else
			Lang1="en";
		// ACTION_VIEW with this URI opens the help page in whatever app handles web links, in the
		// chosen language folder.
		Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/help/"+Lang1+"/help.php"));
        startActivityForResult(appIntent, 0);
	}	  
	/**
	 * Maps a tone index to one raw sound and plays it. For example, "3" loads warn3.
	 */
	private void Suena(Object value) {
		MediaPlayer mp = new MediaPlayer();
		
		// Integer.parseInt throws NumberFormatException if the stored value is not numeric.
		switch (Integer.parseInt(value.toString())) {
			case 0: mp = MediaPlayer.create(getBaseContext(), R.raw.warn0); break;
			case 1: mp = MediaPlayer.create(getBaseContext(), R.raw.warn1); break;
			case 2: mp = MediaPlayer.create(getBaseContext(), R.raw.warn2);	break;
			case 3: mp = MediaPlayer.create(getBaseContext(), R.raw.warn3); break;
			case 4: mp = MediaPlayer.create(getBaseContext(), R.raw.warn4);	break;
			case 5: mp = MediaPlayer.create(getBaseContext(), R.raw.warn5); break;
			case 6: mp = MediaPlayer.create(getBaseContext(), R.raw.warn6); break;
		}
		// MediaPlayer.create returns a newly prepared player, so it is not yet playing and start
		// begins playback at once.
		if(!mp.isPlaying()){
		    mp.start();
		}
	}
	/**
	 * Maps proximity sound values 1 to 12 to prox_sound1 through prox_sound12 and plays the chosen
	 * one. For example, "10" loads prox_sound10.
	 */
	private void Suena_Prox(Object value) {
		MediaPlayer mp = new MediaPlayer();
		
		switch (Integer.parseInt(value.toString())) {
		case 1: mp = MediaPlayer.create(getBaseContext(), R.raw.prox_sound1); break;
		case 2: mp = MediaPlayer.create(getBaseContext(), R.raw.prox_sound2); break;
		case 3: mp = MediaPlayer.create(getBaseContext(), R.raw.prox_sound3); break;
		case 4: mp = MediaPlayer.create(getBaseContext(), R.raw.prox_sound4); break;
		case 5: mp = MediaPlayer.create(getBaseContext(), R.raw.prox_sound5); break;
		case 6: mp = MediaPlayer.create(getBaseContext(), R.raw.prox_sound6); break;
		case 7: mp = MediaPlayer.create(getBaseContext(), R.raw.prox_sound7); break;
		case 8: mp = MediaPlayer.create(getBaseContext(), R.raw.prox_sound8); break;
		case 9: mp = MediaPlayer.create(getBaseContext(), R.raw.prox_sound9); break;
		case 10: mp = MediaPlayer.create(getBaseContext(), R.raw.prox_sound10); break;
		case 11: mp = MediaPlayer.create(getBaseContext(), R.raw.prox_sound11); break;
		case 12: mp = MediaPlayer.create(getBaseContext(), R.raw.prox_sound12); break;	
		}
		
		if(!mp.isPlaying()){
		    mp.start();
		}
	}	
	/**
	 * Opens the volume screen. Any exception from startActivity is shown to the user as a toast
	 * with its message instead of being passed up.
	 */
	private void Set_Volumen() {
		try {
			Intent intent = new Intent(this, ConfigVolumen.class);
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(getBaseContext(),e.getMessage(),1000).show(); 
		}
	}
	@Override
    protected void onResume() {
			super.onResume();
			// With no stored value, the default "P" gives portrait. "L" gives landscape, and any
			// other value lets the sensor decide. This runs in onResume, so a change made while
			// another screen was on top takes effect on return.
			String Orientacion = prefs.getString("config_orientacion_vh", "P");
			
			if (Orientacion.equals("P"))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);				
			else if (Orientacion.equals("L"))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);				
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);		
	}
	/**
	 * Builds the confirmation dialog. The negative button has a null listener, so it only
	 * dismisses the dialog and nothing is reset.
	 */
	private void Resetear_App() {
	    // The services are stopped and the main activity told to close only once the user
	    // confirms the reset.
	    new AlertDialog.Builder(context)
	    .setIcon(R.drawable.logoapro).setTitle("App. reset").setMessage(R.string.pu_seguro)
	    .setPositiveButton(R.string.pu_aceptar, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
		// Each of the three services is looked up by its fully qualified class name and stopped
		// with an explicit intent. Exceptions from stopService are swallowed, so one failure does
		// not keep the next service from being stopped.
		if (isMyServiceRunning("tsi.apro.alertpro4android.btservice")) { 
			Intent i = new Intent ();
			i.setClassName("tsi.apro.alertpro4android", "tsi.apro.alertpro4android.btservice");
			try{
				stopService(i);
			} catch (Exception e) {}
		}
		if (isMyServiceRunning("tsi.apro.alertpro4android.Aproservice")) { 
			Intent i = new Intent ();
			i.setClassName("tsi.apro.alertpro4android", "tsi.apro.alertpro4android.Aproservice");
			try{
				stopService(i);
			} catch (Exception e) {}
		}
		if (isMyServiceRunning("tsi.apro.alertpro4android.SendPositionLive")) { 
			Intent i = new Intent ();
			i.setClassName("tsi.apro.alertpro4android", "tsi.apro.alertpro4android.SendPositionLive");
			try{
				stopService(i);
			} catch (Exception e) {}
		}
		
		// The main activity counts as running only when it is the base activity of a task.
		if (isActivityRunning(apro4android.class)) {
			Log.e(TAG, "Apro Corre");
			// The dialog callback runs on the main thread, so this Handler posts to it. The Timer
			// fires on its own background thread after 500 ms, and handler1.post moves the
			// broadcast back onto the main thread.
			final Handler handler1 = new Handler();
			Timer t1 = new Timer();
			t1.schedule(new TimerTask() {
				public void run() {
					handler1.post(new Runnable() {
						public void run() {
							Intent intento = new Intent();
					        intento.setAction(MY_ACTION_CLOSE);
					        intento.putExtra(MY_ACTION_CLOSE, "OK");
					        Log.e(TAG, "Apro Corre");
					        try {
					          sendBroadcast(intento);
					        } catch (Exception e) {
					        	Log.e("DESCARGADO-->", e.getMessage());
					        }
						}
					});
				}
			}, 500);	
		} else {
			Log.e(TAG, "Apro NO Corre");
		}
	    		// Path of the app's folder at the root of external storage.
	    		String TRK_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/apro4and";
				// deleteFiles also returns true when the folder does not exist, so the restart
				// still happens then. It returns false only if the shell command could not be
				// started, and in that case nothing is scheduled and the process stays alive.
				if (deleteFiles(TRK_PATH)) {
					// Schedule a restart of the main activity, then kill this process
					AlarmManager alm = (AlarmManager) getBaseContext().getSystemService(ALARM_SERVICE);
			    	// An RTC alarm 3000 ms from now opens the main activity through a
			    	// PendingIntent. It has to be set before the kill, because no code in this
			    	// process runs after SIGNAL_KILL.
			    	alm.set(AlarmManager.RTC, System.currentTimeMillis() + 3000, PendingIntent.getActivity(getBaseContext(), 0, new Intent(getBaseContext(), apro4android.class), 0));
			    	try {
			    		android.os.Process.sendSignal(android.os.Process.myPid(),android.os.Process.SIGNAL_KILL);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage());
					}
				}
			}
        })
        .setNegativeButton(R.string.pu_cancelar, null)
        .show();
	}
	/**
	 * Looks through the running tasks and compares the class's canonical name, ignoring case, with
	 * each task's base activity. An activity that sits above another base activity in its task is
	 * not found.
	 */
	protected Boolean isActivityRunning(Class activityClass)
	{
		ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every task the system is willing to report.
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

		for (ActivityManager.RunningTaskInfo task : tasks) {
		if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))
		    return true;
		}
		return false;
	}
	// Removes the directory tree with the shell "rm -r" command
	public static Boolean deleteFiles(String path) {
	    // Static and independent of the activity's state, so it can be called from anywhere.
	    File file = new File(path);
	    // Stays true when the path does not exist. Runtime.exec only starts the process and does
	    // not wait for it, so true means the command was launched, not that the deletion finished.
	    Boolean Ok=true;
	    if (file.exists()) {
	    	String deleteCmd = "rm -r " + path;
	    	Runtime runtime = Runtime.getRuntime();
	    	try {
	    		runtime.exec(deleteCmd);
	    	} catch (IOException e) {
	    		Ok =  false;
	    	}
	    }
	    return Ok;
	} 
	/**
	 * Compares the exact, case-sensitive class name against every running service the system
	 * reports, and returns as soon as one matches.
	 */
	private boolean isMyServiceRunning(String ServiceName) {
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (ServiceName.equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
}
