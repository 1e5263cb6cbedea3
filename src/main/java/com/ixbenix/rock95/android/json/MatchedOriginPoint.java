package com.ixbenix.rock95.android.json;

/**
 * The origin the server matched for a route search, in degrees; log is the longitude.
 */
public class MatchedOriginPoint {
	/**
	 * Both read as 0 when the reply omits them, which is a valid position.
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
