package com.ixbenix.rock95.android.json;

import com.ixbenix.rock95.android.Point;

/**
 * A traffic incident drawn on the map: where it is, its icon file name (e.g. "crash.png") and the
 * clips played when it is tapped.
 */
public class Incidents {
	private Point location;
	private String icon;
	/**
	 * One incident can carry several clips; null when the reply has no mp3 key.
	 */
	private Mp3[] mp3;

	public Point getLocation() {
		return location;
	}

	public String getIcon() {
		return icon;
	}

	public Mp3[] getMp3() {
		return mp3;
	}
}
