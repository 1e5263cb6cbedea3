package com.ixbenix.rock95.android.json;

/**
 * A hotspot listed on the POI screen; the reply's id is not read.
 */
public class Hotspots {
	/**
	 * Either may be null when the reply leaves it out.
	 */
	private String name;
	private String address;

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}
}
