package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps UiSettings: which controls a GoogleMap shows.
 */
public class UiSettings {

	private boolean zoomControlsEnabled;
	private boolean compassEnabled;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}
}
