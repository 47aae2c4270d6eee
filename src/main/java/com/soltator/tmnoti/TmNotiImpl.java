/*
 * Acts as the single process-wide entry point of a notification library. The first getInstance
 * call builds shared collaborators from the application context. init runs once, in the main
 * process only: it sets the developer and log flags, starts the message handler, registers
 * activity lifecycle callbacks, sets up Firebase messaging topics, remote config and analytics
 * when Play services are ready, and arms a 30-minute alarm and job. Incoming FCM data is filtered
 * by topic and throttled before reaching the handler. The Functional and Debug views, both this
 * same object, post, check and log named notifications or build test ones.
 */
package com.soltator.tmnoti;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.annotation.IntegerRes;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.annotation.StringRes;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.soltator.tmnoti.attribute.NotiJsonAttribute;
import com.soltator.tmnoti.attribute.TmNotiConfigAttribute;
import com.soltator.tmnoti.module.ActivityMonitor;
import com.soltator.tmnoti.module.CountryCodeDetector;
import com.soltator.tmnoti.module.NotiJson;
import com.soltator.tmnoti.module.TmNotiConfig;
import com.soltator.tmnoti.receiver.AlarmScheduleReceiver;
import com.soltator.tmnoti.receiver.NotificationPendingInentReceiver;
import com.soltator.tmnoti.service.JobSchedulerScheduleService;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Implements the monitor, task and handler listener interfaces so the instance can register itself
 * wherever a callback is needed; the one object also serves as both the Debug and Functional
 * facades returned below.
 */
public class TmNotiImpl extends TmNoti
        implements ActivityMonitor.OnMonitor,
        OnSuccessListener<Void>, OnFailureListener, OnCompleteListener<Void>,
        MessageHandler.OnMessageHandlerListener, TmNoti.Debug, TmNoti.Functional {
    /**
     * Static and volatile so every thread sees the current value; it selects which FCM topics are
     * subscribed and accepted, the remote config cache time, and whether the Debug methods do
     * anything.
     */
    private static volatile boolean sIsDeveloperMode;
    /**
     * When true, handleException prints stack traces locally; when false, it reports them to
     * Crashlytics.
     */
    private static volatile boolean sLogSwitch;

    private Context mAppContext;
    /**
     * Work is sent to this handler as messages keyed by integer resource IDs, so most display and
     * scheduling happens asynchronously rather than on the calling thread.
     */
    private MessageHandler mHandler;
    private ActivityMonitor mMonitor;
    private TmNotiInitCallback mCallback;
    private TmNotiConfig mTmnotiConfig;
    private NotiJson mNotiJson;
    private CountryCodeDetector mCountryCodeDetector;
    private FirebaseAnalytics mAnalytics;
    /**
     * Set only as the last step of init, so a throw earlier in init leaves it false and lets init
     * run again later.
     */
    private boolean mIsInitialized;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed object.
     */
    private static volatile TmNotiImpl sInstance;

    /**
     * Double-checked locking creates one instance per process; only the context given on the first
     * call is used, and later arguments are ignored.
     */
    public static TmNotiImpl getInstance(@NonNull Context context) {
        if (sInstance == null) {
            synchronized (TmNotiImpl.class) {
                if (sInstance == null) {
                    sInstance = new TmNotiImpl(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Reports whether a file whose name is the package-specific debug topic exists in the external
     * storage root. With base topic "noti" and package "a.b", that name is "noti_a.b_debug". Any
     * failure, such as storage being unavailable, is reported and counts as no.
     */
    private boolean checkDebugControlByLocalFile() {
        try {
            File f = new File(Environment.getExternalStorageDirectory(), fcmTopic(true));
            boolean isDebugControl = f.exists() && f.isFile();
            Utils.debug(this, "本地调试控制开关：" + isDebugControl + " " + f.getAbsolutePath());
            return isDebugControl;
        } catch (Throwable e) {
            handleException(e);
        }
        return false;
    }


    /**
     * Keeps only the application context, so the singleton never holds on to a passed Activity.
     * Developer mode starts true here and stays so until init sets the flags.
     */
    private TmNotiImpl(@NonNull Context context) {
        sIsDeveloperMode = true;
        mAppContext = context.getApplicationContext();
        mHandler = new MessageHandler(mAppContext, this);
        mMonitor = new ActivityMonitor(this);
        mTmnotiConfig = new TmNotiConfig(mAppContext);
        mCountryCodeDetector = new CountryCodeDetector(mAppContext);
        mNotiJson = new NotiJson(mAppContext);
    }

    @Override
    public synchronized void init(TmNotiInitCallback callback, boolean isDeveloperMode, boolean logSwitch) {
        // Secondary processes return here, so they never subscribe, register callbacks or schedule
        // alarms; the flag check makes repeated calls no-ops.
        if (!isMainProcess() || mIsInitialized) {
            return;
        }

        // The explicit arguments are applied first, and the local control file can then only force
        // both flags on, never off.
        developerMode(isDeveloperMode);
        logSwitch(logSwitch);
        if (checkDebugControlByLocalFile()) {
            developerMode(true);
            logSwitch(true);
        }

        // Started before the rest of init so that messages posted during setup or by early
        // callbacks have a running handler.
        mHandler.start();

        // Lifecycle callbacks can only be registered on an Application; if the application context
        // is not one, the monitor never receives activity events.
        if (mAppContext instanceof Application) {
            final Application application = (Application) mAppContext;
            application.registerActivityLifecycleCallbacks(mMonitor);
        }

        // When Play services are not ready, Firebase setup is deferred: onFirstActivityCreate asks
        // the user to fix them, and onSuccess then runs this same setup.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mAppContext) == ConnectionResult.SUCCESS) {
            initWhenGooglePlayServiceAvailable();
        }

        // Alarm and job scheduling do not depend on Play services, so they run in every case; the
        // job API exists only from Lollipop onward.
        initAlarmSchedule();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initJobSchedulerSchedule();
        }

        mCallback = callback;
        mIsInitialized = true;
    }

    /**
     * The main process is the one whose pid matches this process and whose name equals the package
     * name; a missing context or process list counts as not main.
     */
    private synchronized boolean isMainProcess() {
        if (mAppContext == null) {
            return false;
        }
        final ActivityManager activityManager = (ActivityManager) mAppContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses
                = activityManager.getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
            if (processInfo.pid == android.os.Process.myPid()
                    && processInfo.processName.equals(mAppContext.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    private void initWhenGooglePlayServiceAvailable() {
        try {
            FirebaseApp.initializeApp(mAppContext);
            subscribeFcmTopic();
            initFirebaseRemoteConfig();

            initFirebaseAnalytics();
        } catch (Throwable e) {
            handleException(e);
        }
    }

    /**
     * The topics subscribed here must match those accepted by checkTopic. Developer mode
     * subscribes to the shared debug topic and the package-specific debug topic. Otherwise only
     * the package-specific release topic is used.
     */
    private void subscribeFcmTopic() {
        final FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        if (sIsDeveloperMode) {
            // 测试云消息
            final String topic = mAppContext.getString(R.string.tmnoti_fcm_topic_show_notification_debug);
            messaging.subscribeToTopic(topic);
            Utils.debug(this, "注册测试云消息：" + topic);

            final String debugTopic = fcmTopic(true);
            messaging.subscribeToTopic(debugTopic);
            Utils.debug(this, "注册测试云消息：" + debugTopic);
        } else {
            messaging.subscribeToTopic(fcmTopic(false));
            Utils.debug(this, "注册云消息");

        }
    }

    /**
     * Builds the package-specific topic name as base + "_" + package, with "_debug" appended for
     * the debug variant. With base "noti" and package "a.b", this gives "noti_a.b" or
     * "noti_a.b_debug".
     */
    private String fcmTopic(boolean isDebug) {
        final String fcmTopic = mAppContext.getString(R.string.tmnoti_fcm_topic_show_notification);
        String result = fcmTopic + "_" + mAppContext.getPackageName();
        if (isDebug) {
            result += "_debug";
        }
        return result;
    }

    /**
     * Defaults come from the bundled XML, so values are available before any fetch completes.
     * Fetched values are activated only later, in onComplete.
     */
    private void initFirebaseRemoteConfig() {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaults(R.xml.tmnoti_remote_config_defaults);

        final FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings
                .Builder()
                .setDeveloperModeEnabled(sIsDeveloperMode)
                .build();
        remoteConfig.setConfigSettings(configSettings);

        // Given in minutes and converted to seconds for fetch: 30 minutes becomes 1800 seconds,
        // while 0 in developer mode makes every fetch go to the server.
        long cacheExpiration = 30;
        if (sIsDeveloperMode) {
            cacheExpiration = 0;
        }
        final Task<Void> task = remoteConfig.fetch(TimeUnit.MINUTES.toSeconds(cacheExpiration));
        task.addOnCompleteListener(this);
    }

    private void initFirebaseAnalytics() {
        mAnalytics = FirebaseAnalytics.getInstance(mAppContext);
    }

    /**
     * An Activity is needed because resolving Play services may show UI. On success, onSuccess
     * runs the deferred Firebase setup; on failure, the error is reported.
     */
    @Override
    public void onFirstActivityCreate(Activity activity) {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mAppContext) != ConnectionResult.SUCCESS) {
            Task<Void> task = GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(activity);
            task.addOnFailureListener(this);
            task.addOnSuccessListener(this);
        }
    }

    /**
     * Drops the opened-notification record written by logEnter, so informTrueActive logs only when
     * it is called within the same foreground session.
     */
    @Override
    public void onAppInBackground() {
        final SharedPreferences sp = Utils.getSharedPreferences(mAppContext);
        sp.edit().remove(mAppContext.getString(R.string.tmnoti_sp_key_open_tmnoti)).apply();
        
        Utils.debug(this, "应用进入后台");
    }

    @Override
    public void onAppInForeground() {

    }

    /**
     * Only the Play services task in onFirstActivityCreate registers this listener, so this runs
     * the Firebase setup that init skipped.
     */
    @Override
    public void onSuccess(Void aVoid) {
        initWhenGooglePlayServiceAvailable();
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        handleException(e);
    }

    public TmNotiConfig notiConfig() {
        return mTmnotiConfig;
    }

    public MessageHandler handler() {
        return mHandler;
    }

    public CountryCodeDetector countryCode() {
        return mCountryCodeDetector;
    }

    /**
     * Static so collaborators can report errors without holding an instance; which path is taken
     * depends on the log switch alone.
     */
    public static void handleException(Throwable e) {
        if (logSwitch()) {
            e.printStackTrace();
        } else {
            Crashlytics.logException(e);
        }
    }

    /**
     * Registered only on the remote config fetch. A successful fetch is activated so later reads
     * see the new values, and a failed one is reported.
     */
    @Override
    public void onComplete(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            FirebaseRemoteConfig.getInstance().activateFetched();
        } else {
            handleException(task.getException());
        }
    }

    public ActivityMonitor activityMonitor() {
        return mMonitor;
    }

    public TmNotiInitCallback initCallback() {
        return mCallback;
    }

    public NotiJson notiJson() {
        return mNotiJson;
    }

    /**
     * Each numeric or string overload sends one event under the shared event name from resources,
     * with a single key/value parameter. Nothing is logged while analytics is null, which is the
     * case until Firebase setup has run.
     */
    public void logEvent(String key, int value) {
        if (mAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(key, value);
            mAnalytics.logEvent(mAppContext.getString(R.string.tmnoti_fa_default_name), bundle);
        }
    }

    public void logEvent(String key, String value) {
        if (mAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(key, value);
            mAnalytics.logEvent(mAppContext.getString(R.string.tmnoti_fa_default_name), bundle);
        }
    }

    /**
     * The parameter name is built from the key string, plus the func suffix when the JSON has a
     * message name, plus the dialog or notification suffix, then "_" and the language code ("en"
     * if absent). The notice id is the value, or "" when it is missing. For example, a named
     * dialog entry in "de" yields key + func + dialog + "_de".
     */
    public void logEvent(@StringRes int key, JSONObject json) {
        try {
            if (mAnalytics == null) {
                return;
            }
            final StringBuilder sb = new StringBuilder()
                    .append(mAppContext.getString(key));
            if (Utils.hasValue(json.optString(mAppContext.getString(R.string.tmnoti_json_key_msg_name), null))) {
                sb.append(mAppContext.getString(R.string.tmnoti_log_event_key_func));
            }
            // A missing type reads as 0, which selects the notification suffix unless the dialog
            // type integer is also 0.
            final int type = json.optInt(mAppContext.getString(R.string.tmnoti_json_key_type), 0);
            sb.append(type == mAppContext.getResources().getInteger(R.integer.tmnoti_noti_type_dialog)
                    ? mAppContext.getString(R.string.tmnoti_log_event_key_dialog)
                    : mAppContext.getString(R.string.tmnoti_log_event_key_notification))
                    .append("_")
                    .append(json.optString(mAppContext.getString(R.string.tmnoti_json_key_language_code), "en"));
            final String noticeId = json.optString(mAppContext.getString(R.string.tmnoti_json_key_notice_id));

            final Bundle bundle = new Bundle();
            bundle.putString(sb.toString(), noticeId);
            mAnalytics.logEvent(mAppContext.getString(R.string.tmnoti_fa_default_name), bundle);
        } catch (Throwable e) {
            handleException(e);
        }
    }

    /**
     * Unwraps the attribute's JSON and logs it through the JSON overload above.
     */
    public void logEvent(@StringRes int key, NotiJsonAttribute attribute) {
        if (notiConfig() != null) {
            logEvent(key, attribute.json());
        }
    }

    public void logEvent(String key, float value) {
        if (mAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putFloat(key, value);
            mAnalytics.logEvent(mAppContext.getString(R.string.tmnoti_fa_default_name), bundle);
        }
    }

    public void logEvent(String key, long value) {
        if (mAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putLong(key, value);
            mAnalytics.logEvent(mAppContext.getString(R.string.tmnoti_fa_default_name), bundle);
        }
    }

    @Override
    public void onMessageHandlerReady() {
        Utils.debug(this, "onMessageHandlerReady");
    }

    public static boolean isDeveloperMode() {
        return sIsDeveloperMode;
    }

    public static boolean logSwitch() {
        return sLogSwitch;
    }

    /**
     * Data is dispatched only when the topic is accepted, the payload is non-empty and a handler
     * exists; the one-minute throttle in schedule still applies.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Utils.debug(this, "FCM云消息 " + remoteMessage.getFrom());
        final Map<String, String> data = remoteMessage.getData();
        Utils.debug(this, "FCM云消息 " + data);
        if (checkTopic(remoteMessage) && !data.isEmpty() && handler() != null) {
            schedule(data, R.integer.tmnoti_msg_fcm_msg_receive);
        }
    }

    /**
     * Allows at most one dispatch per minute, with the time kept in shared preferences so the
     * limit survives restarts. The default of two minutes ago lets the first call pass. For
     * example, after a dispatch at 10:00:00, a call at 10:00:45 is dropped (45 s is not over 60 s)
     * and one at 10:01:01 passes. Dropped data is not queued. Synchronized so the read, check and
     * write cannot interleave between threads.
     */
    public synchronized void schedule(Map<String, String> data, @IntegerRes int from) {
        final SharedPreferences sp = Utils.getSharedPreferences(mAppContext);
        final long lastTime = sp.getLong(
                mAppContext.getString(R.string.tmnoti_sp_key_last_schedule_time),
                System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(2));
        if ((System.currentTimeMillis() - lastTime) > TimeUnit.MINUTES.toMillis(1)) {
            // 1分钟间隔限制
            handler().sendMessage(
                    from,
                    data);
            sp.edit().putLong(
                    mAppContext.getString(R.string.tmnoti_sp_key_last_schedule_time),
                    System.currentTimeMillis())
                    .apply();
        } else {
            Utils.debug(this, "触发间隔小于一分钟，不响应");
        }
    }

    boolean checkTopic(RemoteMessage remoteMessage) {
        // FCM topic senders look like "/topics/name", so the 8-character prefix is cut to compare
        // the bare topic name.
        final String topic = remoteMessage.getFrom().substring("/topics/".length());

        // The accepted topics mirror those chosen in subscribeFcmTopic for the current mode.
        if (sIsDeveloperMode) {
            if (mAppContext.getString(R.string.tmnoti_fcm_topic_show_notification_debug).equals(topic)) {
                // 测试云消息
                return true;
            }
            if (fcmTopic(true).equals(topic)) {
                return true;
            }
        } else {
            if (fcmTopic(false).equals(topic)) {
                return true;
            }
        }

        // Besides the topic match, a data entry "debug" equal to "1" accepts the message from any
        // sender in either mode.
        final String isTestFromData = remoteMessage.getData().get("debug");
        if ("1".equals(isTestFromData)) { // 运营人员可以添加此属性测试云消息
            return true;
        }
        return false;
    }

    /**
     * Returns false when there is no config, no functional entry with this name, or any exception;
     * otherwise NotiJson decides from the entry's attributes.
     */
    @Override
    public boolean shouldShow(@NonNull String msgName) {
        try {
            if (notiConfig() == null) {
                return false;
            }
            final JSONObject json = notiConfig().findFuncNotiByName(msgName);
            if (json == null) {
                return false;
            } else {
                return notiJson().checkTmNoti(NotiJsonAttribute.newInstance(mAppContext, json));
            }
        } catch (Throwable e) {
            handleException(e);
        }
        return false;
    }

    /**
     * Asynchronous: the handler looks the name up and shows the entry, so nothing is shown before
     * this returns.
     */
    @Override
    public void show(@NonNull String msgName) {
        handler().sendMessage(
                R.integer.tmnoti_msg_show_tmnoti_by_name,
                msgName);
    }

    /**
     * Logs the true-active event for the entry recorded by logEnter. The record is removed before
     * logging, so each enter counts at most once. If the stored text does not parse, the method
     * returns before the removal and logs nothing.
     */
    @Override
    public void informTrueActive() {
        try {
            if (mAppContext == null) {
                return;
            }
            final SharedPreferences sp = Utils.getSharedPreferences(mAppContext);
            final String KEY = mAppContext.getString(R.string.tmnoti_sp_key_open_tmnoti);
            final String json = sp.getString(KEY, null);
            if (json == null) {
                return;
            }
            final JSONObject jsonObject = Utils.parseJsonString(json);
            if (jsonObject == null) {
                return;
            }
            sp.edit().remove(KEY).apply();
            logEvent(R.string.tmnoti_log_event_key_true_active, jsonObject);
        } catch (Throwable e) {
            handleException(e);
        }
    }

    /**
     * The upgrade check runs on the handler; nothing happens if no handler exists.
     */
    @Override
    public void checkToShowUpgrade() {
        if (handler() != null) {
            handler().sendEmptyMessage(R.integer.tmnoti_msg_check_to_show_update_dialog);
        }
    }

    /**
     * Wraps the caller's intent in a broadcast to NotificationPendingInentReceiver, carrying the
     * entry's attribute, the click or delete action, the intent type and the request code. Returns
     * null when the config or named entry is missing, or on any error. The request code also
     * becomes the PendingIntent's request code, and the flags are passed through unchanged.
     */
    private PendingIntent newPendingIntent(final Intent intent,
                                           int flags,
                                           @StringRes int action,
                                           int requestCode,
                                           @IntegerRes int intentType,
                                           String msgName) {
        PendingIntent pendingIntent = null;
        try {
            if (notiConfig() == null) {
                return null;
            }
            final JSONObject json = notiConfig().findFuncNotiByName(msgName);
            if (json != null) {
                final NotiJsonAttribute attribute = NotiJsonAttribute.newInstance(mAppContext, json);
                final Intent receiverIntent = NotificationPendingInentReceiver.newIntent(mAppContext,
                        attribute, action, intent, intentType, requestCode);
                pendingIntent = PendingIntent.getBroadcast(
                        mAppContext,
                        requestCode,
                        receiverIntent,
                        flags);
            }
        } catch (Throwable e) {
            handleException(e);
        }
        return pendingIntent;
    }

    /**
     * Click wrapper whose intent type marks the caller's intent as an activity launch; the next
     * three methods vary only in action (click or delete) and type (activity or broadcast).
     */
    @Override
    public PendingIntent getActivityPositive(final Intent intent, int flags, int requestCode, String msgName) {
        return newPendingIntent(intent, flags, R.string.tmnoti_receiver_action_click_notification, requestCode,
                R.integer.tmnoti_intent_data_action_intent_type_activity, msgName);
    }

    @Override
    public PendingIntent getActivityNegative(final Intent intent, int flags, int requestCode, String msgName) {
        return newPendingIntent(intent, flags, R.string.tmnoti_receiver_action_delete_notification, requestCode,
                R.integer.tmnoti_intent_data_action_intent_type_activity, msgName);
    }

    @Override
    public PendingIntent getBroadcastPositive(final Intent intent, int flags, int requestCode, String msgName) {
        return newPendingIntent(intent, flags, R.string.tmnoti_receiver_action_click_notification, requestCode,
                R.integer.tmnoti_intent_data_action_intent_type_broadcast, msgName);
    }

    @Override
    public PendingIntent getBroadcastNegative(final Intent intent, int flags, int requestCode, String msgName) {
        return newPendingIntent(intent, flags, R.string.tmnoti_receiver_action_delete_notification, requestCode,
                R.integer.tmnoti_intent_data_action_intent_type_broadcast, msgName);
    }

    /**
     * Posts the notification only when the name matches a functional entry, then logs a show event
     * for it; an unknown name posts nothing.
     */
    @Override
    public void notify(int notificationId, Notification notification, String msgName) {
        try {
            if (notiConfig() == null) {
                return;
            }
            final JSONObject json = notiConfig().findFuncNotiByName(msgName);
            if (json != null) {
                final NotificationManager manager = (NotificationManager) mAppContext.
                        getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(notificationId, notification);
                final NotiJsonAttribute attribute = NotiJsonAttribute.newInstance(mAppContext, json);
                logEvent(R.string.tmnoti_log_event_key_show, attribute);
            }
        } catch (Throwable e) {
            handleException(e);
        }
    }

    /**
     * intentType is compared against the resource IDs themselves. Any other value leaves the
     * notification's own intents untouched. A null returned by a wrapper replaces the existing
     * intent. The notification id doubles as the request code for both wrappers.
     */
    @Override
    public void notify(int notificationId,
                       Notification notification,
                       int flags,
                       final Intent contentIntent,
                       final Intent deleteIntent,
                       @IntegerRes int intentType,
                       String msgName) {
        if (R.integer.tmnoti_intent_data_action_intent_type_activity == intentType) {
            notification.contentIntent = getActivityPositive(contentIntent, flags, notificationId, msgName);
            notification.deleteIntent = getActivityNegative(deleteIntent, flags, notificationId, msgName);
        } else if (R.integer.tmnoti_intent_data_action_intent_type_broadcast == intentType) {
            notification.contentIntent = getBroadcastPositive(contentIntent, flags, notificationId, msgName);
            notification.deleteIntent = getBroadcastNegative(deleteIntent, flags, notificationId, msgName);
        }
        notify(notificationId, notification, msgName);
    }

    /**
     * Shortcut that fixes the intent type to broadcast; notifyToActivity below fixes it to
     * activity.
     */
    @Override
    public void notifyToBroadcast(int notificationId, Notification notification, int flags, final Intent contentIntent, final Intent deleteIntent, String msgName) {
        notify(notificationId, notification, flags, contentIntent, deleteIntent, R.integer.tmnoti_intent_data_action_intent_type_broadcast, msgName);
    }

    @Override
    public void notifyToActivity(int notificationId, Notification notification, int flags, final Intent contentIntent, final Intent deleteIntent, String msgName) {
        notify(notificationId, notification, flags, contentIntent, deleteIntent, R.integer.tmnoti_intent_data_action_intent_type_activity, msgName);
    }

    /**
     * Logs the show event and asks the handler to update the count and last time for this
     * functional entry, presumably feeding later shouldShow decisions.
     */
    @Override
    public void logShow(@NonNull final String msgName) {
        final JSONObject json = notiConfig().findFuncNotiByName(msgName);
        if (json == null) {
            return;
        }
        logFunctionalTmNotiShow(NotiJsonAttribute.newInstance(mAppContext, json));
    }

    /**
     * Looks the entry up again by the attribute's message name and does nothing if it is gone.
     */
    private void logFunctionalTmNotiShow(@NonNull TmNotiInitCallback.TmNotiAttribute attribute) {
        final JSONObject json = notiConfig().findFuncNotiByName(attribute.msgName());
        if (json == null) {
            return;
        }
        logEvent(R.string.tmnoti_log_event_key_show, json);
        handler().sendMessage(
                R.integer.tmnoti_msg_update_count_and_time_for_functional_tmnoti,
                attribute);
    }

    /**
     * Besides logging the enter event, stores the entry JSON so a later informTrueActive in the
     * same foreground session can log it as truly active.
     */
    @Override
    public void logEnter(@NonNull final String msgName) {
        final JSONObject json = notiConfig().findFuncNotiByName(msgName);
        if (json == null) {
            return;
        }
        // Kept until informTrueActive() or the app goes to the background
        Utils.getSharedPreferences(mAppContext).edit()
                .putString(mAppContext.getString(R.string.tmnoti_sp_key_open_tmnoti),
                        json.toString())
                .apply();
        logFunctionalTmNotiEnter(NotiJsonAttribute.newInstance(mAppContext, json));
    }

    /**
     * Logs the enter event only while the named entry still exists in the config.
     */
    private void logFunctionalTmNotiEnter(@NonNull TmNotiInitCallback.TmNotiAttribute attribute) {
        final JSONObject json = notiConfig().findFuncNotiByName(attribute.msgName());
        if (json == null) {
            return;
        }
        logEvent(R.string.tmnoti_log_event_key_enter, json);
    }

    /**
     * Logs the exit event for the named entry; unknown names are ignored.
     */
    @Override
    public void logClose(@NonNull String msgName) {
        final JSONObject json = notiConfig().findFuncNotiByName(msgName);
        if (json == null) {
            return;
        }
        logFunctionalTmNotiClose(NotiJsonAttribute.newInstance(mAppContext, json));
    }

    private void logFunctionalTmNotiClose(@NonNull TmNotiInitCallback.TmNotiAttribute attribute) {
        final JSONObject json = notiConfig().findFuncNotiByName(attribute.msgName());
        if (json == null) {
            return;
        }
        logEvent(R.string.tmnoti_log_event_key_exit, json);
    }

    /**
     * Developer mode
     */


    @Override
    public void showDialog(@NonNull Activity activity, int templateId) {
        // The Activity's canonical class name is used as the message name for the test dialog.
        showDialog(activity.getClass().getCanonicalName(), templateId);
    }

    /**
     * Uses the dialog test template; showNotification below does the same with the notification
     * template.
     */
    public void showDialog(@NonNull String msgName, int templateId) {
        showTmNoti(R.string.tmnoti_debug_dialog_template, msgName, templateId);
    }


    @Override
    public void showNotification(@NonNull Activity activity, int templateId) {
        showNotification(activity.getClass().getCanonicalName(), templateId);
    }

    public void showNotification(@NonNull String msgName, int templateId) {
        showTmNoti(R.string.tmnoti_debug_notification_template, msgName, templateId);
    }

    /**
     * Does nothing outside developer mode. The chosen template string is formatted with msgName,
     * and the style key is set to templateId. The handler is asked to fetch all images before the
     * show-dialog or notify message is sent.
     */
    private void showTmNoti(@StringRes int whichTemplate, @NonNull String msgName, int templateId) {
        if (!sIsDeveloperMode) {
            return;
        }
        try {
            final JSONObject jsonObject = Utils.parseJsonString(
                    mAppContext.getString(whichTemplate, msgName));
            // If the template does not parse, jsonObject is null here and the resulting exception
            // is reported by the catch below.
            jsonObject.put(mAppContext.getString(R.string.tmnoti_json_key_style), templateId);
            final NotiJsonAttribute attribute = NotiJsonAttribute.newInstance(mAppContext, jsonObject);
            handler().sendMessage(
                    R.integer.tmnoti_msg_fetch_noti_all_img,
                    attribute);

            if (R.string.tmnoti_debug_dialog_template == whichTemplate) {
                handler().sendMessage(R.integer.tmnoti_msg_show_dialog, attribute);
            } else if (R.string.tmnoti_debug_notification_template == whichTemplate) {
                handler().sendMessage(R.integer.tmnoti_msg_notify, attribute);
            }
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Developer-mode only; the config looks the entry up by notice id and shows it.
     */
    public void showTmNoti(@NonNull String notiId) {
        if (!sIsDeveloperMode) {
            return;
        }
        try {
            notiConfig().showNotiById(notiId);
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Developer-mode only: builds a RemoteMessage through its Bundle constructor by reflection.
     * The sender is the shared debug topic, which checkTopic accepts in developer mode. The
     * message goes through the normal receive path, topic check and throttle included. Errors are
     * only printed, not reported.
     */
    @Override
    public void receiveFCMMessage(@NonNull Activity activity) {
        if (!sIsDeveloperMode) {
            return;
        }

        final Class<?> remoteMessageClass;
        final Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/"
                + mAppContext.getString(R.string.tmnoti_fcm_topic_show_notification_debug));
        bundle.putString("modifyTime", String.valueOf(System.currentTimeMillis()));
        try {
            remoteMessageClass = Class.forName("com.google.firebase.messaging.RemoteMessage");
            final Constructor constructor = remoteMessageClass.getDeclaredConstructor(Bundle.class);
            constructor.setAccessible(true);
            final RemoteMessage msg = (RemoteMessage) constructor.newInstance(bundle);
            TmNoti.getInstance(activity).onMessageReceived(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the JSON into a config attribute with its notification list generated, then hands it
     * to the handler to build the running config asynchronously.
     */
    @Override
    public void generateRunningConfig(String jsonString) {
        final JSONObject jsonObject = Utils.parseJsonString(jsonString);
        final TmNotiConfigAttribute attribute = TmNotiConfigAttribute.newInstance(mAppContext, jsonObject)
                .generateNotiJsonList();
        handler().sendMessage(
                R.integer.tmnoti_msg_generate_running_config,
                attribute);
    }

    @Override
    public Debug debug() {
        return this;
    }

    /**
     * Changing this after init does not re-subscribe topics or refetch remote config; it affects
     * later checks only.
     */
    public static void developerMode(boolean isDeveloperMode) {
        sIsDeveloperMode = isDeveloperMode;
    }

    public static void logSwitch(boolean logSwitch) {
        sLogSwitch = logSwitch;
    }

    @Override
    public Functional functional() {
        return this;
    }

    /**
     * The first trigger is now, then every 30 minutes of elapsed real time, waking the device.
     * Cancelling first clears any alarm left by an earlier run before re-arming with the same
     * PendingIntent.
     */
    private void initAlarmSchedule() {
        final PendingIntent alarmSchedulePendingIntent = AlarmScheduleReceiver.createSchedulePendingIntent(mAppContext);
        final AlarmManager alarmManager = (AlarmManager) mAppContext.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(alarmSchedulePendingIntent);
        final long nextTriggerTime = SystemClock.elapsedRealtime();
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                nextTriggerTime,
                TimeUnit.MINUTES.toMillis(30),
                alarmSchedulePendingIntent);
    }

    /**
     * Replaces any job with the same resource-defined id with a 30-minute periodic job. The logged
     * result is JobScheduler's success (1) or failure (0) code, and any error is reported.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private void initJobSchedulerSchedule() {
        try {
            final int jobScheduleJobInfoId = mAppContext.getResources().getInteger(R.integer.tmnoti_job_scheduler_schedule_jobinfo_id);
            final ComponentName jobServiceName = new ComponentName(mAppContext.getPackageName(),
                    JobSchedulerScheduleService.class.getName());
            final JobInfo.Builder builder = new JobInfo.Builder(jobScheduleJobInfoId, jobServiceName);
            // 此方法设置的周期存在变长情况
            builder.setPeriodic(TimeUnit.MINUTES.toMillis(30));
            final JobInfo jobInfo = builder.build();
            final JobScheduler jobScheduler = (JobScheduler) mAppContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(jobScheduleJobInfoId);
            final int nextResult = jobScheduler.schedule(jobInfo);
            Utils.debug(this, "schedule result " + nextResult);
        } catch (Throwable e) {
            handleException(e);
        }
    }
}
