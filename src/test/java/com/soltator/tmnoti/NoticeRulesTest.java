/*
 * Checks NotiJson.checkTmNoti one rule per test by starting from a notice that passes every rule
 * and overriding only the fields under test, then checks the Utils helpers for notice intents and
 * image file paths. The base notice covers hours 0 to 23 with no interval, a limit of 10 shows,
 * inactive_day -1 and no screen or app-state condition. The device state the rules read, such as
 * power, keyguard, started activities, the lastActive preference and downloaded images, is set
 * through Robolectric shadows or preferences before each call.
 */
package com.soltator.tmnoti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.beldafen.solitaire.free.MainActivity;
import com.soltator.tmnoti.attribute.NotiJsonAttribute;
import com.soltator.tmnoti.attribute.TmNotiConfigAttribute;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import stubserver.NoticeConfigServer;
import testsupport.RobolectricCase;

/** NotiJson.checkTmNoti's rules, one group per test, and the Utils rules the notices rest on. */
public class NoticeRulesTest extends RobolectricCase {

    /** A notice that passes every rule, with the given key/value pairs put over it. */
    private static JSONObject notice(Object... pairs) throws Exception {
        // end_time 23 with start_time 0 covers every hour, since the window includes both ends.
        JSONObject json = new JSONObject("{\"notice_id\":\"r1\",\"type\":2,\"title\":\"T\",\"start_time\":0,"
                + "\"end_time\":23,\"time_interval\":0,\"notice_count\":10,\"inactive_day\":-1,"
                + "\"screen_on\":0,\"app_status\":0}");
        // Pairs are applied in order over the base, so a later key replaces both the base value
        // and any earlier pair.
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    /**
     * Wraps the notice in NotiJsonAttribute and returns the library's verdict for it.
     */
    private static boolean check(Object... pairs) throws Exception {
        return TmNotiImpl.getInstance(app()).notiJson()
                .checkTmNoti(NotiJsonAttribute.newInstance(app(), notice(pairs)));
    }

    @Test
    public void hoursWindowIsInclusiveAndWrapsPastMidnight() throws Exception {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        assertTrue(check("start_time", h, "end_time", h));
        // % 24 keeps the hour in 0..23; with h = 23 the window becomes 0..0.
        assertFalse(check("start_time", (h + 1) % 24, "end_time", (h + 1) % 24));
        // Start after end wraps past midnight: [h+1 .. 23, 0 .. h] holds h, [h+1 .. h-1] does not.
        assertTrue(check("start_time", (h + 1) % 24, "end_time", h));
        // (h + 23) % 24 is h - 1 wrapped; with h = 0 the window is 1..23, which leaves out 0.
        assertFalse(check("start_time", (h + 1) % 24, "end_time", (h + 23) % 24));
    }

    @Test
    public void maxCountStopsAtNoticeCount() throws Exception {
        // The notice passes only while show_count stays below notice_count: 1 of 2 passes, 2 of 2
        // does not.
        assertTrue(check("notice_count", 2, "show_count", 1));
        assertFalse(check("notice_count", 2, "show_count", 2));
    }

    @Test
    public void intervalRunsFromOwnAndGlobalShowTime() throws Exception {
        long now = System.currentTimeMillis();
        // time_interval is read in minutes: 10 minutes since the last show is under 60 and fails,
        // while 2 hours is 120 minutes and passes.
        assertFalse(check("time_interval", 60, "show_time", now - TimeUnit.MINUTES.toMillis(10)));
        assertTrue(check("time_interval", 60, "show_time", now - TimeUnit.HOURS.toMillis(2)));

        // Another show recorded now (the global last show time) holds this notice back too.
        JSONObject other = notice("notice_id", "r2");
        // Saves a running config holding r2 so that recording a show of r2 now sets the global
        // last show time.
        TmNotiConfigAttribute.newInstance(app(), new JSONObject().put("modify_time", 1)
                .put("list", new JSONArray().put(other))).generateNotiJsonList().save();
        TmNotiImpl.getInstance(app()).notiConfig()
                .saveNotificationTimeAndCount(NotiJsonAttribute.newInstance(app(), other));
        // Same own show_time as the passing check above, now refused because another notice was
        // shown moments ago.
        assertFalse(check("time_interval", 60, "show_time", now - TimeUnit.HOURS.toMillis(2)));
    }

    @Test
    public void screenOnOffRule() throws Exception {
        PowerManager power = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguard = (KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE);
        // An interactive device counts as screen on: screen_on 1 needs on, 2 needs off, 0 accepts
        // either.
        shadowOf(power).setIsInteractive(true);
        assertTrue(check("screen_on", 1));
        assertFalse(check("screen_on", 2));

        shadowOf(power).setIsInteractive(false);
        assertFalse(check("screen_on", 1));
        assertTrue(check("screen_on", 2));
        assertTrue(check("screen_on", 0));

        // A locked phone counts as screen off even when the display is lit.
        shadowOf(power).setIsInteractive(true);
        // Restricted input mode on the keyguard shadow makes the phone read as locked.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        assertTrue(check("screen_on", 2));
    }

    @Test
    public void foregroundBackgroundRule() throws Exception {
        // No activity has started yet: the app is in the background.
        assertFalse(check("app_status", 1));
        assertTrue(check("app_status", 2));

        // setup() takes the activity through create, start and resume, which puts the app in the
        // foreground.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(check("app_status", 1));
        assertFalse(check("app_status", 2));
        assertTrue(check("app_status", 0));
    }

    @Test
    public void urlImageMustBeDownloadedFirst() throws Exception {
        // Serves the sample folder as is; the URL below is built with the live port, so no rewrite
        // is needed.
        HttpServer server = NoticeConfigServer.start(0, new File("stubs/stubserver/config"));
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/dialog.png";
            // The image is not on disk yet, so the notice is refused.
            assertFalse(check("img", url));
            // The failed check queued the download; once it has run the notice passes.
            settle();
            assertTrue(check("img", url));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void inactiveDayModes() throws Exception {
        Calendar threeDaysAgo = Calendar.getInstance();
        threeDaysAgo.add(Calendar.DAY_OF_YEAR, -3);
        // Last active three days ago: 2 whole days between then and today.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putLong("lastActive", threeDaysAgo.getTimeInMillis()).commit();

        // With 2 idle days, -1 passes and 0 fails, since 0 asks for activity today.
        assertTrue(check("inactive_day", -1));
        assertFalse(check("inactive_day", 0));
        // With 2 idle days, mode 0 accepts 2 but not 3 and mode 1 accepts 2 but not 1, so the two
        // modes bound the idle count from opposite sides, at least for these values.
        assertTrue(check("inactive_day", 2, "inactive_day_mode", 0));
        assertFalse(check("inactive_day", 3, "inactive_day_mode", 0));
        assertTrue(check("inactive_day", 2, "inactive_day_mode", 1));
        assertFalse(check("inactive_day", 1, "inactive_day_mode", 1));

        // Active today: only-active notices pass.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putLong("lastActive", System.currentTimeMillis()).commit();
        assertTrue(check("inactive_day", 0));
    }

    @Test
    public void noticeIntentAndImageFileRules() {
        // A web or market URL becomes an ACTION_VIEW intent, a known activity class name becomes
        // an explicit component, and an unknown class name gives null.
        Intent web = Utils.parseIntent(app(), "https://example.com/a");
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Intent.ACTION_VIEW, Utils.parseIntent(app(), "market://details?id=x").getAction());
        assertEquals(MainActivity.class.getName(),
                Utils.parseIntent(app(), MainActivity.class.getName()).getComponent().getClassName());
        assertNull(Utils.parseIntent(app(), "no.such.Activity"));

        File folder = Utils.getTmNotiImgFolder(app());
        String url = "http://127.0.0.1/img/a.png";
        // The URL to file mapping gives the same file for the same URL and different files for
        // different URLs.
        assertEquals(Utils.convertImageUrlToLocalFile(folder, url), Utils.convertImageUrlToLocalFile(folder, url));
        assertNotEquals(Utils.convertImageUrlToLocalFile(folder, url),
                Utils.convertImageUrlToLocalFile(folder, "http://127.0.0.1/img/b.png"));
    }
}
