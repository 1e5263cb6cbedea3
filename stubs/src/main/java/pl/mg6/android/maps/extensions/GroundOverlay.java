// Stand-in for android-maps-extensions (pl.mg6.android.maps.extensions): an image laid on the map; the app only holds and removes them and never adds one.
package pl.mg6.android.maps.extensions;

public interface GroundOverlay {

	void remove();

	void setVisible(boolean visible);
}
