/*
 * Background service that turns a start trigger, passed in the "Tipo_Arranque" extra, into
 * launching or stopping the main app. A power connection or Bluetooth connection reads settings
 * from a SQLite file on external storage (table AUTORUN_POWER or AUTORUN). If that trigger is
 * enabled, it schedules two delayed launches, one of the Shadow3Activity in another package and
 * one of the dual_start activity. A depart event launches dual_start at once, and a parking event
 * stops the app in the way the background preference selects. The delays t_apro and t_shadow are
 * static and rewritten by each settings read, so they carry over between service instances in the
 * same process.
 */
package tsi.apro.alertpro4android;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class autorun_service extends Service
{

	private static final String LOG_TAG = "DUALSERVICE";
	public static final String ARRANCO_BT = "android.bluetooth.device.action.ACL_CONNECTED";
	public static final String ARRANCO_POWER = "android.intent.action.ACTION_POWER_CONNECTED";
	public static final String CONFIG = "Configuracion";
	public static final String TAG = "autorun_service-->";
	/**
	 * Database file shared by every settings read; each read closes and reopens it through UserDB.
	 */
	private File usuarioDB = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/apro4and/User.and");
	private SQLiteDatabase UserDB = null;
	/**
	 * Only Comprobar_Registro_Autorun uses this field; the other methods declare a local cursor of
	 * the same name that hides it.
	 */
	private Cursor GridCursor = null;
	/**
	 * Space-separated names of the enabled Bluetooth devices, built by Actualizar_Autorun and
	 * tested by Start_BT.
	 */
	private String Autorun;
	private boolean Debug = false;
	/**
	 * When true, the Shadow3 activity is also scheduled; nothing shown sets it to false.
	 */
	private boolean Start_Antenna = true;
	private SharedPreferences prefs;
	/**
	 * Delays in milliseconds passed to Timer.schedule, kept until a table row replaces them; for
	 * example T=5 in AUTORUN_POWER gives t_apro 5000 and t_shadow 25000.
	 */
	private static int t_shadow = 7;
	private static int t_apro = 20;
	/**
	 * Escribir_Log writes only when this is 1, and nothing shown changes it.
	 */
	private static short ErrorLog = 0;
	
	// ANAGG - DRIVE
	public static final String FENRONOR_DEPART = "fenronor.pd.service.intent.DEPART_EVENT";
	public static final String FENRONOR_PARKING= "fenronor.pd.service.intent.PARKING_EVENT";
	public static final String FENRONOR_DRIVING= "fenronor.pd.service.intent.DRIVING_EVENT";
  	/**
  	 * One slot per AUTORUN row in cursor order, filled by Actualizar_Autorun; a thirteenth or
  	 * later row still advances the counter but fills no slot.
  	 */
  	String device1 = null;
  	String device2 = null;
  	String device3 = null;
  	String device4 = null;
  	String device5 = null;
  	String device6 = null;
  	String device7 = null;
  	String device8 = null;
  	String device9 = null;
  	String device10 = null;
  	String device11 = null;
  	String device12 = null;
  	Boolean enabled1 = false;
  	Boolean enabled2 = false;
  	Boolean enabled3 = false;
  	Boolean enabled4 = false;
  	Boolean enabled5 = false;
  	Boolean enabled6 = false;
  	Boolean enabled7 = false;
  	Boolean enabled8 = false;
  	Boolean enabled9 = false;
  	Boolean enabled10 = false;
  	Boolean enabled11 = false;
  	Boolean enabled12 = false;

  	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		// A sticky restart can bring a null intent, which carries no trigger, so the service just
		// stops.
		if (intent == null) {stopSelf(); return START_STICKY;}
		Bundle bundle = intent.getExtras();
		// Para_AlertPro needs prefs to choose between foreground and background stopping.
		prefs = PreferenceManager.getDefaultSharedPreferences(this); 
		open_DDBB();
		
		// A trigger that matches none of these branches leaves the service running, because only
		// the branches call stopSelf; the power and Bluetooth handlers call it themselves.
		if (bundle.getString("Tipo_Arranque").equals(ARRANCO_POWER))
		{
			if (Debug) Log.e("autorun_service-->","android.intent.action.ACTION_POWER_CONNECTED->"+bundle.getString("Tipo_Arranque"));
			Start_Power();
		}
		else if (bundle.getString("Tipo_Arranque").equals(ARRANCO_BT))
		{
			if (Debug) Log.e("autorun_service-->","android.bluetooth.device.action.ACL_CONNECTED->"+bundle.getString("Tipo_Arranque"));
			// The "BT" extra is the device name that Start_BT looks for in Autorun.
			Start_BT(bundle.getString("BT"));
		}
		else if (bundle.getString("Tipo_Arranque").equals(autorun_service.FENRONOR_DEPART))
		{
			if (Debug) Log.e("autorun_service-->","fenronor.pd.service.intent.DEPART_EVENT->"+bundle.getString("Tipo_Arranque"));
			Arranca_AlertPro();
			// Nothing is pending after the launch, so the service can end.
			stopSelf();
		}
		else if (bundle.getString("Tipo_Arranque").equals(autorun_service.FENRONOR_PARKING))
		{
			if (Debug) Log.e("autorun_service-->","fenronor.pd.service.intent.PARKING_EVENT->"+bundle.getString("Tipo_Arranque"));
			Para_AlertPro();
			stopSelf();
		}
		
		return START_STICKY;
	}
	
	//DEPURACION LOG!
	private void Escribir_Log(String Proc, String Err){
		// Opens the file in append mode, writes one timestamped line and closes it, so each call
		// stands alone; any write error is ignored.
		if(ErrorLog==1){
    		String path =  Environment.getExternalStorageDirectory().getAbsolutePath()+"/apro4and/ErrorLog.txt";
    		Calendar cal = Calendar.getInstance();
    		Date currentTime = cal.getTime();
    		try {
        		BufferedWriter out = new BufferedWriter(new FileWriter(path,true));
    			out.write("--> " + currentTime.toString() + " Proc: "+Proc +": " +Err +"\n");
    			out.close();
    		} catch (Exception e) {}	
    	}
	}
	
	/**
	 * On failure it shows the notinstalled toast and leaves UserDB null; the settings readers open
	 * the file again in any case.
	 */
	private void open_DDBB(){
		try {
			UserDB = SQLiteDatabase.openOrCreateDatabase(usuarioDB, null);
		}catch (Exception e){
			Toast.makeText(this, R.string.notinstalled, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Each task runs on a Timer thread and posts to a Handler made here, so startActivity runs on
	 * the thread that called this method. The Shadow3 launch waits t_shadow and the app launch
	 * waits t_apro. The delays are the values Actualizar_Autorun_Power has just read.
	 */
	private void Start_Power(){
		if(Actualizar_Autorun_Power()){
			try{
				if (Start_Antenna){
					// The Handler binds to the looper of the calling thread, which here is the one
					// handling onStartCommand.
					final Handler handlerShadow = new Handler();  
					Timer tShadow = new Timer();
					tShadow.schedule(new TimerTask(){
						@Override
						public void run()
						{
							handlerShadow.post(new Runnable(){
								@Override
								public void run()
								{
									if(Debug)Log.e("autorun_service-->","Arrancando Shadow (3)");
									Arranca_Antena_Shadow3();
								}
							});
						}
					},t_shadow );
				}
			}catch (Exception e){if(Debug)Log.e("autorun_service-->","Arrancando Shadow Error->"+e.getMessage());}
			
			if(Debug)Log.e("autorun_service-->","Start_Power Arranca_AlertPro en ->"+String.valueOf(t_shadow)+" - "+String.valueOf(t_apro));
			try{
				final Handler handler = new Handler();
				Timer tApro = new Timer();
				tApro.schedule(new TimerTask(){
					@Override
					public void run()
					{
						handler.post(new Runnable(){
							@Override
							public void run()
							{
								Arranca_AlertPro();
							}
						});
					}
				},t_apro );
			}catch (Exception e){if(Debug)Log.e("autorun_service-->","Arrancando Alert pro Error->"+e.getMessage());}
	    }
		// Called whether or not autorun is enabled, right after the timers are scheduled.
		stopSelf();
	}
	
	/**
	 * Returns true only when the first row's ACTIVO is something other than "N". An empty table
	 * keeps the default "N" and returns false. A failed query is taken as a missing table: the
	 * table is created and the method returns false.
	 */
	private Boolean Actualizar_Autorun_Power(){
		String Valor = "N";
		
		try {  		
			// Releases the handle opened earlier before reopening; if UserDB is null the exception
			// is swallowed.
			UserDB.close();
		}catch (Exception e){}
		UserDB = SQLiteDatabase.openOrCreateDatabase(usuarioDB, null);
	 	
	 	String SQLString = "SELECT ACTIVO, T FROM AUTORUN_POWER";
		// COMPROBAMOS QUE EXITE LA TABLA AUTORUN
	 	try 
		{
	 		Cursor GridCursor = UserDB.rawQuery(SQLString, null);
	 		if( GridCursor.getCount() != 0 ){
	 			GridCursor.moveToFirst();
	 			Valor = GridCursor.getString(0);
	 			// T is stored in seconds, and the Shadow3 launch is placed 20 seconds after the
	 			// app; T=3 gives 3000 and 23000.
	 			t_apro = GridCursor.getInt(1)*1000;
	 			t_shadow = t_apro + 20000;
	 		}
		}
		catch (Exception e)
		{
			Crear_Tabla_Power();
		}
		
		if (Valor.equals("N"))
		{
			return false;
		}
		else return true;
	}
	
	/**
	 * The intent names a class in another package explicitly, and NEW_TASK is needed because it
	 * starts from a service, which has no task of its own. A launch failure is ignored silently.
	 */
	private void Arranca_Antena_Shadow3(){
		Intent i = new Intent();
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		i.setClassName("tsi.apro.merlinbt", "tsi.apro.merlinbt.Shadow3Activity");
		if (Debug)Log.e("autorun_service-->","tsi.apro.merlinbt.Shadow3Activity->Arrancalo Carlos");
		try
		{
			startActivity(i);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Uses the same flags as the Shadow3 launch, but a failure shows a toast.
	 */
	private void Arranca_AlertPro(){
		Intent i = new Intent();
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		i.setClassName("tsi.apro.alertpro4android", "tsi.apro.alertpro4android.dual_start");
		try
		{
			startActivity(i);
		}
		catch (Exception e)
		{
			Toast.makeText(this, "Alert Pro is not installed!", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Any receiver must listen for this action string; dual_start declares the same value.
	 */
	final static String MY_ACTION_CLOSE = "CERRAR_APP";
	private void Para_AlertPro(){
		//2 plano?
		if (!prefs.getBoolean("config_iniciales_background", false)){
			Escribir_Log("Para_AlertPro()->", "Para Apro en 1 plano");
			//1 Plano
			Intent intento = new Intent();
			intento.setAction(MY_ACTION_CLOSE);
			intento.putExtra(MY_ACTION_CLOSE, "OK");	
			if (Debug)Log.e("autorun_service-->", "Apro Corre");
			try
			{
				sendBroadcast(intento);
			}
			catch (Exception e)
			{
				if (Debug)Log.e("DESCARGADO-->", e.getMessage());
			}
		}else{
			Escribir_Log("Para_AlertPro()->", "Para Apro en 2 plano");
			//2 Plano
			Intent i = new Intent();
			i.setClassName("tsi.apro.alertpro4android", "tsi.apro.alertpro4android.Aproservice");
			// stopService returns false when the service was not running, which is logged only in
			// debug mode.
			if (!stopService (i) && Debug)
				Log.e("autorun_service-->","Error when stopping service.");
		}
	}
	
	/**
	 * Makes sure AUTORUN_POWER exists and ends with one row. A row is inserted only when
	 * Comprobar_Registro_Autorun returns "ok", meaning the table has no rows; the new row takes
	 * ACTIVO 'N' and the column default T of 3. Every error is swallowed.
	 */
	private void Crear_Tabla_Power(){
		try {  		
			UserDB.close();
		}catch (Exception e){}
		
		try 
		{
			// The close above leaves the handle closed, so in practice this always reopens it.
			if (UserDB == null || !UserDB.isOpen()) {UserDB = SQLiteDatabase.openOrCreateDatabase(usuarioDB, null);}

			String SQLString = "CREATE TABLE IF NOT EXISTS AUTORUN_POWER (ACTIVO VARCHAR(1) DEFAULT 'N', T INTEGER DEFAULT 3)";
			UserDB.execSQL(SQLString);
			if(Comprobar_Registro_Autorun().equals("ok")){
				// Complemto el registro insertando los demas datos
				SQLString = "INSERT OR REPLACE INTO AUTORUN_POWER (ACTIVO) VALUES ('N')";
		 		if (Debug)Log.e("autorun_service-->","Crear Tabla Usuarios");
			  	UserDB.beginTransaction();
				try 
				{
					UserDB.execSQL(SQLString);
					UserDB.setTransactionSuccessful();
				}
				finally 
				{
					UserDB.endTransaction();
				}
			}
		}catch (Exception e){}
	}
	
	/**
	 * Collapses the table to one row: it reads the values of the first row, deletes every row and
	 * inserts those values again. The delete and the insert run in separate transactions, so a
	 * failure between them leaves the table empty.
	 */
	private void Limpiar_Registro_Autorun(){
		if (UserDB == null) {UserDB = SQLiteDatabase.openOrCreateDatabase(usuarioDB, null);}
		String SQLString = "SELECT * FROM AUTORUN_POWER LIMIT 1";
		Cursor GridCursor = UserDB.rawQuery(SQLString, null);		  	  
		GridCursor.moveToFirst();
	
		String Activo, Tiempo;
		
		Activo = GridCursor.getString(0);
		Tiempo = GridCursor.getString(1);
		GridCursor.close();
		
		// Lo borro todo
		SQLString = "DELETE FROM AUTORUN_POWER";
  	  	UserDB.beginTransaction();
		try 
		{
			UserDB.execSQL(SQLString);
			UserDB.setTransactionSuccessful();
		}
		finally 
		{
			UserDB.endTransaction();
			if(Debug)Log.e("autorun_service-->","AUTORUN_POWER TBL BORRADA");
		}
		
		// Recupero el registro
		SQLString = "INSERT OR REPLACE INTO AUTORUN_POWER (ACTIVO, T) VALUES (?, ?)";
  		if (Debug)Log.e("autorun_service-->","Inserto un registro-> "+SQLString);
	  	UserDB.beginTransaction();
  	  	//Hago realmente el guardado
  		try 
	  	{
	  		// Bound arguments reinsert the saved ACTIVO and T text exactly as they were read.
	  		UserDB.execSQL(SQLString, new Object[]{Activo, Tiempo});
	  		UserDB.setTransactionSuccessful();
	  	}
	  	finally 
	  	{
	  		UserDB.endTransaction();
	  	}
	}
	
	/**
	 * Returns "ok" when the table is empty or when the count query fails, and "n" when it holds
	 * one or more rows. With more than one row it also trims the table down to one.
	 */
	private String Comprobar_Registro_Autorun(){
		String si = "ok";
		try
	  	{
	  		String SQLString = "SELECT COUNT(*) FROM AUTORUN_POWER";
	  		
	  		// Uses the field cursor rather than a local one.
	  		GridCursor = UserDB.rawQuery(SQLString, null);
	  		GridCursor.moveToFirst();
	  		
	  		int count = GridCursor.getInt(0);
	  		
	  		if (Debug)Log.e("autorun_service-->","Crear_Tabla_aUTORUN->"+ String.valueOf(GridCursor.getCount()));
	  		
	  		if (count == 1){
	  			//Ya hay registro
	  			si = "n";
	  		}else if (count == 0){
	  			// Compruebo que esta creada la tabla pero sin registro
	  			si = "ok";
	  		}else if (count >1){
	  			// Limpio la tabla conservando un registro
	  			si = "n";
	  			Limpiar_Registro_Autorun();
	  		}
	  	}
	  	catch(Exception e){}
		return si;
	}
	
///// A PARTIR DE AQUI ES BLUETOOTH	
  	private void Start_BT(String Device)
  	{
  		// Debemos arrancar los otros servicios?
  		if (Debug)Log.e("autorun_service-->","Start_BT");
  		Actualizar_Autorun();
  		// This is a substring test against the space-joined list, so with Autorun " HF1 HF2" the
  		// device "HF2" matches, and so would "HF".
  		if (Autorun.contains(Device))
  		{
  			// Here the Shadow3 activity waits t_apro and the app waits t_shadow, which is the
  			// reverse of Start_Power.
  			if (Start_Antenna){
  				final Handler handler = new Handler();
  			  	Timer tApro = new Timer();
  			  	tApro.schedule(new TimerTask(){
  			  		@Override
  			  		public void run()
  			  		{
  			  			handler.post(new Runnable(){
  			  				@Override
  			  				public void run()
  			  				{
  			  					Arranca_Antena_Shadow3();
  			  				}
  			  			});
  			  		}
  			  	},t_apro );          
  			}
  			final Handler handler1 = new Handler();
  		  	Timer tShadow = new Timer();
  		  	tShadow.schedule(new TimerTask(){
  		  		@Override
  		  		public void run()
  		  		{
  		  			handler1.post(new Runnable(){
  		  				@Override
  		  				public void run()
  		  				{
  		  					Arranca_AlertPro();
  		  				}
  		  			});
  		  		}
  		  	},t_shadow );
  		}
  		stopSelf();
  	}
	

  	/**
  	 * Rebuilds Autorun and the twelve device slots from AUTORUN. Each enabled row overwrites
  	 * t_apro and t_shadow, so the last enabled row decides the delays. For example, an enabled
  	 * third row with T=4 gives 4000 and 14000.
  	 */
  	private void Actualizar_Autorun(){
  		
  	  	try {  		
  	  		UserDB.close();
  	  	}catch (Exception e){}
  		
  	  	UserDB = SQLiteDatabase.openOrCreateDatabase(usuarioDB, null);
  	  	String SQLString = "SELECT DEVICE, ACTIVO, T FROM AUTORUN";
  	  	Cursor GridCursor;
  	  	Autorun = "";
  	  	// Slot counter, starting at 1, that matches the numbered device and enabled fields.
  	  	int i = 1; // Recorro los 12 posibles  BTs.
  	  	
  	  	try {
  	  		GridCursor = UserDB.rawQuery(SQLString, null);
  	  	}catch (Exception e){return;}
  	  	
  	  	if( GridCursor.getCount() == 0 )
	    {
  	  		//no Hay registro BT Object
	    }
	    else
	    {
	    	GridCursor.moveToFirst();
	    	do{
	    		if (i==1){
	    			device1 = GridCursor.getString(0);
	    			if (GridCursor.getInt(1)==0){
	    				enabled1 = false;
	    			}else {
	    				enabled1=true;
	    				Autorun = Autorun + " " + GridCursor.getString(0);
		    			t_apro = GridCursor.getInt(2)*1000;
		    			t_shadow = t_apro + 10000;
	    			}
	    		}
	    		if (i==2){
	    			device2 = GridCursor.getString(0);
	    			if (GridCursor.getInt(1)==0){
	    				enabled2 = false;
	    			}else {
	    				enabled2=true;
	    				Autorun = Autorun + " " + GridCursor.getString(0);
		    			t_apro = GridCursor.getInt(2)*1000;
		    			t_shadow = t_apro + 10000;
	    			}
	    		}
	    		if (i==3){
	    			device3 = GridCursor.getString(0);
	    			if (GridCursor.getInt(1)==0){
	    				enabled3 = false;
	    			}else {
	    				enabled3=true;
	    				Autorun = Autorun + " " + GridCursor.getString(0);
		    			t_apro = GridCursor.getInt(2)*1000;
		    			t_shadow = t_apro + 10000;
	    			}
	    		}
	    		if (i==4){
	    			device4 = GridCursor.getString(0);
	    			if (GridCursor.getInt(1)==0){
	    				enabled4 = false;
	    			}else {
	    				enabled4=true;
	    				Autorun = Autorun + " " + GridCursor.getString(0);
		    			t_apro = GridCursor.getInt(2)*1000;
		    			t_shadow = t_apro + 10000;
	    			}
	    		}
	    		if (i==5){
	    			device5 = GridCursor.getString(0);
	    			if (GridCursor.getInt(1)==0){
	    				enabled5 = false;
	    			}else {
	    				enabled5=true;
	    				Autorun = Autorun + " " + GridCursor.getString(0);
		    			t_apro = GridCursor.getInt(2)*1000;
		    			t_shadow = t_apro + 10000;
	    			}
	    		}
	    		if (i==6){
	    			device6 = GridCursor.getString(0);
	    			if (GridCursor.getInt(1)==0){
	    				enabled6 = false;
	    			}else {
	    				enabled6=true;
	    				Autorun = Autorun + " " + GridCursor.getString(0);
		    			t_apro = GridCursor.getInt(2)*1000;
		    			t_shadow = t_apro + 10000;
	    			}
	    		}
	    		if (i==7){
	    			device7 = GridCursor.getString(0);
	    			if (GridCursor.getInt(1)==0){
	    				enabled7 = false;
	    			}else {
	    				enabled7=true;
	    				Autorun = Autorun + " " + GridCursor.getString(0);
		    			t_apro = GridCursor.getInt(2)*1000;
		    			t_shadow = t_apro + 10000;
	    			}
	    		}
	    		if (i==8){
	    			device8 = GridCursor.getString(0);
	    			if (GridCursor.getInt(1)==0){
	    				enabled8 = false;
	    			}else {
	    				enabled8=true;
	    				Autorun = Autorun + " " + GridCursor.getString(0);
		    			t_apro = GridCursor.getInt(2)*1000;
		    			t_shadow = t_apro + 10000;
	    			}
	    		}
	    		if (i==9){
	    			device9 = GridCursor.getString(0);
	    			if (GridCursor.getInt(1)==0){
	    				enabled9 = false;
	    			}else {
	    				enabled9=true;
	    				Autorun = Autorun + " " + GridCursor.getString(0);
		    			t_apro = GridCursor.getInt(2)*1000;
		    			t_shadow = t_apro + 10000;
	    			}
	    		}
	    		if (i==10){
	    			device10 = GridCursor.getString(0);
	    			if (GridCursor.getInt(1)==0){
	    				enabled10 = false;
	    			}else {
	    				enabled10=true;
	    				Autorun = Autorun + " " + GridCursor.getString(0);
		    			t_apro = GridCursor.getInt(2)*1000;
		    			t_shadow = t_apro + 10000;
	    			}
	    		}
	    		if (i==11){
	    			device11 = GridCursor.getString(0);
	    			if (GridCursor.getInt(1)==0){
	    				enabled11 = false;
	    			}else {
	    				enabled11=true;
	    				Autorun = Autorun + " " + GridCursor.getString(0);
		    			// T=10 in row eleven gives t_apro 11000 and t_shadow 22000.
		    			t_apro = GridCursor.getInt(2)*1100; //para q no arranquen al mismo tiempo, +10%
		    			t_shadow = t_apro + 11000;
	    			}
	    		}
	    		if (i==12){
	    			device12 = GridCursor.getString(0);
	    			if (GridCursor.getInt(1)==0){
	    				enabled12 = false;
	    			}else {
	    				enabled12=true;
	    				Autorun = Autorun + " " + GridCursor.getString(0);
		    			// T=10 in row twelve gives t_apro 12000 and t_shadow 24000.
		    			t_apro = GridCursor.getInt(2)*1200; //para q no arranquen al mismo tiempo, +20%
		    			t_shadow = t_apro + 12000;
	    			}
	    		}
	    		i = i + 1; // Next BT
	    	}while (GridCursor.moveToNext());
	    }
  	  	
  	  	GridCursor.close();
	    // Shows the enabled names, or just the prefix when none are enabled.
	    Toast.makeText(getBaseContext(),"HandsFree: "+Autorun, Toast.LENGTH_LONG).show();
  	}
  	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (Debug)Log.d(LOG_TAG, "onDestroy");
	}		
}
