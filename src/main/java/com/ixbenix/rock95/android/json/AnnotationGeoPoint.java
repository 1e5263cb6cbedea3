package com.ixbenix.rock95.android.json;

/**
 * Where a route's label is anchored on the map, in degrees; log is the longitude.
 */
public class AnnotationGeoPoint {
	/**
	 * Both read as 0 when the reply omits them, and 0,0 is a real position, not an absent one.
	 */
	private double lat;
	private double log;

	public double getLat() {
		return lat;
	}

	public double getLog() {
		return log;
	}
}
