/*
 * Runs one deferred job carried by a Message; if the job throws, it reports the exception and
 * reposts its copy of the message after a longer delay.
 */
package com.soltator.tmnoti.async_msg;

import android.content.Context;
import android.os.Message;

import com.soltator.tmnoti.TmNotiImpl;

import java.util.concurrent.TimeUnit;

public abstract class AbstractResendMessageHandler implements Runnable {
    private Context mContext;
    private Message mMessage;

    /**
     * Message.obtain gives this handler its own copy, and that copy is the object reposted on
     * failure.
     */
    AbstractResendMessageHandler(Context context, Message msg) {
        mContext = context;
        mMessage = Message.obtain(msg);
    }

    @Override
    public void run() {
        try {
            runCommand(mContext, mMessage);
        } catch (Exception e) {
            TmNotiImpl.handleException(e);
            // Resend later; arg2 holds the retry delay, which grows by five minutes per failure
            mMessage.arg2 += TimeUnit.MINUTES.toMillis(5);
            // Starting from arg2 = 0, the successive waits are 300000, 600000, then 900000 ms.
            TmNotiImpl.getInstance(mContext).handler().handler().sendMessageDelayed(mMessage, mMessage.arg2);
        }
    }

    abstract void runCommand(Context context, Message message) throws Exception;
}
