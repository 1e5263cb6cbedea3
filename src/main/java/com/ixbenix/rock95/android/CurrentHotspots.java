/*
 * Holds the last hotspot response statically and reads the hotspots out of its nested
 * get_hotspot_response. A response must be stored first, and getHotspot's index must lie within
 * that array.
 */
package com.ixbenix.rock95.android;

import com.ixbenix.rock95.android.json.HotspotResponse;
import com.ixbenix.rock95.android.json.Hotspots;

public class CurrentHotspots
{
    // last hotspot response, kept for later lookups
    public static HotspotResponse hotspotsResponse;

    static public Hotspots getHotspot(int index)
    {
        return hotspotsResponse.getGet_hotspot_response().getHotspots()[index];
    }

    static public Hotspots[] getHotspots()
    {
        return hotspotsResponse.getGet_hotspot_response().getHotspots();
    }
}
