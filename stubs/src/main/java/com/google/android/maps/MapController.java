// Stand-in for Google Maps v1 (com.google.android.maps): moves and zooms its MapView at once (there is no animation).
package com.google.android.maps;

public class MapController {

	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public int setZoom(int zoomLevel) {
		map.zoom = Math.max(1, Math.min(map.getMaxZoomLevel(), zoomLevel));
		map.postInvalidate();
		return map.zoom;
	}

	public void setCenter(GeoPoint point) {
		map.center = point;
		map.postInvalidate();
	}

	// The runnable runs once the map has moved, on the UI thread.
	public void animateTo(GeoPoint point, Runnable runnable) {
		setCenter(point);
		map.post(runnable);
	}

	// Picks the closest zoom level at which the view still spans both distances.
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		map.zoom = map.getMaxZoomLevel();
		while (map.zoom > 1 && (map.getLatitudeSpan() < latSpanE6 || map.getLongitudeSpan() < lonSpanE6))
			map.zoom--;
		map.postInvalidate();
	}

	public boolean zoomOut() {
		int zoom = map.zoom;
		return setZoom(zoom - 1) != zoom;
	}

	// The point under the pixel stays under it: the centre moves half way toward it, then the scale doubles.
	public boolean zoomInFixing(int xPixel, int yPixel) {
		if (map.zoom >= map.getMaxZoomLevel())
			return false;
		map.center = map.getProjection().fromScreen((map.getWidth() / 2.0 + xPixel) / 2, (map.getHeight() / 2.0 + yPixel) / 2);
		setZoom(map.zoom + 1);
		return true;
	}
}
