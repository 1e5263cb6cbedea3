package com.ixbenix.rock95.android.json;

/**
 * A sponsored point of interest: its id, icon file name, the page opened on tap, and its position
 * (log is the longitude).
 */
public class Pois {
	private String id;
	private String icon;
	private String url;
	private double lat;
	private double log;

	public String getId() {
		return id;
	}

	public String getIcon() {
		return icon;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The only setter, so the page URL can be replaced after parsing while the rest stay as the
	 * reply gave them.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	public double getLat() {
		return lat;
	}

	public double getLog() {
		return log;
	}
}
