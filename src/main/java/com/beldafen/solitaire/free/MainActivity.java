/*
 * Bridges the Unity game to Android services: its public methods load and show banner, native,
 * interstitial, rewarded-video and home ads, read remotely configured coin values, open the store
 * page, request permissions, log analytics events and end the process. Results go back to the game
 * through UnityPlayer.UnitySendMessage, addressed to the game objects named by
 * UNITY_MSG_OBJECT_NAME and UNITY_PPM_OBJECT_NAME. onCreate loads the custom config and reloads it
 * every five minutes, preloads ads, records the last-active time, installs the rewarded listener
 * and adds a bottom banner after one second. Ad containers are created lazily on the window's
 * decor view, above the Unity view, then reused by toggling visibility. videoName carries the
 * current video placement from showVideoAds to the rewarded listener, which logs it and clears it.
 */
package com.beldafen.solitaire.free;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bestgo.adsplugin.ads.AdAppHelper;
import com.bestgo.adsplugin.ads.AdType;
import com.bestgo.adsplugin.ads.listener.AdStateListener;
import com.bestgo.adsplugin.ads.listener.RewardedListener;
import com.bestgo.adsplugin.ads.listener.ShowFullAdCallback;
import com.beldafen.solitaire.free.utils.AndroidUtils;
import com.beldafen.solitaire.free.utils.CustomConfig;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.soltator.tmnoti.TmNoti;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Calendar;

@SuppressLint("SimpleDateFormat")
public class MainActivity extends UnityPlayerActivity {
    /**
     * COMMON_USER_ACTION is an event name, and GAME_EXIT is sent as that event's name parameter.
     * GAME_OPEN, GAME_PAUSE and GAME_RESUME are event names in their own right.
     */
    public static final String COMMON_USER_ACTION = "common_user_action";
    public static final String GAME_OPEN = "GameOpen";
    public static final String GAME_PAUSE = "GamePause";
    public static final String GAME_RESUME = "GameResume";
    public static final String GAME_EXIT = "GameExit";
    /**
     * Unity game objects that receive UnitySendMessage calls: permission results go to the first,
     * and ad callbacks and config go to the second.
     */
    public static final String UNITY_PPM_OBJECT_NAME = "PermissionManager";
    public static final String UNITY_MSG_OBJECT_NAME = "AdSDK";

    /**
     * Full-window container for native ads, built on the first showNative call and hidden rather
     * than removed by hideNative.
     */
    private FrameLayout mNativeLayout;
    private RelativeLayout mNativeBanner;
    /**
     * Banner container shared by onCreate's delayed runnable, showBanner and hideBanner; whichever
     * creates it first attaches it to the decor view.
     */
    private RelativeLayout mBannerLayout;

    private LayoutInflater mLayoutInflater;
    /**
     * Default preferences and their editor, used here only to store lastActive.
     */
    SharedPreferences sp;
    SharedPreferences.Editor edit;
    /**
     * In getHomeAdLayout, HOME_AD_HEIGHT is passed through dip2px for the frame height, while
     * HOME_AD_WIDTH is added directly as a pixel margin.
     */
    public static final int HOME_AD_WIDTH = 80;
    public static final int HOME_AD_HEIGHT = 80;

    private FrameLayout mHomeAdLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: CustomConfig.init must run before loadConfig, and customConfigHandle
        // must exist before loopLoadCustomConfig posts to it, or that call throws a
        // NullPointerException.
        super.onCreate(savedInstanceState);
        // initialize custom config and reload it periodically
        CustomConfig.init(getApplicationContext());
        // Loads once right away; loopLoadCustomConfig only schedules the later reloads, each
        // 300000 ms (five minutes) apart.
        CustomConfig.loadConfig();
        customConfigHandle = new Handler();
        loopLoadCustomConfig();

        mLayoutInflater = LayoutInflater.from(this);

        TmNoti.getInstance(this).informTrueActive();
        TmNoti.getInstance(this).checkToShowUpgrade();
        // preload ads
        AdAppHelper.getInstance(getApplicationContext()).loadNewBanner();
        AdAppHelper.getInstance(getApplicationContext()).loadNewInterstitial();
        AdAppHelper.getInstance(getApplicationContext()).loadNewRewardedVideoAd();

        sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        edit = sp.edit();
        // Stored as a time in milliseconds, as MyApplication's getInActiveDayCallBack reads it.
        edit.putLong("lastActive", Calendar.getInstance().getTimeInMillis());
        // commit writes synchronously and its boolean result is ignored.
        edit.commit();


        // Captured because inside the anonymous listener `this` would refer to the listener, not
        // the activity.
        final Context context = this;

        // Installed once for the activity. Each callback logs videoName and then sets it to null.
        // The field starts as "", so a callback before any showVideoAds logs "". After a callback
        // has cleared it, a later callback without a new showVideoAds logs the "unkown" default.
        AdAppHelper.getInstance(getApplicationContext()).setRewardedListener(new RewardedListener() {
            @Override
            public void onRewardCancel() {
                AdAppHelper.getInstance(context).debugLog("send event:Reward_AD_Cancel");
                if (videoName == null)
                    videoName = "unkown";
                Firebase.getInstance(context).logEvent("Reward_AD_Cancel", videoName);
                videoName = null;
            }

            @Override
            public void onReward() {
                AdAppHelper.getInstance(context).debugLog("send event:Reward_AD_Complete");
                if (videoName == null)
                    videoName = "unkown";
                Firebase.getInstance(context).logEvent("Reward_AD_Complete", videoName);
                videoName = null;
                Log.i("VideoLog", "VideoAd Complete");
                // new Handler() binds to the Looper of the thread running the callback. After 500
                // ms it sends DoVideoCallBack to the game, and any exception from UnitySendMessage
                // is swallowed.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            UnityPlayer.UnitySendMessage(UNITY_MSG_OBJECT_NAME, "DoVideoCallBack", "abcd");
                        } catch (Exception e) {
                        }

                    }
                }, 500);
            }
        });
        // show banner at the bottom after a delay
        this.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The container fills the whole window, so ALIGN_PARENT_BOTTOM places the banner
                // at the screen bottom, stretched to full width.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                mBannerLayout = new RelativeLayout(MainActivity.this);
                ((ViewGroup) getWindow().getDecorView()).addView(mBannerLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Any exception from fetching or attaching the banner is swallowed, leaving the
                // container attached but empty.
                try {
                    mBannerLayout.addView(AdAppHelper.getInstance(getApplicationContext()).getBanner(), lp);
                } catch (Exception e) {

                }
            }
        }, 1000);

        // report continuous active days
        PromotionTracking.getInstance(this).reportContinuousDayCount();
        // Shows the home ad at startup without fetching a new one; onResume repeats this only when
        // allowResumeAd allows it.
        ShowHomeAd(false);
    }

    //Marshmallow
    //动态授权最低版本 6.0 [true: 需要动态授权 false:不需要]
    public boolean NeedDynamicPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * These four methods only ask AdAppHelper to fetch an ad and show nothing. Native ads are not
     * preloaded in onCreate, so showNative loads slot 1 on demand.
     */
    public void loadBannerADS() {
        AdAppHelper.getInstance(getApplicationContext()).loadNewBanner();
    }

    public void loadNativeADS() {
        AdAppHelper.getInstance(getApplicationContext()).loadNewNative();
    }

    public void loadFullADS() {
        AdAppHelper.getInstance(getApplicationContext()).loadNewInterstitial();
    }

    public void loadVideoADS() {
        AdAppHelper.getInstance(getApplicationContext()).loadNewRewardedVideoAd();
    }


    /**
     * Returns the absolute path of the external storage root only when its state is MEDIA_MOUNTED;
     * in any other state, such as removed or read-only, it returns null.
     */
    public String GetStoragePath() {
        String sdCardDir = null;
        boolean sdCardExist = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED); //判断sd卡是否存在
        if (sdCardExist) {
            sdCardDir = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();//获取跟目录
        }
        return sdCardDir;
    }

    public void BrocastSystem(String s) {

    }

    /**
     * The delayed post runs on the UI thread after 1000 ms, so callers on any thread can use it.
     * Unlike onCreate, this sizes the banner WRAP_CONTENT, so it is centred rather than stretched.
     */
    public void showBanner() {
        this.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBannerLayout == null) {
                    mBannerLayout = new RelativeLayout(MainActivity.this);
                    ((ViewGroup) getWindow().getDecorView()).addView(mBannerLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                } else {
                    mBannerLayout.setVisibility(View.VISIBLE);
                }
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                try {
                    // If the banner view already has a parent, addView throws
                    // IllegalStateException; the catch absorbs it, and the container is still made
                    // visible.
                    mBannerLayout.addView(AdAppHelper.getInstance(getApplicationContext()).getBanner(), layoutParams);
                } catch (Exception e) {

                }
            }
        }, 1000);
    }

    /**
     * Created in onCreate on the main thread; used only to schedule config reloads.
     */
    Handler customConfigHandle;

    /**
     * Each run reloads the config and then posts itself again, so the reloads continue every five
     * minutes until the process ends, which onDestroy forces.
     */
    void loopLoadCustomConfig() {
        customConfigHandle.postDelayed(new Runnable() {
            @Override
            public void run() {
                CustomConfig.loadConfig();
                loopLoadCustomConfig();
            }
        }, 300000);
    }

    /**
     * Posted to the UI thread because only that thread may change view visibility. GONE keeps the
     * container so showBanner can reuse it.
     */
    public void hideBanner() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mBannerLayout != null) {
                    mBannerLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Joins fourteen remote values with "-" in a fixed order, using each default when a key is
     * missing. With every default the game receives "50-50-50-10-20-20-10-20-20-10-5-10-30-50". A
     * value containing a hyphen, such as a negative number, would add an extra field and shift the
     * later positions.
     */
    public void getConfigAtt() {
        String returnString = AdAppHelper.getInstance(getApplicationContext()).getCustomCtrlValue("initialCoin", "50");
        returnString += "-" + AdAppHelper.getInstance(getApplicationContext()).getCustomCtrlValue("watchCoin", "50");
        returnString += "-" + AdAppHelper.getInstance(getApplicationContext()).getCustomCtrlValue("hintCoin", "50");
        returnString += "-" + AdAppHelper.getInstance(getApplicationContext()).getCustomCtrlValue("MonCoin", "10");
        returnString += "-" + AdAppHelper.getInstance(getApplicationContext()).getCustomCtrlValue("TuesCoin", "20");
        returnString += "-" + AdAppHelper.getInstance(getApplicationContext()).getCustomCtrlValue("WedCoin", "20");
        returnString += "-" + AdAppHelper.getInstance(getApplicationContext()).getCustomCtrlValue("ThursCoin", "10");
        returnString += "-" + AdAppHelper.getInstance(getApplicationContext()).getCustomCtrlValue("FriCoin", "20");
        returnString += "-" + AdAppHelper.getInstance(getApplicationContext()).getCustomCtrlValue("SatCoin", "20");
        returnString += "-" + AdAppHelper.getInstance(getApplicationContext()).getCustomCtrlValue("SunCoin", "10");
        returnString += "-" + AdAppHelper.getInstance(getApplicationContext()).getCustomCtrlValue("zeroStarReward", "5");
        returnString += "-" + AdAppHelper.getInstance(getApplicationContext()).getCustomCtrlValue("oneStarReward", "10");
        returnString += "-" + AdAppHelper.getInstance(getApplicationContext()).getCustomCtrlValue("twoStarReward", "30");
        returnString += "-" + AdAppHelper.getInstance(getApplicationContext()).getCustomCtrlValue("thStarReward", "50");


        try {
            UnityPlayer.UnitySendMessage(UNITY_MSG_OBJECT_NAME, "SetConfig", returnString);
        } catch (Exception e) {
        }
    }

    public void hideNativeBanner() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mNativeBanner != null) {
                    mNativeBanner.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * When isTop is true, y becomes a top margin and the ad is centred horizontally. Otherwise y
     * becomes a bottom margin and the ad is pinned to the bottom. adHeight is passed to getNative
     * along with the container and params.
     */
    public void showNative(final boolean isTop, final int y, final int adHeight) {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mNativeLayout == null) {
                    mNativeLayout = new FrameLayout(MainActivity.this);
                    ((ViewGroup) getWindow().getDecorView()).addView(mNativeLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                } else {
                    mNativeLayout.setVisibility(View.VISIBLE);
                }
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (isTop) {
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    layoutParams.topMargin = y;
                } else {
                    layoutParams.gravity = Gravity.BOTTOM;
                    layoutParams.bottomMargin = y;
                }

                // Starts loading native slot 1 if it is not ready; getNative is still called right
                // away with the same slot.
                if (!AdAppHelper.getInstance(getApplicationContext()).isNativeLoaded(1)) {
                    AdAppHelper.getInstance(getApplicationContext()).loadNewNative(1);
                }

                // Clears the previous ad first so repeated calls replace it instead of stacking
                // views.
                mNativeLayout.removeAllViews();
                AdAppHelper.getInstance(getApplicationContext()).getNative(1, adHeight, mNativeLayout, layoutParams);
            }
        });
    }

    public void hideNative() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mNativeLayout != null) {
                    mNativeLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Every branch ends in a DoCallBack to "AdSDK", the same name as UNITY_MSG_OBJECT_NAME, so the
     * game continues whether or not an ad appears. The placement-check branch sends it immediately
     * on the calling thread and outside any try block.
     */
    public void showFullScreen(final String where) {
        if (!CustomConfig.isThisAdChanceValid(where)) {
            UnityPlayer.UnitySendMessage("AdSDK", "DoCallBack", "abcd");
            return;
        }

        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdAppHelper adAppHelper = AdAppHelper.getInstance(getApplicationContext());
                // Logged for every placement that passes the config check, before knowing whether
                // an ad is loaded.
                logEvent("FULL_AD_chance", where, "");
                if (adAppHelper.isFullAdLoaded()) {
                    // DoCallBack is sent from finish, so the game waits until the ad is done; the
                    // boolean is ignored.
                    adAppHelper.showFullAd(where, new ShowFullAdCallback() {
                        @Override
                        public void finish(boolean b) {
                            try {
                                UnityPlayer.UnitySendMessage(UNITY_MSG_OBJECT_NAME, "DoCallBack", "abcd");

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

                } else {
                    UnityPlayer.UnitySendMessage("AdSDK", "DoCallBack", "abcd");
                }
            }
        });
    }

    public boolean isVideoReady(){
        // Checks only video slot 0.
        return AdAppHelper.getInstance(getApplicationContext()).isVideoReady(0);
    }

    /**
     * Set by showVideoAds and read and cleared by the rewarded listener installed in onCreate.
     */
    private String videoName = "";
    public void showVideoAds(final String where) {
        // Set before the UI-thread post so the placement is already recorded when any reward
        // callback fires.
        videoName = where;
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdAppHelper.getInstance(getApplicationContext()).showVideoAd(where);
                logEvent("ADS", "video", "");
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the whole process after normal teardown, so the config reload chain and any pending
        // handlers stop with it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onPause() {
        // The ad SDK is paused and the pause event logged before super.onPause.
        AdAppHelper.getInstance(this).onPause();
        logGamePause();
        super.onPause();

    }

    @Override
    protected void onResume() {
        // The ad SDK resumes before the optional home ad is shown, and super.onResume runs last.
        AdAppHelper.getInstance(this).onResume();
        if (AdAppHelper.getInstance(this).allowResumeAd()) {
            ShowHomeAd(false);
        }
        super.onResume();
    }


    /**
     * setPackage limits the intent to the Play Store app. If it is absent, startActivity throws
     * ActivityNotFoundException, which is swallowed, so nothing happens.
     */
    public void startGooglePlay() {//转到Google Play 评分
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + getApplicationInfo().packageName));
            intent.setPackage("com.android.vending");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
        }
    }



    /**
     * Logs the exit event and then kills its own process.
     */
    public void quitSelf() {
        logGameExit();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    private FirebaseAnalytics mFireInstance;

    private FirebaseAnalytics getFirebaseAnalytics() {
        if (mFireInstance == null) {
            try {
                mFireInstance = FirebaseAnalytics.getInstance(this);
            } catch (Exception e) {
            }
        }
        return mFireInstance;
    }
    /**
     * Two-argument form; it forwards an empty value.
     */
    public void logEvent(String eventName, String name){
        Firebase.getInstance(this).logEvent(eventName, name, "");
    }
    public void logEvent(String eventName, String name, String value){
        Firebase.getInstance(this).logEvent(eventName, name, value);
    }

    public void logGameStart() {
        logEvent(GAME_OPEN, "", "");
    }

    /**
     * Called from onPause; the other helpers here are not called in this class.
     */
    public void logGamePause() {
        logEvent(GAME_PAUSE, "", "");
    }

    public void logGameResume() {
        logEvent(GAME_RESUME, "", "");
    }

    public void logGameExit() {
        logEvent(COMMON_USER_ACTION, GAME_EXIT, "");
    }

    /**
     * The chance event is logged before any check. The method returns early without a network
     * connection or without a loaded home ad. Each call replaces the ad state listener, and
     * isFetchNew is passed straight to showHomeAd.
     */
    void ShowHomeAd(boolean isFetchNew) {
        AdAppHelper.FIREBASE.logEvent("HOME_AD_chance", "", "");
        AdAppHelper adAppHelper = AdAppHelper.getInstance(getApplicationContext());

        if(!adAppHelper.isNetworkConnected(getApplicationContext())){
            return;
        }
        if(!adAppHelper.isHomeAdLoaded()){
            return;
        }
        FrameLayout layout = getHomeAdLayout();
        if (layout == null) return;
        layout.setVisibility(View.VISIBLE);

        //init ad listener
        adAppHelper.setAdStateListener(new AdStateListener() {
            @Override
            public void onAdClosed(AdType adType, int i) {
                super.onAdClosed(adType, i);
                adType.getType();
            }
        });
        adAppHelper.showHomeAd(this, layout, isFetchNew);
    }


    /**
     * Builds the frame once and then returns the same instance. Its layout params are a fixed
     * height at the top, with a top margin of dip2px(20) plus HOME_AD_WIDTH and side margins of
     * HOME_AD_WIDTH. This method does not add the frame to any parent.
     */
    FrameLayout getHomeAdLayout() {

        if (mHomeAdLayout == null) {
            mHomeAdLayout = new FrameLayout(this);

            final int adSize = AndroidUtils.dip2px(this, 20);
            final int homeViewGap = AndroidUtils.dip2px(this, HOME_AD_HEIGHT);
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, homeViewGap);
            layoutParams.gravity = Gravity.TOP;
            layoutParams.topMargin = adSize + HOME_AD_WIDTH;
            layoutParams.leftMargin = HOME_AD_WIDTH;
            layoutParams.rightMargin = HOME_AD_WIDTH;
            mHomeAdLayout.setLayoutParams(layoutParams);
        }
        return mHomeAdLayout;
    }

    // runtime permissions
    public void verifyPermissions(final int code, final String[] permissions) {
        startRequestPermission(code, permissions);
    }

    private void startRequestPermission(int code, String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, code);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1000) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // an empty result means the request was cancelled
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    UnityPlayer.UnitySendMessage(UNITY_PPM_OBJECT_NAME, "OnDenied", "1000");
                } else {
                    UnityPlayer.UnitySendMessage(UNITY_PPM_OBJECT_NAME, "OnGranted", "1000");
                }
            }
        }
    }
}
