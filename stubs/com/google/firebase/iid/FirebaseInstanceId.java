// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid), which is not available here.
package com.google.firebase.iid;

import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the instance ID: one token (a random UUID) is made on first use and kept for the
 * process.
 */
public class FirebaseInstanceId {
    private static final String TAG = "FirebaseInstanceId";
    private static FirebaseInstanceId sInstance;

    private String mToken;

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public synchronized String getToken() {
        if (mToken == null) {
            mToken = UUID.randomUUID().toString();
            Log.i(TAG, "new token " + mToken);
        }
        return mToken;
    }
}
