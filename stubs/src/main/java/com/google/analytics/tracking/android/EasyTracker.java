// Stand-in for Google Analytics v2 (com.google.analytics.tracking.android): logs the activity starts and stops and hands out the tracker.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

public class EasyTracker {

	private static final EasyTracker INSTANCE = new EasyTracker();
	private static final Tracker TRACKER = new Tracker();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public static Tracker getTracker() {
		return TRACKER;
	}

	public void activityStart(Activity activity) {
		Log.d("GAV2", "activity start " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.d("GAV2", "activity stop " + activity.getClass().getSimpleName());
	}
}
