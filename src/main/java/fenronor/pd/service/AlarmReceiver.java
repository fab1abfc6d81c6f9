package fenronor.pd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Each alarm starts MobilityService again. If it is already running, Android only delivers another
 * start intent to it.
 */
public class AlarmReceiver extends BroadcastReceiver {
	public static final String CUSTOM_INTENT = "fenronor.pd.service.MobilityService";
	private static final String TAG = "FenronorPD";
	
    @Override
	public void onReceive(Context context, Intent intent) {
    	
		// The stored stop flag is read but does not prevent the restart
    	context.getSharedPreferences("SERVICE_STATE", Context.MODE_PRIVATE).getBoolean("mServiceStopped", false);

		Intent it = new Intent();
		it.setAction(CUSTOM_INTENT);

		it.setClassName(context.getPackageName(),
				"fenronor.pd.service.MobilityService");

		context.startService(it);
	
    }
}
