/*
 * Holds a banner-ad request. get_banner_ad_request wraps a GetBannerAdRequest carrying only the
 * app version and phone id, and it is created eagerly so it can be filled in through the getter.
 */
package com.ixbenix.rock95.android.json;

public class BannerAdRequest {
	private GetBannerAdRequest get_banner_ad_request = new GetBannerAdRequest();

	public void setGet_banner_ad_request(
			GetBannerAdRequest get_banner_ad_request) {
		this.get_banner_ad_request = get_banner_ad_request;
	}

	public GetBannerAdRequest getGet_banner_ad_request() {
		return get_banner_ad_request;
	}

	/**
	 * Non-static inner class, and both of its fields are null until set.
	 */
	public class GetBannerAdRequest {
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
