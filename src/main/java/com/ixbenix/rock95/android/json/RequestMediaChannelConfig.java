package com.ixbenix.rock95.android.json;

/**
 * A data_api read of the MediaConfig, flat with camelCase keys like NotificationsRequest; token
 * carries the device id.
 */
public class RequestMediaChannelConfig {
	private String action;
	private String type;
	private String appVersion;
	private String routeId;
	/**
	 * Set this to the device id. This request has no deviceId key.
	 */
	private String token;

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

	public void setToken(String token) {
		this.token = token;
	}
}
