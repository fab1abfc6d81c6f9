package fenronor.pd.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of the home screen shortcut that StartActivity installs: asks MobilityService to
 * navigate to the parked car (or to show NoParkingMessage) and finishes.
 */
public class NavigateToCar extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent svcIntent = new Intent("fenronor.pd.service.NAVIGATE_TO_CAR");
		svcIntent.setClassName(getPackageName(), "fenronor.pd.service.MobilityService");
		startService(svcIntent);
		finish();
	}
}
