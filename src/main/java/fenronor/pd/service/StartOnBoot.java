/*
 * When a broadcast arrives, starts MobilityService with the string extra "Boot" set to "true". It
 * skips this only when the "SERVICE_STATE" preferences hold mServiceStopped = true; a missing key
 * counts as not stopped.
 */
package fenronor.pd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class StartOnBoot extends BroadcastReceiver {
	
	public void onReceive(Context context, Intent intent) {
		
		boolean isStopped = false;
        SharedPreferences serviceStatePrefs = context.getSharedPreferences("SERVICE_STATE",Context.MODE_PRIVATE);
        isStopped= serviceStatePrefs.getBoolean("mServiceStopped", false);
      
		if(!isStopped)
		{
	        Intent i = new Intent();
	        
	        i.setAction("fenronor.pd.service.MobilityService");
	        i.setClassName(context.getPackageName(), "fenronor.pd.service.MobilityService");
	        i.putExtra("Boot", "true");
	        context.startService(i);
		}
		
    }
}
