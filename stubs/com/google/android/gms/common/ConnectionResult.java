// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), which is not available here.
package com.google.android.gms.common;

/** Stand-in for Play services result codes. */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
