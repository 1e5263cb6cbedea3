/*
 * Records a tap on a sponsored point of interest. Fields that mirror Pois (id, icon, url, lat,
 * log) sit beside the route, profile and device ids of the session in which the tap happened. All
 * of them are set on the Inner returned by getTrack_ad_click_request().
 */
package com.ixbenix.rock95.android.json;

/**
 * A tap on a sponsored point of interest, nested under track_ad_click_request.
 */
public class PostTrackAdClick {
	/**
	 * Built with the request, so the getter never returns null and every call sees the same Inner.
	 */
	private Inner track_ad_click_request = new Inner();

	public Inner getTrack_ad_click_request() {
		return track_ad_click_request;
	}

	public class Inner {
		private String id;
		private String route_id;
		private String profile_id;
		private String device_id;
		private String app_version;
		private String icon;
		private double lat;
		private double log;
		private String url;

		public void setId(String id) {
			this.id = id;
		}

		public void setRoute_id(String route_id) {
			this.route_id = route_id;
		}

		public void setProfile_id(String profile_id) {
			this.profile_id = profile_id;
		}

		public void setDevice_id(String device_id) {
			this.device_id = device_id;
		}

		public void setApp_version(String app_version) {
			this.app_version = app_version;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		public void setLat(double lat) {
			this.lat = lat;
		}

		public void setLog(double log) {
			this.log = log;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}
}
