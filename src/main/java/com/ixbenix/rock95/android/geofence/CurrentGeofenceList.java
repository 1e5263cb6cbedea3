package com.ixbenix.rock95.android.geofence;

import com.ixbenix.rock95.android.TAContext;

/**
 * The geofences the app has registered with location services.
 */
public class CurrentGeofenceList {

	/**
	 * Removes every geofence of the app, e.g. when the feature is turned off in the settings.
	 */
	public static void removeAll() {
		// A new remover per call, so this never trips another caller's pending-request check.
		new GeofenceRemover(TAContext.getAppContext()).removeAllGeofences();
	}
}
