// Stand-in for the Facebook SDK's AppEventsLogger (com.facebook.appevents), which is not available here.
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

/** Stand-in for Facebook app-event logging: logs the activation (tag "AppEventsLogger"). */
public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Application application) {
        Log.i(TAG, "activateApp(" + application.getPackageName() + ")");
    }
}
