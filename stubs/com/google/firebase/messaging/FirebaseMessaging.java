// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase.messaging), which is not available here.
package com.google.firebase.messaging;

import android.util.Log;

import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for FCM topic subscription: the topics are kept for the process and each subscription
 * is logged (tag "FirebaseMessaging") with the topics held so far.
 */
public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static FirebaseMessaging sInstance;

    private final Set<String> mTopics = new TreeSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    public synchronized void subscribeToTopic(String topic) {
        mTopics.add(topic);
        Log.i(TAG, "subscribeToTopic(" + topic + "), topics: " + mTopics);
    }
}
