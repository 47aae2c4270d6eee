// Stand-in for Firebase's FirebaseApp (com.google.firebase), which is not available here.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the default Firebase app: initializeApp keeps the application context, which the
 * remote-config stand-in reads its defaults with.
 */
public class FirebaseApp {
    private static final String TAG = "FirebaseApp";
    private static FirebaseApp sInstance;

    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Log.i(TAG, "initializeApp(" + context.getPackageName() + ")");
        if (sInstance == null) {
            sInstance = new FirebaseApp(context.getApplicationContext());
        }
        return sInstance;
    }

    /** The app set up by initializeApp. */
    public static synchronized FirebaseApp getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("FirebaseApp is not initialized");
        }
        return sInstance;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
