/*
 * Keeps track of the active route and fetches route selections from the server on a background
 * task, telling registered listeners each time a response arrives. activateRoute and
 * deactivateRoute write the route's id, name and active flag into CurrentRoute.
 * startGettingRouteSelectionsThread cancels any pending fetch and starts a
 * GetRouteSelectionOperation, which stores each server response in CurrentRoute, notifies
 * listeners, and polls again while traffic is not yet loaded. The listener list and the running
 * task are static, so every caller shares them whether or not it goes through getInstance.
 */
package com.ixbenix.rock95.android;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.ixbenix.rock95.android.json.WayPoints;

import java.util.ArrayList;

public class TARouteManager {
    /**
     * TARouteManager - a singleton to track all changes to route selections
     */

    private static TARouteManager INSTANCE = null;
    /**
     * Shared by all callers; fireRouteChanged walks this list from the background task while
     * addListener and removeListener change it from their callers' threads.
     */
    private static ArrayList<TARouteListener> routeListeners = new ArrayList<>();

    /**
     * Holds the most recent fetch so a new request can cancel it before starting another.
     */
    private static AsyncTask<String, Void, String> routeSelectionOperation;


    /**
     * Lazily creates the instance; it holds no state of its own, since every field is static.
     */
    public static TARouteManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TARouteManager();
        }
        return (INSTANCE);
    }

    public static void activateRoute(RouteProfile routeProfile) throws TAException {

        // The clip is queued before CurrentRoute is updated, so the alert is requested even if a
        // setter later throws.
        TAAlerts.addClipToClipsStack(TAAlerts.getAlert("checking_traffic_on_route_v4.mp3"));

        CurrentRoute.setActiveRouteID(routeProfile.getProfile_id());
        CurrentRoute.setActiveRouteName(routeProfile.getName());
        CurrentRoute.setRouteActive(true);
    }
    public static void deactivateRoute() throws TAException {
        // Empty strings, not null, mark that no route is active.
        CurrentRoute.setActiveRouteID("");
        CurrentRoute.setActiveRouteName("");
        CurrentRoute.setRouteActive(false);
    }

    public void addListener(TARouteListener _listener) {
        // Duplicates are allowed: a listener added twice is notified twice, and one removeListener
        // call removes only its first occurrence.
        routeListeners.add(_listener);
    }

    public void removeListener(TARouteListener _listener) {
        routeListeners.remove(_listener);
    }

    /**
     * startGettingRouteSelectionsThread()
     *
     * @param routeId            - routeID from web service
     * @param currentLocation    - current location
     * @param startingAddress    - starting address
     * @param destinationAddress - destination address
     * @param destinationLat     - destination latitude
     * @param destinationLog     - destination longitude
     * @param avoidTolls         - should tolls be avoided?
     * @param avoidHighways      - should highways be avoided?
     * @param wayPoints          - array of waypoints
     */
    public static void startGettingRouteSelectionsThread(final String routeId, final Location currentLocation, final String startingAddress,
                                                         final String destinationAddress, final double destinationLat, final double destinationLog,
                                                         final boolean avoidTolls, final boolean avoidHighways, final ArrayList<WayPoints> wayPoints) {
        // cancel(true) interrupts the old task; it checks isCancelled between steps, so it stops
        // storing responses and notifying listeners, and an interrupted sleep falls through to a
        // recursive call that exits at its first check.
        if (routeSelectionOperation != null) {
            routeSelectionOperation.cancel(true);
        }

        try {
            // The "" argument is ignored by doInBackground; all inputs travel through the
            // constructor.
            routeSelectionOperation =
                    new GetRouteSelectionOperation(routeId, currentLocation, startingAddress, destinationAddress, destinationLat, destinationLog,
                            avoidTolls, avoidHighways, wayPoints, true).execute("");
        } catch (StackOverflowError e) {
            e.printStackTrace();
        }
    }

    /**
     * This class handles the method to get the route selections on a background thread.
     */
    private static class GetRouteSelectionOperation extends AsyncTask<String, Void, String> {

        String routeId;
        Location currentLocation;
        String startingAddress;
        String destinationAddress;
        double destinationLat;
        double destinationLog;
        boolean avoidTolls;
        boolean avoidHighways;
        ArrayList<WayPoints> wayPoints;

        /**
         * Counts the remaining retries: the test timeout-- > 0 passes for 20, 19, … 1 and fails at
         * 0, so one task makes at most 21 requests with about 60 seconds of waiting.
         */
        int timeout = 20;


        /**
         * firstSelection is accepted but not stored; later calls pass true directly.
         */
        private GetRouteSelectionOperation(final String routeId, final Location currentLocation, final String startingAddress,
                                           final String destinationAddress, final double destinationLat, final double destinationLog,
                                           final boolean avoidTolls, final boolean avoidHighways, final ArrayList<WayPoints> wayPoints,
                                           final boolean firstSelection) {
            this.routeId = routeId;
            this.currentLocation = currentLocation;
            this.startingAddress = startingAddress;
            this.destinationAddress = destinationAddress;
            this.destinationLat = destinationLat;
            this.destinationLog = destinationLog;
            this.avoidTolls = avoidTolls;
            this.avoidHighways = avoidHighways;
            this.wayPoints = wayPoints;

        }

        @Override
        protected String doInBackground(String... params) {
            if (!isCancelled()) {
                getRouteSelections(routeId, currentLocation, startingAddress, destinationAddress, destinationLat, destinationLog,
                        avoidTolls, avoidHighways, wayPoints, true);
            }
            return "executed";
        }

        private void getRouteSelections(String routeId, Location currentLocation, String startingAddress,
                                        String destinationAddress, double destinationLat, double destinationLog,
                                        boolean avoidTolls, boolean avoidHighways, ArrayList<WayPoints> wayPoints,
                                        boolean firstSelection) {
            try {
                if (!isCancelled()) {
                    // Each poll replaces the stored response, even one whose traffic is still not
                    // loaded.
                    CurrentRoute.setCurrentRouteSelectionResponse(ServerDelegate.getRouteSelection(routeId, currentLocation, startingAddress,
                            destinationAddress, destinationLat, destinationLog, avoidTolls, avoidHighways, wayPoints, true));
                }

                // Listeners are notified after every poll, not only after traffic has loaded.
                if (!isCancelled()) {
                    fireRouteChanged();
                }

                if (!isCancelled()) {
                    // Polling ends when traffic is loaded, when the response carries a non-empty
                    // error code, or when timeout reaches zero.
                    if (CurrentRoute.getCurrentRouteSelectionResponse().getTrafficLoaded()) {
                        Log.d("maptag", "===traffic loaded===");
                    } else if (CurrentRoute.getCurrentRouteSelectionResponse().getErrorCode().isEmpty() && timeout-- > 0) {
                        // traffic not loaded yet: wait and poll again, up to the timeout count
                        try {
                            // Waits 500 * 6 = 3000 ms between polls.
                            Thread.sleep(500 * 6);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Each retry recurses rather than loops, adding at most 20 stack frames
                        // because timeout is shared across calls.
                        getRouteSelections(routeId, currentLocation, startingAddress,
                                destinationAddress, destinationLat, destinationLog,
                                avoidTolls, avoidHighways, wayPoints, true);
                    }
                }
            } catch (TAException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from doInBackground, so listeners run on the AsyncTask worker thread, not the main
     * thread.
     */
    private static void fireRouteChanged() {
        for (TARouteListener listener : routeListeners) {
            listener.routeUpdated();
        }
    }

    /**
     * Implemented by callers that need to react when CurrentRoute receives a new route selection
     * response.
     */
    public interface TARouteListener {
        public void routeUpdated();
    }
}
