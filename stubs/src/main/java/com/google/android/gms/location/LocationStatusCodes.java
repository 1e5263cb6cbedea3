// Stand-in for Google Play services location (com.google.android.gms.location): status codes of geofence requests.
package com.google.android.gms.location;

public final class LocationStatusCodes {
	public static final int SUCCESS = 0;
	public static final int ERROR = 1;
}
