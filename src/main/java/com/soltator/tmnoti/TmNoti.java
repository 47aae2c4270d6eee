package com.soltator.tmnoti;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.IntegerRes;
import android.support.annotation.NonNull;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Entry point of the notice library. The app calls getInstance() and then init() once.
 */
public abstract class TmNoti {

    /**
     * The process-wide instance; only the first caller's context is kept.
     */
    public static TmNoti getInstance(@NonNull Context context) {
        return TmNotiImpl.getInstance(context);
    }

    public abstract void init(TmNotiInitCallback callback, boolean isDeveloperMode, boolean logSwitch);

    /**
     * Reports the notice the user last opened, once.
     */
    public abstract void informTrueActive();

    /**
     * Shows the "update" notice when the running config has one.
     */
    public abstract void checkToShowUpgrade();

    public abstract void onMessageReceived(RemoteMessage remoteMessage);

    public abstract Debug debug();

    public abstract Functional functional();

    /**
     * Developer-mode helpers.
     */
    public interface Debug {
        void showDialog(@NonNull Activity activity, int templateId);

        void showNotification(@NonNull Activity activity, int templateId);

        void receiveFCMMessage(@NonNull Activity activity);

        void generateRunningConfig(String jsonString);
    }

    /**
     * Notices the app shows itself, named by their msg_name.
     */
    public interface Functional {
        boolean shouldShow(@NonNull String msgName);

        void show(@NonNull String msgName);

        PendingIntent getActivityPositive(Intent intent, int flags, int requestCode, String msgName);

        PendingIntent getActivityNegative(Intent intent, int flags, int requestCode, String msgName);

        PendingIntent getBroadcastPositive(Intent intent, int flags, int requestCode, String msgName);

        PendingIntent getBroadcastNegative(Intent intent, int flags, int requestCode, String msgName);

        void notify(int notificationId, Notification notification, String msgName);

        void notify(int notificationId, Notification notification, int flags, Intent contentIntent, Intent deleteIntent,
                    @IntegerRes int intentType, String msgName);

        void notifyToBroadcast(int notificationId, Notification notification, int flags, Intent contentIntent,
                               Intent deleteIntent, String msgName);

        void notifyToActivity(int notificationId, Notification notification, int flags, Intent contentIntent,
                              Intent deleteIntent, String msgName);

        void logShow(@NonNull String msgName);

        void logEnter(@NonNull String msgName);

        void logClose(@NonNull String msgName);
    }
}
