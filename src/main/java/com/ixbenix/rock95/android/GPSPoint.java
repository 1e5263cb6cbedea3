package com.ixbenix.rock95.android;

import android.location.Location;

/**
 * One GPS fix: the point, the fix's accuracy, speed and time from its Location, and the formatted
 * time stamp sent to the server.
 */
public class GPSPoint {
	private Point point;
	private float accuracy;
	private float speed;
	private long time;
	private String timeStamp;

	/**
	 * Accuracy, speed and time are read once here; the time is in milliseconds since the epoch,
	 * and speed is 0 when the fix has none.
	 */
	public GPSPoint(Point point, Location location, String timeStamp) {
		this.point = point;
		this.accuracy = location.getAccuracy();
		this.speed = location.getSpeed();
		this.time = location.getTime();
		this.timeStamp = timeStamp;
	}

	public Point getPoint() {
		return point;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public float getSpeed() {
		return speed;
	}

	public long getTime() {
		return time;
	}

	public String getTimeStamp() {
		return timeStamp;
	}
}
