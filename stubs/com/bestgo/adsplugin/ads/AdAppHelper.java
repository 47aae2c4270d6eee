// Stand-in for the ad SDK's AdAppHelper (com.bestgo.adsplugin.ads), which is not available here.
package com.bestgo.adsplugin.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldafen.solitaire.free.Firebase;
import com.bestgo.adsplugin.ads.listener.AdStateListener;
import com.bestgo.adsplugin.ads.listener.RewardedListener;
import com.bestgo.adsplugin.ads.listener.ShowFullAdCallback;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the ad SDK's entry point, one per process. Every load succeeds at once and is
 * kept per kind and slot; init() loads the home ad. Showing a full-screen, video or native ad
 * uses it up, so it must be loaded again. Ads are plain placeholder views ("Ad" on a solid
 * colour). Every call is logged under the tag "AdAppHelper".
 */
public class AdAppHelper {
    private static final String TAG = "AdAppHelper";
    private static final String FULL = "full";
    private static final String NATIVE = "native";
    private static final String VIDEO = "video";
    private static final String HOME = "home";

    /** The app's analytics helper; the app sets it before it first uses the ad helper. */
    public static Firebase FIREBASE;

    private static AdAppHelper sInstance;

    private final Context mContext;
    private final Set<String> mLoaded = Collections.synchronizedSet(new HashSet<String>());
    private View mBanner;
    private RewardedListener mRewardedListener;
    private AdStateListener mAdStateListener;
    private boolean mPaused;
    private boolean mResumedAfterPause;

    private AdAppHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized AdAppHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AdAppHelper(context);
        }
        return sInstance;
    }

    /** Starts the SDK, which loads the home ad. */
    public void init(String appId) {
        Log.i(TAG, "init(" + appId + ")");
        mLoaded.add(HOME);
    }

    public void setTestMode(boolean testMode) {
        Log.i(TAG, "setTestMode(" + testMode + ")");
    }

    public void debugLog(String message) {
        Log.i(TAG, "debugLog: " + message);
    }

    public void loadNewBanner() {
        Log.i(TAG, "loadNewBanner: loaded");
    }

    public void loadNewInterstitial() {
        Log.i(TAG, "loadNewInterstitial: loaded");
        mLoaded.add(FULL);
    }

    public void loadNewRewardedVideoAd() {
        Log.i(TAG, "loadNewRewardedVideoAd: loaded");
        mLoaded.add(VIDEO);
    }

    public void loadNewNative() {
        loadNewNative(0);
    }

    public void loadNewNative(int slot) {
        Log.i(TAG, "loadNewNative(" + slot + "): loaded");
        mLoaded.add(NATIVE + slot);
    }

    public boolean isFullAdLoaded() {
        return logged("isFullAdLoaded", mLoaded.contains(FULL));
    }

    public boolean isNativeLoaded() {
        return isNativeLoaded(0);
    }

    public boolean isNativeLoaded(int slot) {
        return logged("isNativeLoaded(" + slot + ")", mLoaded.contains(NATIVE + slot));
    }

    /** There is one rewarded video; slot is only logged. */
    public boolean isVideoReady(int slot) {
        return logged("isVideoReady(" + slot + ")", mLoaded.contains(VIDEO));
    }

    public boolean isHomeAdLoaded() {
        return logged("isHomeAdLoaded", mLoaded.contains(HOME));
    }

    /** The same banner view on every call. */
    public View getBanner() {
        Log.i(TAG, "getBanner");
        if (mBanner == null) {
            mBanner = placeholder("Ad (banner)", Color.rgb(0, 120, 215));
        }
        return mBanner;
    }

    /**
     * Adds the native ad of the slot to parent with params, if one is loaded. size is the
     * caller's width or height for the ad and is only logged.
     */
    public void getNative(int slot, int size, ViewGroup parent, ViewGroup.LayoutParams params) {
        Log.i(TAG, "getNative(" + slot + ", " + size + ")");
        if (mLoaded.remove(NATIVE + slot)) {
            parent.addView(placeholder("Ad (native " + slot + ")", Color.rgb(0, 150, 80)), params);
        } else {
            Log.i(TAG, "getNative: no native ad loaded in slot " + slot);
        }
    }

    /**
     * Puts the home ad into layout, adding layout to the activity's content first if it has no
     * parent yet (with its own layout params).
     */
    public void showHomeAd(Activity activity, ViewGroup layout, boolean fetchNew) {
        Log.i(TAG, "showHomeAd(" + activity.getClass().getSimpleName() + ", fetchNew=" + fetchNew + ")");
        if (layout.getParent() == null) {
            activity.addContentView(layout, layout.getLayoutParams());
        }
        layout.removeAllViews();
        layout.addView(placeholder("Ad (home)", Color.rgb(200, 120, 0)));
    }

    /** Shows the full-screen ad if one is loaded; it closes at once and callback gets finish. */
    public void showFullAd(String where, ShowFullAdCallback callback) {
        Log.i(TAG, "showFullAd(" + where + ")");
        final boolean shown = mLoaded.remove(FULL);
        Log.i(TAG, shown ? "showFullAd: shown and closed" : "showFullAd: no full ad loaded");
        if (shown) {
            adClosed(AdType.TYPE_FULL);
        }
        if (callback != null) {
            callback.finish(shown);
        }
    }

    public void showFullAd() {
        showFullAd("", null);
    }

    /**
     * Plays the rewarded video to the end when one is loaded (onReward); without one the
     * listener gets onRewardCancel.
     */
    public void showVideoAd(String where) {
        Log.i(TAG, "showVideoAd(" + where + ")");
        final boolean shown = mLoaded.remove(VIDEO);
        Log.i(TAG, shown ? "showVideoAd: watched to the end" : "showVideoAd: no video loaded");
        if (mRewardedListener != null) {
            if (shown) {
                mRewardedListener.onReward();
            } else {
                mRewardedListener.onRewardCancel();
            }
        }
        if (shown) {
            adClosed(AdType.TYPE_VIDEO);
        }
    }

    public void setRewardedListener(RewardedListener listener) {
        Log.i(TAG, "setRewardedListener");
        mRewardedListener = listener;
    }

    public void setAdStateListener(AdStateListener listener) {
        Log.i(TAG, "setAdStateListener");
        mAdStateListener = listener;
    }

    public boolean isNetworkConnected(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm.getActiveNetworkInfo();
        return logged("isNetworkConnected", info != null && info.isConnected());
    }

    /** The remote-config value of key when it has one, else defaultValue. */
    public String getCustomCtrlValue(String key, String defaultValue) {
        final String value = FirebaseRemoteConfig.getInstance().getString(key);
        final String result = TextUtils.isEmpty(value) ? defaultValue : value;
        Log.i(TAG, "getCustomCtrlValue(" + key + ", " + defaultValue + ") = " + result);
        return result;
    }

    public void onPause() {
        Log.i(TAG, "onPause");
        mPaused = true;
    }

    public void onResume() {
        Log.i(TAG, "onResume");
        mResumedAfterPause = mPaused;
        mPaused = false;
    }

    /** True when the last onResume came after an onPause, i.e. the app came back. */
    public boolean allowResumeAd() {
        return logged("allowResumeAd", mResumedAfterPause);
    }

    private boolean logged(String what, boolean answer) {
        Log.i(TAG, what + " = " + answer);
        return answer;
    }

    private void adClosed(int type) {
        if (mAdStateListener != null) {
            mAdStateListener.onAdClosed(new AdType(type), 0);
        }
    }

    private View placeholder(String text, int color) {
        final TextView view = new TextView(mContext);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(color);
        view.setGravity(Gravity.CENTER);
        return view;
    }
}
