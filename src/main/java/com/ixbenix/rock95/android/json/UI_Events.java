package com.ixbenix.rock95.android.json;

/**
 * One click-stream event in TrackEventRequest.ui_events: the event code (e.g. "V04B01", or a
 * media channel/station name) and when it happened, in ms.
 */
public class UI_Events {
	private String event;
	/**
	 * A long, since millisecond times pass the int limit after about 24.8 days.
	 */
	private long time;

	public UI_Events(String event, long time) {
		this.event = event;
		this.time = time;
	}
}
