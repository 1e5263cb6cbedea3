/*
 * Holds the fields of a push notification: timeout, full and short messages, profile id, travel
 * time, route name and a favourite flag. Timeout and travel time are strings, so any numeric use
 * needs parsing.
 */
package com.ixbenix.rock95.android.json;

public class PushNotificationResponse {
	private String timeout;
	private String message;
	private String shortMessage;
	private String profileId;
	private String travelTime;
	private String routeName;
	private boolean isFavourite;
	
	public String getTimeout() {
		return timeout;
	}
	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setShortMessage(String shortMessage) {
		this.shortMessage = shortMessage;
	}
	public String getShortMessage() {
		return shortMessage;
	}
	
	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}
	public String getProfileId() {
		return profileId;
	}
	public void setTravelTime(String travelTime) {
		this.travelTime = travelTime;
	}
	public String getTravelTime() {
		return travelTime;
	}
	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}
	public String getRouteName() {
		return routeName;
	}
	/**
	 * With accessors named setIsFavourite and getIsFavourite, bean naming gives the property name
	 * isFavourite. The flag defaults to false.
	 */
	public void setIsFavourite(boolean isFavourite) {
		this.isFavourite = isFavourite;
	}
	public boolean getIsFavourite() {
		return isFavourite;
	}
	
	
}
