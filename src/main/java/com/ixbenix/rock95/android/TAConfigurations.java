package com.ixbenix.rock95.android;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixbenix.rock95.android.json.AppConfigResponse;

//
// TAConfigurations centralizes storing and retrieving device-specific application configurations. 
//
public class TAConfigurations
{
    private SharedPreferences preferences = null;
    
    public static void setCityConfigurations (String city, boolean fetchParamsFromServer) {
    }
    
    public static String[] getAvailableCities()
    {
        // Cities is stored as one colon-separated string, e.g. "a:b" gives {"a", "b"}.
        return getConfigurations().getString("Cities").split(":");
    }

    
    // Joins all city titles into a single comma-separated description
    public static String getAvailableCityDescriptions()
    {
        String[] cityTitles = getAvailableCityTitles();
        String cities = "";
        // The loop stops one short so the last title can be appended without a trailing ", "; with
        // no titles, the index -1 on line 32 throws.
        for (int i = 0; i < getAvailableCityTitles().length - 1; i++) {
            cities += (cityTitles[i] + ", ");
        }
        cities += cityTitles[getAvailableCityTitles().length - 1];
        
        return cities;
    }
      
    public static String[] getAvailableCityTitles() {
        String[] cities = getAvailableCities();
        String[] cityTitles = new String[cities.length];
        for (int i = 0; i < getAvailableCities().length; i++) {
            // Each city's display title is stored under the city key plus "_Title", e.g.
            // "a_Title".
            cityTitles[i] = getConfigurations().getString(cities[i]+"_Title");
            
        }
        return cityTitles;
    }

    public static String[] getAvailableCitySubtitles() {
        String[] cities = getAvailableCities();
        String[] citySubtitles = new String[cities.length];
        for (int i = 0; i < getAvailableCities().length; i++) {
            // Subtitles follow the same key scheme as titles, using the "_Subtitle" suffix.
            citySubtitles[i] = getConfigurations().getString(cities[i]+"_Subtitle");
            
        }
        return citySubtitles;
    }   
    
    public void updateConfigsFromServer(double _lat, double _lon) {
        ParamThread pt = new ParamThread(_lat, _lon);
        pt.start();
        // The server fetch runs on its own thread, so this survey check reads whatever
        // isSurveyEnabled holds before that thread has finished storing new values.
        try {
            // Check if survey is enabled and set the user_status
            if (TAConfigurations.getConfigurations().getBoolean("isSurveyEnabled")) {
                TAContext.setUser_status(ServerDelegate.getUserRegisteredStatusFromServer().getGet_user_registered_status_response().getUser_status());
                TAContext.setOptions(ServerDelegate.getMasterOptionsResponseFromServer("notinterestedreason").getGet_master_options_response().getOptions());
            }
        } catch (Throwable t) {
            Log.e(TAContext.LOG_TAG, "Error retrieving configurations parameters!", t);
        }
    
    }

    public void setString(String _key, String _value)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(_key, _value);
        // commit writes synchronously and blocks until the value is persisted.
        editor.commit();
    }

    public void setStrings(String[] _keys, String[] _values)
    {
    	SharedPreferences.Editor editor = preferences.edit();
    	// Keys and values are paired by index; a shorter _values array throws before anything is
    	// committed.
    	for (int i = 0; i < _keys.length; i++) {
    		editor.putString(_keys[i], _values[i]);
    	}
    	editor.commit();
    }
    
    class ParamThread extends Thread {
    
        private double _lat;
        private double _lon;

        ParamThread(double lat, double lon) {
            super("ParamThread");
            this._lat = lat;
            this._lon = lon;
        }

        public void run()
        {
            try {
                getParameterFromServer(this._lat, this._lon);
                // Check if survey is enabled and set the user_status and the options
                if (TAConfigurations.getConfigurations().getBoolean("isSurveyEnabled")) {
                    TAContext.setUser_status(ServerDelegate.getUserRegisteredStatusFromServer().getGet_user_registered_status_response().getUser_status());
                    TAContext.setOptions(ServerDelegate.getMasterOptionsResponseFromServer("notinterestedreason").getGet_master_options_response().getOptions());
                }
                // A failure while applying the selected city is ignored and does not stop the
                // outer error handling or logging.
                try {
                    if(TAConfigurations.getConfigurations().getBoolean("SelectCityEnable"))
                    {
                        TAConfigurations.setCityConfigurations(TAConfigurations.getConfigurations().getString("SelectedCity"), true);
                    }
                } catch (Exception e) {
                    /*do nothing*/
                }
            } catch (Throwable t) {
                Log.e(TAContext.LOG_TAG, "Error retrieving configurations parameters!", t);
            }
        }

       
        public boolean getParameterFromServer(double lat, double lon) throws TAException {
            AppConfigResponse acr = ServerDelegate.getParameterFromServer(lat, lon);
            AppConfigResponse.NameValuePair[] configs = acr.getConfigs();
            // All server pairs go through one editor, so they are committed together in a single
            // write.
            SharedPreferences.Editor editor = preferences.edit();
            for(AppConfigResponse.NameValuePair config : configs) {
                editor.putString(config.getName(), config.getValue());
            }
            editor.commit();
            return true;
        }

    }
    
}
