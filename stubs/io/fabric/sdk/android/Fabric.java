// Stand-in for Fabric's Fabric (io.fabric.sdk.android), which is not available here.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/** Stand-in for Fabric start-up: logs the kits it was given (tag "Fabric"). */
public class Fabric {
    private static final String TAG = "Fabric";

    public static void with(Context context, Object... kits) {
        final StringBuilder names = new StringBuilder();
        for (Object kit : kits) {
            names.append(names.length() == 0 ? "" : ", ").append(kit.getClass().getSimpleName());
        }
        Log.i(TAG, "with(" + context.getPackageName() + ", kits: " + names + ")");
    }
}
