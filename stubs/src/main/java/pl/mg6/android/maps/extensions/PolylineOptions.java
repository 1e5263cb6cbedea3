// Stand-in for android-maps-extensions (pl.mg6.android.maps.extensions): what a polyline is made from.
package pl.mg6.android.maps.extensions;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {

	final List<LatLng> points = new ArrayList<LatLng>();
	/**
	 * No Polyline reads the width, colour or z-index, so unlike the library they change nothing on
	 * screen.
	 */
	float width = 10;
	int color = 0xFF000000;
	float zIndex;
	boolean visible = true;

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public PolylineOptions visible(boolean visible) {
		this.visible = visible;
		return this;
	}
}
