/*
 * Sets up app-wide services when the process starts: crash reporting, Facebook app events, the
 * default preferences, the ad helper and the TmNoti notification library. The ad helper gets its
 * Firebase instance before its init call, and then a GameOpen event is logged. TmNoti is handed a
 * callback object that answers its questions from two sources. The preferences give the days since
 * the last active day, and AdAppHelper loads, checks and shows interstitial and native ads. The
 * callbacks also supply the app icon for notifications.
 */
package com.beldafen.solitaire.free;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.preference.PreferenceManager;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Size;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bestgo.adsplugin.ads.AdAppHelper;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.rethink.polytravel.free.R;
import com.soltator.tmnoti.TmNoti;
import com.soltator.tmnoti.TmNotiInitCallback;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;

public class MyApplication extends MultiDexApplication {
    /**
     * Default shared preferences, assigned in onCreate before TmNoti.init, so the inactive-day
     * callback can read them whenever TmNoti calls it.
     */
    SharedPreferences sp;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        System.out.println("Application onCreate");
        // Set before init, so the field is already in place when the helper is initialised.
        AdAppHelper.FIREBASE = Firebase.getInstance(getApplicationContext());
        AdAppHelper.getInstance(this.getApplicationContext()).init("");
        AdAppHelper.getInstance(this.getApplicationContext()).setTestMode(false);
        Firebase.getInstance(this.getApplicationContext()).logEvent("GameOpen", "", "");
        TmNoti.getInstance(this).init(new TmNotiInitCallback() {
            @Override
            public int getInActiveDayCallBack(TmNotiAttribute tmNotiAttribute) {
                Calendar nowTime = Calendar.getInstance();
                // A missing key yields 0, the epoch moment, so a user with no stored time counts
                // as inactive since then.
                long lastTime = sp.getLong("lastActive", 0);
                // Local day numbers, so the count holds across years.
                long dayNow = PromotionTracking.localDay(nowTime);
                // nowTime is reused for the last active moment, since dayNow has already been
                // taken from it.
                nowTime.setTimeInMillis(lastTime);
                long dayLast = PromotionTracking.localDay(nowTime);
                // Counts whole days strictly between the last active day and today. For example,
                // last active three days ago gives 2, yesterday gives 0, and the same day gives -1.
                return (int) (dayNow - dayLast - 1);
            }

            @Override
            public boolean shouldNotify(@NonNull TmNotiAttribute attribute) {
                // Never vetoes, so every notification TmNoti asks about is allowed.
                return true;
            }

            @Override
            public void requestLoadInterstitialAd(@NonNull TmNotiAttribute attribute) {
                Log.d("回调", "requestLoadInterstitialAd: ");
                AdAppHelper.getInstance(getApplicationContext()).loadNewInterstitial();
            }

            @Override
            public void showInterstitialAdCallback(@NonNull TmNotiAttribute attribute) {
                // Only asks the helper to show; whether an ad is ready is reported separately by
                // isInterstitialAdLoadedCallback.
                AdAppHelper.getInstance(MyApplication.this).showFullAd();
            }

            @Override
            public boolean isInterstitialAdLoadedCallback(@NonNull TmNotiAttribute attribute) {
                return AdAppHelper.getInstance(MyApplication.this).isFullAdLoaded();
            }

            @Override
            public void requestLoadNativeAd(@NonNull TmNotiAttribute attribute) {
                AdAppHelper.getInstance(getApplicationContext()).loadNewNative();
                Log.d("回调", "requestLoadNativeAd: ");
            }

            @Override
            public boolean isNativeAdLoadedCallback(@NonNull TmNotiAttribute attribute) {
                return AdAppHelper.getInstance(getApplicationContext()).isNativeLoaded();
            }

            @Override
            public void showNativeAdViewCallback(@NonNull TmNotiAttribute attribute, @Size int width, @NonNull FrameLayout frameLayout) {
                // The ad view fills the frame's width, takes its own height and sits at the bottom
                // centre.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                // The width TmNoti supplies is passed through together with the frame and these
                // layout params.
                AdAppHelper.getInstance(getApplicationContext()).getNative(0, width, frameLayout, params);
                Log.d("回调", "showNativeAdViewCallback: ");
            }

            @Override
            public Icon setNotificationSmallIconCallback(TmNotiAttribute tmNotiAttribute) {
                // No Icon object is supplied; the small icon is given only as a resource id by
                // setNotificationSmallIconResCallback.
                return null;
            }

            @Override
            public Bitmap setNotificationLargeIcon(TmNotiAttribute attribute) {
                // Decodes the app icon again on each call; no bitmap is kept.
                return BitmapFactory.decodeResource(getResources(), R.mipmap.app_icon);
            }

            @Override
            @DrawableRes
            public int setNotificationSmallIconResCallback(@NonNull TmNotiAttribute attribute) {
                return R.mipmap.app_icon;
            }

            // Left empty, so functional notifications from TmNoti trigger nothing here.
            @Override
            public void notifyFunctionalTmNoti(TmNotiAttribute tmNotiAttribute) {

            }
        }, false, false);
    }
}
