package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps LatLngBounds: the area between a south-west and a
 * north-east corner.
 */
public class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}
}
