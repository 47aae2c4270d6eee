// Stand-in for Crashlytics' Crashlytics kit (com.crashlytics.android), which is not available here.
package com.crashlytics.android;

import android.util.Log;

/** Stand-in for the Crashlytics kit: reported exceptions go to the log (tag "Crashlytics"). */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException: " + throwable, throwable);
    }
}
