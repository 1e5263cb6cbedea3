// Stand-in for android-maps-extensions (pl.mg6.android.maps.extensions): a marker added through the extended GoogleMap, passing its calls to the Play services marker.
package pl.mg6.android.maps.extensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import java.util.Map;

/**
 * This is a class here, where the library's Marker is an interface whose instances can also stand
 * for a cluster of markers.
 */
public class Marker {

	private final com.google.android.gms.maps.model.Marker real;
	private final Map<com.google.android.gms.maps.model.Marker, Marker> owner;

	Marker(com.google.android.gms.maps.model.Marker real, Map<com.google.android.gms.maps.model.Marker, Marker> owner) {
		this.real = real;
		this.owner = owner;
	}

	public String getId() {
		return real.getId();
	}

	public LatLng getPosition() {
		return real.getPosition();
	}

	public void setPosition(LatLng position) {
		real.setPosition(position);
	}

	public String getTitle() {
		return real.getTitle();
	}

	public void setTitle(String title) {
		real.setTitle(title);
	}

	public void setIcon(BitmapDescriptor icon) {
		real.setIcon(icon);
	}

	public void setRotation(float rotation) {
		real.setRotation(rotation);
	}

	public void setVisible(boolean visible) {
		real.setVisible(visible);
	}

	public void remove() {
		real.remove();
		owner.remove(real);
	}
}
