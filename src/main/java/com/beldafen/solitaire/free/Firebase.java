package com.beldafen.solitaire.free;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's analytics front, one per process. Each logEvent call logs one FirebaseAnalytics event
 * named by its first argument, with the other arguments as the event's parameters.
 */
public class Firebase {
    private static Firebase sInstance;

    private final FirebaseAnalytics mFirebaseAnalytics;

    private Firebase(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static synchronized Firebase getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Firebase(context.getApplicationContext());
        }
        return sInstance;
    }

    /** Logs event with the parameters "name" and "value". */
    public void logEvent(String event, String name, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("value", value);
        mFirebaseAnalytics.logEvent(event, bundle);
    }

    /** Logs event with the parameter "name". */
    public void logEvent(String event, String name) {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        mFirebaseAnalytics.logEvent(event, bundle);
    }

    /** Logs event with the number parameter "value". */
    public void logEvent(String event, int value) {
        Bundle bundle = new Bundle();
        bundle.putInt("value", value);
        mFirebaseAnalytics.logEvent(event, bundle);
    }
}
