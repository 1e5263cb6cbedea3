package com.ixbenix.rock95.android.geofence;

import com.google.android.gms.location.Geofence;

/**
 * One destination geofence as the app describes it; toGeofence builds the location services
 * object that is registered.
 */
public class SimpleGeofence {

	private final String id;
	private final double latitude;
	private final double longitude;
	private final float radius;
	private final long expirationDuration;
	private final int transitionType;
	private final int loiteringDelay;

	/**
	 * @param radius             metres
	 * @param expiration         milliseconds, or Geofence.NEVER_EXPIRE
	 * @param loiteringDelay     milliseconds inside before a dwell transition fires
	 */
	public SimpleGeofence(String geofenceId, double latitude, double longitude, float radius,
			long expiration, int transition, int loiteringDelay) {
		this.id = geofenceId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.expirationDuration = expiration;
		this.transitionType = transition;
		this.loiteringDelay = loiteringDelay;
	}

	/**
	 * Builds a new Geofence on each call. The request id is what a transition reports back, so it
	 * is how a fired fence is matched to its destination. build() rejects a null id or a
	 * transition type of 0.
	 */
	public Geofence toGeofence() {
		return new Geofence.Builder()
				.setRequestId(id)
				.setTransitionTypes(transitionType)
				.setCircularRegion(latitude, longitude, radius)
				.setExpirationDuration(expirationDuration)
				.setLoiteringDelay(loiteringDelay)
				.build();
	}
}
