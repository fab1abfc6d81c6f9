package com.google.android.gms.location;

import java.io.Serializable;

/**
 * Stand-in for Google Play services' DetectedActivity: one activity the user may be doing,
 * with the confidence (0-100) that they are.
 */
public class DetectedActivity implements Serializable {

	public static final int IN_VEHICLE = 0;
	public static final int ON_BICYCLE = 1;
	public static final int ON_FOOT = 2;
	public static final int STILL = 3;
	public static final int UNKNOWN = 4;
	public static final int TILTING = 5;

	private final int type;
	private final int confidence;

	public DetectedActivity(int type, int confidence) {
		this.type = type;
		this.confidence = confidence;
	}

	public int getType() {
		return type;
	}

	public int getConfidence() {
		return confidence;
	}
}
