/*
 * Receives the broadcasts behind a notification's click, swipe-away, full-screen and positive or
 * negative button actions, each carrying the notice as a JSON string. onReceive rebuilds a
 * NotiJsonAttribute from that JSON, runs the caller's action Intent (or a default activity on
 * positive paths), records opened notices in shared preferences and logs enter or exit events
 * through TmNotiImpl. The two button actions also cancel the notification and collapse the status
 * bar. The static newIntent builders produce the Intents these broadcasts carry, so their extra
 * keys must stay in step with what onReceive reads.
 */
package com.soltator.tmnoti.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.IntegerRes;
import android.support.annotation.StringRes;

import com.soltator.tmnoti.R;
import com.soltator.tmnoti.TmNotiImpl;
import com.soltator.tmnoti.Utils;
import com.soltator.tmnoti.attribute.NotiJsonAttribute;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class NotificationPendingInentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        final String notiKey = context.getString(R.string.tmnoti_intent_data_key_notification);

        // Broadcasts without the notice JSON extra are ignored, as are ones whose JSON fails to
        // parse below.
        if (intent == null || !intent.hasExtra(notiKey)) {
            return;
        }

        String info = intent.getStringExtra(notiKey);

        JSONObject json = Utils.parseJsonString(info);
        if (null == json) return;

        NotiJsonAttribute attribute = NotiJsonAttribute.newInstance(context, json);

        String actionString = intent.getAction();

        // The editor is created up front but only applied on the two positive paths, which save
        // the raw notice JSON under the open-tmnoti key.
        SharedPreferences.Editor editor = Utils.getSharedPreferences(context).edit();
        final String spOpenTmNotiKey = context.getString(R.string.tmnoti_sp_key_open_tmnoti);

        if (context.getString(R.string.tmnoti_receiver_action_click_notification).equals(actionString)) {

            handlePositive(context, intent, attribute);

            editor.putString(spOpenTmNotiKey, info).apply();
            TmNotiImpl.getInstance(context).logEvent(R.string.tmnoti_log_event_key_enter, json);

            Utils.debug(NotificationPendingInentReceiver.class, context.getString(R.string.tmnoti_log_event_click_notification));

        } else if (context.getString(R.string.tmnoti_receiver_action_delete_notification).equals(actionString)) {

            handleNegative(context, intent);

            TmNotiImpl.getInstance(context).logEvent(R.string.tmnoti_log_event_key_exit, json);

            Utils.debug(NotificationPendingInentReceiver.class, context.getString(R.string.tmnoti_log_event_delete_notification));

        } else if (context.getString(R.string.tmnoti_receiver_action_full_screen_notification).equals(actionString)) {

            // A full-screen trigger only logs the notice id; no action Intent runs and nothing is
            // stored.
            String id = json.optString(context.getString(R.string.tmnoti_json_key_notice_id));
            String logEventFs = context.getString(R.string.tmnoti_log_event_full_screen_notification);
            TmNotiImpl.getInstance(context).logEvent(logEventFs, id);
            Utils.debug(NotificationPendingInentReceiver.class, logEventFs);

        } else if (context.getString(R.string.tmnoti_receiver_action_click_positive_button).equals(actionString)) {

            handlePositive(context, intent, attribute);

            clearNotification(context, intent);

            editor.putString(spOpenTmNotiKey, info).apply();
            TmNotiImpl.getInstance(context).logEvent(R.string.tmnoti_log_event_key_enter, json);

        } else if (context.getString(R.string.tmnoti_receiver_action_click_negative_button).equals(actionString)) {

            handleNegative(context, intent);

            clearNotification(context, intent);

            TmNotiImpl.getInstance(context).logEvent(R.string.tmnoti_log_event_key_exit, json);
        }

    }

    /**
     * 清除状态栏消息
     */
    void clearNotification(Context context, Intent intent) {

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The resource id is the fallback when the Intent carries no notification id extra; both
        // newIntent builders always set one.
        int id = context.getResources().getInteger(R.integer.tmnoti_notification_id);

        //消除
        id = intent.getIntExtra(context.getString(R.string.tmnoti_intent_data_key_notification_id), id);

        // After cancelling, the status bar is collapsed so the expanded notification shade closes
        // as well.
        nm.cancel(id);

        collapseStatusBar(context);
    }


    /**
     * Runs the caller's action Intent for a dismissal or negative button according to its type;
     * with no action Intent, or a type matching neither constant, nothing happens.
     */
    private void handleNegative(Context context, Intent intent) {
        final String keyActionIntent = context.getString(R.string.tmnoti_intent_data_key_action_intent);
        Intent actionIntent = intent.getParcelableExtra(keyActionIntent);

        if (actionIntent != null) {
            final String keyActionIntentType = context.getString(R.string.tmnoti_intent_data_key_action_intent_type);
            int actionIntentType = intent.getIntExtra(keyActionIntentType, -1);

            // The type extra holds the R.integer resource id itself, not its value, matching what
            // the second newIntent stores; the -1 default for a missing extra matches neither
            // branch.
            if (R.integer.tmnoti_intent_data_action_intent_type_activity == actionIntentType) {
                context.startActivity(actionIntent);
            } else if (R.integer.tmnoti_intent_data_action_intent_type_broadcast == actionIntentType) {
                context.sendBroadcast(actionIntent);
            }
        }
    }

    private void handlePositive(Context context, Intent intent, NotiJsonAttribute attribute) {
        final String keyActionIntent = context.getString(R.string.tmnoti_intent_data_key_action_intent);
        Intent actionIntent = intent.getParcelableExtra(keyActionIntent);

        if (actionIntent != null) {
            final String keyActionIntentType = context.getString(R.string.tmnoti_intent_data_key_action_intent_type);
            int actionIntentType = intent.getIntExtra(keyActionIntentType, -1);

            if (R.integer.tmnoti_intent_data_action_intent_type_activity == actionIntentType) {
                context.startActivity(actionIntent);
            } else if (R.integer.tmnoti_intent_data_action_intent_type_broadcast == actionIntentType) {
                context.sendBroadcast(actionIntent);
            }
        } else {//执行默认的Activity
            // Without an action Intent the notice's own activity Intent is launched with the
            // notice's extras attached; null means there is no default to open.
            final Intent defaultIntent = attribute.activityIntentNewTask();
            if (null != defaultIntent) {
                attribute.attachIntentExtra(defaultIntent);
                Utils.startActivity(context, defaultIntent);
            }
        }
    }

    /**
     * 保持 key 固定没关系，通知栏点击，只有一条有效
     */
    public static Intent newIntent(Context context, NotiJsonAttribute attribute, @StringRes int action) {
        // Carries the notice JSON and the default notification id but no action Intent, so on a
        // positive action handlePositive falls back to the notice's default activity.
        Intent i = new Intent(context, NotificationPendingInentReceiver.class);
        i.setAction(context.getString(action));
        i.putExtra(context.getString(R.string.tmnoti_intent_data_key_notification), attribute.toJsonString());

        i.putExtra(context.getString(R.string.tmnoti_intent_data_key_notification_id),
                context.getResources().getInteger(R.integer.tmnoti_notification_id));

        return i;
    }

    /**
     * 保持 key 固定没关系，通知栏点击，只有一条有效
     *
     * @param actionIntent      用户指定的 Intent
     * @param type              R.integer 资源 id：activity 或 broadcast 类型
     */
    public static Intent newIntent(Context context, NotiJsonAttribute attribute, @StringRes int action, Intent actionIntent, @IntegerRes int type, int notificationId) {
        Intent p = new Intent(context, NotificationPendingInentReceiver.class);
        p.setAction(context.getString(action));
        p.putExtra(context.getString(R.string.tmnoti_intent_data_key_notification), attribute.toJsonString());
        // The action Intent travels as a Parcelable extra and is started or broadcast by the
        // receiver depending on type.
        p.putExtra(context.getString(R.string.tmnoti_intent_data_key_action_intent), actionIntent);
        p.putExtra(context.getString(R.string.tmnoti_intent_data_key_action_intent_type), type);

        // This id is what clearNotification cancels, so it must match the id the notification was
        // posted with.
        p.putExtra(context.getString(R.string.tmnoti_intent_data_key_notification_id), notificationId);

        return p;
    }

    public static void collapseStatusBar(Context context) {
        try {
            /**************收起系统状态栏*****************/
            Object statusBarManager = null;
            Method collapse = null;
            // 低版本
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                statusBarManager = context.getSystemService("statusbar");
                collapse = statusBarManager.getClass().getMethod("collapse");

            } else {
                statusBarManager = context.getSystemService("statusbar");
                collapse = statusBarManager.getClass().getMethod("collapsePanels");
            }
            collapse.invoke(statusBarManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
