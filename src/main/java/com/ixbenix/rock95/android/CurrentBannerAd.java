/*
 * Keeps the latest banner ad response in a shared static field and reads its id, image URL and
 * destination URL. The field must be set before any getter is called, because none of them checks
 * for null.
 */
package com.ixbenix.rock95.android;

import com.ixbenix.rock95.android.json.BannerAdResponse;

public class CurrentBannerAd
{
    static public BannerAdResponse bannerAdResponse;

    static public long getAdId()
    {
        return bannerAdResponse.getAd_id();
    }

    static public String getAdImageUrl()
    {
        return bannerAdResponse.getAd_image_url();
    }

    static public String getAdDestinationUrl()
    {
        return bannerAdResponse.getAd_destination_url();
    }
}
