// Stand-in for Google Analytics v2 (com.google.analytics.tracking.android): logs the events the app sends instead of sending them.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	public void sendEvent(String category, String action, String label, Long value) {
		Log.d("GAV2", "event " + category + "/" + action + "/" + label + (value == null ? "" : "/" + value));
	}
}
