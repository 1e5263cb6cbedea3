package com.ixbenix.rock95.android.json;

/**
 * A data_api call on NotificationSchedule records. Flat, with camelCase keys: action (read,
 * create, update or delete), type, appVersion, routeId, deviceId, and data, the notification for
 * the writes.
 */
public class NotificationsRequest {
	private String action;
	private String type;
	/**
	 * appVersion is camelCase here, unlike the app_version key of the nested requests.
	 */
	private String appVersion;
	private String routeId;
	private String deviceId;
	/**
	 * Only the writes carry data; it stays null for a read.
	 */
	private NotificationData data;

	public void setAction(String action) {
		this.action = action;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setData(NotificationData data) {
		this.data = data;
	}
}
