// Stand-in for Google Play services (com.google.android.gms.common): the result of a failed connection; the stand-in client never fails to connect.
package com.google.android.gms.common;

public class ConnectionResult {
}
