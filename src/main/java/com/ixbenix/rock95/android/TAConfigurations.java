/*
 * Keeps app settings as string key/value pairs in a private SharedPreferences file named
 * "TAConfigurations", reached through one lazily created shared instance. The first access to an
 * empty store fills it with built-in defaults, and a ParamThread can later overwrite any key with
 * name/value pairs sent by the app-config server. Each city's settings sit under keys prefixed
 * with the city name, and setCityConfigurations copies one city's values into the unprefixed keys
 * the rest of the app reads. Typed getters parse the stored strings on each call, and all writes
 * go through editors that commit synchronously.
 */
package com.ixbenix.rock95.android;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixbenix.rock95.android.json.AppConfigResponse;

//
// TAConfigurations centralizes storing and retrieving device-specific application configurations. 
//
public class TAConfigurations
{
    /**
     * Set only inside getConfigurations; the ParamThread inner class writes through this same
     * field of its enclosing instance.
     */
    private SharedPreferences preferences = null;
    
    /**
     * The shared instance returned by getConfigurations; it stays null until the first call.
     */
    private static TAConfigurations configurations = null;
    
    public static TAConfigurations getConfigurations()
    {
        // Needs the app context, which WelcomeActivity sets before anything reads a configuration.
        if (configurations == null) {
            TAConfigurations created = new TAConfigurations();
            // Requires TAContext's app context to be non-null here, so the first call must come
            // after that context is set.
            created.preferences = TAContext.getAppContext().getSharedPreferences("TAConfigurations", Context.MODE_PRIVATE);
            // The instance is published before the defaults are written, so any call back into
            // getConfigurations while hardCodeConfs runs gets this instance rather than building a
            // second one.
            configurations = created;
            // An empty store gets the built-in configuration at once: screens read it before
            // TAContext.init runs, or without it when location services are off.
            if (created.getString("storeVersion").isEmpty()) {
                created.hardCodeConfs();
            }
        }
        return configurations;
    }
    
    // Base of the app's own server; the start and the tests point it elsewhere with -Drock95.server=...
    static String getServerBase()
    {
        return System.getProperty("rock95.server", "http://localhost:8095");
    }
    
    public static void setCityConfigurations (String city, boolean fetchParamsFromServer) {
        TAConfigurations configs = getConfigurations();
        // Values are looked up by prefixing the city name: for "Toronto" this reads
        // "Toronto_DefaultLocationLatitude", which the built-in defaults set to "43.6532". An
        // unknown city reads "" for every key.
        String lat = configs.getString(city + "_DefaultLocationLatitude");
        String lon = configs.getString(city + "_DefaultLocationLongitude");
        // The city's own values become the active ones read by the maps, searches and coverage
        // checks.
        configs.setStrings(new String[] {"SelectedCity", "CityLat", "CityLon", "DefaultLocationLatitude", "DefaultLocationLongitude",
                "Coverage-MinLat", "Coverage-MinLog", "Coverage-MaxLat", "Coverage-MaxLog", "CoverageArea"},
            new String[] {city, lat, lon, lat, lon,
                configs.getString(city + "_Coverage-MinLat"), configs.getString(city + "_Coverage-MinLog"),
                configs.getString(city + "_Coverage-MaxLat"), configs.getString(city + "_Coverage-MaxLog"),
                configs.getString(city + "_Title")});
        if (fetchParamsFromServer) {
            // Fetched on the caller's thread (ParamThread is the caller): starting a ParamThread
            // here would apply the city and fetch again without end.
            try {
                // Parsing happens after the active keys are already written, so an empty or
                // non-numeric latitude throws NumberFormatException to the caller with the new
                // keys in place. The TAException catch below does not catch this.
                double cityLat = Double.parseDouble(lat), cityLon = Double.parseDouble(lon);
                // The ParamThread is created only to reach its fetch method and is never started.
                // For Montreal the server is asked for parameters at 45.5019, -73.5674.
                configs.new ParamThread(cityLat, cityLon).getParameterFromServer(cityLat, cityLon);
            } catch (TAException e) {
                Log.e(TAContext.LOG_TAG, "Error retrieving city parameters!", e);
            }
        }
    }
    
    public static String[] getAvailableCities()
    {
        // The Cities value is a colon-separated list. "Toronto:Montreal" gives two entries, while
        // an empty value gives a one-element array holding "".
        return getConfigurations().getString("Cities").split(":");
    }

    
    // Joins all city titles into a single comma-separated description
    public static String getAvailableCityDescriptions()
    {
        // With the default cities the titles are "Toronto" and "Montreal", so the loop appends
        // "Toronto, " and the last step appends "Montreal", which gives "Toronto, Montreal".
        String[] cityTitles = getAvailableCityTitles();
        String cities = "";
        // The loop stops one short so the last title can be appended without a trailing ", "; with
        // no titles, the index -1 below throws.
        for (int i = 0; i < getAvailableCityTitles().length - 1; i++) {
            cities += (cityTitles[i] + ", ");
        }
        cities += cityTitles[getAvailableCityTitles().length - 1];
        
        return cities;
    }
      
    /**
     * The result is parallel to getAvailableCities: index i holds the title of city i, or "" if
     * that city has no _Title key.
     */
    public static String[] getAvailableCityTitles() {
        String[] cities = getAvailableCities();
        String[] cityTitles = new String[cities.length];
        for (int i = 0; i < getAvailableCities().length; i++) {
            cityTitles[i] = getConfigurations().getString(cities[i]+"_Title");
            
        }
        return cityTitles;
    }

    /**
     * Built the same way as the titles, from each city's _Subtitle key, so index i matches city i.
     */
    public static String[] getAvailableCitySubtitles() {
        String[] cities = getAvailableCities();
        String[] citySubtitles = new String[cities.length];
        for (int i = 0; i < getAvailableCities().length; i++) {
            citySubtitles[i] = getConfigurations().getString(cities[i]+"_Subtitle");
            
        }
        return citySubtitles;
    }   
    
    /**
     * The thread runs concurrently with the lines below. The isSurveyEnabled check here can
     * therefore read the value from before the thread's fetch has committed.
     */
    public void updateConfigsFromServer(double _lat, double _lon) {
        ParamThread pt = new ParamThread(_lat, _lon);
        pt.start();
        try {
            // Check if survey is enabled and set the user_status
            if (TAConfigurations.getConfigurations().getBoolean("isSurveyEnabled")) {
                // Any failure here, including in the chained response getters, is logged below and
                // not rethrown, so this method always returns normally.
                TAContext.setUser_status(ServerDelegate.getUserRegisteredStatusFromServer().getGet_user_registered_status_response().getUser_status());
                TAContext.setOptions(ServerDelegate.getMasterOptionsResponseFromServer("notinterestedreason").getGet_master_options_response().getOptions());
            }
        } catch (Throwable t) {
            Log.e(TAContext.LOG_TAG, "Error retrieving configurations parameters!", t);
        }
    
    }

    // A key never stored reads as "".
    public String getString(String _key)
    {
        return preferences.getString(_key, "");
    }

    /**
     * Parses the stored text on each call. A key that was never stored reads as "", and
     * Integer.parseInt then throws NumberFormatException.
     */
    public int getInt(String _key)
    {
        return Integer.parseInt(getString(_key));
    }

    /**
     * Same as getInt: a missing key gives "", which Double.parseDouble rejects with
     * NumberFormatException.
     */
    public double getDouble(String _key)
    {
        return Double.parseDouble(getString(_key));
    }

    // null for a key never stored (e.g. a tooltip not yet dismissed), else the stored "true"/"false".
    public Boolean getBoolean(String _key)
    {
        String value = preferences.getString(_key, null);
        // Boolean.valueOf yields true only for "true", ignoring case. Any other stored text,
        // including "", yields false.
        return value == null ? null : Boolean.valueOf(value);
    }

    public void setString(String _key, String _value)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(_key, _value);
        // commit writes to disk on the calling thread before returning.
        editor.commit();
    }

    /**
     * The two arrays are read by matching index, so _values needs at least as many entries as
     * _keys. If it is shorter, the exception is thrown before commit and none of the keys are
     * written.
     */
    public void setStrings(String[] _keys, String[] _values)
    {
    	SharedPreferences.Editor editor = preferences.edit();
    	for (int i = 0; i < _keys.length; i++) {
    		editor.putString(_keys[i], _values[i]);
    	}
    	editor.commit();
    }
    
    // Writes the built-in configuration; TAContext.init calls it when storeVersion differs from the
    // app's versionName. Caches (CachedAddresses, RecentlySearched), UserEmail and SelectedCity are
    // left as they are, and a key never stored reads as "".
    public void hardCodeConfs()
    {
        // Read once here, so every URL below is built from the same base. Changing the property
        // later only affects a store that is written again.
        String server = getServerBase();
        // Entries alternate key then value, so each key is followed directly by its value. A new
        // setting needs exactly two strings, or every later pair shifts by one.
        String[] confs = {
            "storeVersion", TAContext.getAppVersionNumberOnly(),
            // Server: Url, surveyBaseURL, MediaUrl and banner_ad_server_base_url get a path appended
            "Url", server + "/",
            "config_server_url", server + "/get_app_config",
            "surveyBaseURL", server + "/",
            "ClickStreamURL", server + "/track_event",
            "MediaUrl", server + "/",
            "banner_ad_server_base_url", server + "/",
            "PlacesApiBase", server + "/maps/api/place",
            "Re-entrys", "3",
            "BrandTag", "Rock95Traffic",
            "BrandName", "Rock95 Traffic",
            "FlurryAppKey", "YOUR_FLURRY_APP_KEY",
            "FacebookAppId", "YOUR_FACEBOOK_APP_ID",
            "adUnitId", "YOUR_AD_UNIT_ID",
            "TwitterConsumerKey", "YOUR_TWITTER_CONSUMER_KEY",
            "TwitterConsumerSecret", "YOUR_TWITTER_CONSUMER_SECRET",
            "TwitterOAuthFlow", "rock95-oauth",
            "terms_url", server + "/terms",
            "privacy_url", server + "/privacy",
            "Latest_App_Version_Url", server + "/download",
            "optionalButtonURL", server + "/news",
            "optionalButtonText", "News",
            // Features
            "EnableFlurryAnalytics", "true",
            "EnableGoogleAnalytics", "true",
            "EnableAdMob", "true",
            "EnableCookies", "true",
            "EnableTextToSpeechAlerts", "true",
            "EnableThirdPartyApp", "true",
            "EnableFeatureAlternateRoute", "true",
            "EnableFeatureDestinations", "true",
            "EnableFeatureGeofence", "true",
            // The routes screen shows hotspots instead of its record button, so the map's button
            // records; the notifications open from the home menu
            "EnableFeatureHotspots", "true",
            "PersonalPushNotificationEnable", "false",
            "EnableFeatureP2P", "true",
            "EnableGasPrice", "true",
            "EnableMediaPlayer", "true",
            "HideRouteFinder", "false",
            "isOptionalButtonEnabled", "true",
            "isSurveyEnabled", "true",
            "isVoiceSearchEnabled", "true",
            "MetricSystemEnabled", "true",
            "PoisEnabled", "true",
            "PushNotificationEnable", "true",
            "SelectCityEnable", "true",
            "StartupWarningDialogEnabled", "true",
            "TravelTimeMinsEnabled", "true",
            // User settings
            "EnableDriveMode", "true",
            "isGasPriceEnabled", "true",
            "isGeofenceEnabled", "true",
            "isP2PEnabled", "true",
            "isPushNotificationEnabled", "true",
            "ShowNotificationPrompt", "true",
            "ShowStartupWarningDialogAgain", "true",
            "expandListView0", "true",
            "expandListView1", "true",
            "expandListView2", "true",
            // Cities; the active keys below start as the first city's
            "Cities", "Toronto:Montreal",
            "Toronto_Title", "Toronto",
            "Toronto_Subtitle", "Greater Toronto Area, Ontario",
            "Toronto_Coverage-MinLat", "43.40",
            "Toronto_Coverage-MaxLat", "44.20",
            "Toronto_Coverage-MinLog", "-80.20",
            "Toronto_Coverage-MaxLog", "-78.80",
            "Toronto_DefaultLocationLatitude", "43.6532",
            "Toronto_DefaultLocationLongitude", "-79.3832",
            "Montreal_Title", "Montreal",
            "Montreal_Subtitle", "Greater Montreal, Quebec",
            "Montreal_Coverage-MinLat", "45.30",
            "Montreal_Coverage-MaxLat", "45.80",
            "Montreal_Coverage-MinLog", "-74.20",
            "Montreal_Coverage-MaxLog", "-73.20",
            "Montreal_DefaultLocationLatitude", "45.5019",
            "Montreal_DefaultLocationLongitude", "-73.5674",
            "CityLat", "43.6532",
            "CityLon", "-79.3832",
            "DefaultLocationLatitude", "43.6532",
            "DefaultLocationLongitude", "-79.3832",
            "Coverage-MinLat", "43.40",
            "Coverage-MaxLat", "44.20",
            "Coverage-MinLog", "-80.20",
            "Coverage-MaxLog", "-78.80",
            "CoverageArea", "Toronto",
            // Fallback box around both cities
            "Local-Coverage-MinLat", "43.40",
            "Local-Coverage-MaxLat", "45.80",
            "Local-Coverage-MinLog", "-80.20",
            "Local-Coverage-MaxLog", "-73.20",
            "Country", "Canada",
            "CountryCode", "ca",
            "Zoom-Android", "12",
            "Zoom-MjrHwy", "10",
            "lineOffset", "3",
            "LastLat", "43.6532",
            "LastLon", "-79.3832",
            // GPS, timing (s unless noted) and limits
            "PointCount", "10",
            "PointExpirySec", "60",
            "GpsAccuracy", "50",
            "MinimumRecordingDistance", "20",
            "ResetBackgroundApp", "60",
            "ResetBackgroundRoute", "30",
            "MapRefreshRate", "60",
            "MjrHwyMapRefreshRate", "120",
            "PoisTimeout", "300",
            "DriveModeTimeout", "60",
            "GetAlternateRouteTimeout", "30",
            "RouteFinderLoadTrafficDelay", "10",
            "NewAlertFrequency", "5",
            "PlayedAlertFrequency", "15",
            "P2PPromptMinIntervalMinutes", "30",
            "VoiceSearchMaxResults", "3",
            "VoiceSearchSessionCount", "0",
            "maxNumOfRecentRoutes", "5",
            "RecentlySearchedListLimit", "10",
            "EnterGeofenceRadius", "200",
            "ExitGeofenceRadius", "300",
            "EnterGeofenceNotificationDelay", "60000",
            "ExitGeofenceNotificationDelay", "60000",
            "VoiceRecordMinimumTime", "25000",
            "VoiceRecordMinimumAmplitude", "5500",
            "VoiceRecordMinimumSecondsSpeaking", "10",
            "PlayLongVoiceRecordDescriptionCount", "0",
            "PlayLongVoiceRecordDescriptionCountMax", "3",
            "RouteSponsorshipMp3LastPlayed", "0",
            "RouteSponsorshipMp3PlayInterval", "3600",
            "adSizeWidth1", "320",
            "adSizeHeight1", "50",
            "adSizeWidth2", "468",
            "adSizeHeight2", "60",
            "adSizeWidth3", "728",
            "adSizeHeight3", "90",
            // Sounds, images and texts
            "CheckingTrafficMp3", "checking_traffic.mp3",
            "RouteSponsorshipMp3", "route_sponsorship.mp3",
            "RegisteredForSurveyMp3", "registered_for_survey.mp3",
            "RegisteringPurposeMp3", "registering_purpose.mp3",
            "SurveyWelcomeMp3", "survey_welcome.mp3",
            "SurveyWelcome2Mp3", "survey_welcome2.mp3",
            "VoiceSearchInstructionsMp3", "voice_search_instructions.mp3",
            "VoiceSearchNoMatchMp3", "voice_search_no_match.mp3",
            "P2PPromptSessionMP3", "p2p_prompt_session.mp3",
            "P2PFeedbackSessionMP3", "p2p_feedback_session.mp3",
            "FindingAlternateRouteMp3", "finding_alternate_route.mp3",
            "NoRouteSelectedMp3", "no_route_selected.mp3",
            "ActivatingAlternateRouteMp3", "activating_alternate_route.mp3",
            "LongVoiceRecordDescriptionMp3", "long_voice_record_description.mp3",
            "ShortVoiceRecordDescriptionMp3", "short_voice_record_description.mp3",
            "VoiceRecordBeepMp3", "voice_record_beep.mp3",
            "WelcomeMp3Sunday", "welcome.mp3",
            "WelcomeMp3Monday", "welcome.mp3",
            "WelcomeMp3Tueseday", "welcome.mp3",
            "WelcomeMp3Wednesday", "welcome.mp3",
            "WelcomeMp3Thursday", "welcome.mp3",
            "WelcomeMp3Friday", "welcome.mp3",
            "WelcomeMp3Saturday", "welcome.mp3",
            "SplashScreenPNGSunday", "rock95_splash_screen.png",
            "SplashScreenPNGMonday", "rock95_splash_screen.png",
            "SplashScreenPNGTueseday", "rock95_splash_screen.png",
            "SplashScreenPNGWednesday", "rock95_splash_screen.png",
            "SplashScreenPNGThursday", "rock95_splash_screen.png",
            "SplashScreenPNGFriday", "rock95_splash_screen.png",
            "SplashScreenPNGSaturday", "rock95_splash_screen.png",
            "ReportAppreciationText", "Thank you! Your report helps other drivers.",
            "StartupWarningDialogText", "For your safety, do not use this app while driving. Set your route before you start and let the voice alerts guide you.",
            "FacebookCaption", "Live traffic for my drive",
            "FacebookDescription", "I am using Rock95 Traffic for live traffic alerts on my routes.",
            "FacebookLink", server + "/",
            "FacebookImageURL", server + "/facebook.png",
            "MediaConfigChannels", "{\"channels\":[]}",
        };
        // Integer division drops a trailing unpaired entry: an array of 5 strings gives 2 keys and
        // 2 values.
        String[] keys = new String[confs.length / 2];
        String[] values = new String[confs.length / 2];
        // Entry i takes its key from slot 2i and its value from slot 2i+1. For example, keys[1] =
        // confs[2] = "Url" and values[1] = confs[3].
        for (int i = 0; i < keys.length; i++) {
            keys[i] = confs[2 * i];
            values[i] = confs[2 * i + 1];
        }
        // A single commit writes every default. Keys not listed here keep whatever is already
        // stored.
        setStrings(keys, values);
    }
    
    /**
     * An inner (non-static) class, so it needs an enclosing TAConfigurations and writes to that
     * instance's preferences.
     */
    class ParamThread extends Thread {
    
        private double _lat;
        private double _lon;

        ParamThread(double lat, double lon) {
            // Naming the thread makes it easy to identify in thread dumps and logs.
            super("ParamThread");
            this._lat = lat;
            this._lon = lon;
        }

        public void run()
        {
            try {
                // Runs first so that the isSurveyEnabled and SelectCityEnable checks below read
                // the values the server just sent.
                getParameterFromServer(this._lat, this._lon);
                // Check if survey is enabled and set the user_status and the options
                if (TAConfigurations.getConfigurations().getBoolean("isSurveyEnabled")) {
                    TAContext.setUser_status(ServerDelegate.getUserRegisteredStatusFromServer().getGet_user_registered_status_response().getUser_status());
                    TAContext.setOptions(ServerDelegate.getMasterOptionsResponseFromServer("notinterestedreason").getGet_master_options_response().getOptions());
                }
                try {
                    if(TAConfigurations.getConfigurations().getBoolean("SelectCityEnable"))
                    {
                        // Re-applies the stored city and then fetches parameters again on this
                        // same thread, at the city's coordinates rather than _lat/_lon. The
                        // server's city-specific values therefore overwrite those from the first
                        // fetch.
                        TAConfigurations.setCityConfigurations(TAConfigurations.getConfigurations().getString("SelectedCity"), true);
                    }
                } catch (Exception e) {
                    /*do nothing*/
                }
            } catch (Throwable t) {
                Log.e(TAContext.LOG_TAG, "Error retrieving configurations parameters!", t);
            }
        }

       
        /**
         * Returns true whenever it returns at all; failures arrive only as an exception from the
         * server call or while reading the response.
         */
        public boolean getParameterFromServer(double lat, double lon) throws TAException {
            AppConfigResponse acr = ServerDelegate.getParameterFromServer(lat, lon);
            AppConfigResponse.NameValuePair[] configs = acr.getConfigs();
            SharedPreferences.Editor editor = preferences.edit();
            // Every pair from the server goes into one commit. A name that repeats ends up with
            // its last value, and stored keys the server does not send are left unchanged.
            for(AppConfigResponse.NameValuePair config : configs) {
                editor.putString(config.getName(), config.getValue());
            }
            editor.commit();
            return true;
        }

    }
    
}
