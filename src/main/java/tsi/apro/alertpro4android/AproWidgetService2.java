/*
 * Handles taps on a home-screen widget: each start intent carries an action string, and actualiza
 * branches on it to toggle the main Aproservice, toggle the MobilityService autostart, flip the
 * navigation-mode preference, open the options screen, or record a marked point. Before branching,
 * actualiza reloads the audio output, volume and gap settings from the default shared preferences
 * into fields that Grabar reads later. The toggle branches build a fresh RemoteViews for
 * widgetlayout2, set the button image to the new state, let Aproservice attach the pending intents
 * and push the views to the widget. Grabar plays a gap tone and then a confirmation sound, starts
 * Send_Position with the point on a worker thread, and uses the static Puedo flag to ignore
 * further marks for MAX_WAIT_TIME_MILLS.
 */
package tsi.apro.alertpro4android;

import android.app.ActivityManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class AproWidgetService2 extends Service{
		
		/**
		 * Action names a caller puts on the intent; actualiza branches on ARRANCASETUP,
		 * ARRANCASERVICIO, the three MARCAR_ direction actions, AUTOARRANQUE and
		 * AUTOARRANQUE_NAVEGADOR.
		 */
		public static final String CURRENTMOOD = "CurrentMood";

		public static final String ARRANCASETUP = "ArrancaSetup";

		public static final String ARRANCASERVICIO = "ArrancaServicio";

		public static final String MARCAPUNTO = "MarcaPunto";
		/**
		 * Extra keys, not actions: they carry latitude and longitude as doubles and the heading as
		 * a float, and a missing extra reads as 0.
		 */
		public static final String MARCAR_LATITUD = "MarcarLatitud";
		public static final String MARCAR_LONGITUD = "MarcarLongitud";
		public static final String MARCAR_RUMBO = "MarcarRumbo";
		public static final String MARCAR_TU_DIRECCION = "MarcarEnDireccion";
		public static final String MARCAR_DIRECCION_OPUESTA = "MarcarEnDireccionOpuesta";
		public static final String MARCAR_RADIAL = "MarcarRadial";
		
		public static final String VOLVERMARCADO = "VolverMarcado";

		public static final String MARCAFIJO = "MarcaFijo";

		public static final String MARCAMOVIL = "MarcaMovil";
		
		public static final String AUTOARRANQUE = "Autoarranque";
		
		public static final String AUTOARRANQUE_NAVEGADOR = "Autoarranque_navegador";
		
		private static final String TAG = "AproWidgetService1->";

		private static final Boolean D = BuildConfig.DEBUG;
		
		/**
		 * Static mirror of the config_iniciales_google_navigation preference; it is reread at the
		 * start of every actualiza and flipped by the AUTOARRANQUE_NAVEGADOR branch.
		 */
		private static Boolean ModoNavegador;
				
		
		
		/*
		 * Para sonido
		 */
        private byte audio_output=0;                
        /**
         * actualiza first reads this as a percentage and then overwrites it with a stream volume
         * index, which Grabar applies to the music stream when audio_output is 0.
         */
        private int NivelVolumen=1;
        private int MaxVolumen=100;        
        private AudioManager mAudioManager;
        /**
         * Static gate shared by every instance of the service: Grabar records only while it is
         * true and clears it, and a timer sets it back to true after MAX_WAIT_TIME_MILLS.
         */
        private static Boolean Puedo = true;
        private final static Integer MAX_WAIT_TIME_MILLS = 5000;        
        /**
         * Gap in milliseconds. Grabar maps it to a raw tone resource, and any value other than the
         * eight listed ones falls back to the 650 tone.
         */
        private static int nGap = 650;
        private SharedPreferences prefs;
        //***************MARCAR_RADIALES**************************************
        String sentido = null;
        /**
         * Copies of the last accepted mark's arguments, kept in fields so the worker thread
         * started in Grabar can read them; a dir of 360 is the value used for radial marks.
         */
        double lat = 0.0;
        double lon = 0.0;
        float dir = (float) 360.0;
				
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {       
		            super.onStart(intent, startId);
		            if(D)Log.i("WidgetMood","onStartCommand");
		            prefs = PreferenceManager.getDefaultSharedPreferences(this);
		            actualiza (intent);
		            
		            // All the work in actualiza runs synchronously before this line, so the
		            // service can ask to stop for this start id as soon as the intent has been
		            // handled.
		            stopSelf(startId);
		            return START_STICKY; 
		}
		
		public void actualiza (Intent intent) {
			if(D)Log.i("WidgetMood","This is the intent " + intent);
		               prefs = PreferenceManager.getDefaultSharedPreferences(this);
		               // The navigation mode defaults to off when the preference has never been
		               // set.
		               if(prefs.getBoolean("config_iniciales_google_navigation", false)){
		            	   ModoNavegador = true;
		               }else{
		            	   ModoNavegador = false;
		               }
		               // These settings are stored as strings, so each one is parsed with
		               // Integer.parseInt, which throws NumberFormatException on a non-numeric
		               // value. audio_output 0 means the music stream and 1 means Bluetooth SCO in
		               // call mode, as Grabar uses them.
		               audio_output = (byte) Integer.parseInt(prefs.getString("config_audio_output", "0"));
	            	   NivelVolumen = Integer.parseInt(prefs.getString("config_volumen_nivel", "100"));
	            	   // The percentage is scaled to MaxVolumen, the stream's own maximum. With a
	            	   // maximum of 15, a setting of 40 gives 15*(40/100)=6.
	            	   MaxVolumen = ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	            	   NivelVolumen = (int) (MaxVolumen*((float) NivelVolumen/(float) 100));
	            	   nGap  = Integer.parseInt(prefs.getString("config_iniciales_gap_audio", "650"));
		               // With a null intent no action runs, but the preference fields above have
		               // still been refreshed.
		               if (intent != null) {
		            	   
		                  String action = intent.getAction(); 
		                  if(D)Log.i("WidgetMood","This is the action " + action);
		                  
		                  // representing this APWidget
		                    ComponentName thisWidget = new ComponentName(getBaseContext(), AproWidget2.class);

		                  int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

		                    AppWidgetManager appWidgetMan = AppWidgetManager.getInstance(this);

		                  // RemoteViews for our own widget layout
		                    RemoteViews views = new RemoteViews(getPackageName(), R.layout.widgetlayout2);
		                    
		                    // If Aproservice is not in the running list, it is started and the
		                    // button shows on. Otherwise the live session is closed first, then
		                    // the service is stopped and the button shows off.
		                    if (action!=null && action.equals(ARRANCASERVICIO)) {

		                    if (!isMyServiceRunning("tsi.apro.alertpro4android.Aproservice", "tsi.apro.alertpro4android")) {
		                            startServiceAPro();
		                            views.setImageViewResource(R.id.widgetBtn_wd2, R.drawable.widgeton);
		                                        } else {
		                                          Live_Cerrar_sesion();
		                                          stopServiceApro();
		                                          views.setImageViewResource(R.id.widgetBtn_wd2, R.drawable.widgetoff);
		                      }

		                      // Again, updating our RemoteViews at eSrvice start time              
		                      Aproservice.Actualiza_Pending_Intents_Widget2(views,getBaseContext());
		                      
		                      // Updating by ComponentName pushes these views to every placed
		                      // AproWidget2, not only to the tapped one.
		                      appWidgetMan.updateAppWidget(thisWidget, views);

		                    }

		                    
		                    // Mark in the travel direction ("N"). It is recorded only while
		                    // Aproservice is running and Send_Position is not, so a send already
		                    // in progress is not overlapped.
		                    if (action!=null && action.equals(MARCAR_TU_DIRECCION)) {
		                        Double Lat = intent.getDoubleExtra(MARCAR_LATITUD, 0.0);
		                        Double Lon = intent.getDoubleExtra(MARCAR_LONGITUD, 0.0);
		                        Float Dir = intent.getFloatExtra(MARCAR_RUMBO, 0);
		                        if (isMyServiceRunning("tsi.apro.alertpro4android.Aproservice", "tsi.apro.alertpro4android")) {
		                        	if (D) Log.e(TAG, "MarcarEnDireccion -> "+Lat+"-"+Lon+"-"+Dir);
			                        if (!isMyServiceRunning("tsi.apro.alertpro4android.Send_Position", "tsi.apro.alertpro4android")) {			                    	
							                    Grabar("N",Lat,Lon,Dir);                    	
			                        }
		                        }
		                    }
		                    // Same checks as the travel-direction mark, but recorded as "I" for
		                    // the opposite direction.
		                    if (action!=null && action.equals(MARCAR_DIRECCION_OPUESTA)) {
		                        Double Lat = intent.getDoubleExtra(MARCAR_LATITUD, 0.0);
		                        Double Lon = intent.getDoubleExtra(MARCAR_LONGITUD, 0.0);
		                        Float Dir = intent.getFloatExtra(MARCAR_RUMBO, 0);
		                        if (isMyServiceRunning("tsi.apro.alertpro4android.Aproservice", "tsi.apro.alertpro4android")) {
		                        	if (D) Log.e(TAG, "MarcarEnDireccionOpuesta -> "+Lat+"-"+Lon+"-"+Dir);
			                        if (!isMyServiceRunning("tsi.apro.alertpro4android.Send_Position", "tsi.apro.alertpro4android")) {
							                    Grabar("I",Lat,Lon,Dir);                    	
			                        }
		                        }
		                    }
		                    if (action!=null && action.equals(MARCAR_RADIAL)) {
		                        Double Lat = intent.getDoubleExtra(MARCAR_LATITUD, 0.0);
		                        Double Lon = intent.getDoubleExtra(MARCAR_LONGITUD, 0.0);
		                        // Radial marks ignore any heading extra and always send 360.
		                        Float Dir = (float) 360.0;
		                        if (isMyServiceRunning("tsi.apro.alertpro4android.Aproservice", "tsi.apro.alertpro4android")) {
		                        	if (D) Log.e(TAG, "MarcarRadial -> "+Lat+"-"+Lon+"-"+Dir);
			                        if (!isMyServiceRunning("tsi.apro.alertpro4android.Send_Position", "tsi.apro.alertpro4android")) {
							                    Grabar("R",Lat,Lon,Dir);                    	
			                        }
		                        }
		                    }

		                  // The button image and toast change only when startServiceBT or
		                  // stopServiceBT reports success; on failure the old image stays.
		                  if (action!=null && action.equals(AUTOARRANQUE)) {

								if (!isMyServiceRunning("fenronor.pd.service.MobilityService", "tsi.apro.alertpro4android")) {
									if (startServiceBT()) {
										views.setImageViewResource(R.id.widgetBtn2_wd2, R.drawable.autoon_100);
										Toast.makeText(getBaseContext(), R.string.autoarranque_activado, Toast.LENGTH_LONG).show();
									}
								} else {
									if (stopServiceBT()) {
										views.setImageViewResource(R.id.widgetBtn2_wd2, R.drawable.autooff_100);
										Toast.makeText(getBaseContext(), R.string.autoarranque_desactivado, Toast.LENGTH_LONG).show();
									}
								}

		                    // The navigation button is set as well, so the views pushed below also
		                    // show the current ModoNavegador state.
		                    if(ModoNavegador){
		                    	 views.setImageViewResource(R.id.widgetBtn3_wd2, R.drawable.navigation_on);
		                    }else{
		                    	 views.setImageViewResource(R.id.widgetBtn3_wd2, R.drawable.navigation_off);
		                    }
		                    
		                    // Again, updating our RemoteViews at eSrvice start time              
		                    Aproservice.Actualiza_Pending_Intents_Widget2(views,getBaseContext());
		                    
		                    appWidgetMan.updateAppWidget(thisWidget, views);

		                  }
		                  if (action!=null && action.equals(AUTOARRANQUE_NAVEGADOR)) {
		                	  
		                	  // The preference and its static mirror are flipped together. commit
		                	  // writes synchronously, so the next actualiza, which rereads the
		                	  // preference, sees the new value.
		                	  if(ModoNavegador){
		                		  prefs.edit().putBoolean("config_iniciales_google_navigation", false).commit();
		                		  ModoNavegador = false;
		                	  }else{
		                		  prefs.edit().putBoolean("config_iniciales_google_navigation", true).commit();
		                		  ModoNavegador = true;
		                	  }
		                	  
		                	  if(ModoNavegador){
		                		  views.setImageViewResource(R.id.widgetBtn3_wd2, R.drawable.navigation_on);
		                		  Toast.makeText(getBaseContext(), R.string.autoarranque_nav_activado, Toast.LENGTH_SHORT).show();
		                	  }else{
		                		  views.setImageViewResource(R.id.widgetBtn3_wd2, R.drawable.navigation_off);
		                		  Toast.makeText(getBaseContext(), R.string.autoarranque_nav_desactivado, Toast.LENGTH_SHORT).show();
		                	  }
		                	  
		                	  // Again, updating our RemoteViews at eSrvice start time              
		                      Aproservice.Actualiza_Pending_Intents_Widget2(views,getBaseContext());
		                      appWidgetMan.updateAppWidget(thisWidget, views);
		                  }
		                  
		                  
		                  // A service context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is
		                  // needed to start the options activity.
		                  if (action!=null && action.equals(ARRANCASETUP)) {
		                	  Intent intentSetup = new Intent(getBaseContext(), Lista_opciones_principales.class);
		                	  intentSetup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                	  startActivity(intentSetup);	                    
		                  }
		               }

		            }
		            
	
		/**
		 * sentido1 is the mark type passed by actualiza: "N" for travel direction, "I" for
		 * opposite, "R" for radial. While Puedo is false the call only logs and returns without
		 * recording.
		 */
		private void Grabar (String sentido1,double lat1, double lon1, float dir1) {
	    	if(D)Log.e(TAG,"Adios dentro->"+sentido1);
	    	
	    	if(Puedo){
	    		
	    		lat = lat1;
	    		lon = lon1;
	    		dir = dir1;
	    		sentido = sentido1;
	    		
	    		Puedo = false;
        		
        		// Alarma Grabado		
				if (audio_output == 0) {
					// With output 0 the music stream is set to NivelVolumen. With output 1 audio
					// is routed over Bluetooth SCO in call mode, and the volume is left unchanged.
					mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							NivelVolumen, 0);
				} else if (audio_output == 1) {
					mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
					mAudioManager.setMode(AudioManager.MODE_IN_CALL);
					mAudioManager.startBluetoothSco();
					mAudioManager.setBluetoothScoOn(true);
				}

				int idfile;

				// Only exact matches pick their own tone. For example, a setting of 1200 matches
				// no case and plays gap650.
				switch (nGap) {
				case 500:
					idfile = R.raw.gap500;
					break;
				case 650:
					idfile = R.raw.gap650;
					break;
				case 1000:
					idfile = R.raw.gap1000;
					break;
				case 1500:
					idfile = R.raw.gap1500;
					break;
				case 2000:
					idfile = R.raw.gap2000;
					break;
				case 3000:
					idfile = R.raw.gap3000;
					break;
				case 4000:
					idfile = R.raw.gap4000;
					break;
				case 5000:
					idfile = R.raw.gap5000;
					break;

				default:
					idfile = R.raw.gap650;
					break;
				}

				MediaPlayer mp1 = MediaPlayer.create(getBaseContext(), idfile);
				mp1.start();

				// The sounds are waited out by polling isPlaying, so the gap tone ends before the
				// confirmation sound starts and Send_Position starts only after both; the calling
				// thread is held for that whole time.
				while (mp1.isPlaying()) {
				}
        			
				MediaPlayer mp = MediaPlayer.create(getBaseContext(),
						R.raw.save_pressed);			
				mp.start();    
				
				while (mp.isPlaying()){};
				
				// The worker sends an explicit intent to Send_Position with the latitude,
				// longitude, direction and sentido extras. A failure to start it is logged only in
				// debug builds.
				Thread trhd = new Thread() {
			        public void run() { 
			        	try { 
			        		
							Intent i = new Intent();
			            	i.setClassName("tsi.apro.alertpro4android", "tsi.apro.alertpro4android.Send_Position");					            	
			            	try{ 
			            		i.putExtra("latitude", lat);
			            		i.putExtra("longitude", lon);
			            		i.putExtra("direction", dir);
			            		i.putExtra("sentido", sentido);
 
			            		if (D)Log.e(TAG,"Proc Grabar->"+ String.valueOf(lat) + "-"+ String.valueOf(lon));
			            		
			            		startService(i);
			                    
			        			
			            	} 
			            	catch (Exception e) {
			            			if(D)Log.e(TAG,"Error al levantar servicio " + e.getMessage());
			            	} 
								
						} catch (Exception e) {                      
		                          e.printStackTrace(); 
						}
			        } 
			    };
			    trhd.start();
			    
			      // Allow a new mark once the wait time has passed
			      final Handler handler1 = new Handler();
			 	  // The Timer fires on its own thread after MAX_WAIT_TIME_MILLS and posts the
			 	  // reset to the Handler created above, so Puedo goes back to true on the thread
			 	  // that ran Grabar.
			 	  Timer t1 = new Timer(); 
			 		 t1.schedule(new TimerTask() 
					 	{     
			 		 		public void run() 
			 		 		{     
			 		 			handler1.post(new Runnable() 
			 		 			{   
			 		 				public void run() 
			 		 				{   
			 		 					Puedo = true;					
			 		 					return;   
			 		 				}     
			 		 			});   
			 		 		}
					 	}, MAX_WAIT_TIME_MILLS); 
			      
	    	}
	    	 	
		}
		
	    /**
	     * Sends estado "0" to SendPositionLive, but only when the online-notices preference is on.
	     * actualiza calls it just before stopping Aproservice.
	     */
	    private void Live_Cerrar_sesion(){
	    	
	    	Boolean Datos_Online = prefs.getBoolean("config_iniciales_avisos_online", false);

		    if (Datos_Online) {
	    	
		    	if(D)Log.e(TAG,"Adios dentro");
				
				Intent i = new Intent();
				i.setClassName("tsi.apro.alertpro4android","tsi.apro.alertpro4android.SendPositionLive");					            	
				try{ 
					i.putExtra("estado", "0");				
					startService(i);
					
				} catch (Exception e) {
					if(D)Log.e(TAG,"Error al levantar servicio " + e.getMessage());
				}
				
		    }
		    
	    }

		/**
		 * If Aproservice is already running, this stops it instead; actualiza calls it only after
		 * finding the service not running. Exceptions from startService are ignored.
		 */
		private void startServiceAPro()  {            

					 if (!isMyServiceRunning("tsi.apro.alertpro4android.Aproservice", "tsi.apro.alertpro4android")) {
			            Intent i = new Intent();  
			            i.setClassName("tsi.apro.alertpro4android", "tsi.apro.alertpro4android.Aproservice");
			            try{
			                startService(i); 
			            } catch (Exception e) {}               
			      } else {
			        	stopServiceApro();
			        }    
				
				                
			     
			      
			}
		
		/**
		 * Returns true only when startService returns a component name; an exception leaves the
		 * result false.
		 */
		private Boolean startServiceBT()  {            
			Boolean estado = false;
			Intent i = new Intent();
	        i.setAction("fenronor.pd.service.MobilityService");
	        i.setClassName(getPackageName(), "fenronor.pd.service.MobilityService");  
	        
	        try{
	            if (startService(i)!=null) estado = true;
	        } catch (Exception e) {}               
	        
	        return estado;
		}
		
		/**
		 * The stop request is a start intent with the StopMobilityService action, sent to the same
		 * MobilityService component. It returns true when startService returns a component, and
		 * shows a toast otherwise.
		 */
		private Boolean stopServiceBT()  {
			    Boolean estado = false;
				Intent i = new Intent();
	        	i.setAction("fenronor.pd.service.StopMobilityService");
	        	i.setClassName(getPackageName(), "fenronor.pd.service.MobilityService");  
		            
		        if (startService(i)!=null) estado = true;
		        else Toast.makeText(this,"Error when stopping service.", Toast.LENGTH_SHORT).show(); 
		        
		        return estado;
		}

		 /**
		  * Shows a toast when stopService returns false, or when the service was not running at
		  * all.
		  */
		 private void stopServiceApro()  {
			 
		         if (isMyServiceRunning("tsi.apro.alertpro4android.Aproservice", "tsi.apro.alertpro4android")) {  
			            Intent i = new Intent();        
	                    i.setClassName("tsi.apro.alertpro4android", "tsi.apro.alertpro4android.Aproservice");
			              if (stopService(i))
			                  ;
			              else
			                  Toast.makeText(this,"Error when stopping service.", Toast.LENGTH_SHORT).show();               
			        } else {
			              Toast.makeText(this,"Service is stopped!!", Toast.LENGTH_SHORT).show();
			        }
			     
			}
		 
		 /**
		  * Scans the list from getRunningServices and requires an exact match on both the class
		  * name and the package name.
		  */
		 private boolean isMyServiceRunning(String serviceClassName, String servicePackageName) {
		        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		                if (serviceClassName.equals(service.service.getClassName())
		                                && servicePackageName.equals(service.service.getPackageName())) {
		                        return true;
		                }
		        }
		        return false;
		}
		
			
			
			/**
			 * Returning null means clients cannot bind; the service is used only through start
			 * intents.
			 */
			public IBinder onBind(Intent intent) {
		            return null;
			}
}
