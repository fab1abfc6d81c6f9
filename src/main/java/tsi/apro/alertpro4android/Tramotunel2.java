/*
 * Shows a timed screen for a tunnel stretch: it reads the length, title and speed limit from the
 * launching intent and computes the seconds needed at that limit plus five, kept in Segundos for
 * the tick listener. On the target second the chronometer turns green, a sound plays and
 * Aproservice.descargandoDB is cleared. Either pressing the speed-limit button or reaching four
 * seconds past the target broadcasts action MY_ACTION_FROMACTIVITY with the DESCARGA_DB extra and
 * closes the screen. onResume sets the font and takes a bright-screen wake lock.
 */
package tsi.apro.alertpro4android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.DigitalClock;
import android.widget.TextView;

/**
 * 
 * 
 *  AlertPro Para Android. 
 *  ----------------------------------------------------------------------
 *  Pantalla de informacion de tramo de tunel. 
 *  
 *  
 * ----------------------------------------------------------------------   
 */
public class Tramotunel2 extends Activity {
				
	private TextView TramoTunelDistancia,TramoTunelCarretera,TramoTunelTiempoRestante,TramoTunelObjetivo;        
	private Button TramoTunelSenyal;
	private DigitalClock Reloj;    
	private Chronometer Crono;
	/**
	 * Defaults apply only when the intent has no extras; a bundle missing a key yields 0 from
	 * getInt.
	 */
	private int Distancia=2500,Limite=120;
	private String Titulo="Tunel de Viehla";
    private MediaPlayer Aviso100mt ;
    private Typeface font1;
    private SharedPreferences prefs;    
    protected PowerManager.WakeLock mWakeLock;
    /**
     * Target in whole seconds, written in onCreate and read on each tick.
     */
    private int  Segundos=0;
    
        
	protected void onCreate(Bundle savedInstanceState) {		
        // Has to precede setContentView; the flags wake the screen and show it over the lock
        // screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); //turn the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD); //dismiss the keyguard
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);  //show the content over the lockscreen when the screen is turned on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);                        
        setContentView(R.layout.tramotunel);                
        font1 = Typeface.createFromAsset(getAssets(), "fonts/font1.ttf");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        TramoTunelDistancia = (TextView)findViewById(R.id.TramoTunelDistancia);
        TramoTunelCarretera =  (TextView)findViewById(R.id.TramoTunelCarretera);
        TramoTunelObjetivo = (TextView)findViewById(R.id.TramoTunelObjetivo);                
        TramoTunelSenyal = (Button)findViewById(R.id.TramoTunelSenal);
        // The speed-limit button ends the stretch early, sending the same broadcast as the timeout
        // and closing without waiting for the chronometer.
        TramoTunelSenyal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String ACTION_AP = "MY_ACTION_FROMACTIVITY";
				final String TAG_MSG_FROMAC_DB = "DESCARGA_DB";
			
				Intent iFinalizaTunel = new Intent();
				iFinalizaTunel.setAction(ACTION_AP);
				iFinalizaTunel.putExtra(TAG_MSG_FROMAC_DB, 602220);		
				// Sent by action only, so every receiver registered for that action gets it.
				Tramotunel2.this.sendBroadcast(iFinalizaTunel);
				Tramotunel2.this.finish();
			}
		});
        Crono = (Chronometer)findViewById(R.id.TramoTunelCrono);
        Crono.start();
        Crono.setKeepScreenOn(true);
        Bundle params = getIntent().getExtras();
		if (params!=null) {
			Distancia = params.getInt("Distancia");
			Titulo = params.getString("Titulo");
			Limite = params.getInt("Limite");
		}				
		// Appends the distance to the label text the layout provides.
		TramoTunelDistancia.setText(TramoTunelDistancia.getText() + String.valueOf(Distancia) + " mts.");		
		TramoTunelCarretera.setText(Titulo);
		TramoTunelSenyal.setText(String.valueOf(Limite));		
		// Segundos para recorrer el tramo al limite de velocidad, mas 5 de margen
		try {
			// Integer arithmetic in m/s: defaults give 120*1000/3600 = 33, 2500/33 = 75, plus 5 =
			// 80 seconds. A limit under 4 makes the divisor 0; the ArithmeticException is caught
			// and the target becomes 0.
			Segundos = (Limite*1000)/3600;
			Segundos = Distancia/Segundos;
			Segundos = Segundos+5;
		} catch(Exception e) {
			Segundos = 0;
		}				
		// Shown as minutes:seconds without padding: 80 gives "1:20", 65 gives "1:5".
		int min = Segundos/60;
		int seg = Segundos -(min*60);		
		TramoTunelObjetivo.setText(String.valueOf(min)+":"+String.valueOf(seg));
		Crono.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
		
		public void onChronometerTick(Chronometer chronometer) {               
            // Whole seconds since the chronometer base. The target uses equality, so it fires only
            // on the tick that lands on that exact second; any tick from Segundos+4 on closes.
            long elapsedSeconds = (SystemClock.elapsedRealtime() - Crono.getBase()) / 1000;            
            if (elapsedSeconds== Segundos) {
            	Crono.setBackgroundColor(Color.parseColor("#04B404"));
            	Crono.setTextColor(Color.WHITE);
            	AvisoFin();
            } else if (elapsedSeconds>= Segundos+4) {
            	// Stopping ends further ticks, so the broadcast is not sent again while the
            	// activity finishes.
            	Crono.stop();
            	final String ACTION_AP = "MY_ACTION_FROMACTIVITY";
    			final String TAG_MSG_FROMAC_DB = "DESCARGA_DB";
    		
    			Intent iFinalizaTunel = new Intent();
    			iFinalizaTunel.setAction(ACTION_AP);
    			iFinalizaTunel.putExtra(TAG_MSG_FROMAC_DB, 602220);		
    			Tramotunel2.this.sendBroadcast(iFinalizaTunel);
            	Tramotunel2.this.finish();
            }	        
		}});
	}
	
	/**
	 * Plays the end sound, then clears the service flag; a null player from MediaPlayer.create
	 * makes start throw.
	 */
	private void AvisoFin()
	{
		try
		{
			Aviso100mt = new MediaPlayer();
			Aviso100mt = MediaPlayer.create(getBaseContext(), R.raw.tramo_tunel);
	        Aviso100mt.start();
	        // Reached only if the sound started; any exception above skips this reset, since the
	        // catch is empty.
	        Aproservice.descargandoDB = 0;
		}
		catch (Exception e){}	
	}
	
	
	   //----------------------------------------------------------------------
	   // activar_luz
	   // -->Antialuz para mantener el brillo de la pantalla.
	   //----------------------------------------------------------------------	
	   private void activar_luz() throws Exception {	     
	       PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);	       
	       // Keeps the screen at full brightness while the stretch is shown.
	       mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");	       
	       mWakeLock.acquire(); 	       
	  }

	
	
    protected void onDestroy()
    {	        
		super.onDestroy();
    }      
    protected void onStart() {		
    	super.onStart();
    }
    /**
     * Font is applied on every resume; a failure taking the wake lock is ignored.
     */
    protected void onResume() {
    	Crono.setTypeface(font1);
    	TramoTunelObjetivo.setTypeface(font1);
		super.onResume();
		try
		{
			this.activar_luz();
		} catch(Exception e){}		
	}       
    protected void onStop() {
		super.onStop();        
	} 
	
}
