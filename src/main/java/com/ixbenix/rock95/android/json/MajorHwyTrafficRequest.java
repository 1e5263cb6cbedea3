/*
 * Builds a major highway traffic request that carries only an app version, held in an eagerly
 * created GetMajorHwyTrafficRequest. The inner class is non-static, so each instance is tied to an
 * enclosing request.
 */
package com.ixbenix.rock95.android.json;

public class MajorHwyTrafficRequest {
	private GetMajorHwyTrafficRequest get_major_hwy_traffic_request = new GetMajorHwyTrafficRequest();

	public void setGet_major_hwy_traffic_request(
			GetMajorHwyTrafficRequest get_major_hwy_traffic_request) {
		this.get_major_hwy_traffic_request = get_major_hwy_traffic_request;
	}

	public GetMajorHwyTrafficRequest getGet_major_hwy_traffic_request() {
		return get_major_hwy_traffic_request;
	}

	public class GetMajorHwyTrafficRequest {
		String app_version;

		public String getApp_version() {
			return app_version;
		}

		public void setApp_version(String app_version) {
			this.app_version = app_version;
		}
	}
}
