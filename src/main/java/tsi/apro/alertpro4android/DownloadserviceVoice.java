/*
 * Downloads a fixed list of voice .ogg files for the device language into apro4and/<LANG> on
 * external storage. onStartCommand shows a foreground progress notification and starts a
 * background thread that fetches each file in order. The thread reports the result to the
 * uiCallBack handler with message 0 for success or 1 for failure. The handler posts a result
 * notification and stops the service, and after a success it also sends the DESCARGAR_VOICE
 * broadcast with DESCARGADO=OK after a two-second delay.
 */
package tsi.apro.alertpro4android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadserviceVoice extends Service {
	
	
	private NotificationManager mManager; 
	private static final int APP_ID = 2220; 
	/**
	 * Action of the completion broadcast; receivers filter on this string.
	 */
	static final String MY_ACTION_VOICE = "DESCARGAR_VOICE";
	
	
	@Override
	public IBinder onBind(Intent arg0) {
	
		// Binding is not supported; the service works only when started.
		return null;
	}

	
	@Override
    public void onCreate() {
		
	   }

    @Override
    public void onDestroy() {
        
    }
    
	@Override
	  public int onStartCommand(Intent intent, int flags, int startId) {
		
	    // Must be set before the handler posts the result notification, which uses it.
	    mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); 
	    show_icon();
		Descargar_Voces();
		// START_STICKY lets the system restart the service after it is killed; the intent is not
		// read, so a restart with no intent still starts a download.
		return START_STICKY;

	  }
	
	
	/**
	 * Created with no explicit Looper, so it runs on the thread that builds the service; the
	 * download thread reaches the main thread through it.
	 */
	private Handler uiCallBack = new Handler(){
		
		
		public void handleMessage(Message msg) {
			
			
			switch (msg.what) {
	            case 0:
	            	            	
	            	Avisar_Descargada();
	            	Enviar_Notificacion_Actualizacion(getString(R.string.notify_descarga_completa),0);
	            	stopSelf();
	            	
	                break;
	                  case 1:
	            	  Enviar_Notificacion_Actualizacion(getString(R.string.notify_descarga_error),1);
	            	  stopSelf();
	                	
	                break;

	            default:
	                break;
	        }
			
		
		
		};
		
	};
  
	/**
	 * Waits 2000 ms on a Timer thread, then posts to a handler on the calling thread, which sends
	 * the completion broadcast there.
	 */
	private void Avisar_Descargada() {
	
		final Handler handler = new Handler();
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
			handler.post(new Runnable() {
				
						@Override
						public void run() {
						    try {
						    	         
						              Intent intento= new Intent();
						              intento.setAction(MY_ACTION_VOICE);
						              intento.putExtra("DESCARGADO", "OK");
						              sendBroadcast(intento);
						                
						                
						    } catch (Exception e) {}
						                
						            }
						          });
						        }
						     }, 2000);
	   
		};
	
	
	/**
	 * tipo 0 shows the success icon and 1 the error icon, and any other value posts nothing. Both
	 * use id 2234, so a newer result replaces an older one, and tapping either opens the app's
	 * launcher activity.
	 */
	private void Enviar_Notificacion_Actualizacion(String datos, int tipo) {
		
		Intent Aplicacion = new Intent();
 	   	Aplicacion.setClassName("tsi.apro.alertpro4android", "tsi.apro.alertpro4android.apro4android");
 	   	Aplicacion.setAction("android.intent.action.MAIN");
 	   	Aplicacion.addCategory("android.intent.category.LAUNCHER");
 	   	Aplicacion.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        		
   	   	Notification notificacion;
   	   	
 	   	if (tipo==0){
 	   		notificacion = new Notification(R.drawable.ic_descargarvoces, this.getString(R.string.app_name), System.currentTimeMillis());
 	   		notificacion.setLatestEventInfo(this.getBaseContext(), this.getString(R.string.descargar_voces_lenguaje_actual), datos, PendingIntent.getActivity(this.getBaseContext(), 0, Aplicacion, Intent.FLAG_ACTIVITY_NEW_TASK)); 
 	   	 
 	   		notificacion.defaults|= Notification.DEFAULT_SOUND; 
 	   		notificacion.defaults|= Notification.DEFAULT_LIGHTS;  
 	   		notificacion.defaults|= Notification.DEFAULT_VIBRATE;  
 	   		notificacion.defaults|= Notification.FLAG_AUTO_CANCEL;
 	   		mManager.notify(2234, notificacion);
 	   	
 	   	}else if (tipo==1){
 	   		
 	   		notificacion = new Notification(R.drawable.ic_descargarvoces_error, this.getString(R.string.app_name), System.currentTimeMillis());
 	   		notificacion.setLatestEventInfo(this.getBaseContext(), this.getString(R.string.descargar_voces_lenguaje_actual), datos,PendingIntent.getActivity(this.getBaseContext(), 0, Aplicacion, Intent.FLAG_ACTIVITY_NEW_TASK));
 	   	 	   		
 	      	notificacion.defaults|= Notification.DEFAULT_SOUND; 
 	      	notificacion.defaults|= Notification.DEFAULT_LIGHTS;  
 	      	notificacion.defaults|= Notification.DEFAULT_VIBRATE;  
 	      	notificacion.defaults|= Notification.FLAG_AUTO_CANCEL;
        	mManager.notify(2234, notificacion);
 	   	}
 	   			
	}
	
	
	/**
	 * Uses a resource id as the notification id, so the progress notification is separate from the
	 * result notifications under id 2234.
	 */
	private void show_icon() {
	  
		
		CharSequence msg = null;
		Intent Aplicacion = new Intent();
		Aplicacion.setClassName("tsi.apro.alertpro4android", "tsi.apro.alertpro4android.apro4android");
		Aplicacion.setAction("android.intent.action.MAIN");
		Aplicacion.addCategory("android.intent.category.LAUNCHER");
		Aplicacion.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		
		CharSequence Mensaje = getString(R.string.descargandovoces);
		
		Notification waninfo = new Notification(R.drawable.mi_spinner,Mensaje, System.currentTimeMillis());
		
		waninfo.setLatestEventInfo(this, Mensaje,msg, PendingIntent.getActivity(getBaseContext(), 0, Aplicacion, Intent.FLAG_ACTIVITY_NEW_TASK));
		
		startForeground(R.string.descargar_voces_opciones,waninfo); //el id de la notificacion es el de este recurso
	 
	}
	
		
	/**
	 * Responses other than 200 write no file and throw nothing, so the caller goes on to the next
	 * file; connection and read errors propagate as IOException.
	 */
	private  void DownloadFromUrl(String fileURL, String fileName) throws IOException {
			
	    URL url = new URL(fileURL);
	    
	    HttpURLConnection c = (HttpURLConnection)url.openConnection(); 
	    c.setRequestMethod("GET"); 
	    // Read timeout of 240000 ms, which is four minutes per blocking read.
	    c.setReadTimeout(240000);    //Tiempo en milisegundos
	    c.connect(); 
	  
	    // Si el código de respuesta devuelto no es OK, ignoramos el archivo
	    if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
	                      
	      FileOutputStream os = new FileOutputStream(new File(fileName)); 
	      InputStream is = c.getInputStream(); 
	      byte[] buffer = new byte[1024]; 
	      int len1 = 0;
	      // read returns -1 at end of stream, which ends the loop; each chunk is at most 1024
	      // bytes.
	      while ( (len1 = is.read(buffer, 0, 1024)) > 0) {
	          os.write(buffer, 0, len1); 
	      }
	      os.close(); 
	    }
		   
	}
		
		
	private void Descargar_Voces() {
		
	 new Thread() {
	      public void run() {
	    	  
	    	  // The first two letters of the uppercased locale, for example "es_ES" becomes
	    	  // "ES_ES" and then "ES", name both the server folder and the local folder.
	    	  String Lang1=Locale.getDefault().toString().toUpperCase();
		    	 
		    	Lang1 = Lang1.substring(0, 2);
		    	 
		    	String[] files = new String[] {"100mts.ogg", "1x0.ogg", "2x0.ogg", "3x0.ogg", "4x0.ogg", "5x0.ogg", "6x0.ogg", "7x0.ogg", "8x0.ogg", "9x0.ogg", "10x0.ogg",
						"11x0.ogg", "12x0.ogg", "13x0.ogg", "14x0.ogg", "15x0.ogg", "16x0.ogg", "17x0.ogg", "18x0.ogg", "19x0.ogg", "20x0.ogg", "21x0.ogg", "22x0.ogg", "23x0.ogg",
						"v5.ogg", "v10.ogg", "v15.ogg", "v20.ogg","v25.ogg", "v30.ogg", "v35.ogg", "v40.ogg", "v45.ogg", "v50.ogg", "v55.ogg", "v60.ogg","v65.ogg", "v70.ogg", "v75.ogg", "v80.ogg", "v85.ogg", "v90.ogg", "v95.ogg", "v100.ogg", "v105.ogg", "v110.ogg", "v115.ogg", "v120.ogg","v125.ogg", "v130.ogg", "v135.ogg", "v140.ogg", "v145.ogg",
						"u1.ogg", "u2.ogg", "u3.ogg", "u4.ogg", "e1.ogg", "e2.ogg", "e3.ogg", "s1.ogg", "s2.ogg", "s3.ogg", "s4.ogg", "s5.ogg", "s6.ogg", "s7.ogg", "l1.ogg","l2.ogg", "l3.ogg", "l4.ogg", "l5.ogg",  "ConGPS.ogg", "SinGPS.ogg","X.ogg", "borrar.ogg","dar_hora.ogg", "exceso_vel.ogg", "fintramo.ogg", "guardar.ogg", "v150.ogg", "s8.ogg", "s9.ogg", "s10.ogg", "s11.ogg", "s12.ogg","s13.ogg", "s14.ogg", "guardari.ogg", "guardarr.ogg", "guardarn.ogg"};
		 
		 try {
			 // Creates the language folder and any missing parents before the first file is
			 // written.
			 new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/apro4and/"+Lang1).mkdirs();
			 // Files are fetched one after another; the first exception skips the rest and sends
			 // the error message instead.
			 for (int i=0; i<=files.length-1; i++){
					 
					DownloadFromUrl("http://www.voices-host.example/apro4android/"+Lang1+"/"+ files[i], Environment.getExternalStorageDirectory().getAbsolutePath()+"/apro4and/"+Lang1+"/"+ files[i]);
				 
		    	  
			 }
			 
	    	  uiCallBack.sendEmptyMessage(0);
	    	  
			}catch (Exception e) {  
	    	
	    	uiCallBack.sendEmptyMessage(1);
	    	
			}
	      }
	  }.start();
	  

				  
	}
	

}
