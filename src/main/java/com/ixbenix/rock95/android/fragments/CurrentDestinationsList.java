/*
 * Holds three process-wide static lists: community favourite destinations, user favourite
 * destinations and routes. Every caller shares them through the getters, which hand out the live
 * lists, so changes made by one caller are seen by all. The lists are null until init() or a
 * setter runs. init() fetches destinations first and routes second. If the route call throws, the
 * destination lists have already been replaced but the route list has not.
 */
package com.ixbenix.rock95.android.fragments;

import com.ixbenix.rock95.android.RouteProfile;
import com.ixbenix.rock95.android.ServerDelegate;
import com.ixbenix.rock95.android.TAException;
import com.ixbenix.rock95.android.json.DestinationProfile;
import com.ixbenix.rock95.android.json.GetDestinationProfilesResponse;

import java.util.ArrayList;
import java.util.Arrays;

public class CurrentDestinationsList {

    private static ArrayList<DestinationProfile> communityFavouriteDestinations;

    private static ArrayList<DestinationProfile> userFavouriteDestinations;

    private static ArrayList<RouteProfile> userFavouriteRoutes;

    public static ArrayList<DestinationProfile> getCommunityFavouriteDestinations() {
        return communityFavouriteDestinations;
    }

    public static void setCommunityFavouriteDestinations(
            ArrayList<DestinationProfile> communityFavouriteDestinations) {
        CurrentDestinationsList.communityFavouriteDestinations = communityFavouriteDestinations;
    }

    public static ArrayList<DestinationProfile> getUserFavouriteDestinations() {
        return userFavouriteDestinations;
    }

    public static void setUserFavouriteDestinations(
            ArrayList<DestinationProfile> userFavouriteDestinations) {
        CurrentDestinationsList.userFavouriteDestinations = userFavouriteDestinations;
    }

    public static void setUserFavouriteRoutes(
            ArrayList<RouteProfile> userFavouriteRoutes) {
        CurrentDestinationsList.userFavouriteRoutes = userFavouriteRoutes;
    }

    public static ArrayList<RouteProfile> getUserFavouriteRoutes() {
        return userFavouriteRoutes;
    }

    public static void init() throws TAException {
        GetDestinationProfilesResponse response = ServerDelegate.getDestinations();

        // New ArrayLists are built because Arrays.asList gives a fixed-size list, and callers add
        // to and remove from these.
        communityFavouriteDestinations = new ArrayList<DestinationProfile>(Arrays.asList(response.getCommunity_destinations()));
        userFavouriteDestinations = new ArrayList<DestinationProfile>(Arrays.asList(response.getUser_destinations()));

        RouteProfile[] profiles = ServerDelegate.getRoutesProfiles();
        userFavouriteRoutes = new ArrayList<RouteProfile>();

        // Keeps only the routes whose isIs_favorite() returns false.
        for (RouteProfile routeProfile : profiles)
            if (!routeProfile.isIs_favorite())
                userFavouriteRoutes.add(routeProfile);
    }

    public static void updateRouteList() throws TAException {
        // Re-runs all of init(), so the destination lists are replaced as well. An adapter built
        // on an earlier list object keeps showing that old list.
        init();
    }
}
