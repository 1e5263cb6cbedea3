/*
 * Builds a settings screen of feature checkboxes, a city picker and a button that clears
 * downloaded media, then applies changes when the user presses Back. onCreate snapshots several
 * configuration values before the screen is built, and the Back handler compares the stored
 * preference values against those snapshots to decide what to write into TAConfigurations and log
 * to ClickStreamV2. Each optional entry is created only when its configuration flag is set, and
 * the Back handler checks the same flags before touching the matching field, which stays null
 * otherwise. A city change also reloads the city configuration, refreshes routes and traffic, and
 * reports RESULT_OK. Analytics sessions follow onResume and onStop.
 */
package com.ixbenix.rock95.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.ixbenix.rock95.android.fragments.CurrentDestinationsList;
import com.ixbenix.rock95.android.geofence.CurrentGeofenceList;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Toggle changes reach TAConfigurations only from the Back-key handler, not as each checkbox is
 * changed; only the podcast button and the city title act immediately.
 */
public class SettingsActivity extends PreferenceActivity {

	/**
	 * Assigned in createPreferenceHierarchy only when the matching feature flag is on, so
	 * onKeyDown repeats that flag check before calling isChecked.
	 */
	private CheckBoxPreference pushNotificationCheckboxPref;
	private CheckBoxPreference p2pCheckboxPref;
	private CheckBoxPreference geofenceCheckboxPref;
	
    private ListPreference selectCityListPref;
    private Preference clearDownloadedPodcastsPref;
	/**
	 * Snapshots taken in onCreate for drive mode, notifications, gas price and city; onKeyDown
	 * logs and writes these only when the current value differs.
	 */
	private boolean oldDriveModeSettings;
	/**
	 * Set only when the push feature and version checks pass; otherwise it stays false and is
	 * never compared.
	 */
	private boolean oldPushNotificationSettings;
	private boolean oldGasPriceSettings;
	private String oldSelectCitySettings;
    
/**
 * Handles Back by applying changes and finishing; any throwable in that work is shown through
 * GUIUtilities.showError. Every path returns false, so the key event is never reported as
 * consumed.
 */
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	switch (keyCode) {
	case KeyEvent.KEYCODE_BACK:
	try {
		
		 // Example: snapshot false and the box now checked gives true != false, so ON is logged
		 // and EnableDriveMode becomes "true".
		 if (WelcomeActivity.mySettings.getBoolean("drive_mode_settings", false) !=
				 oldDriveModeSettings) {
			 if (WelcomeActivity.mySettings.getBoolean("drive_mode_settings", true)) {
    			Map<String, String> params = new HashMap<String, String>();
    			params.put("Toggle_Status", "ON");
    			ClickStreamV2.logEvent("Settings - [Drive mode toggle...]", params);
				TAConfigurations.getConfigurations().setString("EnableDriveMode", "true");
			 
			 } else {
				 Map<String, String> params = new HashMap<String, String>();
	    			params.put("Toggle_Status", "OFF");
	    			ClickStreamV2.logEvent("Settings - [Drive mode toggle...]", params);
				 TAConfigurations.getConfigurations().setString("EnableDriveMode", "false");
			 }
		 }
		 // Same version and feature condition used when building the screen, so the checkbox and
		 // its snapshot exist whenever this block runs.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO &&
				 TAConfigurations.getConfigurations().getBoolean("PushNotificationEnable")) {
		 boolean pushNotificationSettings = WelcomeActivity.mySettings.getBoolean("push_notification_settings2", true);
		 if (pushNotificationSettings != 
				 oldPushNotificationSettings) {
			if(pushNotificationSettings) {
				Map<String, String> params = new HashMap<String, String>();
    			params.put("Toggle_Status", "ON");
    			ClickStreamV2.logEvent("Settings - [Notifications toggle...]", params);
				TAConfigurations.getConfigurations().setString("isPushNotificationEnabled","true");
				// Turning notifications on also registers for push messages through TAContext;
				// turning them off unregisters.
				TAContext.registerC2DM();
			 } else {
				 Map<String, String> params = new HashMap<String, String>();
	    			params.put("Toggle_Status", "OFF");
	    			ClickStreamV2.logEvent("Settings - [Notifications toggle...]", params);
				TAConfigurations.getConfigurations().setString("isPushNotificationEnabled","false");
				 TAContext.unregisterC2DM();
			 }
		 }
		 }
		 // The feature flag is tested first, matching createPreferenceHierarchy, which shows this
		 // checkbox only when EnableGasPrice is set.
		 if (TAConfigurations.getConfigurations().getBoolean("EnableGasPrice") &&
				 WelcomeActivity.mySettings.getBoolean("gas_price_settings", false) !=
				 oldGasPriceSettings) {
		 	if (WelcomeActivity.mySettings.getBoolean("gas_price_settings", true)) {
				Map<String, String> params = new HashMap<String, String>();
    			params.put("Toggle_Status", "ON");
    			ClickStreamV2.logEvent("Settings - [Gas price alert toggle...]", params);
				TAConfigurations.getConfigurations().setString("isGasPriceEnabled","true");
			 
			 } else {
				 Map<String, String> params = new HashMap<String, String>();
	    			params.put("Toggle_Status", "OFF");
	    			ClickStreamV2.logEvent("Settings - [Gas price alert toggle...]", params);
				TAConfigurations.getConfigurations().setString("isGasPriceEnabled","false");
			 }
		 }
		 // P2P and geofence have no snapshot; their state is read straight from the checkbox, and
		 // it is written and logged on every Back press whether or not it changed.
		 if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureP2P")) {
			if (p2pCheckboxPref.isChecked()) {
				Map<String, String> params = new HashMap<String, String>();
    			params.put("Toggle_Status", "ON");
    			ClickStreamV2.logEvent("Settings - [P2P toggle...]", params);
				TAConfigurations.getConfigurations().setString("isP2PEnabled","true");
			} else {
				Map<String, String> params = new HashMap<String, String>();
    			params.put("Toggle_Status", "OFF");
    			ClickStreamV2.logEvent("Settings - [P2P toggle...]", params);
				TAConfigurations.getConfigurations().setString("isP2PEnabled","false");
			}
		 }
		 if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureGeofence")) {
				if (geofenceCheckboxPref.isChecked()) {
					Map<String, String> params = new HashMap<String, String>();
	    			params.put("Toggle_Status", "ON");
	    			ClickStreamV2.logEvent("Settings - [Geofence toggle...]", params);
					TAConfigurations.getConfigurations().setString("isGeofenceEnabled","true");
				} else {
					Map<String, String> params = new HashMap<String, String>();
	    			params.put("Toggle_Status", "OFF");
	    			ClickStreamV2.logEvent("Settings - [Geofence toggle...]", params);
					TAConfigurations.getConfigurations().setString("isGeofenceEnabled","false");
					// Turning geofencing off also removes every geofence held by
					// CurrentGeofenceList.
					CurrentGeofenceList.removeAll();
				}
			 }
		 // The comparison ignores case, so a value differing from the snapshot only in letter case
		 // is not treated as a city change.
		 if (TAConfigurations.getConfigurations().getBoolean("SelectCityEnable") &&
				 !selectCityListPref.getValue().equalsIgnoreCase(oldSelectCitySettings)) {
			 ClickStreamV2.logEvent("Settings - [Change city]");
			 // The new city's configuration is loaded before the route list and highway traffic
			 // are refreshed below.
			 TAConfigurations.setCityConfigurations(selectCityListPref.getValue(), false);
			 try {
				CurrentDestinationsList.updateRouteList();
			 } catch (TAException e) {
				e.printStackTrace();
			}
			// The traffic fetch runs on its own thread so the UI thread does not wait for it
			// before finishing.
			new Thread(new Runnable() {
				@Override
				public void run() {
					TrafficState.getHwyTraffic(true);
					 
				}
			 }).start();
			 // RESULT_OK is set only when the city changed; otherwise no result is set here.
			 setResult(Activity.RESULT_OK);
			 
		 }
	    
	     // Reached whenever no exception is thrown, so Back closes the screen even when nothing
	     // changed.
	     finish();
	} catch (Throwable t) {
		GUIUtilities.showError("Error going to map!", t);
	}
	return false;
	
	   default:
			break;
	  }
	return false;
}

/**
 * The snapshots must be taken here, before the user can change anything, because onKeyDown
 * measures changes against them.
 */
protected void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);

	 oldDriveModeSettings = TAConfigurations.getConfigurations().getBoolean("EnableDriveMode");
	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO &&
			 TAConfigurations.getConfigurations().getBoolean("PushNotificationEnable")) oldPushNotificationSettings = TAConfigurations.getConfigurations().getBoolean("isPushNotificationEnabled");
	 oldGasPriceSettings = TAConfigurations.getConfigurations().getBoolean("isGasPriceEnabled");
	 // Copies the configured P2P value into shared preferences under "p2p_settings" before the
	 // screen is built.
	 WelcomeActivity.mySettings.edit().putString("p2p_settings", TAConfigurations.getConfigurations().getString("isP2PEnabled")).commit();
	 setPreferenceScreen(createPreferenceHierarchy());
	
	// City snapshot comes from configuration and is compared against the list value on Back.
	oldSelectCitySettings = TAConfigurations.getConfigurations().getString("SelectedCity");
	TAContext.setCurrentActivity(this);
	// These flags keep the screen on and let it show over the keyguard.
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

    // While this screen is active, the volume keys adjust the DTMF stream.
    setVolumeControlStream(AudioManager.STREAM_DTMF);
}

 /**
  * Builds the whole screen in code; each optional entry depends on its own configuration flag, and
  * the fields used by onKeyDown are assigned here.
  */
 private PreferenceScreen createPreferenceHierarchy() {

     // Root
     PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

     // Inline preferences
     PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
     
     inlinePrefCat.setTitle("Settings");
     root.addPreference(inlinePrefCat);
     
     // Drive mode
     CheckBoxPreference driveModeCheckboxPref = new CheckBoxPreference(this);
     driveModeCheckboxPref.setKey("drive_mode_settings");
     driveModeCheckboxPref.setTitle("Drive Mode");
     driveModeCheckboxPref.setSummary("Enable Drive Mode to conserve battery and bandwidth. The screen will dim and you will have access to commonly used items. You will also continue to hear Traffic Alerts.");
     // A default value applies only while nothing is stored under the key, so after the first save
     // the stored preference wins over EnableDriveMode.
     driveModeCheckboxPref.setDefaultValue(TAConfigurations.getConfigurations().getBoolean("EnableDriveMode"));
     inlinePrefCat.addPreference(driveModeCheckboxPref);

     // Push notification
	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO &&
			 TAConfigurations.getConfigurations().getBoolean("PushNotificationEnable")) {
     pushNotificationCheckboxPref = new CheckBoxPreference(this);
     pushNotificationCheckboxPref.setKey("push_notification_settings2");
     pushNotificationCheckboxPref.setTitle("Notifications");
     pushNotificationCheckboxPref.setSummary("Enable broadcast notifications to instantly receive critical area traffic incidents (personal notifications can be set from the Notification button on the map screen).");
     pushNotificationCheckboxPref.setDefaultValue(true);
     // setChecked forces the box to the configured value each time the screen opens, rather than
     // only when nothing is stored.
     pushNotificationCheckboxPref.setChecked(TAConfigurations.getConfigurations().getBoolean("isPushNotificationEnabled"));
     inlinePrefCat.addPreference(pushNotificationCheckboxPref);
	 }
     
     // Gas price alert
     if (TAConfigurations.getConfigurations().getBoolean("EnableGasPrice")) {
     CheckBoxPreference gasPriceCheckboxPref = new CheckBoxPreference(this);
     gasPriceCheckboxPref.setKey("gas_price_settings");
     gasPriceCheckboxPref.setTitle("Gas Price Alert");
     gasPriceCheckboxPref.setSummary("Enable Gas Price Alert to hear any significant forecast change in gas prices.");
     gasPriceCheckboxPref.setDefaultValue(TAConfigurations.getConfigurations().getBoolean("isGasPriceEnabled"));
     inlinePrefCat.addPreference(gasPriceCheckboxPref);
     }

     // P2P
     if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureP2P")) {
     // No key is set, so the checkbox state is not persisted; the default value from configuration
     // supplies its initial check state each time.
     p2pCheckboxPref = new CheckBoxPreference(this);
     p2pCheckboxPref.setTitle("Jungo");
     p2pCheckboxPref.setSummary("Enable Jungo to get, report and share live travel and road conditions with other TrafficAlert users.");
     p2pCheckboxPref.setDefaultValue(TAConfigurations.getConfigurations().getBoolean("isP2PEnabled"));
     inlinePrefCat.addPreference(p2pCheckboxPref);
     }

     // Geofence
     if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureGeofence")) {
     geofenceCheckboxPref = new CheckBoxPreference(this);
     geofenceCheckboxPref.setTitle("Geofence (New Feature)");
     geofenceCheckboxPref.setSummary("Enable Geofencing to get a notification reminder to turn On TrafficAlert when leaving Home or Work, or a reminder to shut Off the app when arriving at your destination.");
     geofenceCheckboxPref.setDefaultValue(TAConfigurations.getConfigurations().getBoolean("isGeofenceEnabled"));
     inlinePrefCat.addPreference(geofenceCheckboxPref);
     }
     
     if (TAConfigurations.getConfigurations().getBoolean("SelectCityEnable")) {
    	 
    	 // City selection
         selectCityListPref = new ListPreference(this);
         selectCityListPref.setKey("select_city_settings");
         // The same array serves as labels and values, so the stored value is the city name
         // itself.
         selectCityListPref.setEntries(TAConfigurations.getAvailableCities());
         selectCityListPref.setEntryValues(TAConfigurations.getAvailableCities());
         selectCityListPref.setDefaultValue(TAConfigurations.getConfigurations().getString("SelectedCity"));
         selectCityListPref.setTitle("Select City (" + TAConfigurations.getConfigurations().getString("SelectedCity") + ")");
         selectCityListPref.setSummary(TAConfigurations.getAvailableCityDescriptions());
         selectCityListPref.setDialogTitle("Available Cities");
         // The listener only retitles the entry to show the new choice; returning true lets the
         // value be stored.
         selectCityListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
             public boolean onPreferenceChange(Preference preference, Object newValue) {
                selectCityListPref.setTitle("Select City (" + newValue.toString() + ")");
                return true;
             }
         });
         inlinePrefCat.addPreference(selectCityListPref);
     }
     
     // Clear Downloaded Podcasts
     if (TAConfigurations.getConfigurations().getBoolean("EnableMediaPlayer")) {
		// A plain preference acts as a button; clicking it asks for confirmation before anything
		// is deleted.
		clearDownloadedPodcastsPref = new Preference(this);
		clearDownloadedPodcastsPref.setTitle("Clear Downloaded Content");
		clearDownloadedPodcastsPref.setSummary("Remove previously downloaded media content (podcasts, etc.) from local device storage. This will not effect your local music library.");
		clearDownloadedPodcastsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference pref) {
	            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
	            builder.setMessage("Are you sure you want clear podcast history?")
	            	   .setCancelable(true)
	                   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int id) {
							ClickStreamV2.logEvent("Settings - [Clear downloaded content]");
							// Only the public podcasts directory on external storage is passed to
							// Utilities.deleteFilesInFolder.
							File extStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
	                   		Utilities.deleteFilesInFolder(extStorage);
	                   		Toast.makeText(TAContext.getAppContext(), "Podcast history cleared.", Toast.LENGTH_SHORT).show();
	                       }
	                   })
	                   .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int id) {
	                            dialog.dismiss();
	                       }
	                   });
	            AlertDialog alert = builder.create();
	            alert.show();
	            return true;
			}
		});
	    inlinePrefCat.addPreference(clearDownloadedPodcastsPref);
     }
     
     
   
     return root;
}
 
/**
 * Opens an analytics session each time the screen returns to the foreground; onStop closes it.
 */
@Override protected void onResume() { 
     super.onResume(); 
     ClickStreamV2.onStartSession(this);
}

@Override
protected void onStop() {
	super.onStop();
	ClickStreamV2.onEndSession(this);
}

}
