/*
 * Reacts to depart and parking broadcasts by logging their location extras and starting
 * autorun_service, passing the triggering action in the Tipo_Arranque extra. Parking events also
 * save the latest position, accuracy and duration to the private Configuracion preferences. Every
 * received action is passed to Escribir_Log first, which appends to a file only when ErrorLog is
 * 1.
 */
package tsi.apro.alertpro4android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.Date;

public class LocationReceiver extends BroadcastReceiver
{
	public static final String TAG = "FENRONOR Location receiver->";
	public static final String CONFIG = "Configuracion";
	public static final String FENRONOR_DRIVING = "fenronor.pd.service.intent.DRIVING_EVENT";
	public static final String FENRONOR_PARKING = "fenronor.pd.service.intent.PARKING_EVENT";
	public static final String FENRONOR_DEPART = "fenronor.pd.service.intent.DEPART_EVENT";
	/**
	 * Switch for Escribir_Log; only the value 1 enables file writes.
	 */
	private static short ErrorLog = 0;	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Escribir_Log("", intent.getAction().toString());
		if(FENRONOR_DEPART.equals(intent.getAction()))
		{
			// Missing keys read as zero, so a depart event without location extras logs "0.0 - 0.0
			// - 0.0 - 0"; the service starts whether or not a bundle exists.
			Bundle bundle = intent.getExtras();
			if(bundle != null)
			{
				double Lat = bundle.getDouble("Lat");
				double Long = bundle.getDouble("Long");
				float Accuracy = bundle.getFloat("Accuracy");
				long Duration = bundle.getLong("Duration");
				Escribir_Log("Depart->",String.valueOf(Lat) + " - " + String.valueOf(Long) + " - " + String.valueOf(Accuracy) + " - " + String.valueOf(Duration));				
			}

			//Inicio autorun_service
			Intent i = new Intent();
			i.setClassName("tsi.apro.alertpro4android", "tsi.apro.alertpro4android.autorun_service");
			Log.e(TAG,intent.getAction());
			i.putExtra("BT", "---");
			i.putExtra("Tipo_Arranque", FENRONOR_DEPART);
			context.startService(i);			
		}

		if(FENRONOR_PARKING.equals(intent.getAction()))
		{
			Bundle bundle = intent.getExtras();
			if(bundle != null)
			{
				double Lat = bundle.getDouble("Lat");
				double Long = bundle.getDouble("Long");
				float Accuracy = bundle.getFloat("Accuracy");
				long Duration = bundle.getLong("Duration");
				Escribir_Log("Parking->",String.valueOf(Lat) + " - " + String.valueOf(Long) + " - " + String.valueOf(Accuracy) + " - " + String.valueOf(Duration));				

			    SharedPreferences settings = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
			    SharedPreferences.Editor editor = settings.edit();

			    try
			    {
			    	// Latitude and longitude are narrowed to float, which keeps about seven
			    	// significant digits, so 40.4167754 is stored as roughly 40.416775.
			    	editor.putFloat("PARKING_EVENT_LAT", (float)bundle.getDouble("Lat"));
			    	editor.putFloat("PARKING_EVENT_LONG", (float)bundle.getDouble("Long"));
			    	editor.putFloat("PARKING_EVENT_ACCURACY", bundle.getFloat("Accuracy"));	
			    	editor.putLong("PARKING_EVENT_DURATION", bundle.getLong("Duration"));	
			    	// commit writes synchronously, so the values are saved before autorun_service
			    	// is started below.
			    	editor.commit();	
			    }
			    catch (Exception e)
			    {
					// A failure while saving is only logged, and the service is still started.
					Escribir_Log("Error al grabar datos->", String.valueOf(Lat) + " - " + String.valueOf(Long) + " - " + String.valueOf(Accuracy) + " - " + String.valueOf(Duration));					    	
			    }
			}
			//Inicio autorun_service
			Intent i = new Intent();
			i.setClassName("tsi.apro.alertpro4android", "tsi.apro.alertpro4android.autorun_service");
			Log.e(TAG,intent.getAction());
			i.putExtra("BT", "---");
			// Same extras as the depart branch, except that Tipo_Arranque names the parking
			// action.
			i.putExtra("Tipo_Arranque", FENRONOR_PARKING);
			context.startService(i);			
		}
	}
	//***************************************************************
	//* Permito la escritura de mensajes de Error en la SDCARD				*
	//***************************************************************
	private void Escribir_Log(String Proc, String Err)
	{
		if(ErrorLog==1)
		{
		   	// Appends one line per call to ErrorLog.txt in the apro4and folder of external
		   	// storage: the timestamp, then Proc and Err. Any write error is ignored.
		   	String destination = Environment.getExternalStorageDirectory().getAbsolutePath() + "/apro4and/" + "ErrorLog.txt";
		   	 Calendar c = Calendar.getInstance(); 
		   	 Date d = c.getTime();
		   	 
		   		try
		   		{
		   			FileWriter fstream = new FileWriter(destination,true);
		   			BufferedWriter out = new BufferedWriter(fstream);
		   			out.write("--> " + d.toString() + " Proc: " + Proc + ": " + Err + "\n");
		   			//Close the output stream
		   			out.close();
		   			
		   		}
		   		catch (Exception e)
		   		{
		   		  
		   		}
		}
	}	
}
