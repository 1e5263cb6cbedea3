/*
 * Holds an alternative-routes request. find_alt_routes_request wraps a GetFindAltRoutesRequest
 * carrying the app version, a profile id, a route id and two coordinate pairs, cl_lat/cl_log and
 * adj_lat/adj_log. The inner object is created eagerly so callers fill it in through the getter.
 */
package com.ixbenix.rock95.android.json;

public class FindAltRoutesRequest {
	private GetFindAltRoutesRequest find_alt_routes_request = new GetFindAltRoutesRequest();

	public void setFind_alt_routes_request(GetFindAltRoutesRequest find_alt_routes_request) {
		this.find_alt_routes_request = find_alt_routes_request;
	}

	public GetFindAltRoutesRequest getFind_alt_routes_request() {
		return find_alt_routes_request;
	}

	/**
	 * Non-static inner class. The four coordinates are primitive doubles that read 0.0 until set,
	 * while the three String fields stay null.
	 */
	public class GetFindAltRoutesRequest {
		private String app_version;
		private String profile_id;
		private double cl_lat;
		private double cl_log;
		private double adj_lat;
		private double adj_log;
		private String route_id;

		public String getRoute_id() {
			return route_id;
		}
		public void setRoute_id(String route_id) {
			this.route_id = route_id;
		}
		public String getApp_version() {
			return app_version;
		}
		public void setApp_version(String app_version) {
			this.app_version = app_version;
		}
		public String getProfile_id() {
			return profile_id;
		}
		public void setProfile_id(String profile_id) {
			this.profile_id = profile_id;
		}
		public double getCl_lat() {
			return cl_lat;
		}
		public void setCl_lat(double cl_lat) {
			this.cl_lat = cl_lat;
		}
		public double getCl_log() {
			return cl_log;
		}
		public void setCl_log(double cl_log) {
			this.cl_log = cl_log;
		}
		public void setAdj_lat(double adj_lat) {
			this.adj_lat = adj_lat;
		}
		public double getAdj_lat() {
			return adj_lat;
		}
		public void setAdj_log(double adj_log) {
			this.adj_log = adj_log;
		}
		public double getAdj_log() {
			return adj_log;
		}
	}
}
