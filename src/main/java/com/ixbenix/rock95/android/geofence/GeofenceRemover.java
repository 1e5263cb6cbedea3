/*
 * Removes geofences, one request at a time per instance. startRemoval marks the remover busy,
 * stores the ids and connects a new LocationClient. onConnected then removes either the listed ids
 * or every geofence tied to GeofenceRequester's shared PendingIntent. Either result callback
 * clears the busy flag and disconnects, and onDisconnected drops the client.
 */
package com.ixbenix.rock95.android.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationClient.OnRemoveGeofencesResultListener;

import java.util.Arrays;
import java.util.List;

/**
 * Removes geofences from location services, by request id or all of the app's at once.
 */
public class GeofenceRemover implements ConnectionCallbacks, OnConnectionFailedListener, OnRemoveGeofencesResultListener {

	private final Context context;
	private LocationClient locationClient;
	// null means remove every geofence of the app
	private List<String> geofenceIds;
	/**
	 * Guards against a second request while a connection or removal is still running.
	 */
	private boolean inProgress = false;

	public GeofenceRemover(Context context) {
		this.context = context;
	}

	/**
	 * @throws UnsupportedOperationException while an earlier request of this remover is pending
	 */
	public void removeGeofencesById(List<String> geofenceIds) throws UnsupportedOperationException {
		startRemoval(geofenceIds);
	}

	/**
	 * Package-private; CurrentGeofenceList calls it.
	 */
	void removeAllGeofences() {
		startRemoval(null);
	}

	private void startRemoval(List<String> geofenceIds) {
		if (inProgress) {
			throw new UnsupportedOperationException();
		}
		inProgress = true;
		this.geofenceIds = geofenceIds;
		locationClient = new LocationClient(context, this, this);
		// Connecting is asynchronous; the work goes on in onConnected.
		locationClient.connect();
	}

	public void onConnected(Bundle connectionHint) {
		if (geofenceIds == null) {
			// With no ids, the remover removes every geofence registered through this
			// PendingIntent, which is all the app's.
			locationClient.removeGeofences(GeofenceRequester.getTransitionPendingIntent(context), this);
		} else {
			locationClient.removeGeofences(geofenceIds, this);
		}
	}

	public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds) {
		Log.d("Geofence Detection", "remove geofences " + Arrays.toString(geofenceRequestIds) + ", status " + statusCode);
		// Clearing the flag lets this remover take a new request once the result has arrived.
		inProgress = false;
		locationClient.disconnect();
	}

	public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent) {
		Log.d("Geofence Detection", "remove all geofences, status " + statusCode);
		inProgress = false;
		locationClient.disconnect();
	}

	public void onDisconnected() {
		inProgress = false;
		locationClient = null;
	}

	public void onConnectionFailed(ConnectionResult result) {
		Log.e("Geofence Detection", "connection to location services failed");
		// The flag is cleared here as well, so a failed connection does not block later requests.
		inProgress = false;
	}
}
