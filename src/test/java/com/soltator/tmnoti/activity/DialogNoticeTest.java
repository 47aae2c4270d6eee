/*
 * Exercises TmNotiDialogActivity for dialog notices and the upgrade dialog under Robolectric. Each
 * test stores a running config built from notice(), whose JSON passes the display rules and
 * carries an http intent, an intent extra and two button labels, then reaches the dialog through
 * the library handler, TmNotiDialogActivity.start or TmNoti.checkToShowUpgrade. launch() turns the
 * started intent into a live activity, and results are read from its views, from the next started
 * activity, and from lines logged under the AdAppHelper and FirebaseAnalytics tags.
 */
package com.soltator.tmnoti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.soltator.tmnoti.R;
import com.soltator.tmnoti.TmNoti;
import com.soltator.tmnoti.TmNotiImpl;
import com.soltator.tmnoti.attribute.NotiJsonAttribute;
import com.soltator.tmnoti.attribute.TmNotiConfigAttribute;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

import testsupport.RobolectricCase;

/** Jobs 14 and 15: the dialog notice and the upgrade dialog. */
public class DialogNoticeTest extends RobolectricCase {

    /**
     * A null msgName leaves msg_name out; the value update makes the notice the one
     * checkToShowUpgrade uses. In these tests ad_style 3 waits for native and interstitial ads, 2
     * asks for an interstitial on exit, and 0 asks for none.
     */
    private static String notice(String id, String msgName, int adStyle) {
        return "{\"notice_id\":\"" + id + "\"," + (msgName == null ? "" : "\"msg_name\":\"" + msgName + "\",")
                + "\"type\":1,\"title\":\"Title " + id + "\",\"detail\":\"Detail " + id + "\","
                + "\"start_time\":0,\"end_time\":23,\"notice_count\":3,\"time_interval\":0,\"inactive_day\":-1,"
                + "\"screen_on\":0,\"app_status\":0,\"ad_style\":" + adStyle + ","
                + "\"intent\":\"http://example.com/promo\",\"intent_extra\":{\"from\":\"dialog\"},"
                + "\"action_1\":\"No thanks\",\"action_2\":\"Open it\"}";
    }

    /** Stores a running config with the notices and returns them as the library reads them. */
    private static List<NotiJsonAttribute> runningConfig(String... notices) throws Exception {
        // status_code 200 with modify_time 1 wraps the notices as a fetched config.
        JSONObject json = new JSONObject("{\"status_code\":200,\"modify_time\":1,\"list\":["
                + String.join(",", notices) + "]}");
        // save() stores the config as the running one, so later library reads find these notices.
        return TmNotiConfigAttribute.newInstance(app(), json).generateNotiJsonList().save().notiJsonList();
    }

    /**
     * Counts log lines that start with prefix, such as each showFullAd( call.
     */
    private static int count(List<String> logs, String prefix) {
        int n = 0;
        for (String s : logs) {
            if (s.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    private static TmNotiDialogActivity launch(Intent intent) {
        assertNotNull("dialog started", intent);
        assertEquals(TmNotiDialogActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the lifecycle through resume so the views are laid out and can be read.
        return Robolectric.buildActivity(TmNotiDialogActivity.class, intent).setup().get();
    }

    @Test
    public void dialogNoticeWaitsForItsAdsThenPositiveButtonOpensTheNotice() throws Exception {
        NotiJsonAttribute a = runningConfig(notice("d1", null, 3)).get(0);
        // Asks the library handler to check whether the notice is ready, which for ad_style 3
        // starts the ad loads.
        TmNotiImpl.getInstance(app()).handler().sendMessage(R.integer.tmnoti_msg_check_notification_ready, a);
        settle();
        // The dialog is held back while the native ad and interstitial are still loading.
        assertNull("no dialog before the ads are loaded", shadowOf(app()).getNextStartedActivity());
        List<String> ads = logs("AdAppHelper");
        assertTrue(ads.toString(), ads.contains("loadNewNative(0): loaded"));
        assertTrue(ads.toString(), ads.contains("loadNewInterstitial: loaded"));

        // Settling one more second lets the loaded ads release the dialog.
        settle(Duration.ofSeconds(1));
        TmNotiDialogActivity dialog = launch(shadowOf(app()).getNextStartedActivity());
        assertNull("one dialog for one notice", shadowOf(app()).getNextStartedActivity());
        assertTrue(logs("FirebaseAnalytics").contains("tmnoti {show_dia_en=d1}"));
        assertEquals("Title d1", ((TextView) dialog.findViewById(R.id.tmnoti_title_tv)).getText().toString());
        assertEquals("Detail d1", ((TextView) dialog.findViewById(R.id.tmnoti_detail_tv)).getText().toString());
        assertEquals("No thanks", ((Button) dialog.findViewById(R.id.tmnoti_negative_btn)).getText().toString());
        Button positive = dialog.findViewById(R.id.tmnoti_positive_btn);
        assertEquals("Open it", positive.getText().toString());
        // One child in the ad container means the loaded native ad was placed.
        assertEquals("native ad placed", 1, ((FrameLayout) dialog.findViewById(R.id.tmnoti_ad_container)).getChildCount());

        positive.performClick();
        settle();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertNotNull("notice's intent opened", opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.com/promo", opened.getDataString());
        assertEquals("dialog", opened.getStringExtra("from"));
        // The opened notice is stored as JSON in the tmnoti preferences file under the open key.
        String kept = app().getSharedPreferences("tmnoti", Context.MODE_PRIVATE)
                .getString(app().getString(R.string.tmnoti_sp_key_open_tmnoti), "");
        assertEquals("d1", new JSONObject(kept).getString("notice_id"));
        assertTrue(logs("FirebaseAnalytics").contains("tmnoti {enter_dia_en=d1}"));
        assertTrue(dialog.isFinishing());
        // The count covers every log line since the start of the test, so one means a single
        // showFullAd call in the whole flow.
        assertEquals("interstitial shown once", 1, count(logs("AdAppHelper"), "showFullAd("));
    }

    @Test
    public void negativeButtonAndBackLogExitAndClose() throws Exception {
        List<NotiJsonAttribute> notices = runningConfig(notice("n1", null, 2), notice("n2", null, 0));
        // Starting the activity directly skips the rule checks and the ad wait.
        TmNotiDialogActivity.start(app(), notices.get(0));
        TmNotiDialogActivity first = launch(shadowOf(app()).getNextStartedActivity());
        first.findViewById(R.id.tmnoti_negative_btn).performClick();
        settle();
        assertTrue(first.isFinishing());
        assertTrue(logs("FirebaseAnalytics").contains("tmnoti {exit_dia_en=n1}"));
        // n1 has ad_style 2, so leaving its dialog asks for an interstitial.
        assertEquals("interstitial asked by n1", 1, count(logs("AdAppHelper"), "showFullAd("));

        TmNotiDialogActivity.start(app(), notices.get(1));
        TmNotiDialogActivity second = launch(shadowOf(app()).getNextStartedActivity());
        second.onBackPressed();
        settle();
        assertTrue(second.isFinishing());
        assertTrue(logs("FirebaseAnalytics").contains("tmnoti {exit_dia_en=n2}"));
        // n2 has ad_style 0, so the count stays at the 1 from n1.
        assertEquals("no interstitial for n2", 1, count(logs("AdAppHelper"), "showFullAd("));
        // Leaving by the negative button or back opens no intent.
        assertNull("nothing opened", shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void upgradeDialogOpensTheStoreLink() throws Exception {
        runningConfig(notice("u1", "update", 0));
        TmNoti.getInstance(app()).checkToShowUpgrade();
        settle();
        TmNotiDialogActivity dialog = launch(shadowOf(app()).getNextStartedActivity());
        // The update layout has no image view, so findViewById returns null.
        assertNull("update layout has no picture", dialog.findViewById(R.id.tmnoti_img_iv));
        assertEquals("Title u1", ((TextView) dialog.findViewById(R.id.tmnoti_title_tv)).getText().toString());

        dialog.findViewById(R.id.tmnoti_positive_btn).performClick();
        settle();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertNotNull("store link opened", opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The store link is built from the package name, not from the notice's own http intent.
        assertEquals("market://details?id=" + app().getPackageName(), opened.getDataString());
        assertTrue(logs("FirebaseAnalytics").contains("tmnoti {enter_func_dia_en=u1}"));
        assertTrue(dialog.isFinishing());
    }
}
