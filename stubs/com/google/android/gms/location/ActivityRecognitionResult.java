package com.google.android.gms.location;

import java.io.Serializable;

import android.content.Intent;

/**
 * Stand-in for Google Play services' ActivityRecognitionResult: the activities detected at
 * one moment, carried in an Intent under EXTRA_RESULT (see ActivityRecognitionApi).
 */
public class ActivityRecognitionResult implements Serializable {

	public static final String EXTRA_RESULT = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

	private final DetectedActivity[] probableActivities;

	public ActivityRecognitionResult(DetectedActivity... probableActivities) {
		this.probableActivities = probableActivities;
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.hasExtra(EXTRA_RESULT);
	}

	public static ActivityRecognitionResult extractResult(Intent intent) {
		return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_RESULT) : null;
	}

	/** The activity of highest confidence; UNKNOWN at 0 when none was detected. */
	public DetectedActivity getMostProbableActivity() {
		DetectedActivity best = new DetectedActivity(DetectedActivity.UNKNOWN, 0);
		for (DetectedActivity activity : probableActivities)
			if (activity.getConfidence() > best.getConfidence())
				best = activity;
		return best;
	}

	/** The confidence of the given activity type, 0 when it was not detected. */
	public int getActivityConfidence(int activityType) {
		for (DetectedActivity activity : probableActivities)
			if (activity.getType() == activityType)
				return activity.getConfidence();
		return 0;
	}
}
