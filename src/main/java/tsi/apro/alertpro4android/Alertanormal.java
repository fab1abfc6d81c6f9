/*
 * Full-screen alert screen that can appear over the lock screen and shows speed, sign type, speed
 * limit, road name, distance and units pushed to it by broadcasts. onCreate picks one of six
 * layouts from the "config_iniciales_tamano_pantalla" preference and stores the choice in the
 * static tipo_aviso, which onResume and updateUI read later. Each onResume places the alert panel
 * from a position preference, registers a fresh receiver whose intents go to updateUI, and
 * acquires a wake lock; onPause and onStop release the lock, and onDestroy unregisters the
 * receiver. Tapping either button or pressing back sends a MY_ACTION_FROMACTIVITY broadcast and
 * finishes.
 */
package tsi.apro.alertpro4android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;

public class Alertanormal extends Activity {

	private SharedPreferences prefs;

	/**
	 * Layout variant, 0 to 5, set in onCreate and read by onResume (positioning) and updateUI
	 * (road text sizes); being static, it is shared by every instance of this activity in the
	 * process.
	 */
	private static byte tipo_aviso = 1;
	private static final String TAG = "BroadcastTestPosicionPantalla";

	/**
	 * Created and acquired anew by activar_luz on each onResume, then released by onPause or
	 * onStop while held.
	 */
	protected PowerManager.WakeLock mWakeLock;

	private Button TipoSignal;
	private Button LimiteVel;
	private TextView Vel;
	private TextView Kmh;
	private TextView Distancia_Num;

	private ImageView Distancia;

	private TextView Carretera;
	private ImageView Ventana_Alerta;
	private RelativeLayout Ventana_Aviso;

	private Typeface font1;

	/**
	 * Built in onResume, which unregisters the previous one first, and unregistered in onDestroy.
	 */
	private BroadcastReceiver serviceReceiver;

	final Handler handler1 = new Handler();
	Timer t1 = new Timer();

	// Some Broadcast and Category Action Strings
	public static final String BROADCAST_ACTION = "tsi.apro.apro4android.SERVICE_BROADCAST";
	public static final String BROADCAST_ACTION_CATEGORY = "tsi.apro.apro4android.CATEGORY";

	private Intent intento_recibir_datos;

	@Override
	public void onCreate(Bundle b) {
		
		font1 = Typeface.createFromAsset(getAssets(), "fonts/font1.ttf");
		 
		// requestWindowFeature has to run before setContentView, which is why the window setup
		// comes ahead of the layout choice below.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// These three flags together let the alert wake the screen and show on top of the
		// keyguard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// While this screen is in front, the hardware volume keys adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		super.onCreate(b);

		prefs = PreferenceManager.getDefaultSharedPreferences(Alertanormal.this);
		// With readAgain false, defaults from R.xml.config are written only if they were never
		// applied, so stored choices are kept.
		PreferenceManager.setDefaultValues(Alertanormal.this, R.xml.config,
				false);

		// The preference is a numeric string; Integer.parseInt throws on anything else. Values 0
		// to 5 each select a layout, e.g. "2" gives alertanormal_small_dia and the default "1"
		// gives alertanormal.
		tipo_aviso = (byte) Integer.parseInt(prefs.getString("config_iniciales_tamano_pantalla", "1"));

		if (tipo_aviso == 1)
			setContentView(R.layout.alertanormal);
		else if (tipo_aviso == 2)
			setContentView(R.layout.alertanormal_small_dia);
		else if (tipo_aviso == 3)
			setContentView(R.layout.alertanormal_small);
		else if (tipo_aviso == 4)
			setContentView(R.layout.alertanormal_big_dia);
		else if (tipo_aviso == 5)
			setContentView(R.layout.alertanormal_dia);
		else if (tipo_aviso == 0)
			setContentView(R.layout.alertanormal_big);

		
		// Every layout above has to define these IDs, because the listeners below and updateUI use
		// the views without null checks.
		TipoSignal = (Button) findViewById(R.id.alerta_tipo_aviso);
		LimiteVel = (Button) findViewById(R.id.alerta_senal_limite);
		Vel = (TextView) findViewById(R.id.alerta_velocidad);
		Kmh = (TextView) findViewById(R.id.alerta_unidades_kmh);
		Distancia_Num = (TextView) findViewById(R.id.alerta_distancia_num);
		Ventana_Alerta = (ImageView) findViewById(R.id.imageView1);
		Carretera = (TextView) findViewById(R.id.alerta_carretera);
		Distancia = (ImageView) findViewById(R.id.alerta_distancia);
		Ventana_Aviso = (RelativeLayout) findViewById(R.id.layout_aviso);

		// Tapping the limit sign closes the alert after sending the same broadcast as TipoSignal
		// and onBackPressed.
		LimiteVel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.e(TAG,
						">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>SI");
				Intent intento = new Intent();
				intento.setAction("MY_ACTION_FROMACTIVITY");
				intento.putExtra("DESCARGA_DB", 702220);
				sendBroadcast(intento);
				finish();
			}
		});
		
		TipoSignal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.e(TAG,
						">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>SI");
				Intent intento = new Intent();
				intento.setAction("MY_ACTION_FROMACTIVITY");
				intento.putExtra("DESCARGA_DB", 702220);
				sendBroadcast(intento);
				finish();
			}
		});

	}

	/**
	 * Back sends the same broadcast as the two buttons before finishing, so each way of closing
	 * the alert emits it.
	 */
	@Override
	public void onBackPressed() {
		Intent intento = new Intent();
		intento.setAction("MY_ACTION_FROMACTIVITY");
		intento.putExtra("DESCARGA_DB", 702220);
		sendBroadcast(intento);
		finish();
	}

	/**
	 * Called by the receiver registered in onResume; each extra is optional and handled on its
	 * own, so an intent can carry any subset. Numeric extras go through Integer.parseInt, so a
	 * non-numeric value throws out of onReceive.
	 */
	private void updateUI(Intent intent) {

		if (intent.getStringExtra("vel") != null) {
			String vel_leida;
			vel_leida = intent.getStringExtra("vel");

			Vel.setText(vel_leida);

		}

		if (intent.getStringExtra("tipoAviso") != null) {
			// Values 1 to 23 choose the sign image; 18 to 20 reuse tipo10, 21 and 22 reuse tipo3,
			// 23 reuses tipo8, and any other number leaves the current background.
			switch (Integer.parseInt(intent.getStringExtra("tipoAviso"))) {

			case 1:

				TipoSignal.setBackgroundResource(R.drawable.tipo1);

				break;
			case 2:

				TipoSignal.setBackgroundResource(R.drawable.tipo2);
				break;
			case 3:

				TipoSignal.setBackgroundResource(R.drawable.tipo3);
				break;
			case 4:

				TipoSignal.setBackgroundResource(R.drawable.tipo4);
				break;
			case 5:

				TipoSignal.setBackgroundResource(R.drawable.tipo5);
				break;
			case 6:

				TipoSignal.setBackgroundResource(R.drawable.tipo6);
				break;
			case 7:

				TipoSignal.setBackgroundResource(R.drawable.tipo7);
				break;
			case 8:

				TipoSignal.setBackgroundResource(R.drawable.tipo8);
				break;
			case 9:

				TipoSignal.setBackgroundResource(R.drawable.tipo9);
				break;
			case 10:

				TipoSignal.setBackgroundResource(R.drawable.tipo10);
				break;
			case 11:

				TipoSignal.setBackgroundResource(R.drawable.tipo11);
				break;
			case 12:

				TipoSignal.setBackgroundResource(R.drawable.tipo111);
				break;
			case 13:
				TipoSignal.setBackgroundResource(R.drawable.tipo13);
				break;
			case 14:
				TipoSignal.setBackgroundResource(R.drawable.tipo14);
				break;
			case 15:
				TipoSignal.setBackgroundResource(R.drawable.tipo15);
				break;
			case 16:						
				TipoSignal.setBackgroundResource(R.drawable.tipo16);				
				break;

			case 17:
				TipoSignal.setBackgroundResource(R.drawable.tipo17);
				break;
			case 18:
				TipoSignal.setBackgroundResource(R.drawable.tipo10);
				break;
			case 19:
				TipoSignal.setBackgroundResource(R.drawable.tipo10);
				break;
			case 20:
				TipoSignal.setBackgroundResource(R.drawable.tipo10);
				break;
			case 21:
				TipoSignal.setBackgroundResource(R.drawable.tipo3);
				break;
			case 22:
				TipoSignal.setBackgroundResource(R.drawable.tipo3);
				break;
			case 23:
				TipoSignal.setBackgroundResource(R.drawable.tipo8);
				break;			

			}
		}
		if (intent.getStringExtra("limitevel") != null) {
			int limite;
			limite = Integer.parseInt(intent.getStringExtra("limitevel"));

			// 0 blanks the sign text; e.g. "90" shows 90 and "0" shows nothing.
			if (limite == 0)
				LimiteVel.setText("");
			else
				LimiteVel.setText(String.valueOf(limite));

		}

		if (intent.getStringExtra("carretera") != null) {
			try {

				// Big layouts (0 and 4) step from 50 down to 15 as the road text grows; the others
				// step from 30 down to 12. E.g. a 25-character name in layout 1 falls in the 21 to
				// 40 band and gets size 18.
				if (tipo_aviso == 0 || tipo_aviso == 4) {
					if (intent.getStringExtra("carretera").length() <= 10) {
						Carretera.setTextSize(50.f);
					} else if (intent.getStringExtra("carretera").length() > 10
							&& intent.getStringExtra("carretera").length() <= 20) {
						Carretera.setTextSize(45.f);
					} else if (intent.getStringExtra("carretera").length() > 20
							&& intent.getStringExtra("carretera").length() <= 40) {
						Carretera.setTextSize(30.f);
					} else if (intent.getStringExtra("carretera").length() > 40
							&& intent.getStringExtra("carretera").length() <= 60) {
						Carretera.setTextSize(25.f);
					} else if (intent.getStringExtra("carretera").length() > 60
							&& intent.getStringExtra("carretera").length() <= 80) {
						Carretera.setTextSize(20.f);
					} else if (intent.getStringExtra("carretera").length() > 80) {
						Carretera.setTextSize(15.f);
					}
				} else {
					if (intent.getStringExtra("carretera").length() <= 10) {
						Carretera.setTextSize(30.f);
					} else if (intent.getStringExtra("carretera").length() > 10
							&& intent.getStringExtra("carretera").length() <= 20) {
						Carretera.setTextSize(21.f);
					} else if (intent.getStringExtra("carretera").length() > 20
							&& intent.getStringExtra("carretera").length() <= 40) {
						Carretera.setTextSize(18.f);
					} else if (intent.getStringExtra("carretera").length() > 40
							&& intent.getStringExtra("carretera").length() <= 60) {
						Carretera.setTextSize(14.f);
					} else if (intent.getStringExtra("carretera").length() > 60) {
						Carretera.setTextSize(12.f);
					}
				}

			} catch (Exception e) {
				// Any exception while sizing falls back to 15 so the text is still set below.
				Carretera.setTextSize(15.f);
			}
			Carretera.setText(intent.getStringExtra("carretera"));
		}
		if (intent.getStringExtra("distancia_maxima") != null) {
			int distancia_maxima;
			distancia_maxima = Integer.parseInt(intent
					.getStringExtra("distancia_maxima"));

		}

		if (intent.getStringExtra("distancia") != null) {

			Distancia_Num.setText(intent.getStringExtra("distancia"));

		}

		if (intent.getStringExtra("kmh") != null) {

			Kmh.setText(intent.getStringExtra("kmh"));

		}

		// finish does not return from this method, so the extras after it in the same intent are
		// still applied.
		if (intent.getStringExtra("salir") != null) {

			if (intent.getStringExtra("salir").equals("salir")) {
				finish();
			}

		}

		if (intent.getStringExtra("color") != null) {

			// Only "rojo" and "verde" change the speed colour; other values keep the previous one.
			if (intent.getStringExtra("color").equals("rojo")) {
				Vel.setTextColor(Color.RED);
			} else if (intent.getStringExtra("color").equals("verde")) {
				Vel.setTextColor(Color.GREEN);
			}

		}

		Log.d(TAG, "2");

	}

	@Override
	protected void onPause() {	
		super.onPause();
		// The isHeld guard makes the repeat in onStop a no-op once onPause has already released
		// the lock.
		if (mWakeLock.isHeld())
			mWakeLock.release();
	}

	@Override
	protected void onStop() {	
		super.onStop();
		if (mWakeLock.isHeld())
			mWakeLock.release();
	}

	@Override
	protected void onDestroy() {	
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the empty catch absorbs that.
		try {
			unregisterReceiver(serviceReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
	
		super.onResume();

		// "P" forces portrait, "L" landscape, anything else follows the sensor.
		String Orientacion = prefs.getString("config_orientacion_vh", "P");
		if (Orientacion.equals("P"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (Orientacion.equals("L"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		IntentFilter mainFilter = new IntentFilter(
				BROADCAST_ACTION);

		mainFilter.addCategory(BROADCAST_ACTION_CATEGORY);



		// Positions 1 to 9 form a 3×3 grid read row by row: 1 to 3 top left, centre, right; 4 to 6
		// middle row; 7 to 9 bottom row. Default 5 is centred; values outside 1 to 9 add no
		// placement.
		int Posicion = Integer.parseInt(prefs.getString(
				"config_iniciales_posicion_pantalla", "5"));

		Log.v(TAG, "Tipo Aviso: " + String.valueOf(tipo_aviso));

		// Small layouts replace the panel's params with a fixed 300×74 dp box placed by gravity;
		// the gravity only acts if Ventana_Aviso sits inside a FrameLayout in those layouts.
		if (tipo_aviso == 2 || tipo_aviso == 3) {
			FrameLayout.LayoutParams Parametros_Ventana = new FrameLayout.LayoutParams(
					this.convertToDp(300), this.convertToDp(74));

			if (Posicion == 1)
				Parametros_Ventana.gravity = Gravity.TOP | Gravity.LEFT;
			else if (Posicion == 2)
				Parametros_Ventana.gravity = Gravity.TOP | Gravity.CENTER;
			else if (Posicion == 3)
				Parametros_Ventana.gravity = Gravity.TOP | Gravity.RIGHT;
			else if (Posicion == 4)
				Parametros_Ventana.gravity = Gravity.CENTER_VERTICAL
						| Gravity.LEFT;
			else if (Posicion == 5)
				Parametros_Ventana.gravity = Gravity.CENTER;
			else if (Posicion == 6)
				Parametros_Ventana.gravity = Gravity.CENTER_VERTICAL
						| Gravity.RIGHT;
			else if (Posicion == 7)
				Parametros_Ventana.gravity = Gravity.BOTTOM | Gravity.LEFT;
			else if (Posicion == 8)
				Parametros_Ventana.gravity = Gravity.BOTTOM | Gravity.CENTER;
			else if (Posicion == 9)
				Parametros_Ventana.gravity = Gravity.BOTTOM | Gravity.RIGHT;

			Ventana_Aviso.setLayoutParams(Parametros_Ventana);

			Log.v(TAG, "Paso por Tipo 1");
		}

		else if (tipo_aviso == 0 || tipo_aviso == 4) {

			
			// Here the existing params object of Ventana_Alerta is changed in place with addRule;
			// since it is the same object on each resume, rules added on an earlier resume remain
			// alongside the new ones.
			RelativeLayout.LayoutParams Parametros_Ventana = (RelativeLayout.LayoutParams) Ventana_Alerta
					.getLayoutParams();

			Log.v(TAG, "Posicion: " + String.valueOf(Posicion));

			if (Posicion == 1) {

				Parametros_Ventana.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				Parametros_Ventana.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

				Log.v(TAG, "Confirma Posicion: " + String.valueOf(Posicion));

			} else if (Posicion == 2) {

				Parametros_Ventana.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				Parametros_Ventana.addRule(RelativeLayout.CENTER_HORIZONTAL);

			} else if (Posicion == 3) {

				Parametros_Ventana.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				Parametros_Ventana.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			} else if (Posicion == 4) {

				Parametros_Ventana.addRule(RelativeLayout.CENTER_VERTICAL);
				Parametros_Ventana.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			} else if (Posicion == 5) {

				Parametros_Ventana.addRule(RelativeLayout.CENTER_IN_PARENT);

			} else if (Posicion == 6) {

				Parametros_Ventana.addRule(RelativeLayout.CENTER_VERTICAL);
				Parametros_Ventana.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			} else if (Posicion == 7) {

				Parametros_Ventana.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				Parametros_Ventana.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			} else if (Posicion == 8) {

				Parametros_Ventana.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				Parametros_Ventana.addRule(RelativeLayout.CENTER_HORIZONTAL);

			} else if (Posicion == 9) {

				Parametros_Ventana.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				Parametros_Ventana.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			}

			Ventana_Alerta.setLayoutParams(Parametros_Ventana);

		} else if (tipo_aviso == 1 || tipo_aviso == 5) {

			// Same grid mapping as the branch for layouts 0 and 4, applied to the same view.
			RelativeLayout.LayoutParams Parametros_Ventana = (RelativeLayout.LayoutParams) Ventana_Alerta
					.getLayoutParams();

			Log.v(TAG, "Posicion: " + String.valueOf(Posicion));

			if (Posicion == 1) {

				Parametros_Ventana.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				Parametros_Ventana.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

				Log.v(TAG, "Confirma Posicion: " + String.valueOf(Posicion));

			} else if (Posicion == 2) {

				Parametros_Ventana.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				Parametros_Ventana.addRule(RelativeLayout.CENTER_HORIZONTAL);

			} else if (Posicion == 3) {

				Parametros_Ventana.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				Parametros_Ventana.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			} else if (Posicion == 4) {

				Parametros_Ventana.addRule(RelativeLayout.CENTER_VERTICAL);
				Parametros_Ventana.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			} else if (Posicion == 5) {

				Parametros_Ventana.addRule(RelativeLayout.CENTER_IN_PARENT);

			} else if (Posicion == 6) {

				Parametros_Ventana.addRule(RelativeLayout.CENTER_VERTICAL);
				Parametros_Ventana.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			} else if (Posicion == 7) {

				Parametros_Ventana.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				Parametros_Ventana.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			} else if (Posicion == 8) {

				Parametros_Ventana.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				Parametros_Ventana.addRule(RelativeLayout.CENTER_HORIZONTAL);

			} else if (Posicion == 9) {

				Parametros_Ventana.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				Parametros_Ventana.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			}

			Ventana_Alerta.setLayoutParams(Parametros_Ventana);

		}

		// onResume runs many times per instance while only onDestroy unregisters, so the old
		// receiver is dropped here; otherwise each resume would add a registration and updateUI
		// would run once per registration for every broadcast.
		if (this.serviceReceiver != null)
			this.unregisterReceiver(this.serviceReceiver);
		this.serviceReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent == null) {

				} else {
					updateUI(intent);
				}

			}
		};

		// From API 33 the flag form is used; RECEIVER_NOT_EXPORTED keeps broadcasts from other
		// apps out of this receiver.
		if (Build.VERSION.SDK_INT >= 33)
			this.registerReceiver(this.serviceReceiver, mainFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			this.registerReceiver(this.serviceReceiver, mainFilter);

		// A wake lock failure is shown as a toast rather than aborting onResume, which has already
		// registered the receiver.
		try {
			activar_luz();

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Turns a dp size into pixels by scaling with display density and rounding to nearest; e.g.
	 * density 1.5 gives 74 × 1.5 + 0.5 = 111.5, cast to 111.
	 */
	private int convertToDp(int input) {
		float scale = this.getResources().getDisplayMetrics().density;
		return (int) (input * scale + 0.5f);
	}

	/**
	 * Builds a new lock on each call, the one from the previous resume having been released in
	 * onPause. "1" keeps the screen dim, "0" bright, "2" only the CPU awake; any other value
	 * leaves mWakeLock as it was, so acquire uses the previous lock or throws if there is none,
	 * and onResume reports that as a toast.
	 */
	private void activar_luz() throws Exception {
		// Wake lock level depends on the backlight preference
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		String Retoiluminacion = prefs.getString("config_iniciales_luz_fondo", "0");
		if (Retoiluminacion.equals("1"))
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		else if (Retoiluminacion.equals("0"))
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
		else if (Retoiluminacion.equals("2"))
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");

		mWakeLock.acquire();
	}

}
