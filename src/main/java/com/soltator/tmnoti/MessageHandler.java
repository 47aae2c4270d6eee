/*
 * Runs the notice library's background work on a single HandlerThread. Senders on any thread queue
 * messages through sendMessage or sendMessageDelayed, which read the volatile handler that start()
 * creates. handleMessage wraps dispatch so that a failing message is reported and does not stop
 * the looper. dispatch either runs a fetch handler or calls into the shared TmNotiConfig and
 * NotiJson held by TmNotiImpl. The ad-ready checks queue themselves again, and start() must run
 * before any message is sent.
 */
package com.soltator.tmnoti;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.soltator.tmnoti.async_msg.FetchActionBackgroundImageHandler;
import com.soltator.tmnoti.async_msg.FetchBackgroundImageHandler;
import com.soltator.tmnoti.async_msg.FetchCountryCodeByIpHandler;
import com.soltator.tmnoti.async_msg.FetchImageHandler;
import com.soltator.tmnoti.async_msg.FetchLogoImgHandler;
import com.soltator.tmnoti.async_msg.FetchNegativeButtonBgImgHandler;
import com.soltator.tmnoti.async_msg.FetchPositiveButtonBgImgHandler;
import com.soltator.tmnoti.async_msg.FetchRemoteConfigHandler;
import com.soltator.tmnoti.attribute.NotiJsonAttribute;
import com.soltator.tmnoti.attribute.TmNotiConfigAttribute;
import com.soltator.tmnoti.module.NotiJson;
import com.soltator.tmnoti.module.TmNotiConfig;

/**
 * The library's worker thread. Messages are keyed by the R.integer.tmnoti_msg_* resource ids
 * themselves and run one at a time on this thread. Messages sent before start() are dropped.
 */
public class MessageHandler extends HandlerThread implements Handler.Callback {

    private final Context mContext;
    private final OnMessageHandlerListener mListener;
    /**
     * Written once in start() on the caller's thread and read by senders on any thread, so it is
     * volatile; it stays null until start() runs.
     */
    private volatile Handler mHandler;

    public MessageHandler(Context context, OnMessageHandlerListener listener) {
        super("TmNotiMessageHandler");
        mContext = context;
        mListener = listener;
    }

    /**
     * Starts the thread and returns once its handler exists, so messages sent right after are
     * kept. Then the listener hears onMessageHandlerReady() and the IP country lookup is queued.
     */
    @Override
    public void start() {
        super.start();
        // getLooper() blocks until the new thread has prepared its looper, so this handler always
        // runs its work on the worker thread and never on the caller's.
        mHandler = new Handler(getLooper(), this);
        if (mListener != null) {
            // Called on the thread that called start(), not on the worker thread.
            mListener.onMessageHandlerReady();
        }
        // Queued after the listener callback, so any messages the listener sends inside
        // onMessageHandlerReady run before the country lookup.
        sendEmptyMessage(R.integer.tmnoti_msg_fetch_country_code_by_ip);
    }

    public Handler handler() {
        return mHandler;
    }

    public void sendMessage(int what, Object obj) {
        // Read once into a local so that the null check and the send use the same handler.
        final Handler handler = mHandler;
        if (handler == null) {
            Utils.debug(this, "Not started, message dropped: " + what);
            return;
        }
        handler.sendMessage(handler.obtainMessage(what, obj));
    }

    public void sendEmptyMessage(int what) {
        sendMessage(what, null);
    }

    /**
     * arg2 keeps the delay, so an ad-ready check can repeat itself after the same delay.
     */
    public void sendMessageDelayed(int what, Object obj, int arg1, long delayMillis) {
        final Handler handler = mHandler;
        if (handler == null) {
            Utils.debug(this, "Not started, message dropped: " + what);
            return;
        }
        // Example: what=check_native_ad_ready, arg1=2 and delay 3000 give a check after 3 s that
        // carries arg2=3000, which checkAdReady reuses for each repeat.
        handler.sendMessageDelayed(handler.obtainMessage(what, arg1, (int) delayMillis, obj), delayMillis);
    }

    public void removeMessages(int what) {
        final Handler handler = mHandler;
        if (handler != null) {
            handler.removeMessages(what);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Catching Throwable keeps one bad message, such as a wrong obj cast, from ending the
        // looper thread; returning true marks the message as handled.
        try {
            dispatch(msg);
        } catch (Throwable e) {
            TmNotiImpl.handleException(e);
        }
        return true;
    }

    /**
     * R fields may not be compile-time constants, so this is an if/else chain, not a switch.
     */
    private void dispatch(Message msg) throws Exception {
        final int what = msg.what;
        // Looked up again for every message, so each message acts on whatever config and JSON the
        // singleton holds at that moment.
        final TmNotiImpl tmNoti = TmNotiImpl.getInstance(mContext);
        final TmNotiConfig config = tmNoti.notiConfig();
        final NotiJson notiJson = tmNoti.notiJson();

        if (what == R.integer.tmnoti_msg_fcm_msg_receive
                || what == R.integer.tmnoti_msg_fetch_noti_config) {
            new FetchRemoteConfigHandler(mContext, msg).run();
        } else if (what == R.integer.tmnoti_msg_schedule_by_alarm_manager) {
            // Runs before the fetch, so the day rollover is applied before the new config is
            // loaded and polled.
            config.checkIsNewDay();
            // Fetched as a fetch_noti_config message, so a failed fetch retries only the fetch.
            final Message fetch = Message.obtain(msg);
            fetch.what = R.integer.tmnoti_msg_fetch_noti_config;
            // Message.obtain(msg) gives a new message with the same fields, so the original
            // message keeps its what while the fetch runs synchronously here.
            new FetchRemoteConfigHandler(mContext, fetch).run();
            // Runs only after the fetch's run() has returned on this same thread, so the report
            // and the poll follow it in order.
            config.reportTmNotiHourly();
            config.pollNotification();
        } else if (what == R.integer.tmnoti_msg_check_to_generate_ab_test) {
            config.generateABTest((TmNotiConfigAttribute) msg.obj);
        } else if (what == R.integer.tmnoti_msg_sort_tmnoti_by_priority) {
            config.prioritizeTmNoti((TmNotiConfigAttribute) msg.obj);
        } else if (what == R.integer.tmnoti_msg_generate_running_config) {
            config.generateRunningConfig((TmNotiConfigAttribute) msg.obj);
        } else if (what == R.integer.tmnoti_msg_check_local_image) {
            config.checkLocalImage((TmNotiConfigAttribute) msg.obj);
        } else if (what == R.integer.tmnoti_msg_fetch_noti_all_img) {
            notiJson.loadAllImage((NotiJsonAttribute) msg.obj);
        } else if (what == R.integer.tmnoti_msg_fetch_noti_bgimg) {
            new FetchBackgroundImageHandler(mContext, msg).run();
        } else if (what == R.integer.tmnoti_msg_fetch_noti_img) {
            new FetchImageHandler(mContext, msg).run();
        } else if (what == R.integer.tmnoti_msg_fetch_negative_button_bgimg) {
            new FetchNegativeButtonBgImgHandler(mContext, msg).run();
        } else if (what == R.integer.tmnoti_msg_fetch_positive_button_bgimg) {
            new FetchPositiveButtonBgImgHandler(mContext, msg).run();
        } else if (what == R.integer.tmnoti_msg_fetch_logo) {
            new FetchLogoImgHandler(mContext, msg).run();
        } else if (what == R.integer.tmnoti_msg_fetch_noti_action_bgimg) {
            new FetchActionBackgroundImageHandler(mContext, msg).run();
        } else if (what == R.integer.tmnoti_msg_fetch_country_code_by_ip) {
            new FetchCountryCodeByIpHandler(mContext, msg).run();
        } else if (what == R.integer.tmnoti_msg_check_notification_ready) {
            notiJson.checkNotification((NotiJsonAttribute) msg.obj);
        } else if (what == R.integer.tmnoti_msg_check_and_load_ad) {
            notiJson.checkAndLoadAd((NotiJsonAttribute) msg.obj);
        } else if (what == R.integer.tmnoti_msg_check_insterstitial_ad_ready
                || what == R.integer.tmnoti_msg_check_native_ad_ready) {
            checkAdReady(tmNoti, msg);
        } else if (what == R.integer.tmnoti_msg_show_dialog) {
            notiJson.showDialog((NotiJsonAttribute) msg.obj);
        } else if (what == R.integer.tmnoti_msg_notify) {
            notiJson.notify((NotiJsonAttribute) msg.obj);
        } else if (what == R.integer.tmnoti_msg_notify_big_picture) {
            notiJson.notifyBigPicture((NotiJsonAttribute) msg.obj);
        } else if (what == R.integer.tmnoti_msg_show_tmnoti_by_name) {
            config.showNotiByName((String) msg.obj);
        } else if (what == R.integer.tmnoti_msg_check_to_show_update_dialog) {
            config.checkToShowUpdateDialog();
        } else if (what == R.integer.tmnoti_msg_update_count_and_time_for_functional_tmnoti) {
            config.saveNotificationTimeAndCount((TmNotiInitCallback.TmNotiAttribute) msg.obj);
        }
    }

    /**
     * Once the ad has loaded the dialog goes back to check_and_load_ad; until then the check
     * repeats after the same delay (arg2) while arg1 tries are left.
     */
    private void checkAdReady(TmNotiImpl tmNoti, Message msg) {
        final NotiJsonAttribute a = (NotiJsonAttribute) msg.obj;
        final TmNotiInitCallback callback = tmNoti.initCallback();
        // Which callback is asked depends on msg.what alone; both branches receive the same
        // attribute from obj.
        final boolean isLoaded = msg.what == R.integer.tmnoti_msg_check_insterstitial_ad_ready
                ? callback.isInterstitialAdLoadedCallback(a)
                : callback.isNativeAdLoadedCallback(a);
        if (isLoaded) {
            // The other ad's pending check would show the dialog a second time; check_and_load_ad
            // queues again whatever is still missing.
            mHandler.removeMessages(R.integer.tmnoti_msg_check_insterstitial_ad_ready, a);
            mHandler.removeMessages(R.integer.tmnoti_msg_check_native_ad_ready, a);
            // Sent without a delay, so check_and_load_ad runs right after any messages already
            // queued.
            sendMessage(R.integer.tmnoti_msg_check_and_load_ad, a);
        } else if (msg.arg1 > 0) {
            sendMessageDelayed(msg.what, a, msg.arg1 - 1, msg.arg2);
        }
    }

    /**
     * Implemented by whoever creates the thread so it can send its first messages as soon as the
     * handler exists.
     */
    public interface OnMessageHandlerListener {
        void onMessageHandlerReady();
    }
}
