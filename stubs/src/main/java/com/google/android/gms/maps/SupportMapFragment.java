// Stand-in for Google Play services maps (com.google.android.gms.maps): a support Fragment whose view is a plain View standing for its GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (map == null)
			map = new GoogleMap();
		return map.createView(inflater.getContext());
	}

	// Null until the fragment has made its view, as with the library.
	public GoogleMap getMap() {
		return map;
	}
}
