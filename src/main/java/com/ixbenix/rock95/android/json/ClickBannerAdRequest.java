/*
 * Holds a banner-click request. click_banner_ad_request wraps a GetClickBannerAdRequest with the
 * app version, phone id, lat and log values and an ad id, and it is created eagerly so callers can
 * fill it in through the getter.
 */
package com.ixbenix.rock95.android.json;

public class ClickBannerAdRequest {
	private GetClickBannerAdRequest click_banner_ad_request = new GetClickBannerAdRequest();

	public void setClick_banner_ad_request(
			GetClickBannerAdRequest click_banner_ad_request) {
		this.click_banner_ad_request = click_banner_ad_request;
	}

	public GetClickBannerAdRequest getClick_banner_ad_request() {
		return click_banner_ad_request;
	}

	/**
	 * Non-static inner class, so a replacement needs an outer ClickBannerAdRequest instance.
	 */
	public class GetClickBannerAdRequest {
		private String app_version;
		private String phone_id;
		/**
		 * lat, log and ad_id are primitives, so unset values read 0.0 and 0 rather than null.
		 */
		private double lat;
		private double log;
		private long ad_id;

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

		public void setLat(double lat) {
			this.lat = lat;
		}

		public double getLat() {
			return lat;
		}

		public void setLog(double log) {
			this.log = log;
		}

		public double getLog() {
			return log;
		}

		public void setAd_id(long ad_id) {
			this.ad_id = ad_id;
		}

		public long getAd_id() {
			return ad_id;
		}
	}
}
