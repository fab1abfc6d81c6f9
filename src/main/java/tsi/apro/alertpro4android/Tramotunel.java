/*
 * Shows a timed screen for a tunnel stretch: it reads the length, title and speed limit from the
 * launching intent and works out the seconds needed at that limit plus five. The target goes into
 * the Segundos field, which the chronometer tick listener compares with elapsed time. On the
 * target second the chronometer turns green and a sound plays; four seconds later the chronometer
 * stops, the activity returns RESULT_OK and closes. onResume sets the font and takes a
 * bright-screen wake lock, colouring the chronometer red.
 */
package tsi.apro.alertpro4android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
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
public class Tramotunel extends Activity {
				
	private TextView TramoTunelDistancia,TramoTunelCarretera,TramoTunelTiempoRestante,TramoTunelObjetivo;        
	private Button TramoTunelSenyal;
	private DigitalClock Reloj;    
	private Chronometer Crono;
	/**
	 * Defaults apply only when the intent has no extras; if an extras bundle lacks a key, getInt
	 * gives 0 instead.
	 */
	private int Distancia=2500,Limite=120;
	private String Titulo="Tunel de Viehla";
    private MediaPlayer Aviso100mt ;
    private Typeface font1;
    private SharedPreferences prefs;    
    protected PowerManager.WakeLock mWakeLock;
    /**
     * Target in whole seconds, set once in onCreate and read on every tick.
     */
    private int  Segundos=0;
    
        
	protected void onCreate(Bundle savedInstanceState) {		
        // Must come before setContentView, which rejects later feature requests; the flags let the
        // screen wake and show over the lock screen.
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
        Crono = (Chronometer)findViewById(R.id.TramoTunelCrono);
        Crono.start();
        Crono.setKeepScreenOn(true);
        Bundle params = getIntent().getExtras();
		if (params!=null) {
			Distancia = params.getInt("Distancia");
			Titulo = params.getString("Titulo");
			Limite = params.getInt("Limite");
		}				
		// Appends to the text the layout already gave the view, so the label is followed by e.g.
		// "2500 mts.".
		TramoTunelDistancia.setText(TramoTunelDistancia.getText() + String.valueOf(Distancia) + " mts.");		
		TramoTunelCarretera.setText(Titulo);
		TramoTunelSenyal.setText(String.valueOf(Limite));		
		// Segundos para recorrer el tramo al limite de velocidad, mas 5 de margen
		try {
			// Integer arithmetic in m/s: with the defaults, 120*1000/3600 = 33, 2500/33 = 75, plus
			// 5 gives 80. Any limit below 4 truncates to 0, so the division throws
			// ArithmeticException and the catch sets the target to 0.
			Segundos = (Limite*1000)/3600;
			Segundos = Distancia/Segundos;
			Segundos = Segundos+5;
		} catch(Exception e) {
			Segundos = 0;
		}				
		// No zero padding: 80 shows as "1:20", 65 as "1:5".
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
            	Crono.stop();
            	Tramotunel.this.setResult(RESULT_OK); // Para indicar que fue todo bien
            	Tramotunel.this.finish();
            }	        
		}});
	}
	
	/**
	 * Plays the stretch sound once; MediaPlayer.create returns null when it cannot load the
	 * resource, and that exception, like any other here, is swallowed.
	 */
	private void AvisoFin()
	{
		try
		{
			Aviso100mt = new MediaPlayer();
			Aviso100mt = MediaPlayer.create(getBaseContext(), R.raw.tramo_tunel);
	        Aviso100mt.start();
		}
		catch (Exception e){}	
	}
	
	
	   //----------------------------------------------------------------------
	   // activar_luz
	   // -->Antialuz para mantener el brillo de la pantalla.
	   //----------------------------------------------------------------------	
	   private void activar_luz() throws Exception {	     
	       PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);	       
	       mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");	       
	       mWakeLock.acquire(); 	       
	       // Red while the stretch runs; the tick listener switches to green on the target second.
	       Crono.setBackgroundColor(Color.parseColor("#FF0000"));
	       Crono.setTextColor(Color.WHITE);	       
	  }

	
	
    protected void onDestroy()
    {	        
		super.onDestroy();
    }      
    protected void onStart() {		
    	super.onStart();
    }
    /**
     * Runs on every resume, so a failure taking the wake lock is ignored and the window's
     * keep-screen-on flag still applies.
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
