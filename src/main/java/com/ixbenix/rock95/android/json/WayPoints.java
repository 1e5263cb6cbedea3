package com.ixbenix.rock95.android.json;

/**
 * One waypoint of a route search, sent in way_points; log is the longitude.
 */
public class WayPoints {
	/**
	 * Set-only: the app builds waypoints and sends them, and never reads them back.
	 */
	private double lat;
	private double log;

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLog(double log) {
		this.log = log;
	}
}
