// Stand-in for android-maps-extensions (pl.mg6.android.maps.extensions): a polyline kept by the extended GoogleMap (nothing is drawn).
package pl.mg6.android.maps.extensions;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Polyline {

	private final List<LatLng> points;
	private final List<Polyline> owner;
	private boolean visible;

	Polyline(PolylineOptions options, List<Polyline> owner) {
		points = new ArrayList<LatLng>(options.points);
		visible = options.visible;
		this.owner = owner;
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void remove() {
		owner.remove(this);
	}
}
