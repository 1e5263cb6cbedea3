// Stand-in for Google Maps v1 (com.google.android.maps): converts between points and the MapView's pixels from its current centre, zoom and size on a Web-Mercator scale.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Maps v1 declares Projection as an interface; this stub is a class tied to one MapView.
 */
public class Projection {

	private final MapView map;

	Projection(MapView map) {
		this.map = map;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		double scale = map.worldSize();
		out.x = (int) Math.round((x(in) - x(map.center)) * scale + map.getWidth() / 2.0);
		out.y = (int) Math.round((y(in) - y(map.center)) * scale + map.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		return fromScreen(x, y);
	}

	GeoPoint fromScreen(double px, double py) {
		double scale = map.worldSize();
		double x = x(map.center) + (px - map.getWidth() / 2.0) / scale;
		double y = y(map.center) + (py - map.getHeight() / 2.0) / scale;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round((x * 360 - 180) * 1E6));
	}

	// Position of a point as a fraction of the Mercator world's width (x) and height (y).
	private static double x(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360;
	}

	private static double y(GeoPoint p) {
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
