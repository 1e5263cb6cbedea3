/*
 * Builds a points-of-interest query. A caller takes the nested GetPoisRequest from
 * getGet_poi_request() and sets the device, position, route and profile on it, and the outer
 * object holds it under get_poi_request.
 */
package com.ixbenix.rock95.android.json;

/**
 * Points-of-interest query nested under get_poi_request. Uses device_id where most requests use
 * phone_id.
 */
public class PoisRequest {
	/**
	 * Created with the request, so the getter never returns null and every call sees the same
	 * object.
	 */
	private GetPoisRequest get_poi_request = new GetPoisRequest();

	public GetPoisRequest getGet_poi_request() {
		return get_poi_request;
	}

	public class GetPoisRequest {
		private String app_version;
		private String device_id;
		private double lat;
		private double log;
		private String route_id;
		private String profile_id;

		public void setApp_version(String app_version) {
			this.app_version = app_version;
		}

		public void setDevice_id(String device_id) {
			this.device_id = device_id;
		}

		public void setLat(double lat) {
			this.lat = lat;
		}

		public void setLog(double log) {
			this.log = log;
		}

		public void setRoute_id(String route_id) {
			this.route_id = route_id;
		}

		public void setProfile_id(String profile_id) {
			this.profile_id = profile_id;
		}
	}
}
