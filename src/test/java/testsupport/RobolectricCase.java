package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import com.beldafen.solitaire.free.Firebase;
import com.beldafen.solitaire.free.utils.CustomConfig;
import com.bestgo.adsplugin.ads.AdAppHelper;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.soltator.tmnoti.MessageHandler;
import com.soltator.tmnoti.TmNotiImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the tests. Robolectric creates a new application for each test but keeps static state,
 * so the app's process-wide instances are dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RobolectricCase {
    private static final Class<?>[] SINGLETONS = {TmNotiImpl.class, Firebase.class, CustomConfig.class,
            AdAppHelper.class, FirebaseApp.class, FirebaseAnalytics.class, FirebaseMessaging.class,
            FirebaseInstanceId.class, FirebaseRemoteConfig.class};

    /** The app reads the JVM's clock and the framework Robolectric's; on a phone they agree. */
    @Before
    public void realClock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    @After
    public void dropSingletons() throws Exception {
        // The library's worker would otherwise make a new instance on this test's context later.
        MessageHandler worker = TmNotiImpl.getInstance(app()).handler();
        worker.quit();
        worker.join(10000);
        for (Class<?> c : SINGLETONS) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals("sInstance") || f.getName().equals("sContext") || f.getName().equals("FIREBASE")) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets time pass on the main looper, then runs the notice library's worker and the main looper until idle. */
    protected static void settle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        for (int i = 0; i < 6; i++) {
            shadowOf(TmNotiImpl.getInstance(app()).handler().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void settle() {
        settle(Duration.ZERO);
    }

    /** The messages a stand-in or the library logged under tag. */
    protected static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** How many times tag logged exactly message. */
    protected static int count(String tag, String message) {
        return Collections.frequency(logs(tag), message);
    }
}
