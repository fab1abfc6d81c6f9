package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for the Google Maps GoogleMap. The maps renderer of Google Play services is not
 * here, so nothing is drawn: the map keeps what is put on it (map type, camera, markers,
 * circles, settings), and a click on its view reaches the map-click listener with the
 * point under the view's centre, the camera's target.
 */
public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private int mapType;
	private CameraUpdate camera;
	private boolean myLocationEnabled;
	private final UiSettings uiSettings = new UiSettings();
	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private final List<CircleOptions> circles = new ArrayList<CircleOptions>();
	private OnMapClickListener onMapClickListener;

	public void setMapType(int type) {
		mapType = type;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/** Removes the markers and circles. */
	public void clear() {
		markers.clear();
		circles.clear();
	}

	public void addMarker(MarkerOptions options) {
		markers.add(options);
	}

	public List<MarkerOptions> getMarkers() {
		return markers;
	}

	public void addCircle(CircleOptions options) {
		circles.add(options);
	}

	public List<CircleOptions> getCircles() {
		return circles;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	void click() {
		if (onMapClickListener != null)
			onMapClickListener.onMapClick(camera == null ? new LatLng(0, 0) : camera.getTarget());
	}
}
