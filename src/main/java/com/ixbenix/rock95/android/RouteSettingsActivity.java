/*
 * Shows the route preferences loaded from the routesettings XML resource and sets RESULT_OK as
 * soon as any default shared preference changes, so the caller can tell that settings were edited.
 * Click-stream sessions open on resume and close on stop.
 */
package com.ixbenix.rock95.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * PreferenceActivity class for handling route related preferences
 *   
 */
public class RouteSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
    
	@Override
	protected void onResume() {
		super.onResume();
		ClickStreamV2.onStartSession(this);	//user usage logging
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	  //user usage logging
        ClickStreamV2.onEndSession(this);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.routesettings);
	    //bind the change listener to this activity
	    PreferenceManager.getDefaultSharedPreferences(this).
		registerOnSharedPreferenceChangeListener(this);

    }
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Every key change lands here, because the listener is registered on the whole default
		// preferences file, not just this screen's keys.
		setResult(RESULT_OK);
	}
	

}
