// Stand-in for Google Play services maps (com.google.android.gms.maps): converts between positions and the view's pixels for the camera at the time it was taken, on a Web-Mercator scale of 256 dp per tile.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

	static final double TILE_SIZE = 256;

	private final LatLng target;
	private final double worldSize;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height, float density) {
		target = camera.target;
		worldSize = TILE_SIZE * density * Math.pow(2, camera.zoom);
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round((x(location.longitude) - x(target.longitude)) * worldSize + width / 2.0),
				(int) Math.round((y(location.latitude) - y(target.latitude)) * worldSize + height / 2.0));
	}

	public LatLng fromScreenLocation(Point point) {
		return fromScreen(point.x, point.y);
	}

	LatLng fromScreen(double px, double py) {
		return new LatLng(latitude(y(target.latitude) + (py - height / 2.0) / worldSize),
				longitude(x(target.longitude) + (px - width / 2.0) / worldSize));
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(new LatLngBounds(fromScreen(0, height), fromScreen(width, 0)));
	}

	// Position as a fraction of the Mercator world's width (x) and height (y), and back.
	static double x(double longitude) {
		return (longitude + 180) / 360;
	}

	static double y(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static double longitude(double x) {
		return x * 360 - 180;
	}

	static double latitude(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}
}
