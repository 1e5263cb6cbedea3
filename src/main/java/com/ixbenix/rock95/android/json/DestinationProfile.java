package com.ixbenix.rock95.android.json;

/**
 * A saved or community destination. A destination_id of "-1" marks the "tap to add" placeholder
 * row; log is the longitude.
 */
public class DestinationProfile {
	/**
	 * Text, not a number, so the placeholder test compares with the string "-1".
	 */
	private String destination_id;
	private String name;
	private String address;
	/**
	 * The setters let the app build rows itself; lat and log stay 0 unless set.
	 */
	private double lat;
	private double log;

	public String getDestination_id() {
		return destination_id;
	}

	public void setDestination_id(String destination_id) {
		this.destination_id = destination_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLog() {
		return log;
	}

	public void setLog(double log) {
		this.log = log;
	}
}
