package fenronor.pd.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Turns each activity-recognition result into an explicit ACTIVITY_UPDATE start intent for
 * MobilityService.
 */
public class ActivityRecognitionIntentService extends IntentService {

	public ActivityRecognitionIntentService() {
		super("activity");

	}

	/**
	 * Any type not listed here, and UNKNOWN itself, maps to "unknown".
	 */
	private String getNameFromType(int activityType) {
		String name;

		switch (activityType) {
		case DetectedActivity.IN_VEHICLE:
			name = "in_vehicle";
			break;
		case DetectedActivity.ON_BICYCLE:
			name = "on_bicycle";
			break;
		case DetectedActivity.ON_FOOT:
			name = "on_foot";
			break;
		case DetectedActivity.STILL:
			name = "still";
			break;
		case DetectedActivity.UNKNOWN:
			name = "unknown";
			break;
		case DetectedActivity.TILTING:
			name = "tilting";
			break;
		default:
			name = "unknown";

		}

		return name;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		// Intents that carry no recognition result are only logged and nothing is forwarded.
		if (ActivityRecognitionResult.hasResult(intent)) {

			ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
			
			DetectedActivity mostProbable = result.getMostProbableActivity();
			
			int confidence = mostProbable.getConfidence();
			int type = mostProbable.getType();
			String activityName = getNameFromType(type);
	
			// All five confidences are forwarded whichever activity is most probable, so the
			// receiver can weigh them itself.
			int carConfidence = result.getActivityConfidence(DetectedActivity.IN_VEHICLE);
			int bikeConfidence= result.getActivityConfidence(DetectedActivity.ON_BICYCLE);
			int footConfidence = result.getActivityConfidence(DetectedActivity.ON_FOOT);
			int stillConfidence = result.getActivityConfidence(DetectedActivity.STILL);
			int tiltConfidence = result.getActivityConfidence(DetectedActivity.TILTING);
			
			Intent it = new Intent(
					"fenronor.pd.service.ACTIVITY_UPDATE");

			// An explicit class name means only MobilityService in this package receives the
			// update.
			it.setClassName(getPackageName(),
					"fenronor.pd.service.MobilityService");

			it.putExtra("confidence", confidence);
			it.putExtra("type", type);
			it.putExtra("name", activityName);
			
			it.putExtra("carConfidence", carConfidence);
			it.putExtra("bikeConfidence", bikeConfidence);
			it.putExtra("footConfidence", footConfidence);
			it.putExtra("stillConfidence", stillConfidence);
			it.putExtra("tiltConfidence", tiltConfidence);
			
			startService(it);

		} else
			Log.e("ACT", "activity name NONE !!!!");

	}
}
