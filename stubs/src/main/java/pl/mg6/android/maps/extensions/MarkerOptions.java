// Stand-in for android-maps-extensions (pl.mg6.android.maps.extensions): what a marker of the extended GoogleMap is made from, held in a Play services MarkerOptions.
package pl.mg6.android.maps.extensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

public class MarkerOptions {

	final com.google.android.gms.maps.model.MarkerOptions real = new com.google.android.gms.maps.model.MarkerOptions();

	public MarkerOptions position(LatLng position) {
		real.position(position);
		return this;
	}

	public MarkerOptions title(String title) {
		real.title(title);
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		real.icon(icon);
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		real.anchor(u, v);
		return this;
	}

	public MarkerOptions flat(boolean flat) {
		real.flat(flat);
		return this;
	}

	public MarkerOptions visible(boolean visible) {
		real.visible(visible);
		return this;
	}
}
