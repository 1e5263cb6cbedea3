/*
 * Handles C2DM registration results and reports the registration id to the app's server. onReceive
 * acts only on the REGISTRATION action and picks one branch. An error is only logged. While
 * TAContext says the app is unregistering, it sends and stores "n/a". Otherwise a non-null id is
 * always sent, and it is stored under "authentication" in WelcomeActivity.mySettings only when it
 * differs from the stored one. sendRegistrationIdToServer builds its JSON with
 * toPushNotificationRegistrationIdJSON on a new thread and posts it.
 */
package com.ixbenix.rock95.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class C2DMRegistrationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.w("C2DM", "Registration Receiver called");
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            Log.w("C2DM", "Received registration ID");
            final String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            Log.d("C2DM", "dmControl: registrationId = " + registrationId +
                ", error = " + error +
                ", unregistered = " + intent.getStringExtra("unregistered"));

            Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // The error check comes first, so a failed registration is neither sent nor saved,
            // even while unregistering.
            if (intent.getStringExtra("error") != null) {
                // Registration failed, should try again later.
                Log.d("C2DM", "Registration failed, should try again later.");
            } else if (TAContext.isUnregistering()) {
                Log.d("C2DM", "unregistration done, new messages from the " +
                        "authorized sender will be rejected only for general push notifications");
                sendRegistrationIdToServer("n/a");
				Log.w("C2DM", "saveRegistrationId");
				saveRegistrationId("n/a");					
            } else if (registrationId != null) {
            	// The default "n/a" makes a first real registration id compare as new, so it is
            	// both sent and saved.
            	if (!registrationId.equals(WelcomeActivity.mySettings.getString("authentication", "n/a"))) {
    				Log.w("C2DM", "sendRegistrationIdToServer");
            		sendRegistrationIdToServer(registrationId);
    				Log.w("C2DM", "saveRegistrationId");
            		saveRegistrationId(registrationId);				
            	} else {
    				Log.w("C2DM", "RegistrationId still the same (still send request to server");
            		// An unchanged id is posted again but not rewritten to preferences.
            		sendRegistrationIdToServer(registrationId);
            	}
            }
        }
	}

	/**
	 * Needs WelcomeActivity.mySettings to be set already; commit writes synchronously on the
	 * calling thread.
	 */
	public static void saveRegistrationId(String id) {
		SharedPreferences.Editor editor = WelcomeActivity.mySettings.edit();
		editor.putString("authentication", id);
		editor.commit();
	}
	
	public static void sendRegistrationIdToServer(final String registrationId) {
		Log.d("C2DM", "Sending registration ID to my application server");
	    // Each call starts its own thread, so there is no ordering between several posts; a failed
	    // post is only logged and not retried.
	    Thread postPushNotificationRegistrationIdThread = new Thread() {
	    	@Override
	    	public void run() {
	        	String pushNotificationRegistrationId = toPushNotificationRegistrationIdJSON(registrationId);
	        	Log.d("C2DM", pushNotificationRegistrationId);
	        	if (pushNotificationRegistrationId != null) {
	        		try {
	        			// The target URL is the configured "Url" plus
	        			// "sendDevicePushNotificationInfo". The form field name matches the JSON's
	        			// outer key, so the server gets the wrapped object under that name.
	        			InternetUtilities.postData(TAConfigurations.getConfigurations().getString("Url") + "sendDevicePushNotificationInfo", "device_push_notification_info_request=" + pushNotificationRegistrationId);
	        		} catch (TAException e) {
	        			Log.e(TAContext.LOG_TAG, "Error posting device push notification info request");
	        		}
	        	}
	    }};
	    postPushNotificationRegistrationIdThread.start();
	}
	
	private static String toPushNotificationRegistrationIdJSON(String registrationId) {
		JSONObject pushNotificationInfo = new JSONObject();
		JSONObject pushNotificationProperties = new JSONObject();
		try {				
			// The inner object is attached before it is filled. Later puts still appear in the
			// output because JSONObject keeps the reference.
			pushNotificationInfo.put("device_push_notification_info_request", pushNotificationProperties);
			pushNotificationProperties.put("app_version", TAContext.getAppVersion());
			pushNotificationProperties.put("device_id", TAContext.getHashedDeviceID());
			pushNotificationProperties.put("RegistrationInfo1", registrationId);
			// The current position is used when one is known; otherwise the configured city
			// coordinates are sent under the same "lat" and "log" keys.
			if (CurrentPosition.getCurrentPoint() != null) {
				pushNotificationProperties.put("lat", CurrentPosition.getCurrentPoint().getLat());
				pushNotificationProperties.put("log", CurrentPosition.getCurrentPoint().getLog());				
			} else {
				pushNotificationProperties.put("lat", TAConfigurations.getConfigurations().getDouble("CityLat"));
				pushNotificationProperties.put("log", TAConfigurations.getConfigurations().getDouble("CityLon"));				
			}
			return pushNotificationInfo.toString();
		} catch (JSONException je) {
			Log.e(TAContext.LOG_TAG, "Error converting settings");
			// A null result makes the posting thread skip the request.
			return null;
		}		
	}

}
