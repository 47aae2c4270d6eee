package com.soltator.tmnoti;

import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

/**
 * What the app supplies to the notice library: inactive days, ads and notification icons.
 */
public interface TmNotiInitCallback {

    int getInActiveDayCallBack(TmNotiAttribute attribute);

    /**
     * Decides whether a notice of the "checked by app" type is posted.
     */
    boolean shouldNotify(@NonNull TmNotiAttribute attribute);

    void requestLoadInterstitialAd(@NonNull TmNotiAttribute attribute);

    void showInterstitialAdCallback(@NonNull TmNotiAttribute attribute);

    boolean isInterstitialAdLoadedCallback(@NonNull TmNotiAttribute attribute);

    void requestLoadNativeAd(@NonNull TmNotiAttribute attribute);

    boolean isNativeAdLoadedCallback(@NonNull TmNotiAttribute attribute);

    /**
     * Puts the native ad, width pixels wide, into frameLayout.
     */
    void showNativeAdViewCallback(@NonNull TmNotiAttribute attribute, int width, @NonNull FrameLayout frameLayout);

    /**
     * Null keeps the resource icon from setNotificationSmallIconResCallback.
     */
    Icon setNotificationSmallIconCallback(TmNotiAttribute attribute);

    Bitmap setNotificationLargeIcon(TmNotiAttribute attribute);

    @DrawableRes
    int setNotificationSmallIconResCallback(@NonNull TmNotiAttribute attribute);

    void notifyFunctionalTmNoti(TmNotiAttribute attribute);

    /**
     * The parts of a notice the app may look at.
     */
    interface TmNotiAttribute {
        @NonNull
        String noticeId();

        @NonNull
        String msgName();

        boolean isNotify();

        boolean isDialog();

        boolean isBigPictureNotification();

        boolean isCheckByAppFunctionalNotification();

        @NonNull
        String languageCode();
    }
}
