package com.ixbenix.rock95.android.json;

/**
 * A station in a media section: title, image URL, description and its items.
 */
public class Stations {
	private String title;
	private String image;
	private String description;
	/**
	 * Null, not an empty array, when the reply gives the station no items.
	 */
	private Items[] items;

	public String getTitle() {
		return title;
	}

	public String getImage() {
		return image;
	}

	public String getDescription() {
		return description;
	}

	public Items[] getItems() {
		return items;
	}
}
