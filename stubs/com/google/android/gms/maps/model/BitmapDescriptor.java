package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps BitmapDescriptor: the image a marker is drawn with, here
 * the drawable resource it comes from.
 */
public class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
