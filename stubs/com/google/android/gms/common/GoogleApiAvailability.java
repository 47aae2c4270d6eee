// Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms.common), which is not available here.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for the Play services check: the stand-in device has Play services, so they are
 * always available.
 */
public class GoogleApiAvailability {
    private static final String TAG = "GoogleApiAvailability";
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        Log.i(TAG, "isGooglePlayServicesAvailable = SUCCESS");
        return ConnectionResult.SUCCESS;
    }

    /** Nothing to fix, so the task has already succeeded. */
    public Task<Void> makeGooglePlayServicesAvailable(Activity activity) {
        Log.i(TAG, "makeGooglePlayServicesAvailable(" + activity.getClass().getSimpleName() + ")");
        return Task.forResult(null);
    }
}
