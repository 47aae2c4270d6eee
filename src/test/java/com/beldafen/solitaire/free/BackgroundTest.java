/*
 * Exercises the app's background work under Robolectric: the push message service, the keep-alive
 * service NodieSevice with its hourly timer and evening reminder alarm, the receiver that starts
 * that service, and PromotionTracking's day streak. Each test reads what the app did from the
 * logged lines that RobolectricCase collects through logs and count. It also reads the shadow
 * notification, alarm and activity managers, and the queue of started-service intents, which each
 * check consumes in start order. Where the app works on its own threads, await polls in real time
 * instead of idling the looper.
 */
package com.beldafen.solitaire.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.rethink.polytravel.free.R;
import com.soltator.tmnoti.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import testsupport.RobolectricCase;

/** Jobs 7-9: the push message service, the keep-alive service and its receiver. */
public class BackgroundTest extends RobolectricCase {

    /** Waits up to 5 s for the app's own threads. */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Checks up to 50 times at 100 ms, so it waits about 5 s at most, and stops early once the
        // condition holds. The final assertion evaluates the condition once more, so a condition
        // that turns true during the last sleep still passes.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Analytics lines read "name {key=value}". A prefix with a trailing space, such as "SendNum ",
     * matches only that event name and not longer names that begin with the same letters.
     */
    private static List<String> events(String prefix) {
        return logs("FirebaseAnalytics").stream().filter(m -> m.startsWith(prefix)).collect(Collectors.toList());
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Takes the next started service from the shadow application's queue, so each call consumes
     * one start. The extra defaults to false, so an intent without "clock" counts as a start
     * without the clock flag.
     */
    private static void assertStarted(boolean clock) {
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(NodieSevice.class.getName(), started.getComponent().getClassName());
        assertEquals(clock, started.getBooleanExtra("clock", false));
    }

    @Test
    public void pushMessageGoesToLibraryStartsServiceAndNotifies() {
        // The "from" topic tmnoti_<package> marks a data message for the notice library;
        // modifyTime goes in as the string "0".
        Intent data = new Intent().putExtra("from", "/topics/tmnoti_" + app().getPackageName())
                .putExtra("modifyTime", "0");
        ServiceController<MyFirebaseMessagingService> fcm =
                Robolectric.buildService(MyFirebaseMessagingService.class, data).create();
        // Creating the service is enough to subscribe to the topic named by R.string.app_inform;
        // no start command has run yet.
        String subscribe = "subscribeToTopic(" + app().getString(R.string.app_inform) + ")";
        assertTrue(logs("FirebaseMessaging").stream().anyMatch(m -> m.startsWith(subscribe)));
        fcm.startCommand(0, 1);
        // The notice library writes its last schedule time into its own preferences when it takes
        // the message, so the presence of that key shows the hand-off happened.
        assertTrue("handed to the notice library",
                Utils.getSharedPreferences(app()).contains(app().getString(R.string.tmnoti_sp_key_last_schedule_time)));
        assertTrue(logs("FirebaseAnalytics").contains("FCM通知 {name=接收到data}"));
        assertStarted(false);
        assertTrue(logs("FirebaseAnalytics").contains("user_id {name=" + FirebaseInstanceId.getInstance().getToken() + "}"));
        // A message meant for the notice library posts no notification of the app's own.
        assertTrue(notifications().getAllNotifications().isEmpty());

        // A message from any other topic that carries a notification body is a plain push. It logs
        // 接收到消息, starts the service again and posts the body as the text of notification 0.
        fcm.withIntent(new Intent().putExtra("from", "/topics/news").putExtra("gcm.notification.body", "New deals"))
                .startCommand(0, 2);
        assertTrue(logs("FirebaseAnalytics").contains("FCM通知 {name=接收到消息}"));
        assertStarted(false);
        Notification posted = notifications().getNotification(0);
        assertEquals("New deals", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Also the rule of one reminder a day. */
    @Test
    public void keepAliveServiceLogsRunTimeRemindsAt20AndSaysGoodbye() throws Exception {
        // Threads are recorded before create, so the single Timer thread that the service starts
        // can be told apart from threads left by the runner or by earlier tests.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ServiceController<NodieSevice> service = Robolectric.buildService(NodieSevice.class).create();
        List<Thread> timers = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).collect(Collectors.toList());
        assertEquals(1, timers.size());
        // The run time of 0 appears twice: once from onCreate and once from the timer's first run
        // on its own thread. That is why the test polls for it.
        await("run time logged by onCreate and the timer's first run",
                () -> count("FirebaseAnalytics", "服务运行时长 {value=0}") == 2);

        // The expected trigger is today's date at exactly 20:00:00.000 in the default time zone,
        // matched to the millisecond.
        Calendar eight = Calendar.getInstance();
        eight.set(Calendar.HOUR_OF_DAY, 20);
        eight.set(Calendar.MINUTE, 0);
        eight.set(Calendar.SECOND, 0);
        eight.set(Calendar.MILLISECOND, 0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm reminder = null;
        // Picks the alarm by the action of its saved intent. If several alarms match, the last one
        // wins; if none match, reminder stays null and the next assertion throws.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("com.example.clock".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                reminder = alarm;
            }
        }
        assertEquals(AlarmManager.RTC_WAKEUP, reminder.type);
        assertEquals(eight.getTimeInMillis(), reminder.triggerAtTime);
        assertEquals(BootReceiver.class.getName(),
                shadowOf(reminder.operation).getSavedIntent().getComponent().getClassName());

        // The alarm goes to BootReceiver, which starts the service with "clock".
        alarms.fireAlarm(reminder);
        // Idling the main looper delivers the fired broadcast to BootReceiver, which records a
        // service start carrying clock=true.
        shadowOf(Looper.getMainLooper()).idle();
        Intent clock = shadowOf(app()).getNextStartedService();
        assertTrue(clock.getBooleanExtra("clock", false));
        // The recorded start intent is passed to the service by hand, because Robolectric only
        // records startService and does not run onStartCommand for it.
        service.withIntent(clock).startCommand(0, 1);
        // The reminder is posted from the app's own thread, so the test polls for it instead of
        // checking at once.
        await("reminder posted", () -> notifications().size() == 1);
        assertEquals(1, events("SendNum ").size());

        // A second clock start on the same day must send no second reminder. The one-second sleep
        // gives the app's thread time in which a second SendNum would have appeared.
        service.withIntent(clock).startCommand(0, 2);
        Thread.sleep(1000);
        assertEquals("one reminder a day", 1, events("SendNum ").size());

        // Destroying the service sends com.example.service_destory as the last broadcast and
        // cancels the timer, whose thread must end within the 5 s join.
        service.destroy();
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        assertEquals("com.example.service_destory", broadcasts.get(broadcasts.size() - 1).getAction());
        timers.get(0).join(5000);
        assertFalse("hourly timer stopped with the service", timers.get(0).isAlive());
    }

    @Test
    public void bootReceiverStartsServiceUnlessRunning() {
        // No running services are registered with the shadow ActivityManager yet, so the boot
        // broadcast starts the service without the clock flag.
        assertFalse(BootReceiver.isServiceWork(app(), NodieSevice.class.getName()));
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertStarted(false);

        // Registers NodieSevice as running. isServiceWork compares by class name, so the messaging
        // service still reports as not running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), NodieSevice.class);
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(running));
        assertTrue(BootReceiver.isServiceWork(app(), NodieSevice.class.getName()));
        assertFalse(BootReceiver.isServiceWork(app(), MyFirebaseMessagingService.class.getName()));

        // While the service counts as running, the destroy broadcast starts nothing. The clock
        // broadcast still starts the service, with clock true.
        app().sendBroadcast(new Intent("com.example.service_destory"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("running: not started again", shadowOf(app()).peekNextStartedService());
        app().sendBroadcast(new Intent("com.example.clock"));
        shadowOf(Looper.getMainLooper()).idle();
        assertStarted(true);
    }

    /** PromotionTracking's continuous-day count, reported once a day. */
    @Test
    public void continuousDayCount() {
        // PromotionTracking keeps the streak in the default preferences. continuous_day_last holds
        // a day number that the test moves by whole days, and continuous_day_count holds the
        // streak length.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app());
        PromotionTracking.getInstance(app()).reportContinuousDayCount();
        PromotionTracking.getInstance(app()).reportContinuousDayCount();
        assertEquals("same day again: nothing", Arrays.asList("ContinuousDay {value=1}"), events("ContinuousDay"));

        // Worked case: with last set to yesterday and count 4, the report is 5. With last set
        // three days back, the streak restarts and the report is 1.
        long today = sp.getLong("continuous_day_last", -1);
        sp.edit().putLong("continuous_day_last", today - 1).putInt("continuous_day_count", 4).commit();
        PromotionTracking.getInstance(app()).reportContinuousDayCount();
        sp.edit().putLong("continuous_day_last", today - 3).commit();
        PromotionTracking.getInstance(app()).reportContinuousDayCount();
        assertEquals("yesterday: one more; after a gap: 1",
                Arrays.asList("ContinuousDay {value=1}", "ContinuousDay {value=5}", "ContinuousDay {value=1}"),
                events("ContinuousDay"));
    }
}
