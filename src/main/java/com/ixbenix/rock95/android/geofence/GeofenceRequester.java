/*
 * Adds geofences, one request at a time per instance. addGeofences stores the list, marks the
 * requester busy and connects a LocationClient. onConnected registers the list with the shared
 * transition PendingIntent. The result callback clears the flag and disconnects, and
 * onDisconnected drops the client.
 */
package com.ixbenix.rock95.android.geofence;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationClient.OnAddGeofencesResultListener;

import java.util.Arrays;
import java.util.List;

/**
 * Registers geofences with location services; their transitions are broadcast to
 * GeofenceTransitionReceiver.
 */
public class GeofenceRequester implements ConnectionCallbacks, OnConnectionFailedListener, OnAddGeofencesResultListener {

	private final Activity activity;
	private LocationClient locationClient;
	private List<Geofence> geofences;
	private boolean inProgress = false;

	public GeofenceRequester(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Every app geofence reports through this one PendingIntent, so all of them can also be
	 * removed with it.
	 */
	static PendingIntent getTransitionPendingIntent(Context context) {
		// An explicit intent, so transitions reach GeofenceTransitionReceiver.
		Intent intent = new Intent(context, GeofenceTransitionReceiver.class);
		// Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every call,
		// which lets GeofenceRemover match and remove everything added here.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * @throws UnsupportedOperationException while an earlier request of this requester is pending
	 */
	public void addGeofences(List<Geofence> geofences) throws UnsupportedOperationException {
		// A second call before the result arrives would overwrite the pending list and client.
		if (inProgress) {
			throw new UnsupportedOperationException();
		}
		inProgress = true;
		this.geofences = geofences;
		locationClient = new LocationClient(activity, this, this);
		locationClient.connect();
	}

	public void onConnected(Bundle connectionHint) {
		// The list stored by addGeofences is sent only now, after the connection is made.
		locationClient.addGeofences(geofences, getTransitionPendingIntent(activity), this);
	}

	public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
		Log.d("Geofence Detection", "add geofences " + Arrays.toString(geofenceRequestIds) + ", status " + statusCode);
		inProgress = false;
		// The flag is cleared before disconnecting, so the next request may start.
		locationClient.disconnect();
	}

	public void onDisconnected() {
		inProgress = false;
		locationClient = null;
	}

	public void onConnectionFailed(ConnectionResult result) {
		Log.e("Geofence Detection", "connection to location services failed");
		// The flag is cleared on failure too, so the requester can be used again.
		inProgress = false;
	}
}
