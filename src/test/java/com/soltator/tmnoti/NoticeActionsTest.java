/*
 * Drives the notice library through its public paths. Notification clicks, deletes and button taps
 * pass through NotificationPendingInentReceiver and log enter or exit events with the notice id.
 * The opened notice is kept in preferences until informTrueActive reports it or the app goes to
 * the background. The functional API and the views look notices up by msg_name in the saved
 * running config and log with the id. A config broadcast switches on developer mode, after which
 * the debug calls act.
 */
package com.soltator.tmnoti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beldafen.solitaire.free.MainActivity;
import com.soltator.tmnoti.activity.TmNotiDialogActivity;
import com.soltator.tmnoti.attribute.NotiJsonAttribute;
import com.soltator.tmnoti.attribute.TmNotiConfigAttribute;
import com.soltator.tmnoti.receiver.NotificationPendingInentReceiver;
import com.soltator.tmnoti.view.TmNotiFrameLayout;
import com.soltator.tmnoti.view.TmNotiNegativeActionButton;
import com.soltator.tmnoti.view.TmNotiPositiveActionButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

import testsupport.RobolectricCase;

/** Jobs 13, 16, 17, 18 and 19: notification actions, true-active report, functional API and views, developer mode. */
public class NoticeActionsTest extends RobolectricCase {
    private static final String FA = "FirebaseAnalytics";

    /**
     * Builds a type 2 notice with an action_2 button text. putOpt skips a null value, so a null
     * msgName leaves msg_name out, giving a notice that is not found by name.
     */
    private static NotiJsonAttribute notice(String id, String msgName) throws Exception {
        return NotiJsonAttribute.newInstance(app(), new JSONObject("{\"notice_id\":\"" + id + "\",\"type\":2,"
                + "\"title\":\"T\",\"detail\":\"D\",\"intent\":\"" + MainActivity.class.getName() + "\","
                + "\"start_time\":0,\"end_time\":23,\"time_interval\":0,\"notice_count\":10,\"inactive_day\":-1,"
                + "\"screen_on\":0,\"app_status\":0,\"action_2\":\"Yes\"}")
                .putOpt("msg_name", msgName));
    }

    /** Stores a running config holding the functional notice "func" (id f1). */
    private static void runningConfigWithFunctionalNotice() throws Exception {
        // Wraps the notice in a config with modify_time 1, turns its list into notice objects and
        // saves them as the running config, which the functional lookups read.
        TmNotiConfigAttribute.newInstance(app(), new JSONObject().put("modify_time", 1)
                .put("list", new JSONArray().put(notice("f1", "func").json()))).generateNotiJsonList().save();
    }

    private static NotificationManager manager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The library posts under the single id R.integer.tmnoti_notification_id, so each notify
     * replaces the previous one. The result is null when nothing is posted under that id.
     */
    private static Notification tmNotification() {
        return shadowOf(manager()).getNotification(app().getResources().getInteger(R.integer.tmnoti_notification_id));
    }

    /**
     * Holds the opened notice's data under the library's key, or null once it has been cleared.
     */
    private static String openKept() {
        return Utils.getSharedPreferences(app()).getString(app().getString(R.string.tmnoti_sp_key_open_tmnoti), null);
    }

    /** Clicks a button of the notification's layout as the status bar would. */
    private static void clickButton(Notification n, int id) {
        // The RemoteViews are inflated into a throwaway parent so their click PendingIntents fire
        // as they would from the status bar. settle then delivers the broadcast to the receiver.
        View layout = n.contentView.apply(app(), new LinearLayout(app()));
        layout.findViewById(id).performClick();
        settle();
    }

    /**
     * A down event comes before the click, as from a finger, because performClick alone dispatches
     * no touch to the view.
     */
    private static void tap(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.performClick();
    }

    @Test
    public void notificationActionsGoThroughTheReceiver() throws Exception {
        TmNotiImpl.getInstance(app()).notiJson().notify(notice("n13", null));
        Notification n = tmNotification();

        // The content intent starts MainActivity and keeps n13 as opened, and the delete intent
        // logs an exit. Each event is logged once.
        n.contentIntent.send();
        settle();
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(openKept().contains("n13"));
        n.deleteIntent.send();
        settle();
        assertEquals(1, count(FA, "tmnoti {enter_noti_en=n13}"));
        assertEquals(1, count(FA, "tmnoti {exit_noti_en=n13}"));

        // The positive button logs enter again and removes the notification.
        clickButton(n, R.id.tmnoti_positive_btn);
        assertEquals(2, count(FA, "tmnoti {enter_noti_en=n13}"));
        assertNull(tmNotification());

        // The same id is used with action_2_bg_color set. The colour is drawn only behind the
        // positive button, which shows that action_2 styles that button.
        NotiJsonAttribute red = notice("n13", null);
        red.json().put("action_2_bg_color", "#FF0000");
        TmNotiImpl.getInstance(app()).notiJson().notify(red);
        View layout = tmNotification().contentView.apply(app(), new LinearLayout(app()));
        assertNotNull("positive colour behind its own button", ((ImageView) layout.findViewById(R.id.tmnoti_positive_btn_iv)).getDrawable());
        assertNull(((ImageView) layout.findViewById(R.id.tmnoti_negative_btn_iv)).getDrawable());
        // The negative button logs exit and also removes the notification.
        clickButton(tmNotification(), R.id.tmnoti_negative_btn);
        assertEquals(2, count(FA, "tmnoti {exit_noti_en=n13}"));
        assertNull(tmNotification());
    }

    @Test
    public void trueActiveIsReportedOnceAndClearedInBackground() throws Exception {
        // The game activity is set up here so it can later be paused and stopped to send the app
        // to the background.
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        // A click broadcast marks n16 as opened. Calling informTrueActive twice reports it only
        // once, so the report clears what was kept.
        Intent click = NotificationPendingInentReceiver.newIntent(app(), notice("n16", null),
                R.string.tmnoti_receiver_action_click_notification);
        app().sendBroadcast(click);
        settle();
        TmNoti.getInstance(app()).informTrueActive();
        TmNoti.getInstance(app()).informTrueActive();
        assertEquals(1, count(FA, "tmnoti {true_active_noti_en=n16}"));

        // The second click keeps the notice again, and stopping the activity is enough to clear
        // it.
        app().sendBroadcast(click);
        settle();
        assertNotNull(openKept());
        game.pause().stop();
        assertNull(openKept());
    }

    @Test
    public void functionalApi() throws Exception {
        // Names are resolved against the saved running config. An unknown name gives false, a null
        // PendingIntent, or no notification.
        runningConfigWithFunctionalNotice();
        TmNoti.Functional functional = TmNoti.getInstance(app()).functional();
        assertTrue(functional.shouldShow("func"));
        assertFalse(functional.shouldShow("unknown"));

        functional.show("func");
        settle();
        assertNotNull(tmNotification());

        Intent open = new Intent(app(), MainActivity.class);
        // The positive PendingIntent is a broadcast to the receiver, not an activity PendingIntent
        // built from open.
        PendingIntent positive = functional.getActivityPositive(open, PendingIntent.FLAG_IMMUTABLE, 7, "func");
        assertTrue(shadowOf(positive).isBroadcastIntent());
        assertEquals(NotificationPendingInentReceiver.class.getName(),
                shadowOf(positive).getSavedIntent().getComponent().getClassName());
        assertNull(functional.getActivityPositive(open, PendingIntent.FLAG_IMMUTABLE, 7, "unknown"));

        // notifyToActivity posts the app's own Notification under the caller's id, and only for a
        // known name.
        Notification own = new Notification.Builder(app(), "app").setSmallIcon(android.R.drawable.ic_dialog_info).build();
        functional.notifyToActivity(5, own, PendingIntent.FLAG_IMMUTABLE, open, open, "func");
        functional.notifyToActivity(6, own, PendingIntent.FLAG_IMMUTABLE, open, open, "unknown");
        assertNotNull(shadowOf(manager()).getNotification(5));
        assertNull(shadowOf(manager()).getNotification(6));

        // The log is cleared so that only these three calls are compared. They log the notice id
        // f1, not the name.
        ShadowLog.clear();
        functional.logShow("func");
        functional.logEnter("func");
        functional.logClose("func");
        assertEquals(Arrays.asList("tmnoti {show_func_noti_en=f1}", "tmnoti {enter_func_noti_en=f1}",
                "tmnoti {exit_func_noti_en=f1}"), logs(FA));
    }

    @Test
    public void functionalViewsLogShowEnterClose() throws Exception {
        runningConfigWithFunctionalNotice();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The views read the notice name from the msgName XML attribute, built here without a
        // layout file.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.msgName, "func").build();
        ShadowLog.clear();
        // Two views are attached but only one show is logged, before the taps; tapping positive
        // then logs enter and tapping negative logs exit.
        TmNotiPositiveActionButton positive = new TmNotiPositiveActionButton(activity, attrs);
        TmNotiNegativeActionButton negative = new TmNotiNegativeActionButton(activity, attrs);
        // The listeners are empty, so every event comes from the views themselves.
        positive.setOnClickListener(v -> { });
        negative.setOnClickListener(v -> { });
        LinearLayout box = new LinearLayout(activity);
        box.addView(positive);
        box.addView(negative);
        activity.setContentView(box);
        tap(positive);
        tap(negative);
        assertEquals(Arrays.asList("tmnoti {show_func_noti_en=f1}", "tmnoti {enter_func_noti_en=f1}",
                "tmnoti {exit_func_noti_en=f1}"), logs(FA));

        // A layout logs show once for itself and the positive button inside it.
        ShadowLog.clear();
        // The frame logs show once, although the positive button inside it would log show on its
        // own.
        TmNotiFrameLayout frame = new TmNotiFrameLayout(activity, attrs);
        frame.addView(new TmNotiPositiveActionButton(activity, attrs));
        activity.setContentView(frame);
        assertEquals(Collections.singletonList("tmnoti {show_func_noti_en=f1}"), logs(FA));

        // Its buttons may sit in an inner container: close at x 150, enter at x 250.
        frame.removeAllViews();
        // The 100 padding moves the row right. With 100-wide buttons, negative spans x 100 to 199
        // and positive x 200 to 299, so x 150 and 250 hit them in that order.
        frame.setPadding(100, 0, 0, 0);
        LinearLayout inner = new LinearLayout(activity);
        for (int id : new int[] {R.id.tmnoti_negative_btn, R.id.tmnoti_positive_btn}) {
            Button button = new Button(activity);
            button.setId(id);
            inner.addView(button, 100, 100);
        }
        frame.addView(inner);
        // The frame learns the two ids so that it can find the buttons inside the inner container
        // from its own touch events.
        frame.positiveId(R.id.tmnoti_positive_btn);
        frame.negativeId(R.id.tmnoti_negative_btn);
        // Idling lets layout run, so the buttons have their positions before the touches arrive.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLog.clear();
        // Each down and up pair at the same point counts as one tap.
        for (int x : new int[] {150, 250}) {
            frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 50, 0));
            frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 50, 0));
        }
        assertEquals(Arrays.asList("tmnoti {exit_func_noti_en=f1}", "tmnoti {enter_func_noti_en=f1}"), logs(FA));
    }

    @Test
    public void developerMode() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String lastSchedule = app().getString(R.string.tmnoti_sp_key_last_schedule_time);
        // The key is removed first. While developer mode is off, receiveFCMMessage must leave it
        // absent.
        Utils.getSharedPreferences(app()).edit().remove(lastSchedule).commit();
        TmNoti.Debug debug = TmNoti.getInstance(app()).debug();
        debug.receiveFCMMessage(activity);
        assertFalse(Utils.getSharedPreferences(app()).contains(lastSchedule));

        // The broadcast is limited to the app's package. Its developerMode extra sets a static
        // flag, which stays on for the rest of the test.
        app().sendBroadcast(new Intent("com.soltator.tmnoti.config").setPackage(app().getPackageName())
                .putExtra("developerMode", true));
        settle();
        assertTrue(TmNotiImpl.isDeveloperMode());

        // In developer mode, the notification call posts a template titled Debug notification and
        // the dialog call starts TmNotiDialogActivity.
        debug.showNotification(activity, 0);
        settle();
        assertNotNull("template notification posted", tmNotification());
        assertEquals("Debug notification", tmNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        debug.showDialog(activity, 0);
        settle();
        assertEquals(TmNotiDialogActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // Now the same call hands a message to the library, which records the schedule time.
        debug.receiveFCMMessage(activity);
        assertTrue(Utils.getSharedPreferences(app()).contains(lastSchedule));

        // The config arrives as a JSON string shaped like a server reply with status_code 200. It
        // becomes the running config, where debug_func can be looked up.
        debug.generateRunningConfig(new JSONObject().put("status_code", 200).put("modify_time", 2)
                .put("list", new JSONArray().put(notice("d19", "debug_func").json())).toString());
        settle();
        assertNotNull("running config stored", TmNotiImpl.getInstance(app()).notiConfig().findFuncNotiByName("debug_func"));
    }
}
