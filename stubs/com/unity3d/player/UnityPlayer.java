// Stand-in for the Unity engine's UnityPlayer (com.unity3d.player), which is not available here.
package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity player. Messages to the game are written to the log as
 * "object.method(message)" under the tag "UnityPlayer".
 */
public class UnityPlayer {
    private static final String TAG = "UnityPlayer";

    /** Logs what the game object would receive. */
    public static void UnitySendMessage(String object, String method, String message) {
        Log.i(TAG, object + "." + method + "(" + message + ")");
    }
}
