// Stand-in for Google Play Services' com.google.android.gms.common.ConnectionResult (not on Maven
// Central): only the result codes that the stand-in GoogleApiAvailability returns.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_DISABLED = 3;
}
