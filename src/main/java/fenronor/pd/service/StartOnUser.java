/*
 * On any received broadcast, starts MobilityService by explicit class name unless "SERVICE_STATE"
 * preferences record mServiceStopped as true. It adds no extras, which is how this start differs
 * from the one at boot.
 */
package fenronor.pd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class StartOnUser extends BroadcastReceiver
{
    public void onReceive(Context context, Intent intent)
    {
		
		boolean isStopped = false;
        SharedPreferences serviceStatePrefs = context.getSharedPreferences("SERVICE_STATE",Context.MODE_PRIVATE);
        isStopped= serviceStatePrefs.getBoolean("mServiceStopped", false);
      
		if(!isStopped)
		{
	        Intent i = new Intent();
	        i.setAction("fenronor.pd.service.MobilityService");
	        i.setClassName(context.getPackageName(), "fenronor.pd.service.MobilityService");
	        context.startService(i);
		}
    	
    }
    
}
