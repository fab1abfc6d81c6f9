/*
 * Records a position handed in through an Intent's extras. onStartCommand reads the settings and
 * extras and plays a confirmation click. Grabar_Posicion then picks a spoken clip by direction
 * mode, sets the music volume, and writes the point to a user table and to a system table, where
 * heading and speed are encrypted. If online sending is enabled, EnviarPosicion checks
 * connectivity and a worker thread sends the point as an HTTP GET. A phone listener keeps the
 * static HayLLamada flag current, and the service stops itself after each stored point or at once
 * when the Intent has no extras.
 */
package tsi.apro.alertpro4android;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.EvvaLio.CryptoBase64;
import com.EvvaLio.CryptoTripleDES;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

// Servicio que guarda la posicion recibida en las bases de datos de usuario y de sistema
// y, si esta activado en la configuracion, la envia al servidor.
public class Send_Position extends Service {
	
	private static final String TAG = "Send_Position.java->";
	private SharedPreferences prefs;
	private static int nGap = 650;
	/**
	 * Static and written by mPhoneListener; true while ringing or off-hook, and checked before any
	 * sound is played.
	 */
	private static Boolean HayLLamada=false;
	/**
	 * Base for the two encryption passwords used in Grabar_Posicion: ED*3+17 for the heading and
	 * ED*3+5 for the speed.
	 */
	private static int ED=142376;
	private static boolean Datos_Online = false;

	private TelephonyManager tm;
	private String _Sentido="N";
	private float _dir;
	private double _lat;
	private double _lon;
	private AudioManager  mAudioManager;

	private Boolean mute_A2DP=false;
	private SQLiteDatabase SystemDB = null;
	private SQLiteDatabase UserDB = null;
	/**
	 * Both database files sit on external storage under apro4and; they are opened lazily and
	 * closed after each write.
	 */
	private File ficheroDB = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/apro4and/System.tsi");
	private File usuarioDB = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/apro4and/User.and");
	
	/**
	 * Holds the configured percentage at first, then the rescaled step on the music stream's own
	 * range.
	 */
	private int NivelVolumen=1;
	private int MaxVolumen =100;
	private String ComodinStr="";
	/**
	 * When 1, every finished voice clip triggers Cancelar_HFP.
	 */
	private byte audio_output=0;
	/**
	 * LocalRumbo is a field so Envia_Posicion sends the same adjusted heading that was written to
	 * the databases.
	 */
	private int LocalRumbo=0, OldVolumen;
	private String Lang1;

	
	/**
	 * Settings and the call listener are set up before the extras are read, because
	 * Grabar_Posicion depends on the volume, the language and the call flag.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		PreferenceManager.setDefaultValues(this, R.xml.config, false);
		Bundle extras = (intent != null) ? intent.getExtras() : null;
		// These preferences are stored as strings, so a non-numeric value here throws
		// NumberFormatException.
		nGap = Integer.parseInt(prefs.getString("config_iniciales_gap_audio","650"));
		mute_A2DP = prefs.getBoolean("config_iniciales_a2dp_voice", true);
		Datos_Online = prefs.getBoolean("config_iniciales_avisos_online", false);
		audio_output = (byte) Integer.parseInt(prefs.getString("config_audio_output","0"));
		Lang1 = Locale.getDefault().toString().toUpperCase();
		// Keeps the two-letter language prefix, for example es_ES becomes ES_ES and then ES, which
		// names the folder of voice clips.
		Lang1=Lang1.substring(0, 2);
		mAudioManager = (AudioManager) getSystemService(this.AUDIO_SERVICE);
		
		// Without telephony no listener is registered, so HayLLamada keeps its current value,
		// false unless set earlier.
		boolean hasTel = (getPackageManager()).hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		if (hasTel){
			tm = (TelephonyManager)getSystemService(this.TELEPHONY_SERVICE);
			tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		
		NivelVolumen = Integer.parseInt(prefs.getString("config_volumen_nivel","100"));
		MaxVolumen = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Converts a percentage to stream steps, for example 50% of a maximum of 15 gives 7.5,
		// truncated to 7.
		NivelVolumen = (int) ((float) MaxVolumen* ((float)NivelVolumen /100));	
		
	      if (extras != null) {
	        _lat = extras.getDouble("latitude");
	        _lon = extras.getDouble("longitude");
	        _dir = extras.getFloat("direction");
	        _Sentido = extras.getString("sentido");
	        if (D) Log.e(TAG,_lat+"-"+_lon+"-"+_dir+"-"+_Sentido);
			// The click plays when mute_A2DP is set or when no call is active.
			if (mute_A2DP || !HayLLamada) {
				if (D) Log.e(TAG,"Existe");
				MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.save_pressed);
				mp.start();
				// Spins on the calling thread until the click ends, so saving starts only after
				// it.
				while (mp.isPlaying()) {
				}
			}
			if (D) Log.e(TAG,"Grabar_Posicion()");
	    	Grabar_Posicion();
	      } else {
	    	// With no extras there is no position to store, so the service ends without writing.
	    	stopSelf();
	      }

		
		if (D) Log.e(TAG,"Inicializo servicio Envio Posicion On-Line / Grabacion Puntos Usuario-->");
	    // START_STICKY lets the system restart the service with a null Intent, which takes the
	    // stopSelf branch.
	    return START_STICKY;
	}
	
	
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	
	public void onDestroy() {
	}
	
	private void Grabar_Posicion(){
		String SonidoVoces = "guardar.ogg";
		
		// Directions I, R and N use guardari, guardarr and guardarn if that clip exists in the
		// language folder, otherwise guardar.ogg; any other value keeps guardar.ogg.
		if (_Sentido.equals("I")) {
			SonidoVoces = "guardari.ogg";
			File mifichtemp = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/apro4and/"+Lang1+"/"+SonidoVoces);
			if (!mifichtemp.exists()) {SonidoVoces ="guardar.ogg";}
		}
		else if (_Sentido.equals("R")) {
			SonidoVoces = "guardarr.ogg";
			File mifichtemp = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/apro4and/"+Lang1+"/"+SonidoVoces);
			if (!mifichtemp.exists()) {SonidoVoces ="guardar.ogg";}
		} 
		else if (_Sentido.equals("N")) {
			SonidoVoces = "guardarn.ogg";
			File mifichtemp = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/apro4and/"+Lang1+"/"+SonidoVoces);
			if (!mifichtemp.exists()) {SonidoVoces ="guardar.ogg";}
		} 
		File mifichero = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/apro4and/"+Lang1+"/"+SonidoVoces);
		boolean existetts = mifichero.exists();
		// If even the chosen file is missing, no voice is played, but the point is still stored.
		if (existetts) {
			if (D) Log.e(TAG,"Existe");
			if (mute_A2DP || !HayLLamada) {
				if (D) Log.e(TAG,"Existe");
				
					String ss = Environment.getExternalStorageDirectory().getAbsolutePath()+"/apro4and/"+Lang1+"/"+SonidoVoces;
					MediaPlayer mp = new MediaPlayer();
					// The clip starts 250 ms later on this thread's Handler, so the database
					// writes below run first.
					Habla_Timer(mp, ss, 250);
			}
				
		}
		
		Date fecha = new Date();
		// java.sql Date and Time print as yyyy-mm-dd and hh:mm:ss; joined by a space they form
		// FECHA.
		java.sql.Date	fechaSQL = new java.sql.Date(fecha.getTime());
		java.sql.Time	timeSQL = new java.sql.Time(fecha.getTime());
		
		AudioManager mmAudiomanager;
		mmAudiomanager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
    	// The volume set here applies to the voice clip that plays after the delay.
    	mmAudiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, NivelVolumen, 0);
		
		LocalRumbo=0; try { LocalRumbo = (int) _dir; } catch (NumberFormatException e) {if (D) Log.e(TAG,"Linea 222-> ERROR->"+ e.getMessage()); };

		// Sentido inverso: rumbo girado 180 grados; ambos sentidos (R): rumbo 360
		if (_Sentido.equals("I")) {if (LocalRumbo<=180) LocalRumbo=LocalRumbo+180; else LocalRumbo=LocalRumbo-180;if (LocalRumbo==360) LocalRumbo=1;} 
		else if (_Sentido.equals("R")) { LocalRumbo=360; } 
		else if (_Sentido.equals("N")) { LocalRumbo=LocalRumbo; }
		if (LocalRumbo==0)	{ LocalRumbo=1;}
		String LocalHora = String.valueOf(fechaSQL)+" "+String.valueOf(timeSQL); 
		
		String SQLString="";

		// Opens each database only on first use in this service instance; after close, the isOpen
		// checks below reopen it.
		if (UserDB==null){ UserDB = SQLiteDatabase.openOrCreateDatabase(usuarioDB, null); }
		if (SystemDB==null){ SystemDB = SQLiteDatabase.openOrCreateDatabase(ficheroDB, null); } 
		
		// The values are concatenated into the SQL text; TIPO is always 12 and LIMITE 0.
		SQLString = "INSERT OR REPLACE INTO DATOS_USUARIO (LATITUD, LONGITUD, RUMBO, TIPO, FECHA, LIMITE) VALUES (";
		SQLString += _lat +", "+_lon+", "+String.valueOf(LocalRumbo)+", 12, '"+ LocalHora+"', 0";
		SQLString += ")";
		
		String SQLString1 = "INSERT OR REPLACE INTO RADARES (LATITUD, LONGITUD, RUMBO, TIPO, VEL, FECHA, CARRETERA) VALUES (";
		// RADARES takes coordinates as quoted text, RUMBO and VEL as Base64 TripleDES ciphertext
		// under different passwords, and an empty CARRETERA.
		SQLString1 +=  "'" + _lat+"', '"+_lon+"', '"+Encryptit(String.valueOf(ED*3+17),String.valueOf(LocalRumbo))+"', '"+"12"+"', '"+Encryptit(String.valueOf(ED*3+5),"0")+"', '"+LocalHora+"', '"+"'";
		SQLString1 += ")";
		
		if (D) Log.e(TAG,SQLString1);
			
		 // An SQLException on the user database is ignored, while any error on the system database
		 // is shown as a toast.
		 if (UserDB!=null) { try  { if (!UserDB.isOpen()) { UserDB = SQLiteDatabase.openOrCreateDatabase(usuarioDB, null);} UserDB.execSQL(SQLString); if (D) Log.e(TAG,"USER BBDD System Abierta:" +SQLString);
		 } catch (SQLException sqle) { } }

		if (SystemDB!=null) { try  { if (!SystemDB.isOpen()) { SystemDB = SQLiteDatabase.openOrCreateDatabase(ficheroDB, null); if (D) Log.e(TAG,"BBDD System Abierta"); } if (D) Log.e(TAG,"BBDD System Abierta:" +SQLString1); SystemDB.execSQL(SQLString1);} 
		catch (Exception sqle) { Toast.makeText(getBaseContext(), sqle.getMessage(), Toast.LENGTH_LONG).show();} }
		
		
		UserDB.close();
		SystemDB.close();
		// Upload runs on its own thread, so stopSelf is reached without waiting for it.
		if (Datos_Online) {EnviarPosicion();}
		this.stopSelf();
		

	}
	
	/**
	 * Derives a TripleDES key from Pass, encrypts Entrada and Base64-encodes the result; if
	 * anything throws, it returns an empty string.
	 */
	private String Encryptit (String Pass, String Entrada){
		String Resultado="";
		if (Entrada.equals(null)) {Entrada = "";}
		try {
		    CryptoBase64 b64 = new CryptoBase64();
		    CryptoTripleDES tdes = new CryptoTripleDES();
		    tdes.DeriveKeyFromPassword(Pass, null, 1);
		    tdes.encryptText(Entrada);
		    Resultado=b64.encrypt(tdes.getResult());
		    } 
		  catch (Exception e) { }   
		return Resultado;
		}
	
	/**
	 * Ringing and off-hook both count as a call; only idle clears the flag, and other states leave
	 * it unchanged.
	 */
	private PhoneStateListener mPhoneListener = new PhoneStateListener() { 
		public void onCallStateChanged(int state, String incomingNumber) {
		if (D) Log.e(TAG,"--onCallStateChanged->"); 
		try {  
		      switch (state) {  
		         case TelephonyManager.CALL_STATE_IDLE:  
		        	 if (D) Log.e(TAG,"--CALL_STATE_IDLE->");  
					HayLLamada = false;		
		            break;  
		         case TelephonyManager.CALL_STATE_OFFHOOK:  
		            HayLLamada = true;
		            if (D) Log.e(TAG,"--CALL_STATE_OFFHOOK->"); 
		            break;  
		         case TelephonyManager.CALL_STATE_RINGING:   
		        	 if (D) Log.e(TAG,"--CALL_STATE_RINGING->");
		        	 HayLLamada = true;
		            break;  
		         default:  
		        } } catch (Exception e) {} }  
		};  

		
		/**
		 * The Handler is bound to the calling thread's looper, so the Timer thread only waits, and
		 * the player is reset, loaded and started on the caller's thread.
		 */
		private void Habla_Timer (final MediaPlayer mp,final String fichero_sonido, int tiempo) {
		  final Handler handler = new Handler();
		    Timer t = new Timer();
	    	t.schedule( new TimerTask() {
	          public void run() {
	            handler.post(new Runnable() {
	            public void run() {
				// Resetting first lets the same player be loaded again; if loading throws, the
				// error is printed and start is still called.
				mp.reset();
				try { mp.setDataSource(fichero_sonido);
				mp.prepare(); }
				catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer m) {
						if (audio_output==1){
							Cancelar_HFP();	
						}
					}
				});
				mp.start();
				
	            }});
	          }},tiempo);	
		}

		/**
		 * Runs on a new thread and turns the Bluetooth SCO link off, then switches to
		 * communication mode with the speakerphone on; any failure is only printed.
		 */
		private void Cancelar_HFP(){
		Thread trhd = new Thread() {
			public void run() {
				try {
					mAudioManager.setBluetoothScoOn(false);
					mAudioManager.stopBluetoothSco();
					mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					mAudioManager.setSpeakerphoneOn(true);
				} catch (Exception ae) {
					ae.printStackTrace();
				}
			}
		};
		trhd.start();
}
		private void EnviarPosicion(){
			// The dialog is created here and dismissed by the worker thread.
			final ProgressDialog progressDialog = new ProgressDialog(getBaseContext());
			if (D) Log.e(TAG,"EnviarPosicion (1)");
			// Connectivity is checked before the thread starts, so without a network only a toast
			// is shown.
			Boolean Conexion = Send_Position.Comprobar_Conexion1(getBaseContext());
			if (Conexion){
				if (D) Log.e(TAG,"EnviarPosicion (2)");
				Toast.makeText(getBaseContext(), getString(R.string.pu_espere_un_momento)+" "+getString(R.string.pu_enviando_datos),Toast.LENGTH_LONG).show();
				Thread dev = new Thread() {
			          public void run() {
			            try {
			              // The worker waits one second before the request; any exception in it is
			              // swallowed.
			              sleep(1000);
			              Envia_Posicion();
			            } catch (Exception e) {
			            }
			            progressDialog.dismiss();
			          }
			        };
			        dev.start();
			} else {
				// A service has no window for a dialog, so the user is told with a toast.
				Toast.makeText(getBaseContext(), R.string.pu_fallo_conexion_internet, Toast.LENGTH_LONG).show();
			}
		}
		
		/**
		 * Builds a query string from a device id, the position, the heading and the time, sends it
		 * as a GET, and keeps the reply or the error message in ComodinStr.
		 */
		private void Envia_Posicion(){
			try {
				String Imei="";
				String URLString="";

				PackageManager pm = this.getPackageManager();
				boolean hasTel = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
				// The id is the telephony device id, "noIMEI" if that call throws, or "Tblt:" plus
				// the board name on devices without telephony.
				if (hasTel){
					TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					Imei = "noIMEI";
					try {
						Imei = tm.getDeviceId();
					} catch (Exception e) { }
				} else {
					Imei ="Tblt:"+Build.BOARD;
				}
				if (D) Log.e(TAG,"Envia_Posicion (1)");
				Date fecha = new Date();
				java.sql.Date	fechaSQL = new java.sql.Date(fecha.getTime());
				java.sql.Time	timeSQL = new java.sql.Time(fecha.getTime());
				// %20 stands for the space between date and time, since the URL is built by hand.
				String LocalHora = String.valueOf(fechaSQL)+"%20"+String.valueOf(timeSQL);
				
				String latTexto = String.valueOf(_lat).trim();
				String lonTexto = String.valueOf(_lon).trim();
				URLString = "http://www.position-server.example/aproserver/insertdata.php?id=";
				// Coordinates are cut to at most 12 characters, for example 40.41677543210 is sent
				// as 40.416775432.
				URLString +=  Imei +"&lat="+latTexto.substring(0,Math.min(12, latTexto.length()))+"&lon="+lonTexto.substring(0,Math.min(12, lonTexto.length()))+"&rbo="+String.valueOf(LocalRumbo).trim();
				URLString += "&ip=0.0.0.0&fecha="+LocalHora.trim();
				
				//Create connection
				 URL url = new URL(URLString);  
				 HttpURLConnection c=(HttpURLConnection)url.openConnection();
				 if (D) Log.e(TAG,URLString);
				 c.setRequestMethod("GET");
				 // Read timeout is 240000 ms, that is four minutes.
				 c.setReadTimeout(240000);
				 c.connect();
				 int response = c.getResponseCode();
				 // Only a 200 reply is read; for other codes ComodinStr keeps its previous value.
				 if (response == HttpURLConnection.HTTP_OK) {
				 BufferedReader rd = new BufferedReader(new InputStreamReader(c.getInputStream()));
				 StringBuilder sb = new StringBuilder();
				 String line; while ((line = rd.readLine()) != null) {
				   sb.append(line + '\n'); }
				 String responseText = sb.toString(); 
					c.disconnect();
					ComodinStr=responseText;
					if (D) Log.e(TAG,ComodinStr);
				 }
			} catch (Exception ex) { ComodinStr = ex.getMessage();
					if (D) Log.e(TAG,ComodinStr); }		
		}
		
		/**
		 * Reports true when one of the first two entries from getAllNetworkInfo is CONNECTED.
		 */
		public static boolean Comprobar_Conexion1(Context ctx) 
        {
                boolean bTieneConexion=false;
                ConnectivityManager connec = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo[] redes = connec.getAllNetworkInfo();
                // Later entries are never checked, so a connection listed third or beyond gives
                // false.
                for (int i = 0; i < 2 && i < redes.length; i++) {
                        if (redes[i].getState() == NetworkInfo.State.CONNECTED) {
                                bTieneConexion = true;
                                break;
                        }
                }
                return bTieneConexion;
        }

		

		
		/**
		 * Every debug log is gated by D; while it is false nothing is logged.
		 */
		private static final Boolean D = false;

}
