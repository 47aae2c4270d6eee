/*
 * Receives Firebase Cloud Messaging traffic and subscribes the app to a topic when the service is
 * created. Each incoming message is first handed to TmNoti. It is then checked for a data payload
 * and for a notification payload independently, so one message can take both branches. Either
 * branch logs an event and starts NodieSevice if BootReceiver.isServiceWork reports it is not
 * running. Only the notification branch also posts a local notification through sendNotification,
 * and the current instance token is logged after every message.
 */
package com.beldafen.solitaire.free;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.rethink.polytravel.free.R;
import com.soltator.tmnoti.TmNoti;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The topic name comes from a string resource and is subscribed again each time the
        // service is created.
        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.app_inform));
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    // [START receive_message]
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Runs before the payload checks, so TmNoti sees every message, including ones with
        // neither payload.
        TmNoti.getInstance(this).onMessageReceived(remoteMessage);
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getData().get("body"));   //FIXME：服务端回调里面的key！

            Firebase.getInstance(this).logEvent("FCM通知", "接收到data");

            // Avoids a redundant start; startService on a running NodieSevice would only deliver
            // another start command, which does nothing there without the clock extra.
            if (!BootReceiver.isServiceWork(this, NodieSevice.class.getName())) {
                Firebase.getInstance(this).logEvent("FCM唤醒", "FCMdata唤醒");
                startService(new Intent(this, NodieSevice.class));
            }
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

            Firebase.getInstance(this).logEvent("FCM通知", "接收到消息");

            if (!BootReceiver.isServiceWork(this, NodieSevice.class.getName())) {
                Firebase.getInstance(this).logEvent("FCM唤醒", "FCM唤醒");
                startService(new Intent(this, NodieSevice.class));
            }

            sendNotification(remoteMessage.getNotification().getBody());
        }

        String token = FirebaseInstanceId.getInstance().getToken();
        Firebase.getInstance(this).logEvent("user_id", token);
    }
    // [END receive_message]

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward by finishing the activities above it
        // instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.app_icon)
                .setContentTitle(getString(com.bestgo.adsplugin.R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // With the fixed id 0, each new message replaces the previous one, and it shares that id
        // with the daily reminder posted by NodieSevice.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

    }
}
