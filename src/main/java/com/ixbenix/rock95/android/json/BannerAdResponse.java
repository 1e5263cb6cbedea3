/*
 * Carries one banner ad: an image URL, a destination URL and a numeric ad id.
 */
package com.ixbenix.rock95.android.json;

public class BannerAdResponse {
	private String ad_image_url;
	private String ad_destination_url;
	/**
	 * ad_id is a primitive long, so it reads 0 when never set. It has the same type as the ad_id
	 * field of ClickBannerAdRequest.
	 */
	private long ad_id;

	public void setAd_image_url(String ad_image_url) {
		this.ad_image_url = ad_image_url;
	}

	public String getAd_image_url() {
		return ad_image_url;
	}

	public void setAd_destination_url(String ad_destination_url) {
		this.ad_destination_url = ad_destination_url;
	}

	public String getAd_destination_url() {
		return ad_destination_url;
	}

	public void setAd_id(long ad_id) {
		this.ad_id = ad_id;
	}

	public long getAd_id() {
		return ad_id;
	}
}
