// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase.messaging), which is not available here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Stand-in for the FCM receiving service: a start intent whose extras carry an FCM message (see
 * RemoteMessage for the keys) becomes a RemoteMessage handed to onMessageReceived. Each message
 * is logged under the tag "FirebaseMessagingService".
 */
public class FirebaseMessagingService extends Service {
    private static final String TAG = "FirebaseMessagingService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            final RemoteMessage message = new RemoteMessage(intent.getExtras());
            Log.i(TAG, "message from " + message.getFrom() + ", data " + message.getData()
                    + (message.getNotification() != null ? ", body " + message.getNotification().getBody() : ""));
            onMessageReceived(message);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called for each message; subclasses handle it. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
