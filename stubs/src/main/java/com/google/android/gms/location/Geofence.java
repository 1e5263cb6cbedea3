// Stand-in for Google Play services location (com.google.android.gms.location): a circular region watched for enter, exit and dwell.
package com.google.android.gms.location;

public interface Geofence {

	int GEOFENCE_TRANSITION_ENTER = 1;
	int GEOFENCE_TRANSITION_EXIT = 2;
	int GEOFENCE_TRANSITION_DWELL = 4;
	long NEVER_EXPIRE = -1L;

	String getRequestId();

	public static final class Builder {

		private String requestId;
		private int transitionTypes;
		private double latitude;
		private double longitude;
		private float radius;
		private long expirationDuration = NEVER_EXPIRE;
		private int loiteringDelay;

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			this.transitionTypes = transitionTypes;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			return this;
		}

		public Builder setExpirationDuration(long durationMillis) {
			expirationDuration = durationMillis;
			return this;
		}

		public Builder setLoiteringDelay(int loiteringDelayMs) {
			loiteringDelay = loiteringDelayMs;
			return this;
		}

		/**
		 * build checks nothing here, whereas Play services throws IllegalArgumentException when
		 * the request id or circular region was not set.
		 */
		public Geofence build() {
			return new LocationClient.Fence(requestId, transitionTypes, latitude, longitude, radius, expirationDuration, loiteringDelay);
		}
	}
}
