/*
 * Lets the user pick a test volume as a percentage (0–100) on a seek bar, save it to shared
 * preferences, and hear a three-clip test sequence of gap, first beep and sound test. The play
 * button chooses the route from audio_output, which onResume reloads from preferences: 0 turns
 * Bluetooth SCO off and plays on the music stream at the scaled volume, and 1 plays over Bluetooth
 * SCO in call mode. A phone-state listener keeps HayLLamada current, and a test is skipped during
 * a call unless mute_A2DP is set. playClips chains players through the static mp field and
 * re-enables the play button after the last clip.
 */
package tsi.apro.alertpro4android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class ConfigVolumen extends Activity implements SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "ConfigVolumen -->";
	private AudioManager mAudioManager;
	private SeekBar Volumen;
	private TextView Texto;
	private Button Guardar;
	private Button Cancelar;
	private ImageView Imagen;
	private int NivelVolumen;
	private int MaxVolumen=100;
	/**
	 * Read from preferences in onCreate with a default of true; while true, tests play even during
	 * a call.
	 */
	private Boolean mute_A2DP=false;
	private ImageButton PlayMusic;
	/**
	 * Static and reloaded in onResume; selects which gap clip starts each test sequence.
	 */
	private static int nGap=650;
	/**
	 * 0 selects the music-stream test and 1 the Bluetooth SCO test; any other value plays nothing.
	 */
	private static byte audio_output=0;
	private SharedPreferences prefs;
	/**
	 * Non-null while a sequence is playing; playClips sets it back to null after the last clip.
	 */
	private static MediaPlayer mp;
	private Boolean HayLLamada = false;
	private TelephonyManager tm;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// These flags let the screen turn on and show over the lock screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		
		super.onCreate(savedInstanceState);
	
		
		this.setContentView(R.layout.configvolumen);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
	
		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		Guardar=(Button) this.findViewById(R.id.configvolumen_boton_aceptar);
		Cancelar=(Button) this.findViewById(R.id.configvolumen_boton_cancelar);
		Imagen=(ImageView) this.findViewById(R.id.configvolumen_imagen);
		Volumen=(SeekBar) this.findViewById(R.id.configvolumen_barravolumen);
		PlayMusic=(ImageButton) this.findViewById(R.id.configvolumen_boton_play);
		Texto=(TextView) this.findViewById(R.id.configvolumen_titulo);
		

		Guardar.setText(R.string.pu_aceptar);
		Cancelar.setText(R.string.pu_cancelar);
		Imagen.setBackgroundResource(android.R.drawable.ic_lock_power_off);
		Texto.setText(R.string.configvolumen_texto);
		
		
		mAudioManager =  (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		Volumen.setOnSeekBarChangeListener(this);
		
		MaxVolumen = 100;
		// Stored as a string; a non-numeric value makes parseInt throw and onCreate fail.
		NivelVolumen =  Integer.parseInt(prefs.getString("config_volumen_nivel", "100"));
		
		
		mute_A2DP = prefs.getBoolean("config_iniciales_a2dp_voice", true);
		
		String ss;
		if (mute_A2DP) {ss="True";} else {ss="false";}
		Log.e(TAG,"Mute_AsDP: " + ss);
		
		// Without telephony no listener is registered, so HayLLamada stays false and tests are
		// never blocked by calls.
		boolean hasTel = false;
        hasTel = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
                         
        //Escuchar si hay llamada entrante o no
        if (hasTel) {
        		
        	tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        	tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                
        }
        

		// Progress is a percentage, and onProgressChanged keeps NivelVolumen in step with it.
		Volumen.setProgress(NivelVolumen);
		Volumen.setMax(100);
		
		
    	 
    	 Guardar.setOnClickListener(new View.OnClickListener() {
       	  	public void onClick(View v) {
				
       	  			// Saves the current slider percentage as a string; commit writes it before the
       	  			// screen closes.
       	  			prefs.edit().putString("config_volumen_nivel",String.valueOf(NivelVolumen)).commit();
       	  			ConfigVolumen.this.finish();
				
       	  	}      
       	 });
	    
    	 
    	 // Tapping the image always runs the Bluetooth SCO test, whatever audio_output says.
    	 Imagen.setOnClickListener(new View.OnClickListener() {
       	  	public void onClick(View v) {
       	  		 play_test_HFP();
       	  	}      
       	 });
	    
	     Cancelar.setOnClickListener(new View.OnClickListener() {
	   	  	public void onClick(View v) {
	   	  	ConfigVolumen.this.finish();
			
	   	  	}      
	   	 });
	     
	     
	     
	     PlayMusic.setOnClickListener(new View.OnClickListener() {
		   	  public void onClick(View v) {
		   		  Log.e("Cconfig_audio_output-->",String.valueOf(audio_output));
		   		  
		   		  // Disabled first so a second tap cannot start an overlapping sequence; if
		   		  // nothing started (a blocked call or an unknown output), mp is null and the
		   		  // button is enabled again at once.
		   		  PlayMusic.setEnabled(false);
		   		  if (audio_output==0){
		   			  reset_Audio();
		   			  play_test();
		   			 
		   		  }else if (audio_output==1){
		   			  play_test_HFP();
		   		  
		   		  }
		   		  
		   		  // Playing, the button comes back when the last clip ends.
		   		  PlayMusic.setEnabled(mp == null);
		   	  
		   	  }      
		  });
	     
	     
	
	}

	/**
	 * Switches to in-call mode and then turns SCO on; the finally block starts SCO even if setMode
	 * throws.
	 */
	private void Active_AudioHFP(){
				
		mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		
	try {
		
		mAudioManager.setMode(AudioManager.MODE_IN_CALL); 
		
		} finally {
		
			mAudioManager.setBluetoothScoOn(true);
			mAudioManager.startBluetoothSco();
			
		}
			
		
	}
 
	/**
	 * Undoes the SCO routing on a separate thread, so the caller does not wait; errors are only
	 * printed.
	 */
	private void reset_Audio(){
		
		Thread trhd = new Thread() {
			
			public void run() {
				
				try {
					mAudioManager.setBluetoothScoOn(false);
					mAudioManager.stopBluetoothSco();
					mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					mAudioManager.setSpeakerphoneOn(true);
							
				} catch (Exception e) {
					
					e.printStackTrace();
				}
			
			}
	};
	
	
	trhd.start();
	
		
		
	}
	
	
	/**
	 * Same steps as reset_Audio, but run directly on the caller's thread.
	 */
	private void reset_Audio1(){
		
		mAudioManager.setBluetoothScoOn(false);
		mAudioManager.stopBluetoothSco();
		mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		mAudioManager.setSpeakerphoneOn(true);
		
		
	}
	
	
	//Test de Audio
	
	private void play_test(){
	
		 // Plays unless a call is active and mute_A2DP is false.
		 if (mute_A2DP || HayLLamada != true){
			 	mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				int LocalMaxVolumen = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// Captured so the end-of-sequence callback can restore the user's music volume.
				final int OldVolumen = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			
				// Scales the saved percentage to the stream's range, truncating: 60% of a max of
				// 15 gives 9, and 50% gives 7.5, which becomes 7.
				float LocalNivelVolumen_temp = (NivelVolumen/100F);
				int LocalNivelVolumen = (int) (LocalMaxVolumen * LocalNivelVolumen_temp) ;
				
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, LocalNivelVolumen, 0);
			
				int gap;
				if (mAudioManager.isBluetoothA2dpOn()==true){
					Log.e("Test de Volumen", " A2DP Conectado");
				}else {Log.e("Test de Volumen", " A2DP NO Conectado");}
			
				// Maps the configured gap in milliseconds to its clip; any value not listed falls
				// back to the 650 clip.
				switch (nGap) {
				case 500:  gap=R.raw.gap500; break;
				case 650:  gap=R.raw.gap650; break;
				case 1000: gap=R.raw.gap1000; break;
				case 1500: gap=R.raw.gap1500; break;
				case 2000: gap=R.raw.gap2000; break;
				case 3000: gap=R.raw.gap3000; break;
				case 4000: gap=R.raw.gap4000; break;
				case 5000: gap=R.raw.gap5000; break;
				default:  gap=R.raw.gap650; break;
				}
			
				Log.e(TAG,"Gap->"+String.valueOf(nGap));
				playClips(new int[]{gap, R.raw.warn0, R.raw.soundtest}, new Runnable() { //Gap, Primer y segundo Pitido
					public void run() { mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, OldVolumen, 0); }
				});
				
		   }
		}
		
	
	// Plays the clips one after another, each when the one before ends; after the last one
	// runs alFinal and enables the play button again.
	private void playClips(final int[] clips, final Runnable alFinal) {
		// clips must hold at least one id; clips[0] starts here and the rest start from the
		// completion listener.
		mp = MediaPlayer.create(getBaseContext(), clips[0]);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			// One listener object is reused for every player, so n counts completed clips across
			// the chain: with three clips, completions 1 and 2 start clips[1] and clips[2], and
			// completion 3 reaches the else branch.
			int n = 0;
			public void onCompletion(MediaPlayer m) {
				// Each finished player is released before the next one is created.
				m.release();
				if (++n < clips.length) {
					mp = MediaPlayer.create(getBaseContext(), clips[n]);
					mp.setOnCompletionListener(this);
					mp.start();
				} else {
					// Cleared before alFinal runs so the screen sees that no sequence is playing.
					mp = null;
					alFinal.run();
					PlayMusic.setEnabled(true);
				}
			}
		});
		mp.start();
	}

	private void play_test_HFP(){
			
		if (mute_A2DP || HayLLamada != true){
					
			Active_AudioHFP();
			// If starting playback throws, the routing is reset and the exception rethrown; after
			// a normal finish the callback resets it instead.
			try {
				
				int gap;
				switch (nGap) {
				case 500:  gap=R.raw.gap500; break;
				case 650:  gap=R.raw.gap650; break;
				case 1000: gap=R.raw.gap1000; break;
				case 1500: gap=R.raw.gap1500; break;
				case 2000: gap=R.raw.gap2000; break;
				case 3000: gap=R.raw.gap3000; break;
				case 4000: gap=R.raw.gap4000; break;
				case 5000: gap=R.raw.gap5000; break;
				default:  gap=R.raw.gap650; break;
				}
				
				Log.e(TAG,"Gap->"+String.valueOf(nGap));
				playClips(new int[]{gap, R.raw.warn0, R.raw.soundtest}, new Runnable() { //Gap, Primer y segundo Pitido
					public void run() { reset_Audio(); }
				});
						
			} catch (RuntimeException e) {
				
				reset_Audio();
				throw e;
			}
				
		}
	}
		
/**
 * Plays the gap and first beep synchronously by polling isPlaying, so it blocks the calling thread
 * until both end; routing is reset afterwards even on failure.
 */
private void init_HFP(){
			
		if (mute_A2DP || HayLLamada != true){
					
			Active_AudioHFP();
			try {
				
				mp = MediaPlayer.create(getBaseContext(), R.raw.gap650); //Gap
				mp.start();
				while (mp.isPlaying()) { };
				mp.release();
				
				
				mp = MediaPlayer.create(getBaseContext(), R.raw.warn0); //Primer Pitido
				mp.start();
				while (mp.isPlaying()) { };
			
						
			} finally {
				
				reset_Audio();
			}
				
		}
	}
	

	@Override
	protected void onDestroy() {
	
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Reloaded on every resume so changes made in settings apply when the user returns.
		nGap=Integer.parseInt(prefs.getString("config_iniciales_gap_audio","650"));
		audio_output=(byte) Integer.parseInt(prefs.getString("config_audio_output","0"));
		
		// "P" locks portrait, "L" landscape, and any other value follows the sensor.
		String Orientacion = prefs.getString("config_orientacion_vh", "P");
		
		if (Orientacion.equals("P")){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
		}else if (Orientacion.equals("L")){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			
		}else{
			
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	
	}
	
	
	@Override
	protected void onPause() {
		
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		
		super.onRestart();
	}
	

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
		// fromUser is not checked, so programmatic changes such as setProgress in onCreate also
		// update the level.
		NivelVolumen = progress;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	/**
	 * RINGING and OFFHOOK mark a call in progress, IDLE clears it, and other states leave the flag
	 * unchanged.
	 */
	private PhoneStateListener mPhoneListener = new PhoneStateListener(){
		
		public void onCallStateChanged(int state, String incomingNumber) {
		             
			     Log.e(TAG,"--onCallStateChanged->");
			     try {
			    	 switch (state) {
			    	 case TelephonyManager.CALL_STATE_IDLE:
			    		
			    		Log.e(TAG,"--CALL_STATE_IDLE->");
	                    HayLLamada=false;
			                          
			            break;
			                           
			        case TelephonyManager.CALL_STATE_RINGING: 
			        		             
			        	 Log.e(TAG,"--CALL_STATE_RINGING->");
			        	 HayLLamada=true;
			        		             
			        	 break;
			        	                           
			        case TelephonyManager.CALL_STATE_OFFHOOK:		       
	                                   
			        	 
			        	 HayLLamada=true;
			        	 Log.e(TAG,"--CALL_STATE_OFFHOOK->");
			        	 
			        	 break;
			        	}
			    	 
	    	  } catch (Exception e) {
	    	  }
	    	                
	    }
		
	};
	
		
	
}
