// Stand-in for android-maps-extensions (pl.mg6.android.maps.extensions): wraps a Play services GoogleMap, keeping the Marker and Polyline objects added through it and giving its listeners Markers of this package.
package pl.mg6.android.maps.extensions;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleMap {

	public interface OnCameraChangeListener extends com.google.android.gms.maps.GoogleMap.OnCameraChangeListener {
	}

	public interface OnMapLongClickListener extends com.google.android.gms.maps.GoogleMap.OnMapLongClickListener {
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final com.google.android.gms.maps.GoogleMap real;
	private final Map<com.google.android.gms.maps.model.Marker, Marker> markers = new HashMap<com.google.android.gms.maps.model.Marker, Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	// Kept only: the stand-in never groups markers.
	private ClusteringSettings clusteringSettings = new ClusteringSettings();

	GoogleMap(com.google.android.gms.maps.GoogleMap real) {
		this.real = real;
	}

	public Marker addMarker(MarkerOptions options) {
		com.google.android.gms.maps.model.Marker marker = real.addMarker(options.real);
		Marker extended = new Marker(marker, markers);
		markers.put(marker, extended);
		return extended;
	}

	/**
	 * Unlike the library, which adds the line to the Play services map, this stub only keeps it in
	 * its list, so the map never shows it.
	 */
	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines);
		polylines.add(polyline);
		return polyline;
	}

	public void setClustering(ClusteringSettings clusteringSettings) {
		this.clusteringSettings = clusteringSettings;
	}

	public UiSettings getUiSettings() {
		return real.getUiSettings();
	}

	public void moveCamera(CameraUpdate update) {
		real.moveCamera(update);
	}

	public void animateCamera(CameraUpdate update) {
		real.animateCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return real.getCameraPosition();
	}

	public Projection getProjection() {
		return real.getProjection();
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		real.setOnCameraChangeListener(listener);
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		real.setOnMapLongClickListener(listener);
	}

	public void setOnMarkerClickListener(final OnMarkerClickListener listener) {
		real.setOnMarkerClickListener(listener == null ? null : new com.google.android.gms.maps.GoogleMap.OnMarkerClickListener() {
			public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
				return listener.onMarkerClick(markers.get(marker));
			}
		});
	}
}
