package com.ixbenix.rock95.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixbenix.rock95.android.TouchableWrapper;

import pl.mg6.android.maps.extensions.SupportMapFragment;

/**
 * SupportMapFragment whose map view sits inside a TouchableWrapper, so the hosting
 * SeeLiveTrafficFragmentActivity hears when the user touches the map.
 */
public class CustomMapFragment extends SupportMapFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mapView = super.onCreateView(inflater, container, savedInstanceState);
		TouchableWrapper touchableWrapper = new TouchableWrapper(getActivity());
		touchableWrapper.addView(mapView);
		return touchableWrapper;
	}
}
