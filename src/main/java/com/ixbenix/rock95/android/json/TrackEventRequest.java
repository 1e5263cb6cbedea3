package com.ixbenix.rock95.android.json;

import java.util.ArrayList;

/**
 * Fields are package-private and have no initial values, so ui_events is null, not an empty list,
 * until it is set.
 */
public class TrackEventRequest {

	String app_version;
	ArrayList<UI_Events> ui_events;
	String route_id;
	
	/**
	 * @return the route_id
	 */
	public String getRoute_id() {
		return route_id;
	}
	/**
	 * @param route_id the route_id to set
	 */
	public void setRoute_id(String route_id) {
		this.route_id = route_id;
	}
	/**
	 * @return the app_version
	 */
	public String getApp_version() {
		return app_version;
	}
	/**
	 * @param app_version the app_version to set
	 */
	public void setApp_version(String app_version) {
		this.app_version = app_version;
	}
	/**
	 * @return the ui_events
	 */
	public ArrayList<UI_Events> getUi_events() {
		return ui_events;
	}
	/**
	 * @param ui_events the ui_events to set
	 */
	public void setUi_events(ArrayList<UI_Events> ui_events) {
		// Stores the caller's list directly, so later changes the caller makes to that list show
		// up in this request.
		this.ui_events = ui_events;
	}
	
}
