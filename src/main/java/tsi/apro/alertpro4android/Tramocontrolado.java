/*
 * Shows a full-screen monitoring view with a speed limit on a button, current speed, average speed
 * and a distance gauge image, all filled in from broadcasts sent elsewhere in the app. onCreate
 * builds the view and sets the speed unit label from preferences. onResume sets the orientation,
 * takes a wake lock and registers a receiver, and onPause undoes both. Each received intent goes
 * to updateUI, which changes only the views whose extras are present. Tapping the limit button
 * asks for confirmation, sends a broadcast and closes the screen.
 */
package tsi.apro.alertpro4android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class Tramocontrolado extends Activity{

	/**
	 * Recreated on every onResume and unregistered in onPause, so updates arrive only while the
	 * screen is in the foreground.
	 */
	private BroadcastReceiver serviceReceiver;
	private TextView VelMedia;
	private TextView Vel;
	private SharedPreferences    	prefs;
	private Button LimiteVel;
	private TextView Unidades_Velocidad;
	private TextView Unidades_Velocidad_Media;
	private ImageView Distancia;

	private static final String TAG = "BroadcastTestCabron";
	public static final String BROADCAST_ACTION_CATEGORY_TRAMO = "tsi.apro.apro4android.CATEGORY_TRAMO";
	public static final String BROADCAST_ACTION_TRAMO = "tsi.apro.apro4android.SERVICE_BROADCAST_TRAMO";
	/**
	 * Created and acquired by activar_luz on each resume; onPause and onStop both release it only
	 * if it is still held, so it is never released twice.
	 */
	protected PowerManager.WakeLock mWakeLock;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// requestWindowFeature must run before setContentView; the window flags let the screen
		// switch on and appear above the lock screen when the activity starts.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tramocontrolado);
		LimiteVel      = (Button) findViewById(R.id.tramo_senal);
		Vel      = (TextView) findViewById(R.id.tramo_velocidad);
		VelMedia = (TextView) findViewById(R.id.tramo_velocidad_media);
		Distancia = (ImageView) findViewById(R.id.tramo_distancia);
        Unidades_Velocidad = (TextView) findViewById(R.id.tramo_velocidad_unidades);
        Unidades_Velocidad_Media = (TextView) findViewById(R.id.tramo_velocidad_media_unidades);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// With readAgain false, the defaults from config are written only if they were never
		// applied before, so existing user choices are kept.
		PreferenceManager.setDefaultValues(this, R.xml.config, false);

        String unidades=prefs.getString("config_iniciales_unidades_vel", "0");

        if (Unidades_Velocidad==null){
            Log.e(TAG, "Tramo-->NULL "+unidades);
        }

        // Unit code "0" gives km/h, "1" mp/h, "2" the knots string and "3" m/s; any other value
        // falls back to km/h.
        if (unidades.equals("0")){
            Log.e(TAG, "Tramo-->"+unidades);
            Unidades_Velocidad.setText("km/h");
            Log.e(TAG, "Tramo (1)-->"+unidades);
        }
        else  if (unidades.equals("1"))
            Unidades_Velocidad.setText("mp/h");
        else  if (unidades.equals("2"))
            Unidades_Velocidad.setText(getString(R.string.nudos));
        else  if (unidades.equals("3"))
            Unidades_Velocidad.setText("m/s");
        else
            Unidades_Velocidad.setText("km/h");

         Unidades_Velocidad_Media.setText(R.string.etiqueta_velocidad_media);


        // Cancel only dismisses the dialog; accept sends a broadcast with action
        // MY_ACTION_FROMACTIVITY and an int extra DESCARGA_DB, then closes this screen.
        LimiteVel.setOnClickListener (
				new Button.OnClickListener() {
					public void onClick(View v){

						Log.e(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>SI");
						AlertDialog.Builder builder1 = new AlertDialog.Builder(v.getContext());
						builder1.setTitle(R.string.pu_atencion);
						builder1.setIcon(R.drawable.atencion);
						builder1.setMessage(R.string.cancelartramocontrolado);
						builder1.setInverseBackgroundForced(true);
						builder1.setNegativeButton(R.string.pu_cancelar, null);
						builder1.setPositiveButton(R.string.pu_aceptar, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.setAction("MY_ACTION_FROMACTIVITY");
								intent.putExtra("DESCARGA_DB", 802220);
								sendBroadcast(intent);

								finish();
							}
						});
						builder1.show();
					}

				});

	  }
	  
	  
	/**
	 * Unregistering a receiver that is not registered throws, so the exception is caught and
	 * ignored.
	 */
	protected void onPause(){
	      super.onPause();
	      try{
	    	  unregisterReceiver(serviceReceiver);
	      }catch(Exception e){}

		if (mWakeLock.isHeld()){
			mWakeLock.release();
		}
	  }
	  
	  
	protected void onStop(){
	      super.onStop();
		if (mWakeLock.isHeld()){
			mWakeLock.release();
		}
	  }

	  protected void onResume(){
	      super.onResume();
		// Read on every resume so a changed preference applies when returning: "P" is portrait,
		// "L" landscape, anything else follows the sensor.
		String Orientacion=prefs.getString("config_orientacion_vh", "P");

		if (Orientacion.equals("P")) 				setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (Orientacion.equals("L"))			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else  										 setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		  // A failure while taking the wake lock is only printed, so the receiver below is still
		  // registered.
		  try{
	    	  activar_luz();
	      }catch(Exception e){
	    	  e.printStackTrace();
	      }

	      // An intent matches only with this action, and any categories it carries must be this
	      // one.
	      IntentFilter serviceActiveFilter = new IntentFilter(BROADCAST_ACTION_TRAMO);
  	      serviceActiveFilter.addCategory(BROADCAST_ACTION_CATEGORY_TRAMO);
  	      
  	      serviceReceiver = new BroadcastReceiver() {
	          @Override
	          public void onReceive(Context context, Intent intent) {
	            if (intent != null){
	            	updateUI(intent);
	            }
	          }
	        };
	      registerReceiver(serviceReceiver, serviceActiveFilter);
	 }
	  
	  
	  /**
	   * Chooses the lock level from config_iniciales_luz_fondo: "1" keeps the screen dim, "0"
	   * keeps it bright and "2" keeps only the CPU running. A new lock is built on each resume and
	   * held without a timeout until onPause or onStop.
	   */
	  private void activar_luz() throws Exception{
	    	PowerManager pm = (PowerManager) Tramocontrolado.this.getSystemService(Context.POWER_SERVICE);
	    	String Retoiluminacion=prefs.getString("config_iniciales_luz_fondo", "0");
			
			// "1": pantalla atenuada
			if (Retoiluminacion.equals("1"))
				mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
			// "0": pantalla con brillo
		  	else if (Retoiluminacion.equals("0"))  	
			    mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
			// "2": solo se mantiene la CPU
			else if (Retoiluminacion.equals("2"))  	
			    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
	
			mWakeLock.acquire();
	    }
	  
	  
	  /**
	   * Every extra is optional, so a sender can update one field without touching the others.
	   */
	  private void updateUI(Intent intent) {
	        Log.d(TAG, "updateUI procedure ->");
			if (intent.getStringExtra("tramo_limite")!=null) {
				String limite = intent.getStringExtra("tramo_limite");
				LimiteVel.setText(limite);
			}

			if (intent.getStringExtra("tramo_vel")!=null) {
				String vel = intent.getStringExtra("tramo_vel");
				Vel.setText(vel);
			}
	  
			if (intent.getStringExtra("tramo_vel_media")!=null) {
				String velMedia = intent.getStringExtra("tramo_vel_media");
				VelMedia.setText(velMedia);
			}
	  		// Colour applies only to the average speed text; values other than rojo or verde leave
	  		// the current colour.
	  		if (intent.getStringExtra("tramo_color")!=null) {
				if (intent.getStringExtra("tramo_color").equals("rojo"))
					VelMedia.setTextColor(Color.RED);
				else if (intent.getStringExtra("tramo_color").equals("verde"))
					VelMedia.setTextColor(Color.GREEN);
			}

			// A tramo_salir extra equal to salir closes the screen from the sender's side.
			if (intent.getStringExtra("tramo_salir")!=null) {
				if (intent.getStringExtra("tramo_salir").equals("salir")) {
					finish();
				}

			}

			Log.e(TAG,"Tramo_Distancia");
			// A value that fails to parse stays 0, so a bad tramo_distancia falls into the zero
			// case and a bad maximum makes any positive distance reach it.
			if (intent.getStringExtra("tramo_distancia")!=null) {
				int distancia = 0;
				int distancia_maxima = 0;
				try {
					distancia = Integer.parseInt(intent.getStringExtra("tramo_distancia"));
				}catch (Exception e){
					Log.e(TAG,"Error tramo distancia-->"+e.getLocalizedMessage());
				}
				try{
					distancia_maxima = Integer.parseInt(intent.getStringExtra("tramo_distancia_maxima"));
				}catch (Exception e){
					Log.e(TAG,"Error tramo distancia_maxima-->"+e.getLocalizedMessage());
				}
				// A zero distance shows the same level as one at or beyond the maximum.
				if (distancia==0){
					Distancia.setBackgroundResource(R.drawable.alarmanivel1);
				} else {
					if (distancia>=distancia_maxima){
						Distancia.setBackgroundResource(R.drawable.alarmanivel1);
					} else {
						// Integer division maps the remaining share to eight other images. For
						// example, 150 of 1000 gives 15 (nivel9), 450 gives 45 (nivel6), 970 gives
						// 97 (nivel2) and 980 gives 98 (nivel1).
						int porcentaje = (distancia*100)/distancia_maxima;
						if (porcentaje<=20)
							Distancia.setBackgroundResource(R.drawable.alarmanivel9);
						else if (porcentaje>20 && porcentaje<=30)
							Distancia.setBackgroundResource(R.drawable.alarmanivel8);
						else if (porcentaje>30 && porcentaje<=40) {
							Distancia.setBackgroundResource(R.drawable.alarmanivel7);
						} else if (porcentaje>40 && porcentaje<=50) {
							Distancia.setBackgroundResource(R.drawable.alarmanivel6);
						} else if (porcentaje>50 && porcentaje<=60) {
							Distancia.setBackgroundResource(R.drawable.alarmanivel5);
						} else if (porcentaje>60 && porcentaje<=70) {
							Distancia.setBackgroundResource(R.drawable.alarmanivel4);
						} else if (porcentaje>70 && porcentaje<=80) {
							Distancia.setBackgroundResource(R.drawable.alarmanivel3);
						} else if (porcentaje>80 && porcentaje<=97) {
							Distancia.setBackgroundResource(R.drawable.alarmanivel2);
						} else if (porcentaje>97 && porcentaje<=100)
							Distancia.setBackgroundResource(R.drawable.alarmanivel1);
					}
				}
			}
	  }
	  
	  
	}
