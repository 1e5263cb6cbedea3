/*
 * Turns a geofence transition broadcast into a notification. Enter and dwell map to "EnterTA" and
 * exit to "ExitTA"; any other value is logged and ignored. The destination name is cut from the
 * first triggering geofence's request id and placed in the notification text. Tapping the
 * notification opens WelcomeActivity with that action.
 */
package com.ixbenix.rock95.android.geofence;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.ixbenix.rock95.android.R;
import com.ixbenix.rock95.android.WelcomeActivity;

import java.util.List;

/**
 * Receives the transitions of the destination geofences and posts a notification that opens
 * WelcomeActivity with action "EnterTA" (arrived and stayed) or "ExitTA" (left).
 */
public class GeofenceTransitionReceiver extends BroadcastReceiver {

	// One id, so a newer transition replaces the notification of the previous one.
	private static final int NOTIFICATION_ID = 2;

	@Override
	public void onReceive(Context context, Intent intent) {
		int transition = LocationClient.getGeofenceTransition(intent);
		String action;
		// Dwell is treated as arrival, like enter.
		if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
			action = "EnterTA";
		} else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
			action = "ExitTA";
		} else {
			Log.e("Geofence Detection", "invalid geofence transition: " + transition);
			return;
		}

		// Request ids are "<destination name>|<destination id>eN" or "...eX".
		String destination = "";
		List<Geofence> geofences = LocationClient.getTriggeringGeofences(intent);
		if (geofences != null && !geofences.isEmpty()) {
			String requestId = geofences.get(0).getRequestId();
			// The name is everything before the last '|'. For "Home|12eN" it is "Home". With no
			// '|', max(-1, 0) is 0 and the name is empty.
			destination = requestId.substring(0, Math.max(requestId.lastIndexOf('|'), 0));
		}
		Log.d("Geofence Detection", action + " " + destination);

		Intent welcomeIntent = new Intent(context, WelcomeActivity.class);
		welcomeIntent.setAction(action);
		welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, updated with this
		// transition's action.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, welcomeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		String text = action.equals("EnterTA")
				? "You are at " + destination + ". Tap to check traffic."
				: "You left " + destination + ". Tap to close the app.";
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reusing NOTIFICATION_ID replaces any earlier transition notification instead of stacking
		// a new one.
		nm.notify(NOTIFICATION_ID, builder.build());
	}
}
