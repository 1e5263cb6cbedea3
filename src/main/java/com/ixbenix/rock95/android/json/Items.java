package com.ixbenix.rock95.android.json;

/**
 * One playable media item. createdAt is the date text (e.g. "2012-01-05") and duration is in
 * seconds, 0 when unknown.
 */
public class Items {
	private String title;
	/**
	 * Kept as text; parse it where a date is needed.
	 */
	private String createdAt;
	private String url;
	private int duration;

	public String getTitle() {
		return title;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getUrl() {
		return url;
	}

	public int getDuration() {
		return duration;
	}
}
