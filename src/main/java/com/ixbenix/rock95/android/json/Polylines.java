package com.ixbenix.rock95.android.json;

import android.graphics.Color;

import com.google.android.maps.GeoPoint;
import com.ixbenix.rock95.android.Point;

/**
 * A polyline drawn on the map: its points and its display style (color, width
 * and transparency).
 */
public class Polylines {

	private String display;

	private Point[] points;

	private int width;

	private float transparency;

	/**
	 * Cache built lazily by getGeoPoints. It is never cleared, so a later setPoints does not
	 * refresh it.
	 */
	GeoPoint[] geoPoints;

	private int color;

	public String getDisplay() {
		return display;
	}

	/**
	 * Parses a display string of the form "color|width|transparency"; the first
	 * two characters of the color part are skipped.
	 */
	public void setDisplay(String display) {
		this.display = display;
		String[] displayItems = display.split("\\|");

		// Color.parseColor rejects anything that is not a valid #RRGGBB or #AARRGGBB string.
		int color = Color.parseColor("#" + displayItems[0].substring(2));
		int width = Integer.parseInt(displayItems[1]);
		float transparency = Float.parseFloat(displayItems[2]);
		setColor(color);
		setWidth(width);
		setTransparency(transparency);
	}

	public Point[] getPoints() {
		return points;
	}

	public void setPoints(Point[] points) {
		this.points = points;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public float getTransparency() {
		return transparency;
	}

	public void setTransparency(float transparency) {
		this.transparency = transparency;
	}

	/**
	 * Get the array of the google maps compatible geo points
	 */
	public GeoPoint[] getGeoPoints() {
		// The array is built only once. If points is null, this returns null and leaves the cache
		// empty so a later call can still fill it.
		if ((geoPoints == null) && (points != null)) {
			geoPoints = new GeoPoint[points.length];
			for (int i = 0; i < points.length; i++) {
				// Converts degrees to integer microdegrees by truncating. For example, 43.6532
				// becomes 43653200.
				geoPoints[i] = new GeoPoint((int) (points[i].getLat() * 1e6),
						(int) (points[i].getLog() * 1e6));
			}
		}

		return geoPoints;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

}
