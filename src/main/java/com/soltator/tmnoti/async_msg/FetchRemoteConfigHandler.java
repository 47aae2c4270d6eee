/*
 * Refreshes the remote configuration when the stored config reports itself out of date against an
 * update time carried in the message, then logs an event with that time.
 */
package com.soltator.tmnoti.async_msg;

import android.content.Context;
import android.os.Message;

import com.soltator.tmnoti.R;
import com.soltator.tmnoti.TmNotiImpl;
import com.soltator.tmnoti.module.TmNotiConfig;

import java.util.Map;

public class FetchRemoteConfigHandler extends AbstractResendMessageHandler {
    public FetchRemoteConfigHandler(Context context, Message msg) {
        super(context, msg);
    }

    @Override
    void runCommand(Context context, Message message) throws Exception {
        // message.obj is a Map whose update-time value is a decimal string; a missing or
        // non-numeric value throws, so the base class retries later.
        long newUpdateTime = Long.parseLong((String) ((Map) message.obj).get(context.getString(R.string.tmnoti_fcm_key_update_time)));
        TmNotiConfig notiConfig = TmNotiImpl.getInstance(context).notiConfig();
        if (notiConfig.isOutOfDate(newUpdateTime)) {
            notiConfig.fetchRemoteConfig();
            TmNotiImpl.getInstance(context).logEvent(context.getString(R.string.tmnoti_log_event_key_fetch_remote_config), newUpdateTime);
        }
    }
}
