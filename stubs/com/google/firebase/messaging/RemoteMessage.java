// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging), which is not available here.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for an FCM message, built from the Bundle of extras it arrives in: "from" is the
 * sender (e.g. "/topics/tmnoti"), "gcm.notification.body" the notification body if the message
 * carries a notification, and every other String entry is data.
 */
public class RemoteMessage {
    /** Bundle key of the notification body. */
    public static final String KEY_NOTIFICATION_BODY = "gcm.notification.body";

    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    public String getFrom() {
        return mBundle.getString("from");
    }

    /** The String entries other than "from" and the notification body. */
    public Map<String, String> getData() {
        final Map<String, String> data = new HashMap<>();
        for (String key : mBundle.keySet()) {
            final Object value = mBundle.get(key);
            if (value instanceof String && !"from".equals(key) && !KEY_NOTIFICATION_BODY.equals(key)) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** The notification part, or null when the message has no notification body. */
    public Notification getNotification() {
        final String body = mBundle.getString(KEY_NOTIFICATION_BODY);
        return body == null ? null : new Notification(body);
    }

    /** Stand-in for the notification part of an FCM message. */
    public static class Notification {
        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
