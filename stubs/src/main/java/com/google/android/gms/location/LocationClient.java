// Stand-in for Google Play services location (com.google.android.gms.location): hands location updates and geofences on to the device's LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {

	private static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
	private static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list";

	private static final Handler handler = new Handler(Looper.getMainLooper());

	// Geofences outlive the client that added them, as in the real service; one GPS listener
	// watches them all and sends each fence's PendingIntent on its transitions.
	private static final Map<String, Fence> fences = new LinkedHashMap<String, Fence>();
	private static android.location.LocationListener fenceWatcher;
	private static Context fenceContext;

	private final Context context;
	private final ConnectionCallbacks connectionCallbacks;
	private final Map<LocationListener, android.location.LocationListener> updates = new HashMap<LocationListener, android.location.LocationListener>();
	private boolean connected;

	public interface OnAddGeofencesResultListener {
		void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
	}

	public interface OnRemoveGeofencesResultListener {
		void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

		void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
	}

	// The device's LocationManager is always there, so the connection never fails.
	public LocationClient(Context context, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
		this.context = context.getApplicationContext();
		this.connectionCallbacks = connectionCallbacks;
	}

	public void connect() {
		connected = true;
		handler.post(new Runnable() {
			public void run() {
				if (connected)
					connectionCallbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		connected = false;
		for (android.location.LocationListener forward : updates.values())
			locationManager(context).removeUpdates(forward);
		updates.clear();
	}

	/**
	 * No call on this client checks connected, whereas Play services throws IllegalStateException
	 * when a client that is not connected is used.
	 */
	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		android.location.LocationListener forward = new android.location.LocationListener() {
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		updates.put(listener, forward);
		// Only the priority and fastest interval of the request are used, choosing the GPS or
		// network provider of LocationManager, unlike Play services, which serves updates from its
		// fused provider.
		String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		locationManager(context).requestLocationUpdates(provider, request.fastestInterval, 0, forward, Looper.getMainLooper());
	}

	public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent, final OnAddGeofencesResultListener listener) {
		final String[] ids = new String[geofences.size()];
		for (int i = 0; i < ids.length; i++) {
			Fence fence = (Fence) geofences.get(i);
			fence.pendingIntent = pendingIntent;
			fence.expiresAt = fence.expirationDuration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + fence.expirationDuration;
			ids[i] = fence.requestId;
			cancelDwell(fences.put(ids[i], fence));
		}
		if (fenceWatcher == null) {
			fenceContext = context;
			fenceWatcher = new android.location.LocationListener() {
				public void onLocationChanged(Location location) {
					checkFences(location);
				}
			};
			locationManager(context).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, fenceWatcher, Looper.getMainLooper());
		}
		// Adding always reports SUCCESS here, while Play services can report an error status, for
		// example when too many geofences are registered.
		handler.post(new Runnable() {
			public void run() {
				listener.onAddGeofencesResult(LocationStatusCodes.SUCCESS, ids);
			}
		});
	}

	public void removeGeofences(List<String> geofenceRequestIds, final OnRemoveGeofencesResultListener listener) {
		final String[] ids = geofenceRequestIds.toArray(new String[0]);
		for (String id : ids)
			cancelDwell(fences.remove(id));
		stopWatchingIfEmpty();
		handler.post(new Runnable() {
			public void run() {
				listener.onRemoveGeofencesByRequestIdsResult(LocationStatusCodes.SUCCESS, ids);
			}
		});
	}

	public void removeGeofences(final PendingIntent pendingIntent, final OnRemoveGeofencesResultListener listener) {
		for (Fence fence : new ArrayList<Fence>(fences.values()))
			if (fence.pendingIntent.equals(pendingIntent))
				cancelDwell(fences.remove(fence.requestId));
		stopWatchingIfEmpty();
		handler.post(new Runnable() {
			public void run() {
				listener.onRemoveGeofencesByPendingIntentResult(LocationStatusCodes.SUCCESS, pendingIntent);
			}
		});
	}

	// Returns -1 for an intent that is not a geofence transition.
	public static int getGeofenceTransition(Intent intent) {
		return intent.getIntExtra(EXTRA_TRANSITION, -1);
	}

	public static List<Geofence> getTriggeringGeofences(Intent intent) {
		String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
		if (ids == null)
			return null;
		List<Geofence> triggering = new ArrayList<Geofence>();
		for (String id : ids)
			triggering.add(new Geofence.Builder().setRequestId(id).build());
		return triggering;
	}

	private static LocationManager locationManager(Context context) {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private static void stopWatchingIfEmpty() {
		if (fences.isEmpty() && fenceWatcher != null) {
			locationManager(fenceContext).removeUpdates(fenceWatcher);
			fenceWatcher = null;
		}
	}

	private static void cancelDwell(Fence fence) {
		if (fence != null)
			handler.removeCallbacks(fence.dwell);
	}

	// A fence counts as outside until the first fix, so a first fix inside it is an entry.
	private static void checkFences(Location location) {
		float[] distance = new float[1];
		for (final Fence fence : new ArrayList<Fence>(fences.values())) {
			if (SystemClock.elapsedRealtime() > fence.expiresAt) {
				cancelDwell(fences.remove(fence.requestId));
				continue;
			}
			Location.distanceBetween(location.getLatitude(), location.getLongitude(), fence.latitude, fence.longitude, distance);
			boolean inside = distance[0] <= fence.radius;
			if (inside == fence.inside)
				continue;
			fence.inside = inside;
			if (inside) {
				trigger(fence, Geofence.GEOFENCE_TRANSITION_ENTER);
				fence.dwell = new Runnable() {
					public void run() {
						trigger(fence, Geofence.GEOFENCE_TRANSITION_DWELL);
					}
				};
				handler.postDelayed(fence.dwell, fence.loiteringDelay);
			} else {
				cancelDwell(fence);
				trigger(fence, Geofence.GEOFENCE_TRANSITION_EXIT);
			}
		}
		stopWatchingIfEmpty();
	}

	private static void trigger(Fence fence, int transition) {
		if ((fence.transitionTypes & transition) == 0)
			return;
		Intent fillIn = new Intent().putExtra(EXTRA_TRANSITION, transition).putExtra(EXTRA_GEOFENCE_IDS, new String[] { fence.requestId });
		try {
			fence.pendingIntent.send(fenceContext, 0, fillIn);
		} catch (PendingIntent.CanceledException e) {
			cancelDwell(fences.remove(fence.requestId));
		}
	}

	static final class Fence implements Geofence {
		final String requestId;
		final int transitionTypes;
		final double latitude;
		final double longitude;
		final float radius;
		final long expirationDuration;
		final int loiteringDelay;
		PendingIntent pendingIntent;
		long expiresAt;
		boolean inside;
		Runnable dwell;

		Fence(String requestId, int transitionTypes, double latitude, double longitude, float radius, long expirationDuration, int loiteringDelay) {
			this.requestId = requestId;
			this.transitionTypes = transitionTypes;
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			this.expirationDuration = expirationDuration;
			this.loiteringDelay = loiteringDelay;
		}

		public String getRequestId() {
			return requestId;
		}
	}
}
