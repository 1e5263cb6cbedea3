// Stand-in for android-maps-extensions (pl.mg6.android.maps.extensions): the Play services map fragment, also giving its map as an extended GoogleMap.
package pl.mg6.android.maps.extensions;

public class SupportMapFragment extends com.google.android.gms.maps.SupportMapFragment {

	private GoogleMap extendedMap;

	// Null until the fragment has made its view.
	public GoogleMap getExtendedMap() {
		if (extendedMap == null && getMap() != null)
			extendedMap = new GoogleMap(getMap());
		return extendedMap;
	}
}
