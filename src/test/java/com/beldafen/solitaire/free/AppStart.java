package com.beldafen.solitaire.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;

import stubserver.CountryLookupServer;
import stubserver.NoticeConfigServer;

/**
 * The start: Robolectric plays the phone. It creates the manifest's application, launches the
 * launcher activity, delivers alarms as they come due, runs the loopers for some seconds of app
 * time and prints what the app did. The notice config server and the country lookup from stubs/
 * run on 127.0.0.1. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final int SECONDS = 15;

    @BeforeClass
    public static void servers() throws Exception {
        NoticeConfigServer.start(8765, new File("stubs/stubserver/config"));
        HttpServer lookup = CountryLookupServer.start(0, "DE");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(lookup.getAddress().getPort()));
        System.setProperty("firebase.remoteconfig.file", "stubs/remote_config.properties");
        ShadowLog.stream = System.out;
        // The app reads the JVM's clock and the framework Robolectric's; on a phone they agree.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ShadowAlarmManager.setAutoSchedule(true);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        Robolectric.buildActivity(launcher.asSubclass(Activity.class), launch).setup();
        for (int second = 0; second < SECONDS; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The app's own threads (notice library, downloads) run in real time meanwhile.
            Thread.sleep(200);
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            System.out.println("[phone] notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            System.out.println("[phone] activity started: " + i);
        }
    }
}
