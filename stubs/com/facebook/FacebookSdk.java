// Stand-in for the Facebook SDK's FacebookSdk (com.facebook), which is not available here.
package com.facebook;

import android.content.Context;
import android.util.Log;

/** Stand-in for Facebook SDK start-up: logs the call (tag "FacebookSdk"). */
public class FacebookSdk {
    private static final String TAG = "FacebookSdk";

    public static void sdkInitialize(Context context) {
        Log.i(TAG, "sdkInitialize(" + context.getPackageName() + ")");
    }
}
