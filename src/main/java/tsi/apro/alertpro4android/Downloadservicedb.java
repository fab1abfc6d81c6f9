/*
 * Downloads a database file through the system DownloadManager into the apro4and folder on
 * external storage, deleting any existing copy first, and reports the result in a status-bar
 * notification. onStartCommand registers a completion receiver and then starts the download
 * through Download_DB. Download_DB sets the DownloadManager handle and the enqueue id that the
 * receiver later reads. On success the receiver sends a delayed DESCARGAR_DB broadcast, posts a
 * notification and stops the service. In onDestroy, the rows of the user database are copied into
 * the downloaded system database, and their heading and limit values are encrypted.
 */
package tsi.apro.alertpro4android;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.EvvaLio.CryptoBase64;
import com.EvvaLio.CryptoTripleDES;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;



public class Downloadservicedb extends Service {

	private DownloadManager dm;
	/**
	 * Id returned by DownloadManager.enqueue. The receiver filters its query by this value, not by
	 * the id in the broadcast, so only this service's latest request is checked.
	 */
	private long enqueue;
	private BroadcastReceiver receiver;

	private static final int APP_ID = 2220;

	private NotificationManager mManager;
	/**
	 * Base for the two passwords given to Encryptit. The heading column uses ED*3+17 and the limit
	 * column uses ED*3+5.
	 */
	private static int ED = 142376;
	/**
	 * Action of the broadcast sent by Avisar_Descargada after a successful download. It carries
	 * the extra DESCARGADO=OK.
	 */
	final static String MY_ACTION = "DESCARGAR_DB";
	final static String TAG = "DownloadServiceDB";
	/**
	 * Both handles are opened in TraspasarDatosUsuario. UserDB is reused while it is still open.
	 */
	private SQLiteDatabase SystemDB = null;
	private SQLiteDatabase UserDB = null;
	
	private File ficheroDB = null;
	private File usuarioDB = null;
	
    /**
     * Both paths are resolved once, against the external storage root. System.tsi is the download
     * target and the table that rows are copied into, and User.and is the source of the user rows.
     */
    public Downloadservicedb() {
    	ficheroDB = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/apro4and/System.tsi");
    	usuarioDB = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/apro4and/User.and");
    }
    
	public IBinder onBind(Intent intent) {
		return null; 
		}  
	    	
		public void onCreate() { 
		}

	@Override
    public void onDestroy() {
		// The receiver is unregistered before the merge, so no completion event can arrive during
		// the copy. Any exception from the merge is only logged.
		unregisterReceiver(receiver);
		try{TraspasarDatosUsuario();}catch(Exception ex){Log.e(TAG,""+ex.getMessage());}
    }
    
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	mManager  = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    	Log.e("Download DB->>","HOlaaaaaa descarga");
		// Each start command builds a new receiver and keeps it in the single field that onDestroy
		// unregisters.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent received) {
				String action = received.getAction();

				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE
						.equals(action)) {
					long downloadId = received.getLongExtra(
							DownloadManager.EXTRA_DOWNLOAD_ID, 0);
					DownloadManager.Query query = new DownloadManager.Query();
					// The query only covers the request this service enqueued. If that row is
					// gone, moveToFirst returns false and the event is ignored.
					query.setFilterById(enqueue);
					Cursor c = dm.query(query);
					if (c.moveToFirst()) {
			            Log.e(getClass().getName(), "COLUMN_ID: " +
			                  c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
			            Log.e(getClass().getName(), "COLUMN_BYTES_DOWNLOADED_SO_FAR: " +
			                  c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
			            Log.e(getClass().getName(), "COLUMN_LAST_MODIFIED_TIMESTAMP: " +
			                  c.getLong(c.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)));
			            Log.e(getClass().getName(), "COLUMN_LOCAL_URI: " +
			                  c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
			            Log.e(getClass().getName(), "COLUMN_STATUS: " +
			                  c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)));
			            Log.e(getClass().getName(), "COLUMN_REASON: " +
			                  c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));

						int columnIndex = c
								.getColumnIndex(DownloadManager.COLUMN_STATUS);
						// On success the service broadcasts after a delay, posts the completion
						// text in mode 0, and stops. Stopping leads to onDestroy, which runs the
						// merge. Any other status posts the error text in mode 1, and the service
						// keeps running.
						if (DownloadManager.STATUS_SUCCESSFUL == c
								.getInt(columnIndex)) {
							String uriString = c
									.getString(c
											.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
							Log.e("Download DB(2)->>",uriString);
							Avisar_Descargada();
							Enviar_Notificacion_Actualizacion(getString(R.string.notify_descarga_completa), 0);
							stopSelf();
						}else{
							Log.e("Download DB(4)->>","Fallo descarga");
							Enviar_Notificacion_Actualizacion(getString(R.string.notify_descarga_error), 1);
						}
					}
				}
			}
		};
		registerReceiver(
				receiver,
				new IntentFilter(
						DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		// An existing System.tsi is deleted before the download starts. If the delete fails,
		// nothing is enqueued, the error text is posted in mode 0, and the service stops.
		if (isFileExists("/apro4and/System.tsi")){
			Log.e("Download DB(5)->>","Existe fichero");
			if(isDeletedFile("/apro4and/System.tsi")){
				Log.e("Download DB(6)->>","FICHERO BORRADO");
				Download_DB();
				
			}else{
				Log.e("Download DB(7)->>","NO SE PUDO BORRAR EL FICHERO");
				Enviar_Notificacion_Actualizacion(getString(R.string.notify_descarga_error), 0);
				stopSelf();
			}
		}else{
			Download_DB();
		}
    	// START_STICKY asks the system to recreate the service if it is killed. onStartCommand
    	// then runs again, and this method never reads its intent.
    	return START_STICKY;
    }
    
	/**
	 * The path argument must start with a slash because it is appended directly to the external
	 * storage root.
	 */
	private boolean isFileExists(String filename) {
		File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+filename);
		boolean success = false;
		if (folder.exists()) {success = true;}
		return success;
	}
	
	private boolean isDeletedFile(String filename){
		File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+filename);
		// File.delete returns false both when the file is absent and when it cannot be removed.
		return folder.delete();
	}
	
	private void Download_DB(){
		
		dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse("http://www.radarapp.example/updates/System.an1"));
		Log.e("Download DB (1)->>",Environment.getExternalStorageDirectory().getAbsolutePath()+"/apro4and/System.tsi");
		request.setTitle("Alert Pro");
		request.setDescription(getString(R.string.descargandomapa));

		// The destination is the same file that ficheroDB points at, so TraspasarDatosUsuario
		// opens exactly what was downloaded.
		Uri Destination = Uri.fromFile(new File(
				Environment.getExternalStorageDirectory().getAbsolutePath()+"/apro4and/System.tsi"));
		request.setDestinationUri(Destination);
		
		// enqueue returns at once. The finished download is reported later through the
		// ACTION_DOWNLOAD_COMPLETE receiver.
		enqueue = dm.enqueue(request);
	}
    
	private void Avisar_Descargada() {
		
		// The Handler binds to the calling thread's looper, which here is the main thread. After
		// the Timer waits 2000 ms, the broadcast is posted back to that thread, and any exception
		// while sending is swallowed.
		Handler handler1 = new Handler();
		Timer t1 = new Timer();
		Log.e("Avisar_Descargada->","Avisar_Descargada()");
		t1.schedule(new TimerTask() {
			             public void run() {
							handler1.post(new Runnable() {
			              
				                  public void run() {
				                	  Intent intento;
									try {
										
										intento = new Intent();
				                        intento.setAction(MY_ACTION);
				                        intento.putExtra("DESCARGADO", "OK");
										Log.e("Avisar_Descargada->","Avisar_Descargada()");
										sendBroadcast(intento);
									} catch (Exception e) {
									}
				                  }
				             });
				          }},2000);
	}
	
	@SuppressWarnings("deprecation")
	private void Enviar_Notificacion_Actualizacion(String datos,int i){
    	
		Intent appIntent;
    	Notification notify;  
    	appIntent = new Intent();      
    	// Tapping the notification brings the apro4android launcher activity to the front.
    	appIntent.setClassName("tsi.apro.alertpro4android", "tsi.apro.alertpro4android.apro4android");
    	appIntent.setAction(Intent.ACTION_MAIN);
    	appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    	appIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

    	if(i==0){
    		notify = new Notification(R.drawable.ic_descarganuevomapa,getString(R.string.app_name),System.currentTimeMillis());  
    		notify.setLatestEventInfo(getBaseContext(),getString(R.string.actualizacionesAlertPro), datos, PendingIntent.getActivity(getBaseContext(), 0,appIntent, Intent.FLAG_ACTIVITY_NEW_TASK));
    		notify.defaults |= Notification.DEFAULT_LIGHTS;
    		notify.defaults |= Notification.DEFAULT_VIBRATE;
    		notify.defaults |= Notification.DEFAULT_SOUND;
    		notify.flags |= Notification.FLAG_AUTO_CANCEL;
    		mManager.notify(2345, notify);  
    	}else if(i==1){
    		notify = new Notification(R.drawable.ic_descarganuevomapa_error,getString(R.string.app_name),System.currentTimeMillis());  
    		notify.setLatestEventInfo(getBaseContext(),getString(R.string.actualizacionesAlertPro), datos, PendingIntent.getActivity(getBaseContext(), 0,appIntent, Intent.FLAG_ACTIVITY_NEW_TASK));
    		notify.defaults |= Notification.DEFAULT_LIGHTS;
    		notify.defaults |= Notification.DEFAULT_VIBRATE;
    		notify.defaults |= Notification.DEFAULT_SOUND;
    		notify.flags |= Notification.FLAG_AUTO_CANCEL;
    		mManager.notify(2345, notify);  
    	}else{
    		notify = new Notification(R.drawable.mi_spinner,getString(R.string.app_name),System.currentTimeMillis());  
    		notify.setLatestEventInfo(getBaseContext(),getString(R.string.actualizacionesAlertPro), datos+" ("+String.valueOf(i)+" %)", PendingIntent.getActivity(getBaseContext(), 0,appIntent, Intent.FLAG_ACTIVITY_NEW_TASK));
    	}
    }
	
	// Copies the user's own points into the downloaded system database
	private void TraspasarDatosUsuario() {
		
		Cursor DatosUsuario = null;
		String SystemString = null;
		String Road = null;
		// Rows come back in ID order. The getString and getInt indexes 0 to 6 below follow this
		// select list, so the two must change together.
		String SQLString = "SELECT LATITUD, LONGITUD, RUMBO, TIPO, LIMITE, FECHA, CARRETERA FROM DATOS_USUARIO ORDER BY ID";
	
		Log.e(TAG, "Traspasar (1)");

	    try {

	    		Log.e(TAG, "Traspasar (1-1)");
	    		
	    		Log.e(TAG, "Traspasar (1-2)");
				// The user database is opened, or created if missing, when there is no handle or
				// the handle is closed. Errors are logged and the method carries on.
				if(UserDB == null){
					Log.e(TAG, "UserDB == NULL");
					UserDB = SQLiteDatabase.openOrCreateDatabase(usuarioDB, null);
		    	}
	    		Log.e(TAG, "Traspasar (1-3)");
		    	if(!UserDB.isOpen()){Log.e(TAG, "!UserDB.isOpen()"); UserDB = SQLiteDatabase.openOrCreateDatabase(usuarioDB, null);}
	    		Log.e(TAG, "Traspasar (1-4)");

	    }catch(Exception e){Log.e(TAG,"(11)---->"+e.getMessage());}
	    try{
	    	// openOrCreateDatabase creates an empty file if System.tsi does not exist.
	    	SystemDB = SQLiteDatabase.openOrCreateDatabase(ficheroDB, null);
	    }catch(Exception e){Log.e(TAG,"(1)---->"+e.getMessage());}

	    
	    Log.e(TAG, "Traspasar (2)");
	   	Log.e(TAG, "Traspasar (2.5): "+SQLString);
	   	UserDB.rawQuery(SQLString, null);
	   	Log.e(TAG, "Traspasar (2.75): "+SQLString);
	   	DatosUsuario = UserDB.rawQuery(SQLString, null);
	   	if (DatosUsuario != null){
	   		Log.e(TAG, "Traspasar (2.85): "+SQLString);
	   	}else{
	   		Log.e(TAG, "Traspasar (2.95): "+SQLString);
	   	}
	   	Log.e(TAG, "Traspasar (3)");
	   	DatosUsuario.moveToFirst();
		// Checking getCount stops the do-while from reading an empty cursor.
		if(DatosUsuario.getCount()!=0){
			do{
				// Every user row becomes a RADARES row with TIPO fixed to '12'. Through INSERT OR
				// REPLACE, a row that conflicts on a unique constraint of that table is replaced.
				SystemString = "INSERT OR REPLACE INTO RADARES (LATITUD, LONGITUD, RUMBO, TIPO, VEL, FECHA, CARRETERA) VALUES (?, ?, ?, '12', ?, ?, ?)";
				Road = DatosUsuario.getString(6);
				// A null road is stored as an empty string.
				if (DatosUsuario.getString(6) == null){Road = "";}
				// RUMBO and LIMITE are encrypted under different passwords, and the limit is read
				// as an integer before it is turned into text.
				Object[] Valores = new Object[] {
						DatosUsuario.getString(0),
						DatosUsuario.getString(1),
						Encryptit(String.valueOf((ED*3+17)),DatosUsuario.getString(2)),
						Encryptit(String.valueOf((ED*3+5)),String.valueOf(DatosUsuario.getInt(4))),
						DatosUsuario.getString(5),
						Road};
				
				Log.e(TAG, SystemString);
				// Rows are skipped without notice when the system database is not open.
				if (SystemDB.isOpen()){
					SystemDB.execSQL(SystemString, Valores);
				}
				
			}while(DatosUsuario.moveToNext());
		}
		
		DatosUsuario.close();

	}
	
	/**
	 * Passes Pass, null and 1 to DeriveKeyFromPassword, encrypts s, and Base64-encodes the result.
	 * A null s is treated as empty, and any exception returns an empty string, which the caller
	 * stores as it is.
	 */
	private String Encryptit(String Pass,String s){
		
		String Codigo="";
		
		CryptoBase64 b64;
		CryptoTripleDES tdes;
		
		if(s == null)s="";
		try {
			b64 = new CryptoBase64();
			tdes = new CryptoTripleDES();
			tdes.DeriveKeyFromPassword(Pass, null, 1);
			tdes.encryptText(s);
			Codigo = b64.encrypt(tdes.getResult());
		}
		catch (Exception e) {
			Codigo="";
		}
		return Codigo;
	}
}
