/*
 * Drives the notice library end to end under Robolectric against two local HTTP stubs: one serves
 * config JSON and images from a temporary folder, the other answers the country lookup and
 * receives the library's plain HTTP traffic as a proxy. Class setup starts both on free ports,
 * copies the sample config with its JSON rewritten to the config server's real port, and points
 * system properties at the proxy and at a properties file naming the config URL base. Teardown
 * stops both servers, clears those properties and deletes the folder. Most tests read results back
 * through shared preferences and the running notice list rather than through return values.
 */
package com.soltator.tmnoti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.beldafen.solitaire.free.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.soltator.tmnoti.activity.TmNotiDialogActivity;
import com.soltator.tmnoti.attribute.TmNotiConfigAttribute;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.CountryLookupServer;
import stubserver.NoticeConfigServer;
import testsupport.RobolectricCase;

/** The notice config path end to end against the server replacements, and the rules it rests on. */
public class NoticeFlowTest extends RobolectricCase {
    /**
     * Every system property set in servers(); stopServers() clears each one so they do not outlive
     * this class's servers.
     */
    private static final String[] PROPS = {"http.proxyHost", "http.proxyPort", "firebase.remoteconfig.file"};
    private static File sFolder;
    private static HttpServer sConfigServer;
    private static HttpServer sLookup;

    @BeforeClass
    public static void servers() throws Exception {
        sFolder = Files.createTempDirectory("tmnoti-config").toFile();
        // Port 0 lets the OS choose a free port; the real port is read back next and written into
        // the copied JSON and the properties file.
        sConfigServer = NoticeConfigServer.start(0, sFolder);
        final int port = sConfigServer.getAddress().getPort();
        // The sample folder is resolved against the working directory; if it is absent, listFiles
        // returns null and setup fails with a NullPointerException.
        final File sample = new File("stubs/stubserver/config");
        for (File f : sample.listFiles()) {
            final String name = f.getName();
            // JSON samples embed absolute URLs on a fixed port, so that port is swapped for the
            // live one; any other file, such as an image, is copied byte for byte.
            if (name.endsWith(".json")) {
                final String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                Files.write(new File(sFolder, name).toPath(),
                        json.replace("127.0.0.1:8765", "127.0.0.1:" + port).getBytes(StandardCharsets.UTF_8));
            } else {
                Files.copy(f.toPath(), new File(sFolder, name).toPath());
            }
        }
        final File props = new File(sFolder, "remote_config.properties");
        // The file named by firebase.remoteconfig.file below supplies tmnoti_url_base, which sends
        // the library's config fetch to /config on this server.
        Files.write(props.toPath(), ("tmnoti_url_base=http://127.0.0.1:" + port + "/config\n").getBytes(StandardCharsets.UTF_8));
        // The lookup server answers with country FR, which the first test expects to find stored.
        sLookup = CountryLookupServer.start(0, "FR");
        // Proxy properties route the library's plain-HTTP requests through the lookup server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(sLookup.getAddress().getPort()));
        System.setProperty("firebase.remoteconfig.file", props.getPath());
    }

    @AfterClass
    public static void stopServers() {
        // A delay of 0 stops each server at once without waiting for open exchanges.
        sConfigServer.stop(0);
        sLookup.stop(0);
        for (String p : PROPS) {
            System.clearProperty(p);
        }
        // Files go first because File.delete fails on a non-empty directory; this handles only a
        // flat folder, which is what servers() creates.
        for (File f : sFolder.listFiles()) {
            f.delete();
        }
        sFolder.delete();
    }

    /** Jobs 11, 12, 20: lookup, push, fetch with the country code, images, then the periodic check shows the notices. */
    @Test
    public void pushFetchesConfigAndPeriodicCheckShowsNotices() throws Exception {
        settle(); // the worker's IP lookup, queued at init
        final SharedPreferences sp = Utils.getSharedPreferences(app());
        // The country code stored from the lookup server's FR answer is in place before any push
        // arrives.
        assertEquals("FR", sp.getString(app().getString(R.string.tmnoti_sp_key_country_code), null));

        // Tee of System.out: the config server prints a line per request, and this stream copies
        // each byte both to the real stdout and to a buffer the test can search.
        final ByteArrayOutputStream seen = new ByteArrayOutputStream();
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                seen.write(b);
            }
        }, true));
        try {
            // The topic is the release topic that checkTopic accepts, and modifyTime is now, so it
            // is newer than any stored modify time and the push leads to a fetch, unlike the 0
            // used by message().
            final Intent push = new Intent(app(), MyFirebaseMessagingService.class)
                    .putExtra("from", "/topics/tmnoti_" + app().getPackageName())
                    .putExtra("modifyTime", String.valueOf(System.currentTimeMillis()));
            // startCommand(0, 1) delivers the push intent with no flags and start id 1.
            Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
            settle();
        } finally {
            // Restored in finally so a failure in the push path does not leave System.out
            // redirected for later tests.
            System.setOut(out);
        }
        // (?s) lets .* cross line breaks in the captured output; the pattern needs one GET of
        // /config whose query holds the package name before country_code=FR and that was answered
        // with 200.
        assertTrue(seen.toString(), seen.toString().matches("(?s).*\\[config server] GET /config\\?\\S*"
                + "pk_name=com\\.rethink\\.polytravel\\.free\\S*country_code=FR\\S* -> 200.*"));

        final JSONArray list = runningList();
        assertEquals("[1001, 1002, 1003, 1004]", ids(list).toString());
        for (int i = 0; i < list.length(); i++) {
            // Each notice carries either img or bgimg; optString falls back to bgimg when img is
            // absent, and the local file derived from that URL must already be downloaded.
            final String url = list.getJSONObject(i).optString("img", list.getJSONObject(i).optString("bgimg"));
            assertTrue(url, Utils.convertImageUrlToLocalFile(Utils.getTmNotiImgFolder(app()), url).isFile());
        }

        // The periodic check: the library's 30-minute alarm fires, past the one-minute limit.
        final String key = app().getString(R.string.tmnoti_sp_key_last_schedule_time);
        // Moving the stored last schedule time back two minutes, for example from T to T minus
        // 120000 ms, puts the alarm past the one-minute limit so it is not dropped.
        sp.edit().putLong(key, sp.getLong(key, 0) - TimeUnit.MINUTES.toMillis(2)).commit();
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // peekNextScheduledAlarm returns the earliest pending alarm; the test relies on that being
        // the library's periodic check.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        settle();

        final Intent dialog = shadowOf(app()).getNextStartedActivity();
        assertEquals(TmNotiDialogActivity.class.getName(), dialog.getComponent().getClassName());
        final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
        final List<Integer> counts = new ArrayList<>();
        // runningList() re-reads the stored config on each call, so the counts reflect what the
        // periodic check saved.
        for (int i = 0; i < runningList().length(); i++) {
            counts.add(runningList().getJSONObject(i).optInt("show_count"));
        }
        assertEquals("dialog, notification and big picture shown; the functional update waits", "[1, 1, 1, 0]", counts.toString());
    }

    /** A/B pick, priority sort and show counts carried over by notice id, through the config stages. */
    @Test
    public void configStagesPickSortAndCarryCounts() throws Exception {
        // Seeds an old running config in which notice a was already shown twice; org.json accepts
        // the single-quoted keys and strings.
        Utils.getSharedPreferences(app()).edit().putString(app().getString(R.string.tmnoti_sp_key_running_noti_config),
                "{'list':[{'notice_id':'a','show_count':2,'show_time':1234}]}").commit();
        // Six notices: a priority 1, b priority 9 with its own show fields, x and y in group g
        // with ratios 100 and 0, and p and q in group h with ratio 50 each.
        final JSONObject json = new JSONObject("{'status_code':200,'modify_time':5,'list':["
                + "{'notice_id':'a','priority':1},{'notice_id':'b','priority':9,'show_count':5,'show_time':7},"
                + "{'notice_id':'x','priority':5,'group_id':'g','group_ratio':100},"
                + "{'notice_id':'y','priority':7,'group_id':'g','group_ratio':0},"
                + "{'notice_id':'p','priority':3,'group_id':'h','group_ratio':50},"
                + "{'notice_id':'q','priority':3,'group_id':'h','group_ratio':50}]}");
        // generateABTest runs the config stages, and settle() lets any queued work finish before
        // the stored list is read.
        TmNotiImpl.getInstance(app()).notiConfig().generateABTest(TmNotiConfigAttribute.newInstance(app(), json));
        settle();

        final JSONArray list = runningList();
        final List<String> ids = ids(list);
        // Each group keeps one member, so six entries become 6 - 1 - 1 = 4.
        assertEquals(ids.toString(), 4, ids.size());
        // The picked notices come out sorted by descending priority: b 9, x 5, then p or q 3, then
        // a 1.
        assertEquals("b", ids.get(0));
        assertEquals("x", ids.get(1)); // ratio 100 beats 0; y (higher priority) is not picked
        assertTrue(ids.toString(), ids.get(2).equals("p") || ids.get(2).equals("q")); // one per group
        assertEquals("a", ids.get(3));
        // Notice a's show_count 2 and show_time 1234 come from the seeded config, matched by
        // notice_id, since the fetched entry had neither.
        assertEquals(2, list.getJSONObject(3).getInt("show_count"));
        assertEquals(1234, list.getJSONObject(3).getLong("show_time"));
        // b's own show_count 5 and show_time 7 from the fetched JSON are not kept; it starts at
        // zero.
        assertEquals(0, list.getJSONObject(0).getInt("show_count")); // not in the old config: fresh
        assertEquals(0, list.getJSONObject(0).getLong("show_time"));
    }

    /** checkIsNewDay: last trigger yesterday resets the show counts; a second call the same day keeps them. */
    @Test
    public void newDayResetsShowCountsOncePerDay() throws Exception {
        final SharedPreferences sp = Utils.getSharedPreferences(app());
        final String running = app().getString(R.string.tmnoti_sp_key_running_noti_config);
        final String shown = "{'list':[{'notice_id':'a','show_count':2,'show_time':1234}]}";
        // A last trigger time exactly one day back falls on the previous calendar day, so the
        // first check sees a new day.
        sp.edit().putString(running, shown).putLong(app().getString(R.string.tmnoti_sp_key_last_trigger_time),
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)).commit();
        TmNotiImpl.getInstance(app()).notiConfig().checkIsNewDay();
        assertEquals(0, runningList().getJSONObject(0).getInt("show_count"));
        assertEquals(0, runningList().getJSONObject(0).getLong("show_time"));

        // Only the counts are reseeded, not the trigger time; the second call keeping them shows
        // the first call left a same-day trigger time behind.
        sp.edit().putString(running, shown).commit();
        TmNotiImpl.getInstance(app()).notiConfig().checkIsNewDay();
        assertEquals(2, runningList().getJSONObject(0).getInt("show_count"));
        assertEquals(1234, runningList().getJSONObject(0).getLong("show_time"));
    }

    /** checkTopic and the one-minute limit, seen through the stored last-schedule time. */
    @Test
    public void topicAndOneMinuteLimitGateMessages() {
        final TmNoti noti = TmNoti.getInstance(app());
        final SharedPreferences sp = Utils.getSharedPreferences(app());
        final String key = app().getString(R.string.tmnoti_sp_key_last_schedule_time);
        // The release topic is tmnoti_ followed by the package name, as checkTopic expects.
        final String release = "tmnoti_" + app().getPackageName();

        // No schedule time is stored yet, so the first message passes the limit and the forward
        // writes a time above zero.
        noti.onMessageReceived(message(release));
        assertTrue("first message forwarded", sp.getLong(key, 0) > 0);

        // Thirty seconds ago is inside the one-minute window.
        final long recent = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(30);
        sp.edit().putLong(key, recent).commit();
        noti.onMessageReceived(message(release));
        // An unchanged stored time means the message was dropped before anything was scheduled.
        assertEquals("within a minute: dropped", recent, sp.getLong(key, 0));

        final long old = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(2);
        sp.edit().putLong(key, old).commit();
        noti.onMessageReceived(message(release));
        // Two minutes ago is past the limit, so the forward overwrites the stored time.
        assertNotEquals("after a minute: forwarded", old, sp.getLong(key, 0));

        // Reset past the limit so the debug-topic checks below are decided by the topic alone.
        sp.edit().putLong(key, old).commit();
        noti.onMessageReceived(message("tmnoti_debug"));
        noti.onMessageReceived(message(release + "_debug"));
        assertEquals("debug topics dropped outside developer mode", old, sp.getLong(key, 0));
        // The same debug topic with the data pair debug=1 is forwarded.
        noti.onMessageReceived(message("tmnoti_debug", "debug", "1"));
        assertNotEquals("debug=1 forwarded", old, sp.getLong(key, 0));
    }

    /** A message on the topic; modifyTime 0 is never newer, so nothing is fetched. */
    private static RemoteMessage message(String topic, String... data) {
        final Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/" + topic);
        bundle.putString("modifyTime", "0");
        // Data comes as key, value pairs; an odd count makes data[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private static JSONArray runningList() throws Exception {
        // getJSONArray throws JSONException if the stored config has no list.
        return TmNotiImpl.getInstance(app()).notiConfig().getRunningNotiConfig().getJSONArray("list");
    }

    /**
     * Collects notice_id values in list order; a notice without one makes getString throw.
     */
    private static List<String> ids(JSONArray list) throws Exception {
        final List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            ids.add(list.getJSONObject(i).getString("notice_id"));
        }
        return ids;
    }
}
