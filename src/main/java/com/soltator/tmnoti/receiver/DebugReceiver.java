/*
 * Dispatches debug broadcast actions to TmNotiImpl: showing a dialog or notification for a named
 * activity and style, toggling developer mode and logging, showing a notice by id, printing the
 * running config or a functional-notice decision to stdout, and posting a supplied JSON config to
 * the handler for A/B test generation. Each action reads its own extras and returns early when a
 * required one is absent or invalid, and unknown actions do nothing.
 */
package com.soltator.tmnoti.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soltator.tmnoti.R;
import com.soltator.tmnoti.TmNotiImpl;
import com.soltator.tmnoti.Utils;
import com.soltator.tmnoti.attribute.TmNotiConfigAttribute;

import org.json.JSONObject;

public class DebugReceiver extends BroadcastReceiver {

    private static final String TAG = "DebugReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) return;

        String action = intent.getAction();

        if (!Utils.hasValue(action)) return;

        switch (action) {
            case "com.soltator.tmnoti.showDialog":

                final String dialogActivity = intent.getStringExtra("activity");

                if (!Utils.hasValue(dialogActivity)) {
                    return;
                }

                // A missing style extra defaults to 0, and only negative values are rejected, so
                // any non-negative style is passed on.
                final int style = intent.getIntExtra("style", 0);

                if (style < 0) return;

                TmNotiImpl.getInstance(context).showDialog(dialogActivity, style);

                break;

            case "com.soltator.tmnoti.showNotification":

                final String notificationActivity = intent.getStringExtra("activity");

                if (!Utils.hasValue(notificationActivity)) {
                    return;
                }

                final int style1 = intent.getIntExtra("style", 0);

                if (style1 < 0) return;

                TmNotiImpl.getInstance(context).showNotification(notificationActivity, style1);

                break;

            case "com.soltator.tmnoti.config":

                // Each flag is applied only when its extra is present, so a broadcast can change
                // one switch without resetting the other to false.
                if (intent.hasExtra("developerMode")) {
                    final boolean developerMode = intent.getBooleanExtra("developerMode", false);
                    TmNotiImpl.developerMode(developerMode);
                }

                if (intent.hasExtra("logSwitch")) {
                    final boolean logSwitch = intent.getBooleanExtra("logSwitch", false);
                    TmNotiImpl.logSwitch(logSwitch);
                }

                break;
            case "com.soltator.tmnoti.showTmNoti":

                final String noticeId = intent.getStringExtra("noticeId");
                // The notice id is passed on without a presence check, so it is null when the
                // extra is absent.
                TmNotiImpl.getInstance(context).showTmNoti(noticeId);

                break;

            case "com.soltator.tmnoti.showRunningConfig":

                JSONObject json = TmNotiImpl.getInstance(context).notiConfig().getRunningNotiConfig();
                if (null != json) {
                    System.out.println("TmNoti/显示RunningConfig: " + json.toString());
                }

                break;

            case "com.soltator.tmnoti.generateRunningConfig":

                final String string = intent.getStringExtra("json");
                if (!Utils.hasValue(string)) return;
                // A string that fails to parse yields null, and the action is dropped instead of
                // posting a message.
                JSONObject object = Utils.parseJsonString(string);
                if (null == object) return;
                TmNotiConfigAttribute configAttribute = TmNotiConfigAttribute.newInstance(context, object);
                TmNotiImpl tmNoti = TmNotiImpl.getInstance(context);
                // The parsed config travels as the payload of the check-to-generate message on
                // TmNotiImpl's handler.
                tmNoti.handler().sendMessage(R.integer.tmnoti_msg_check_to_generate_ab_test, configAttribute);

                break;

            case "com.soltator.tmnoti.shouldShowFunctional":

                final String msgName = "msgName";
                if (intent.hasExtra(msgName)) {
                    String funcName = intent.getStringExtra(msgName);
                    boolean isShouldShow = TmNotiImpl.getInstance(context).shouldShow(funcName);
                    System.out.println("TmNoti/显示功能型通知: " + isShouldShow);
                }
                break;

            default:
                break;
        }
    }

}
