/*
 * Handles the periodic alarm broadcast by reading the stored notification config update time and
 * passing it to TmNotiImpl.schedule, and builds the PendingIntent an alarm uses to reach this
 * receiver.
 */
package com.soltator.tmnoti.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.soltator.tmnoti.R;
import com.soltator.tmnoti.TmNotiImpl;
import com.soltator.tmnoti.Utils;

import java.util.HashMap;
import java.util.Map;

public class AlarmScheduleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.debug(this, "定时器触发");
        final SharedPreferences preferences = Utils.getSharedPreferences(context);
        // When no update time has been stored yet the current time is used, so schedule always
        // receives a value.
        final long updateTime = preferences.getLong(context.getString(R.string.tmnoti_sp_key_noti_cfg_update_time), System.currentTimeMillis());
        Map<String, String> data = new HashMap<>(1);
        data.put(context.getString(R.string.tmnoti_fcm_key_update_time), String.valueOf(updateTime));
        TmNotiImpl.getInstance(context).schedule(data, R.integer.tmnoti_msg_schedule_by_alarm_manager);
    }

    public static PendingIntent createSchedulePendingIntent(Context context) {
        Intent intent = new Intent(context, AlarmScheduleReceiver.class);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this request code, so only
        // the newest one returned here stays valid.
        return PendingIntent.getBroadcast(context,
                context.getResources().getInteger(R.integer.tmnoti_pending_intent_schedule_request_code),
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

}
