package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps CircleOptions: a circle put on a GoogleMap, its radius in
 * metres.
 */
public class CircleOptions {

	private LatLng center;
	private double radius;
	private int strokeColor;
	private float strokeWidth;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}

	public LatLng getCenter() {
		return center;
	}
}
