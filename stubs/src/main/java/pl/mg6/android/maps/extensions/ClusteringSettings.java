// Stand-in for android-maps-extensions (pl.mg6.android.maps.extensions): how the extended GoogleMap would group markers.
package pl.mg6.android.maps.extensions;

public class ClusteringSettings {

	private boolean enabled = true;
	private boolean addMarkersDynamically;

	public ClusteringSettings enabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
		this.addMarkersDynamically = addMarkersDynamically;
		return this;
	}
}
