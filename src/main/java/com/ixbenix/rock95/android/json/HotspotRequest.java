/*
 * Builds a hotspot request whose wrapper eagerly creates one GetHotspotRequest holding the app
 * version and phone id. Both strings default to null, so callers set them before the request is
 * used.
 */
package com.ixbenix.rock95.android.json;

public class HotspotRequest {
	private GetHotspotRequest get_hotspot_request = new GetHotspotRequest();

	public void setGet_hotspot_request(GetHotspotRequest get_hotspot_request) {
		this.get_hotspot_request = get_hotspot_request;
	}

	public GetHotspotRequest getGet_hotspot_request() {
		return get_hotspot_request;
	}

	public class GetHotspotRequest {
		private String app_version;
		private String phone_id;

		public void setApp_version(String app_version) {
			this.app_version = app_version;
		}

		public String getApp_version() {
			return app_version;
		}

		public void setPhone_id(String phone_id) {
			this.phone_id = phone_id;
		}

		public String getPhone_id() {
			return phone_id;
		}
	}
}
