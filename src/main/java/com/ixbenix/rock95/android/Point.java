package com.ixbenix.rock95.android;

import com.google.android.maps.GeoPoint;

import java.io.Serializable;

/**
 * A position in degrees. The constructor takes longitude first; Gson fills lat and log (longitude)
 * by name.
 */
public class Point implements Serializable {
	private double lat;
	private double log;

	/**
	 * Longitude comes first here, the reverse of GeoPoint and LatLng. Swapping the arguments
	 * silently moves the point.
	 */
	public Point(double lon, double lat) {
		this.log = lon;
		this.lat = lat;
	}

	public double getLat() {
		return lat;
	}

	public double getLog() {
		return log;
	}

	/**
	 * Degrees truncated to microdegrees, as in Polylines.getGeoPoints.
	 */
	public GeoPoint toGeoPoint() {
		// The cast truncates toward zero, e.g. lat 45.5 gives 45500000.
		return new GeoPoint((int) (lat * 1e6), (int) (log * 1e6));
	}
}
