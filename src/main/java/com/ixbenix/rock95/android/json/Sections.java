/*
 * Groups an array of stations under a name, stored and returned by reference through plain
 * accessors.
 */
package com.ixbenix.rock95.android.json;

public class Sections {
	private String name;
	private Stations[] stations;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setStations(Stations[] stations) {
		this.stations = stations;
	}
	public Stations[] getStations() {
		return stations;
	}
}
