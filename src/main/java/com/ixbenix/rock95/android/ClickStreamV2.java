/*
 * Sends user-interface analytics to Flurry and to Google Analytics through static methods. Each
 * backend has its own configuration flag, and that flag is read from TAConfigurations on every
 * call. Activities report their lifecycle through onStartSession and onEndSession, and screens
 * report button presses through logEvent, using the string constants at the end of the class.
 * Because the flags are re-read each time, a changed flag affects only later calls. A backend
 * skipped by onStartSession is therefore still called by onEndSession if its flag was turned on in
 * between. The only mutable state is the one-time Flurry setup flag.
 */
package com.ixbenix.rock95.android;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Map;

public class ClickStreamV2
{
    /**
     * Makes the Flurry session-timeout setup run only once for the life of the class. It is
     * cleared only inside the Flurry branch, so if Flurry is disabled on the first call, the setup
     * waits for the first call made while Flurry is enabled.
     */
    private static boolean isFirstCall = true;

    /**
     * Starts tracking the given Activity in each enabled backend. The two checks are independent,
     * so both, either or neither backend may be notified.
     */
    public static void onStartSession(Activity context)
    {
        if (TAConfigurations.getConfigurations().getBoolean("EnableFlurryAnalytics"))
        {
            if (isFirstCall)
            {
                isFirstCall = false;
                // 1000 * 30 is 30,000 ms, the window Flurry uses to decide whether a new start
                // continues the previous session or opens a new one.
                FlurryAgent.setContinueSessionMillis(1000 * 30);
            }

            // The app key is fetched from configuration on every start, not cached.
            FlurryAgent.onStartSession(context, TAConfigurations.getConfigurations().getString("FlurryAppKey"));
        }

        if (TAConfigurations.getConfigurations().getBoolean("EnableGoogleAnalytics"))
        {
            // EasyTracker counts activity starts and stops, so each start here is expected to be
            // matched by onEndSession on the same Activity.
            EasyTracker.getInstance().activityStart(context);
        }
    }

    /**
     * Mirrors onStartSession for the same Activity. Nothing here checks that a matching start was
     * made.
     */
    public static void onEndSession(Activity context)
    {
        if (TAConfigurations.getConfigurations().getBoolean("EnableFlurryAnalytics"))
        {
            FlurryAgent.onEndSession(context);
        }

        if (TAConfigurations.getConfigurations().getBoolean("EnableGoogleAnalytics"))
        {
            EasyTracker.getInstance().activityStop(context);
        }
    }

    /**
     * Records one named event, normally one of the constants below. In Flurry the string is the
     * event name. In Google Analytics it becomes the label under the fixed category "ui_action"
     * and action "button_press", so every event shows there as a button press told apart only by
     * its label.
     */
    public static void logEvent(String finalEvent)
    {
        if (TAConfigurations.getConfigurations().getBoolean("EnableFlurryAnalytics"))
        {
            FlurryAgent.logEvent(finalEvent);
        }

        if (TAConfigurations.getConfigurations().getBoolean("EnableGoogleAnalytics"))
        {
            // The trailing null leaves the Google Analytics event value unset.
            EasyTracker.getTracker().sendEvent("ui_action", "button_press", finalEvent, null);
        }
    }

    /**
     * Works like logEvent(String), except that Flurry also receives the key-value parameters with
     * the event.
     */
    public static void logEvent(String finalEvent, Map<String, String> parameters)
    {
        if (TAConfigurations.getConfigurations().getBoolean("EnableFlurryAnalytics"))
        {
            FlurryAgent.logEvent(finalEvent, parameters);
        }

        if (TAConfigurations.getConfigurations().getBoolean("EnableGoogleAnalytics"))
        {
            // Google Analytics receives only the event name; parameters are not forwarded
            EasyTracker.getTracker().sendEvent("ui_action", "button_press", finalEvent, null);
        }
    }

    // Home
    public static final String HOME_EXIT = "Home - [Exit]";
    /**
     * Event names follow the pattern "Screen - [Control]": the text before the dash groups events
     * by screen in reports, and the bracketed part names the control. Both backends store these
     * exact strings, so editing one starts a new event name and separates its counts from those
     * already collected.
     */
    public static final String HOME_MENU = "Home - [Menu]";
    public static final String HOME_SEARCH_FOR_DESTINATION = "Home - [Search for destination...]";
    public static final String HOME_SEE_LIVE_TRAFFIC = "Home - [See live traffic]";
    public static final String HOME_ACTIVATE_MY_PERSONAL_ROUTE = "Home - [Activate my personal route]";
    public static final String HOME_SEARCH_MY_FAVOURITE_DESTINATION = "Home - [Search my favourite destination]";
    public static final String HOME_SEARCH_COMMNUNITY_FAVOURITE = "Home - [Search community favourite]";

    // Destination Route Selection
    public static final String DESTINATION_ROUTE_SELECTION_BACK = "Destination Route Selection - [Back]";
    /**
     * These are compile-time constants, so other classes that use them compile the string into
     * their own code. A changed value reaches those classes only after they are recompiled.
     */
    public static final String DESTINATION_ROUTE_SELECTION_SEARCH_FOR_NEW_START_LOCATION = "Destination Route Selection - [Search for new start location...]";
    public static final String DESTINATION_ROUTE_SELECTION_REFRESH_MAP = "Destination Route Selection - [Refresh map]";
    public static final String DESTINATION_ROUTE_SELECTION_SAVE_ROUTE = "Destination Route Selection - [Save route]";
    public static final String DESTINATION_ROUTE_SELECTION_CHANGE_ROUTE = "Destination Route Selection - [Change route]";
    public static final String DESTINATION_ROUTE_SELECTION_START_ROUTE = "Destination Route Selection - [Start route]";
    public static final String DESTINATION_ROUTE_SELECTION_EDIT_ROUTE = "Destination Route Selection - [Edit Route]";
    public static final String DESTINATION_ROUTE_SELECTION_ROUTE_SETTINGS = "Destination Route Selection - [Route settings]";
    public static final String DESTINATION_ROUTE_SELECTION_ADDING_WAYPOINT = "Destination Route Selection - [Adding waypoint]";
    public static final String DESTINATION_ROUTE_SELECTION_ADD_WAYPOINT_ACCEPT = "Destination Route Selection - [Add waypoint: accept]";
    /**
     * Adding, accepting and dismissing a waypoint are three separate names, so a report can set
     * how often an add is started against how often it is accepted or dismissed.
     */
    public static final String DESTINATION_ROUTE_SELECTION_ADD_WAYPOINT_DISMISS = "Destination Route Selection - [Add waypoint: dismiss]";

    // Destination Single
    public static final String DESTINATION_SINGLE_BACK = "Destination Single - [Back]";
    public static final String DESTINATION_SINGLE_GET_TRAFFIC_ROUTES = "Destination Single - [Get traffic routes]";
    /**
     * Case, spacing and punctuation are all part of an event name, so two strings that differ only
     * in capitals are counted as different events.
     */
    public static final String DESTINATION_SINGLE_FAVOURITE = "Destination Single - [Favourite]";

    // Get Started
    public static final String GET_STARTED_CLICK_HERE_AUDIO_SAMPLE = "Get Started - [Click here audio sample]";
    public static final String GET_STARTED_GET_STARTED = "Get Started - [Get started]";

    // Jungo Profile
    public static final String JUNGO_PROFILE_FACEBOOK_LOG_IN = "Jungo Profile - [Facebook log out]";
    public static final String JUNGO_PROFILE_FACEBOOK_LOG_OUT = "Jungo Profile - [Facebook log in]";
    public static final String JUNGO_PROFILE_SCREEN_NAME = "Jungo Profile - [Screen name...]";
    public static final String JUNGO_PROFILE_IMAGE_NAME = "Jungo Profile - [Image name...]";
    public static final String JUNGO_PROFILE_SKIP_THIS = "Jungo Profile - [Skip this]";
    public static final String JUNGO_PROFILE_SAVE_AND_CONTINUE = "Jungo Profile - [Save and continue]";
    public static final String JUNGO_PROFILE_EMAIL = "Jungo Profile - [Email...]";
    /**
     * "[P2P toggle...]" also appears under Settings with a different screen prefix, so the same
     * kind of toggle is counted separately for each screen.
     */
    public static final String JUNGO_PROFILE_P2P_TOGGLE = "Jungo Profile - [P2P toggle...]";
    public static final String JUNGO_PROFILE_SAVE = "Jungo Profile - [Save]";
    public static final String JUNGO_PROFILE_MENU = "Jungo Profile - [Menu]";

    // Geofence
    public static final String GEOFENCE_NOTIFICATION_ENTER = "Geofence - [Geofence notification enter app]";
    public static final String GEOFENCE_NOTIFICATION_EXIT = "Geofence - [Geofence notification exit app]";

    // P2P Call
    public static final String P2P_CALL_ACCEPT = "P2P Call - [Accept]";
    public static final String P2P_CALL_DECLINE = "P2P Call - [Decline]";
    /**
     * Names ending in "auto" are separate from the plain ones, so automatic and manual outcomes
     * are counted apart. The capital in "Send Auto" is part of that name.
     */
    public static final String P2P_CALL_DECLINE_AUTO = "P2P Call - [Decline auto]";

    // P2P Feedback
    public static final String P2P_FEEDBACK_DISMISS = "P2P Feedback - [Dismiss]";
    public static final String P2P_FEEDBACK_DISMISS_AUTO = "P2P Feedback - [Dismiss auto]";

    // P2P Response
    public static final String P2P_RESPONSE_DISMISS = "P2P Response - [Dismiss]";
    public static final String P2P_RESPONSE_DISMISS_AUTO = "P2P Response - [Dismiss auto]";
    public static final String P2P_RESPONSE_REPORT_USER = "P2P Response - [Report user]";
    public static final String P2P_RESPONSE_LIKE = "P2P Response - [Like]";
    /**
     * Each action on the P2P Response screen has its own name, so one report on that prefix shows
     * how the screen was left or used.
     */
    public static final String P2P_RESPONSE_SHARE = "P2P Response - [Share]";

    // P2P Record
    public static final String P2P_RECORD_CANCEL = "P2P Record - [Cancel]";
    public static final String P2P_RECORD_SEND = "P2P Record - [Send]";
    public static final String P2P_RECORD_SEND_AUTO = "P2P Record - [Send Auto]";

    // Notifications
    public static final String NOTIFICATIONS_ADD_NOTIFICATION = "Notifications - [Add notification]";
    public static final String NOTIFICATIONS_MENU = "Notifications - [Menu]";

    // Voice Record
    public static final String VOICE_RECORD_CANCEL = "Voice Record - [Cancel]";
    /**
     * The Voice Record names differ from the P2P Record ones only in their screen prefix, so the
     * two screens are reported separately.
     */
    public static final String VOICE_RECORD_SEND = "Voice Record - [Send]";

    // Settings
    public static final String SETTINGS_GEOFENCE_TOGGLE = "Settings - [Geofence toggle...]";
    public static final String SETTINGS_P2P_TOGGLE = "Settings - [P2P toggle...]";
    public static final String SETTINGS_DRIVE_MODE_TOGGLE = "Settings - [Drive mode toggle...]";
    public static final String SETTINGS_GAS_PRICE_ALERT_TOGGLE = "Settings - [Gas price alert toggle...]";
    public static final String SETTINGS_CHANGE_CITY = "Settings - [Change city]";
    public static final String SETTINGS_NOTIFICATIONS_TOGGLE = "Settings - [Notifications toggle...]";
    /**
     * The event name alone does not say which way a toggle was switched. logEvent with parameters
     * is the overload that can carry such detail, and only Flurry receives it.
     */
    public static final String SETTINGS_CLEAR_DOWNLOADED_CONTENT = "Settings - [Clear downloaded content]";

    // Menu
    public static final String MENU_HOME = "Menu - [Home]";
    public static final String MENU_NOTIFICATIONS = "Menu - [Notifications]";
    public static final String MENU_JUNGO_PROFILE = "Menu - [Jungo profile]";
    public static final String MENU_TERMS_OF_SERVICE = "Menu - [Terms of service]";
    public static final String MENU_SETTINGS = "Menu - [Settings]";
    public static final String MENU_SHARE_WITH_FRIENDS = "Menu - [Share with friends]";
    public static final String MENU_SEND_FEEDBACK = "Menu - [Send feedback]";
    /**
     * MENU_EXIT and HOME_EXIT are distinct names, so exits are counted by the screen they come
     * from.
     */
    public static final String MENU_EXIT = "Menu - [Exit]";

    // Drive Mode
    public static final String DRIVE_MODE_BACK = "Drive Mode - [Back]";
    public static final String DRIVE_MODE_SEE_LIVE_TRAFFIC = "Drive Mode - [See live traffic]";
    public static final String DRIVE_MODE_PLAY_LAST_ALERT = "Drive Mode - [Play last alert]";
    public static final String DRIVE_MODE_CHANGE_SPEAKER_VOLUME = "Drive Mode - [Change speaker volume]";
    public static final String DRIVE_MODE_REPORT_TRAFFIC = "Drive Mode - [Report traffic]";

    // Report Traffic
    public static final String REPORT_TRAFFIC_ACCIDENT = "Report Traffic - [Accident]";
    public static final String REPORT_TRAFFIC_SLOW_TRAFFIC = "Report Traffic - [Slow traffic]";
    public static final String REPORT_TRAFFIC_CONSTRUCTION = "Report Traffic - [Construction]";
    public static final String REPORT_TRAFFIC_WRONG_ALERT = "Report Traffic - [Wrong alert]";
    /**
     * Every Report Traffic choice is its own event, so counts per report type come straight from
     * the names.
     */
    public static final String REPORT_TRAFFIC_LEAVE_TRAFFIC_REPORT = "Report Traffic - [Leave traffic report]";

    // Onboard Dialog
    public static final String ONBOARD_DIALOG_SKIP_THIS = "Onboard Dialog - [Skip this]";
    public static final String ONBOARD_DIALOG_BEGIN_USING_TA = "Onboard Dialog - [Begin using traffic alert]";
    public static final String ONBOARD_DIALOG_ADD_ANOTHER_FAVOURITE = "Onboard Dialog - [Add another favourite]";
    public static final String ONBOARD_DIALOG_SAVE_AS_FAVOURITE = "Onboard Dialog - [Save as favourite]";
    public static final String ONBOARD_DIALOG_CANCEL = "Onboard Dialog - [Cancel]";

    // See Live Traffic
    public static final String SEE_LIVE_TRAFFIC_BACK = "See Live Traffic - [Back]";
    public static final String SEE_LIVE_TRAFFIC_REPORT_TRAFFIC = "See Live Traffic - [Report traffic]";
    public static final String SEE_LIVE_TRAFFIC_DRIVE_MODE = "See Live Traffic - [Drive mode]";
    public static final String SEE_LIVE_TRAFFIC_GET_ALTERNATE_ROUTE = "See Live Traffic - [Get alternate route]";
    public static final String SEE_LIVE_TRAFFIC_HIGHWAY_TOGGLE = "See Live Traffic - [Highway toggle...]";
    /**
     * Like the Settings toggles, these names record that a toggle was used, not its new state.
     */
    public static final String SEE_LIVE_TRAFFIC_CENTER_TOGGLE = "See Live Traffic - [Center toggle...]";

    // See Live Traffic Media
    public static final String SEE_LIVE_TRAFFIC_MEDIA = "See Live Traffic - [Media]";
    /**
     * The media names use the "See Live Traffic" prefix, so reports group them with that screen's
     * other events even though they are declared in their own section.
     */
    public static final String SEE_LIVE_TRAFFIC_MEDIA_PLAY = "See Live Traffic - [Media play]";
    public static final String SEE_LIVE_TRAFFIC_MEDIA_PAUSE = "See Live Traffic - [Media pause]";
    public static final String SEE_LIVE_TRAFFIC_MEDIA_TAB_COLLAPSE = "See Live Traffic - [Media tab: COLLAPSE]";
    /**
     * The tab state is written in capitals inside the name, so collapse and expand are two
     * separate events.
     */
    public static final String SEE_LIVE_TRAFFIC_MEDIA_TAB_EXPAND = "See Live Traffic - [Media tab: EXPAND]";

}
