package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' ActivityRecognitionApi. On a device the Play services
 * app recognises the user's activity and sends each ActivityRecognitionResult to the
 * PendingIntent of the request; here the request is only kept, so that a run can act as
 * the device: it sends getCallbackIntent() an Intent carrying a result under
 * ActivityRecognitionResult.EXTRA_RESULT.
 */
public class ActivityRecognitionApi {

	private PendingIntent callbackIntent;

	public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
		this.callbackIntent = callbackIntent;
	}

	public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
		if (callbackIntent.equals(this.callbackIntent))
			this.callbackIntent = null;
	}

	/** The PendingIntent the updates go to, or null when none are requested. */
	public PendingIntent getCallbackIntent() {
		return callbackIntent;
	}
}
