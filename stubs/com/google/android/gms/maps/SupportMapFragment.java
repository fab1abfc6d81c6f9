package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the Google Maps SupportMapFragment: a support Fragment holding one
 * GoogleMap. Its view draws no map (there is no renderer here); a click on it is a click
 * on the map.
 */
public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	public GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(inflater.getContext());
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				map.click();
			}
		});
		return view;
	}
}
