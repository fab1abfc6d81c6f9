package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services' ActivityRecognition: the API a GoogleApiClient is
 * built for, and the one ActivityRecognitionApi that keeps the update requests.
 */
public class ActivityRecognition {

	public static final Api API = new Api();

	public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();
}
