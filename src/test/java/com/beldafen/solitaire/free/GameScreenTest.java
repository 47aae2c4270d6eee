/*
 * Checks what happens at app start and what MainActivity does for each call the Unity game makes
 * into it: ads, config values, permissions, store link, storage path, exit and the inactive-day
 * count. Results are read from logged lines per tag. UnityPlayer holds the messages sent back to
 * the game, and AdAppHelper and FirebaseAnalytics hold the SDK calls. remoteConfig plays the
 * console by writing a properties file and activating it, and dropRemoteConfig undoes this after
 * each test. settle advances app time so delayed work runs.
 */
package com.beldafen.solitaire.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import com.beldafen.solitaire.free.utils.CustomConfig;
import com.bestgo.adsplugin.ads.AdAppHelper;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.soltator.tmnoti.TmNotiImpl;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import testsupport.RobolectricCase;

/** Jobs 1-6: the app start and the game screen with the calls the game makes into it. */
public class GameScreenTest extends RobolectricCase {
    /**
     * These are the fourteen values getConfigAtt joins with "-" when remote config sets none of
     * them. initialCoin is the first value and thStarReward the last, as the later test shows when
     * 50 becomes 80 at the front and 50 becomes 99 at the end.
     */
    private static final String SET_CONFIG_DEFAULT = "AdSDK.SetConfig(50-50-50-10-20-20-10-20-20-10-5-10-30-50)";
    private File mConfigFile;

    /**
     * Clears the property after every test so that a later test does not read this test's values.
     * The temp file is deleted only when the test created one.
     */
    @After
    public void dropRemoteConfig() {
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
        if (mConfigFile != null) {
            mConfigFile.delete();
        }
    }

    /** Plays the remote-config console: these values become active. */
    private void remoteConfig(String properties) throws Exception {
        // Only the most recent file is kept in mConfigFile. fetch(0) uses a cache expiry of zero
        // seconds, so the values are read at once, and activateFetched makes them the values the
        // getters return.
        mConfigFile = File.createTempFile("remote", ".properties");
        Files.write(mConfigFile.toPath(), properties.getBytes("UTF-8"));
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, mConfigFile.getPath());
        FirebaseRemoteConfig.getInstance().fetch(0);
        FirebaseRemoteConfig.getInstance().activateFetched();
    }

    private static MainActivity startGame() {
        // setup runs create, start, post-create, resume and visible, so the whole start-up of the
        // game screen, ad loads and analytics included, has happened by the time it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void appStartSetsUpSdksAndNoticeLibrary() {
        // The application start alone, with no activity, has already logged GameOpen, started
        // Fabric with Crashlytics and the Facebook SDK once, and made its first topic subscription
        // to the notice library's tmnoti_<package>.
        assertTrue(logs("FirebaseAnalytics").contains("GameOpen {name=, value=}"));
        assertTrue(logs("Fabric").get(0).endsWith("kits: Crashlytics)"));
        assertEquals(1, logs("FacebookSdk").size());
        assertEquals(1, logs("AppEventsLogger").size());
        assertNotNull(TmNotiImpl.getInstance(app()).initCallback());
        assertTrue(logs("FirebaseMessaging").get(0).startsWith("subscribeToTopic(tmnoti_" + app().getPackageName() + ")"));
        // At least one of the scheduled alarms must repeat every 30 minutes, which is 1,800,000
        // ms; the alarm's target is not checked.
        boolean halfHourly = false;
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            halfHourly |= alarm.interval == TimeUnit.MINUTES.toMillis(30);
        }
        assertTrue(halfHourly);
    }

    @Test
    public void gameScreenStartStoresActiveTimeLoadsAdsAndReloadsConfig() throws Exception {
        // lastActive is written while the activity starts, so it must fall between the time read
        // before the start and now.
        long before = System.currentTimeMillis();
        MainActivity game = startGame();
        long lastActive = PreferenceManager.getDefaultSharedPreferences(app()).getLong("lastActive", 0);
        assertTrue(lastActive >= before && lastActive <= System.currentTimeMillis());
        List<String> ads = logs("AdAppHelper");
        assertTrue(ads.contains("loadNewBanner: loaded") && ads.contains("loadNewInterstitial: loaded")
                && ads.contains("loadNewRewardedVideoAd: loaded") && ads.contains("setRewardedListener"));
        assertTrue(logs("FirebaseAnalytics").contains("ContinuousDay {value=1}"));
        assertTrue(logs("FirebaseAnalytics").contains("HOME_AD_chance {name=, value=}"));

        // The banner appears after a delay, so one second of app time passes first. Hiding takes
        // effect with a plain settle, while showing again needs another second.
        settle(Duration.ofSeconds(1));
        View bannerLayout = (View) AdAppHelper.getInstance(app()).getBanner().getParent();
        assertEquals("bottom banner shown", View.VISIBLE, bannerLayout.getVisibility());
        game.hideBanner();
        settle();
        assertEquals(View.GONE, bannerLayout.getVisibility());
        game.showBanner();
        settle(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, bannerLayout.getVisibility());

        // Just after activation, level_end is still valid, so CustomConfig does not re-read the
        // value at once. Only after five minutes of app time does it turn the place off.
        remoteConfig("full_ad_off_places=level_end\n");
        assertTrue(CustomConfig.isThisAdChanceValid("level_end"));
        settle(Duration.ofMinutes(5));
        assertFalse("reloaded after 5 minutes", CustomConfig.isThisAdChanceValid("level_end"));
    }

    /** Also the ad-chance rule: a place the control value lists is off, any other is valid. */
    @Test
    public void adsSendOneCallBackPerFullScreenAndVideoCallBackAfterReward() throws Exception {
        // The places are separated by a comma and a space; the space must not stop "pause" from
        // matching.
        remoteConfig("full_ad_off_places=level_end, pause\n");
        MainActivity game = startGame();
        String callBack = "AdSDK.DoCallBack(abcd)";

        // An off place shows no ad and logs no chance, but it still sends one DoCallBack(abcd) so
        // the game can go on.
        game.showFullScreen("pause");
        assertEquals(1, count("UnityPlayer", callBack));
        assertEquals(0, count("FirebaseAnalytics", "FULL_AD_chance {name=pause, value=}"));

        // A valid place logs FULL_AD_chance with its name, shows and closes the ad, and then sends
        // the second callback.
        game.showFullScreen("menu");
        assertEquals(1, count("FirebaseAnalytics", "FULL_AD_chance {name=menu, value=}"));
        assertTrue(logs("AdAppHelper").contains("showFullAd: shown and closed"));
        assertEquals(2, count("UnityPlayer", callBack));

        // The only full ad has been used, so this try finds none loaded. It still sends a
        // callback, making one callback per request and three in all.
        game.showFullScreen("menu");
        assertTrue(logs("AdAppHelper").contains("isFullAdLoaded = false"));
        assertEquals(3, count("UnityPlayer", callBack));

        assertTrue(game.isVideoReady());
        game.showVideoAds("bonus");
        assertTrue(logs("FirebaseAnalytics").contains("Reward_AD_Complete {name=bonus}"));
        // The video callback arrives 500 ms of app time after the reward: there is none at 499 ms
        // and one at 500 ms.
        settle(Duration.ofMillis(499));
        assertEquals(0, count("UnityPlayer", "AdSDK.DoVideoCallBack(abcd)"));
        settle(Duration.ofMillis(1));
        assertEquals(1, count("UnityPlayer", "AdSDK.DoVideoCallBack(abcd)"));

        // The second video is reported as cancelled, with its place name.
        game.showVideoAds("again");
        assertTrue(logs("FirebaseAnalytics").contains("Reward_AD_Cancel {name=again}"));
    }

    @Test
    public void getConfigAttSendsFourteenValues() throws Exception {
        MainActivity game = startGame();
        game.getConfigAtt();
        assertTrue(logs("UnityPlayer").contains(SET_CONFIG_DEFAULT));

        remoteConfig("initialCoin=80\nthStarReward=99\n");
        game.getConfigAtt();
        assertTrue(logs("UnityPlayer").contains("AdSDK.SetConfig(80-50-50-10-20-20-10-20-20-10-5-10-30-99)"));
    }

    @Test
    public void permissionResultOf1000GoesBackToUnity() {
        MainActivity game = startGame();
        assertTrue(game.NeedDynamicPermission());
        String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        // The shadow activity records the permission request, so its request code can be checked
        // without a system dialog.
        game.verifyPermissions(1000, storage);
        assertEquals(1000, shadowOf(game).getLastRequestedPermission().requestCode);

        // Only request code 1000 reaches Unity. A grant sends OnGranted, while a denial and an
        // empty result both send OnDenied. Code 7 sends nothing, which makes three lines in all.
        game.onRequestPermissionsResult(1000, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        game.onRequestPermissionsResult(1000, storage, new int[]{PackageManager.PERMISSION_DENIED});
        game.onRequestPermissionsResult(1000, storage, new int[0]);
        game.onRequestPermissionsResult(7, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(3, logs("UnityPlayer").size());
        assertEquals(1, count("UnityPlayer", "PermissionManager.OnGranted(1000)"));
        assertEquals(2, count("UnityPlayer", "PermissionManager.OnDenied(1000)"));
    }

    @Test
    public void otherGameCalls() {
        // The controller is kept so the same activity can be paused and resumed. That logs
        // GamePause and a second HOME_AD_chance.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity game = controller.get();
        controller.pause().resume();
        assertTrue(logs("FirebaseAnalytics").contains("GamePause {name=, value=}"));
        assertEquals("home ad chance on create and on resume", 2,
                count("FirebaseAnalytics", "HOME_AD_chance {name=, value=}"));

        // The store link is a VIEW intent for the app's details page, aimed at the Play Store
        // package so no chooser appears.
        game.startGooglePlay();
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=" + app().getPackageName(), store.getDataString());

        // GetStoragePath returns the external storage directory only while the storage is mounted;
        // otherwise it returns null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), game.GetStoragePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(game.GetStoragePath());

        // The manager allows every permission check but turns each exit call into a
        // SecurityException, so quitSelf cannot end the JVM that runs the tests.
        SecurityManager exitGuard = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(exitGuard);
        try {
            game.quitSelf();
        } catch (SecurityException expected) {
            // System.exit stopped here, so the test JVM lives on.
        } finally {
            // The manager is removed in finally, so it guards only the quitSelf call.
            System.setSecurityManager(null);
        }
        // Before it exits, quitSelf logs GameExit and kills its own process, which ShadowProcess
        // records.
        assertTrue(logs("FirebaseAnalytics").contains("common_user_action {name=GameExit, value=}"));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** The inactive-day count of MyApplication's callback to the notice library. */
    @Test
    public void inactiveDayCountFromLastActive() {
        startGame();
        // Right after start, lastActive is now, and the callback returns -1. The argument is
        // passed here as null.
        assertEquals(-1, TmNotiImpl.getInstance(app()).initCallback().getInActiveDayCallBack(null));

        // Three calendar days back gives 2, one less than the number of days between. Another 348
        // days back, 351 in all, gives 350.
        Calendar daysAgo = Calendar.getInstance();
        daysAgo.add(Calendar.DAY_OF_YEAR, -3);
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putLong("lastActive", daysAgo.getTimeInMillis()).commit();
        assertEquals(2, TmNotiImpl.getInstance(app()).initCallback().getInActiveDayCallBack(null));

        // A longer gap, which crosses New Year on most dates.
        daysAgo.add(Calendar.DAY_OF_YEAR, -348);
        // Because the span crosses a year boundary, the count cannot be a plain difference of
        // day-of-year numbers.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putLong("lastActive", daysAgo.getTimeInMillis()).commit();
        assertEquals(350, TmNotiImpl.getInstance(app()).initCallback().getInActiveDayCallBack(null));
    }
}
