/*
 * Holds the route choices from the last route-selection response and which route is active, as
 * static state shared across the app. It also formats a travel-time and distance summary for one
 * of those routes. The setters store values without checking them, and getCurrentRouteSelections
 * returns null until a response is stored.
 */
package com.ixbenix.rock95.android;

import com.ixbenix.rock95.android.json.ResponseRouteSelection;
import com.ixbenix.rock95.android.json.Routes;

public class CurrentRoute
{

    private static ResponseRouteSelection currentRouteSelectionResponse = null;
    private static boolean isRouteActive = false;
    /**
     * Empty strings, not null, stand for an active route id or name that has not been set.
     */
    private static String activeRouteID = "";
    private static String activeRouteName = "";

    static public Routes[] getCurrentRouteSelections()
    {
        if (currentRouteSelectionResponse != null)
            return currentRouteSelectionResponse.getRoutes();
        else
            return null;

    }

    static public void setCurrentRouteSelectionResponse(ResponseRouteSelection currentRouteSelectionResponse)
    {
        CurrentRoute.currentRouteSelectionResponse = currentRouteSelectionResponse;
    }

    static public ResponseRouteSelection getCurrentRouteSelectionResponse()
    {
        return currentRouteSelectionResponse;
    }

    static public void setRouteActive(boolean isRouteActive)
    {
        CurrentRoute.isRouteActive = isRouteActive;
    }

    static public boolean isRouteActive()
    {
        return isRouteActive;
    }

    static public void setActiveRouteID(String activeRouteID)
    {
        CurrentRoute.activeRouteID = activeRouteID;
    }

    static public String getActiveRouteID()
    {
        return activeRouteID;
    }

    static public void setActiveRouteName(String activeRouteName)
    {
        CurrentRoute.activeRouteName = activeRouteName;
    }

    static public String getActiveRouteName()
    {
        return activeRouteName;
    }

    /**
     * currentSelectedPage indexes the routes array, so a response must be stored and the index
     * must be in range. The unit system comes from the "MetricSystemEnabled" setting. For example,
     * 135 minutes and 0.25 mi give "2 hr 15 min - 1320 ft".
     */
    static public String getTimeDistanceString(int currentSelectedPage, Boolean isMetricSystemEnabled)
    {
        String timeString;
        int traffictime = getCurrentRouteSelections()[currentSelectedPage].getTravelTimeMinsNoTraffic();

        // A time of 0 or less prints "--", and 45 prints "45 min". From 60 upward the time splits
        // into hours and remaining minutes, so 60 prints "1 hr 0 min".
        if (traffictime >= 1 && traffictime < 60)
        {
            timeString = Integer.toString(traffictime) + " min";
        }
        else if (traffictime >= 60)
        {
            timeString = Integer.toString(traffictime / 60) + " hr " + Integer.toString(traffictime % 60) + " min";
        }
        else
        {
            timeString = "--";
        }

        String distanceString;
        if (TAConfigurations.getConfigurations().getBoolean("MetricSystemEnabled"))
        {
            // Below 1 km the length is given in metres (feet below 1 mile), so 0.5 km prints as
            // "500 m".
            distanceString = timeString + " - " + (getCurrentRouteSelections()[currentSelectedPage].getLengthKM() >= 1
                    ? getCurrentRouteSelections()[currentSelectedPage].getLengthKM() + " km" : Math.round(getCurrentRouteSelections()[currentSelectedPage].getLengthKM() * 1000) + " m");

        }
        else
        {
            // Below one mile the length is printed as rounded feet (5280 per mile). From one mile
            // upward it is printed as returned by getLengthMI, followed by " mi".
            distanceString = timeString + " - " + (getCurrentRouteSelections()[currentSelectedPage].getLengthMI() >= 1
                    ? getCurrentRouteSelections()[currentSelectedPage].getLengthMI() + " mi" : Math.round(getCurrentRouteSelections()[currentSelectedPage].getLengthMI() * 5280) + " ft");
        }

        return distanceString;
    }
}
