/*
 * Starts autorun_service when the charger is plugged in or a Bluetooth link connects, telling it
 * which event triggered the start and, for Bluetooth, the device name.
 */
package tsi.apro.alertpro4android;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 *  Arranca autorun_service al conectar la alimentacion o un dispositivo Bluetooth.
 */
public class autorun extends BroadcastReceiver{

    public static final String TAG = "autorun.java -->";    
    public static final String ARRANCO_POWER = "android.intent.action.ACTION_POWER_CONNECTED";
    public static final String ARRANCO_BT = BluetoothDevice.ACTION_ACL_CONNECTED;
        
    @Override
    public void onReceive(Context context, Intent intent) {  
  		Intent servicio = new Intent();  		
  		// Explicit component by package and class name, so no intent filter is needed to reach the
  		// service.
  		servicio.setClassName("tsi.apro.alertpro4android", "tsi.apro.alertpro4android.autorun_service");
    	    	
    	if (ARRANCO_POWER.equals(intent.getAction())) {    		
    		Log.e(TAG, ARRANCO_POWER);    		    		
    		// No device on a power start, so BT carries "---".
    		servicio.putExtra("BT", "---");
    		servicio.putExtra("Tipo_Arranque", ARRANCO_POWER); 	
    		context.startService(servicio);
    		
    	} else if (ARRANCO_BT.equals(intent.getAction())){ 
    			Log.e(TAG, ARRANCO_BT);
    			BluetoothDevice device= intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);   
    			// getName can return null; that null is passed on as the BT extra.
    			servicio.putExtra("BT", device.getName());
	    		servicio.putExtra("Tipo_Arranque", ARRANCO_BT); 	    		
	    		context.startService(servicio);    			
    	}    			    			        	
   }
 }
