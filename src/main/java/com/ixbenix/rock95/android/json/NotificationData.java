/*
 * Carries one route's notification schedule as plain fields with getters and setters and no logic.
 * Callers fill the route, device, time and day fields, then either place the object as data in a
 * write request or receive an array of these back. Nothing here validates input, so startTime and
 * the day flags hold whatever they were last set to.
 */
package com.ixbenix.rock95.android.json;

import java.io.Serializable;

/**
 * A scheduled traffic notification for one route: start time "HH:mm" and the days it fires. Sent
 * as data of a NotificationSchedule request and read back as an array; Serializable so it can ride
 * in an Intent.
 */
public class NotificationData implements Serializable {
	/**
	 * appVersion has only a setter: it is written into outgoing data and never read back through
	 * this class.
	 */
	private String appVersion;
	private String name;
	private String deviceId;
	private String routeName;
	private String profileId;
	/**
	 * The getter for this flag is isIsFavourite, because the is prefix is added to a field name
	 * that already starts with is.
	 */
	private boolean isFavourite;
	private boolean active;
	/**
	 * Kept as text rather than a time type; "07:30", for example, is stored and sent exactly as
	 * given, with no parsing here.
	 */
	private String startTime;
	/**
	 * Each weekday is a separate flag set on its own, so a schedule can fire on any mix of days,
	 * for example only saturday and sunday.
	 */
	private boolean monday;
	private boolean tuesday;
	private boolean wednesday;
	private boolean thursday;
	private boolean friday;
	private boolean saturday;
	private boolean sunday;

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getRouteName() {
		return routeName;
	}

	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public boolean isIsFavourite() {
		return isFavourite;
	}

	public void setIsFavourite(boolean isFavourite) {
		this.isFavourite = isFavourite;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public boolean getMonday() {
		return monday;
	}

	public void setMonday(boolean monday) {
		this.monday = monday;
	}

	public boolean getTuesday() {
		return tuesday;
	}

	public void setTuesday(boolean tuesday) {
		this.tuesday = tuesday;
	}

	public boolean getWednesday() {
		return wednesday;
	}

	public void setWednesday(boolean wednesday) {
		this.wednesday = wednesday;
	}

	public boolean getThursday() {
		return thursday;
	}

	public void setThursday(boolean thursday) {
		this.thursday = thursday;
	}

	public boolean getFriday() {
		return friday;
	}

	public void setFriday(boolean friday) {
		this.friday = friday;
	}

	public boolean getSaturday() {
		return saturday;
	}

	public void setSaturday(boolean saturday) {
		this.saturday = saturday;
	}

	public boolean getSunday() {
		return sunday;
	}

	public void setSunday(boolean sunday) {
		this.sunday = sunday;
	}
}
