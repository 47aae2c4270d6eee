/*
 * Decides whether a configured notice may be shown and then shows it as an in-app dialog, a
 * notification with a custom layout, or a big-picture notification. checkNotification runs the
 * gate checks in checkTmNoti and posts a message to the shared MessageHandler naming the next
 * step. The handler's later calls land in checkAndLoadAd, showDialog, notify or notifyBigPicture.
 * Each show method rechecks the interval against the last show time held by notiConfig, then saves
 * the new time and count before displaying. Images must already be on disk, and loadAllImage
 * queues fetches for the ones that are missing.
 */
package com.soltator.tmnoti.module;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.IdRes;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.soltator.tmnoti.MessageHandler;
import com.soltator.tmnoti.R;
import com.soltator.tmnoti.TmNotiImpl;
import com.soltator.tmnoti.TmNotiInitCallback;
import com.soltator.tmnoti.Utils;
import com.soltator.tmnoti.activity.TmNotiDialogActivity;
import com.soltator.tmnoti.attribute.ActionButtonAttribute;
import com.soltator.tmnoti.attribute.NotiJsonAttribute;
import com.soltator.tmnoti.receiver.NotificationPendingInentReceiver;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class NotiJson {

    /**
     * Context used for every system service, resource and inflater lookup; it is held for the
     * lifetime of this instance.
     */
    private Context mContext;

    public NotiJson(Context context) {
        mContext = context;
    }

    /**
     * Routes a notice to at most one step: the first matching kind among dialog, plain notify, big
     * picture and app-checked functional wins. Nothing happens unless checkTmNoti passes. A
     * functional notice is only sent when triggerByApp is set, and that flag is cleared after
     * sending. For example, a functional dialog with triggerByApp false posts nothing. Only a flag
     * set again by the app lets it run on a later check.
     */
    public void checkNotification(NotiJsonAttribute a) throws Exception {
        if (!checkTmNoti(a)) {
            return;
        }
        MessageHandler messageHandler = TmNotiImpl.getInstance(mContext).handler();
        if (a.isDialog()) {
            if (!a.isFunctional()
                    || (a.isFunctional() && a.triggerByApp())) {
                // Dialogs go through the ad readiness check first rather than straight to display.
                messageHandler.sendMessage(R.integer.tmnoti_msg_check_and_load_ad, a);
                // Cleared after posting so a single app trigger yields a single dispatch.
                a.triggerByApp(false);
            }
        } else if (a.isNotify()) {
            if (!a.isFunctional()
                    || (a.isFunctional() && a.triggerByApp())) {
                messageHandler.sendMessage(R.integer.tmnoti_msg_notify, a);
                a.triggerByApp(false);
            }
        } else if (a.isBigPictureNotification()) {
            if (!a.isFunctional()
                    || (a.isFunctional() && a.triggerByApp())) {
                messageHandler.sendMessage(R.integer.tmnoti_msg_notify_big_picture, a);
                a.triggerByApp(false);
            }
        } else if (a.isCheckByAppFunctionalNotification() && a.isFunctional()) {
            if (TmNotiImpl.getInstance(mContext).initCallback().shouldNotify(a)) {
                messageHandler.sendMessage(R.integer.tmnoti_msg_notify, a);
                a.triggerByApp(false);
            } else {
                Utils.debug(this, "不触发 " + a.noticeId() + " (" + a.msgName() + ") App决定不触发");
            }
        }
    }

    /**
     * Runs the gates in order and returns false at the first one that fails, logging the reason
     * with the notice id. Order matters: the image gates post fetch messages as a side effect, so
     * they are only reached once the time, count, interval, screen and foreground gates pass. A
     * later call can succeed once the download finishes. The inactivity gate is last because it
     * calls back into the app.
     */
    public boolean checkTmNoti(NotiJsonAttribute a) {
        String notiId = a.noticeId();
        if (!a.isInLiveTimeSpan(Calendar.getInstance())) {
            Utils.debug(this, "不触发 " + notiId + " 不在触发时间区域");
            return false;
        }
        if (a.exceedMaxCount()) {
            Utils.debug(this, "不触发 " + notiId + " 超过触发次数");
            return false;
        }
        long lastNotificationShowTime = TmNotiImpl.getInstance(mContext).notiConfig().getNotificationShowTime();
        // Passes the later of the notice's own showTime and the global last show time. This notice
        // is skipped when either one is too recent by the attribute's rule.
        if (a.isShorterThanInterval(Math.max(a.showTime(), lastNotificationShowTime))) {
            Utils.debug(this, "不触发 " + notiId + " 超过时间间隔");
            return false;
        }
        if (!a.showScreenOnAndOffBoth()) {
            // Only queried when the notice restricts by screen state, which avoids the system
            // service calls otherwise.
            boolean isScreenOn = this.isScreenOn();
            if (isScreenOn && a.showOnlyScreenOff()) {
                Utils.debug(this, "不触发 " + notiId + " 关屏才触发");
                return false;
            }
            if (!isScreenOn && a.showOnlyScreenOn()) {
                Utils.debug(this, "不触发 " + notiId + " 开屏才触发");
                return false;
            }
        }
        ActivityMonitor am = TmNotiImpl.getInstance(mContext).activityMonitor();
        if (am.isAppInForeground() && a.showOnlyBackground()) {
            Utils.debug(this, "不触发 " + notiId + " APP在后台才触发");
            return false;
        }
        if (am.isAppInBackground() && a.showOnlyForeground()) {
            Utils.debug(this, "不触发 " + notiId + " APP在前台才触发");
            return false;
        }
        // A remote background image must be saved locally before showing. Its fetch is queued here
        // and the notice is refused for now.
        if (Utils.isValidatedUrl(a.bgImg()) && !a.bgImgFile().exists()) {
            TmNotiImpl.getInstance(mContext).handler().sendMessage(R.integer.tmnoti_msg_fetch_noti_bgimg, a);
            Utils.debug(this, "不触发 " + notiId + " 背景图片没下载");
            return false;
        }
        // The same rule applies to the main image. The background check runs first, so if both are
        // missing only the background fetch is queued on this call.
        if (Utils.isValidatedUrl(a.img()) && !a.imgFile().exists()) {
            TmNotiImpl.getInstance(mContext).handler().sendMessage(R.integer.tmnoti_msg_fetch_noti_img, a);
            Utils.debug(this, "不触发 " + notiId + " 图片没下载");
            return false;
        }

        if (!a.showNoMatterActiveOrInactive()) {
            // Days of inactivity come from the app callback. Zero is read as an active user.
            int inActiveDay = TmNotiImpl.getInstance(mContext).initCallback().getInActiveDayCallBack(a);
            // Example: with showOnlyActiveUser and 2 inactive days the notice is skipped. With 0
            // days it passes, and the else branch below is not reached.
            if (a.showOnlyActiveUser() && inActiveDay > 0) {
                Utils.debug(this, "不触发 " + notiId + " 活跃才触发");
                return false;
            } else if (!a.showOnlyActiveUser()) {
                // Example: inactiveDay 3 in "above" mode skips at 2 actual days and passes at 3 or
                // more. In "exact" mode, 4 actual days is also skipped.
                if (a.isInactiveDayModeAbove()
                        && inActiveDay < a.inactiveDay()) {
                    Utils.debug(this, "不触发 " + notiId + " 不活跃天数不足");
                    return false;
                } else if (a.isInactiveDayModeExact()
                        && inActiveDay != a.inactiveDay()) {
                    Utils.debug(this, "不触发 " + notiId
                            + " 要求不活跃天数：" + a.inactiveDay()
                            + " 实际不活跃天数：" + inActiveDay);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A locked keyguard counts as screen off even while the display is lit. Otherwise
     * PowerManager's interactive state decides.
     */
    private boolean isScreenOn() {
        boolean isScreenOn;
        KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        boolean isPhoneLocked = keyguardManager.inKeyguardRestrictedInputMode();
        if (isPhoneLocked) {
            isScreenOn = false;
        } else {
            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            isScreenOn = powerManager.isScreenOn();
        }
        return isScreenOn;
    }

    /**
     * Posts the show-dialog message only when every ad the notice asks for is reported loaded. For
     * each missing ad it asks the app to load it and schedules a readiness recheck after one
     * second, passing 10 as the message's extra argument. Both rechecks can be scheduled in one
     * call when both ad kinds are required and neither is ready.
     */
    public void checkAndLoadAd(NotiJsonAttribute a) throws Exception {
        String notiId = a.noticeId();
        TmNotiInitCallback initCallback = TmNotiImpl.getInstance(mContext).initCallback();
        boolean isInterstitialAdLoaded = initCallback.isInterstitialAdLoadedCallback(a);
        boolean isNativeAdLoaded = initCallback.isNativeAdLoadedCallback(a);
        MessageHandler handler = TmNotiImpl.getInstance(mContext).handler();
        boolean shouldShowDialog = true;
        if (a.shouldShowInterstitialAd() && !isInterstitialAdLoaded) {
            handler.sendMessageDelayed(R.integer.tmnoti_msg_check_insterstitial_ad_ready, a, 10, TimeUnit.SECONDS.toMillis(1));
            initCallback.requestLoadInterstitialAd(a);
            Utils.debug(this, "不触发 " + notiId + "全屏广告没准备好");
            shouldShowDialog = false;
        }
        if (a.shouldShowNativeAd() && !isNativeAdLoaded) {
            handler.sendMessageDelayed(R.integer.tmnoti_msg_check_native_ad_ready, a, 10, TimeUnit.SECONDS.toMillis(1));
            initCallback.requestLoadNativeAd(a);
            Utils.debug(this, "不触发 " + notiId + "Native广告没准备好");
            shouldShowDialog = false;
        }
        if (shouldShowDialog) {
            handler.sendMessage(R.integer.tmnoti_msg_show_dialog, a);
        }
    }

    /**
     * Checks the interval against the stored global show time only, since a.showTime() is not
     * consulted here. Time and count are saved before the dialog activity starts, then the show
     * event is logged.
     */
    public void showDialog(NotiJsonAttribute a) throws Exception {
        long lastNotificationShowTime = TmNotiImpl.getInstance(mContext).notiConfig().getNotificationShowTime();
        if (a.isShorterThanInterval(lastNotificationShowTime)) {
            return;
        }
        TmNotiImpl.getInstance(mContext).notiConfig().saveNotificationTimeAndCount(a);
        TmNotiDialogActivity.start(mContext, a);
        TmNotiImpl.getInstance(mContext)
                .logEvent(R.string.tmnoti_log_event_key_show, a);
    }

    /**
     * Builds and posts the custom-layout notification. The interval is rechecked first, then time
     * and count are saved. If anything later in this method throws, the saved time and count
     * remain. The notification uses a fixed id from resources, so each post replaces the previous
     * one from this class, including big-picture ones.
     */
    public void notify(NotiJsonAttribute a) throws Exception {
        long lastNotificationShowTime = TmNotiImpl.getInstance(mContext).notiConfig().getNotificationShowTime();
        if (a.isShorterThanInterval(lastNotificationShowTime)) {
            return;
        }
        TmNotiImpl.getInstance(mContext).notiConfig().saveNotificationTimeAndCount(a);

        Notification.Builder builder;
        // Vibration pattern: no delay, then vibrate for 500 ms.
        long[] pattern = new long[]{0, 500};
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // On API 26 and later, sound, vibration, lights and importance come from the channel.
        // Creating a channel whose id already exists does not reset the user's settings for it, so
        // calling this on every notify is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = mContext.getString(R.string.tmnoti_notification_tmnoti_channel_id);
            String channelName = mContext.getString(R.string.tmnoti_notification_tmnoti_channel_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setVibrationPattern(pattern);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableLights(true);
            notificationChannel.setSound(alarmSound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            builder = new Notification.Builder(mContext, channelId);
        } else {
            builder = new Notification.Builder(mContext);
            builder.setSound(alarmSound);
        }

        // setShowWhen and setVibrate are only applied from API 23 here. Below that, the
        // notification has no builder vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setShowWhen(false);
            builder.setVibrate(pattern);
        }
        // Sets the default notification sound on the builder for every version. On API 26 and
        // later the channel's sound takes precedence.
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // Priority and lights on the builder take effect only before API 26. Lights flash green,
        // 1000 ms on and 100 ms off.
        builder.setAutoCancel(true)
                .setOngoing(false)
                .setWhen(0)
                .setPriority(Notification.PRIORITY_HIGH)
                .setLights(Color.GREEN, 1000, 100);
        // The resource icon is always set first, so a notification is valid even when the app
        // returns no Icon. An Icon from the app overrides it on API 23 and later.
        int smallIconRes = TmNotiImpl.getInstance(mContext)
                .initCallback()
                .setNotificationSmallIconResCallback(a);
        builder.setSmallIcon(smallIconRes);
        Icon smallIcon = TmNotiImpl.getInstance(mContext)
                .initCallback()
                .setNotificationSmallIconCallback(a);
        if (smallIcon != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setSmallIcon(smallIcon);
        }

        // title
        String title = a.title();
        builder.setContentTitle(title);

        // detail
        String detail = a.detail();
        builder.setContentText(detail);

        // click
        Intent clickIntent = NotificationPendingInentReceiver.newIntent(mContext,
                a, R.string.tmnoti_receiver_action_click_notification);
        // The same request code serves click, delete and full-screen. FLAG_CANCEL_CURRENT cancels
        // any matching earlier PendingIntent, so the new one carries this notice's data.
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(mContext,
                mContext.getResources().getInteger(R.integer.tmnoti_pending_intent_request_code),
                clickIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(clickPendingIntent);

        // delete
        Intent deleteIntent = NotificationPendingInentReceiver.newIntent(mContext,
                a, R.string.tmnoti_receiver_action_delete_notification);

        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(mContext,
                mContext.getResources().getInteger(R.integer.tmnoti_pending_intent_request_code),
                deleteIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setDeleteIntent(deletePendingIntent);

        // fullScreen
        Intent fullScreenIntent = NotificationPendingInentReceiver.newIntent(mContext,
                a, R.string.tmnoti_receiver_action_full_screen_notification);
        PendingIntent fullScreenPendingIntent = PendingIntent.getBroadcast(mContext,
                mContext.getResources().getInteger(R.integer.tmnoti_pending_intent_request_code),
                fullScreenIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // Passing true asks the system to treat this as high priority even when the full-screen
        // intent is not launched.
        builder.setFullScreenIntent(fullScreenPendingIntent, true);

        // The style index selects a layout from a resource array. An out-of-range index becomes 0.
        // For example, style 5 with a three-entry array uses entry 0. A non-resource entry falls
        // back to the default layout.
        int styleOrder = a.style();
        Resources resources = mContext.getResources();
        TypedArray typedArray = resources.obtainTypedArray(R.array.tmnoti_noti_styles);
        if (styleOrder < 0 || styleOrder >= typedArray.length()) {
            styleOrder = 0;
        }
        int layoutId = typedArray.getResourceId(styleOrder, R.layout.noti_tmnoti_bg_txt2_right);
        // The TypedArray must be recycled once the id is read; the RemoteViews below only keep the
        // layout id.
        typedArray.recycle();
        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), layoutId);
        remoteViews.setTextViewText(R.id.tmnoti_title_tv, title);
        remoteViews.setTextViewText(R.id.tmnoti_detail_tv, detail);
        if (Utils.hasValue(a.titleColor())) {
            remoteViews.setTextColor(R.id.tmnoti_title_tv, a.titleColorInt());
        }
        if (a.titleSize() > 0) {
            remoteViews.setTextViewTextSize(R.id.tmnoti_title_tv, TypedValue.COMPLEX_UNIT_SP, a.titleSize());
        }
        if (Utils.hasValue(a.detailColor())) {
            remoteViews.setTextColor(R.id.tmnoti_detail_tv, a.detailColorInt());
        }
        if (a.detailSize() > 0) {
            remoteViews.setTextViewTextSize(R.id.tmnoti_detail_tv, TypedValue.COMPLEX_UNIT_SP, a.detailSize());
        }
        if (Utils.hasValue(a.bgColor())) {
            // Background color goes through a reflective setter call on the outer container, since
            // RemoteViews has no direct background color method.
            remoteViews.setInt(R.id.tmnoti_outermost_fl, "setBackgroundColor", a.bgColorInt());
        }
        // bgImg is either a URL of a downloaded file or a drawable resource name. A URL whose file
        // is not yet on disk leaves the layout's own background.
        if (Utils.hasValue(a.bgImg())) {
            if (Utils.isValidatedUrl(a.bgImg())) {
                if (a.bgImgFile().exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 drops alpha and uses half the memory of ARGB_8888, which helps keep
                    // the RemoteViews bitmap small.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    try {
                        Bitmap bitmap = BitmapFactory.decodeFile(a.bgImgFile().getAbsolutePath(), options);
                        remoteViews.setImageViewBitmap(R.id.tmnoti_bgimg_iv, bitmap);
                    } catch (Throwable t) {
                        TmNotiImpl.handleException(t);
                    }
                }
            } else {
                // getIdentifier returns 0 when no drawable has that name. The setter call is
                // wrapped so a failure is only handled, not thrown.
                int id = mContext.getResources().getIdentifier(a.bgImg(), "drawable", mContext.getPackageName());
                try {
                    remoteViews.setImageViewResource(R.id.tmnoti_bgimg_iv, id);
                } catch (Throwable t) {
                    TmNotiImpl.handleException(t);
                }
            }
        }
        // Button background choice: a downloaded image wins. Otherwise a radius or a colored
        // stroke makes a rounded or outlined shape, which is drawn only when bgColor is set and
        // the size was measured. Otherwise a plain bgColor fills the measured size. A remote image
        // not yet downloaded falls through to the shape or color rules.
        ActionButtonAttribute negative = a.negativeButton();
        if (negative != null) {
            styleActionButtonText(remoteViews, R.id.tmnoti_negative_btn, negative);
            // The size comes from measuring the button in a locally inflated copy of the layout.
            // It is null if the layout has no such button.
            Pair<Integer, Integer> wh = calculateButtonSize(remoteViews, R.id.tmnoti_negative_btn, negative.text());
            if (Utils.hasValue(negative.bgImg()) && negative.bgImgFile().exists()) {
                // The image branch does not check for a null size; if it is null, the scale call
                // throws inside the method's catch and the view is left unchanged.
                styleActionButtonBgImg(remoteViews, R.id.tmnoti_negative_btn_iv, wh, negative, a);
            } else if (negative.bgRadius() > 0
                    || (negative.bgStrokeWidth() > 0
                    && Utils.hasValue(negative.bgStrokeColor()))) {
                if (Utils.hasValue(negative.bgColor()) && wh != null) {
                    styleActionButtonBgShape(remoteViews, R.id.tmnoti_negative_btn_iv, wh, negative, a);
                }
            } else if (Utils.hasValue(negative.bgColor()) && wh != null) {
                styleActionButtonBgColor(remoteViews, R.id.tmnoti_negative_btn_iv, wh, negative);
            }
        }

        // Styled by the same rules as the negative button, against its own view ids.
        ActionButtonAttribute positive = a.positiveButton();
        if (positive != null) {
            styleActionButtonText(remoteViews, R.id.tmnoti_positive_btn, positive);
            Pair<Integer, Integer> wh = calculateButtonSize(remoteViews, R.id.tmnoti_positive_btn, positive.text());
            if (Utils.hasValue(positive.bgImg()) && positive.bgImgFile().exists()) {
                styleActionButtonBgImg(remoteViews, R.id.tmnoti_positive_btn_iv, wh, positive, a);
            } else if (positive.bgRadius() > 0
                    || (positive.bgStrokeWidth() > 0
                    && Utils.hasValue(positive.bgStrokeColor()))) {
                if (Utils.hasValue(positive.bgColor()) && wh != null) {
                    styleActionButtonBgShape(remoteViews, R.id.tmnoti_positive_btn_iv, wh, positive, a);
                }
            } else if (Utils.hasValue(positive.bgColor()) && wh != null) {
                styleActionButtonBgColor(remoteViews, R.id.tmnoti_positive_btn_iv, wh, positive);
            }
        }
        // The buttons' clicks reuse that request code and flag; their own actions keep them distinct.
        remoteViews.setOnClickPendingIntent(R.id.tmnoti_positive_btn, PendingIntent.getBroadcast(mContext,
                mContext.getResources().getInteger(R.integer.tmnoti_pending_intent_request_code),
                NotificationPendingInentReceiver.newIntent(mContext, a, R.string.tmnoti_receiver_action_click_positive_button),
                PendingIntent.FLAG_CANCEL_CURRENT));
        remoteViews.setOnClickPendingIntent(R.id.tmnoti_negative_btn, PendingIntent.getBroadcast(mContext,
                mContext.getResources().getInteger(R.integer.tmnoti_pending_intent_request_code),
                NotificationPendingInentReceiver.newIntent(mContext, a, R.string.tmnoti_receiver_action_click_negative_button),
                PendingIntent.FLAG_CANCEL_CURRENT));

        // The logo reuses the button attribute type and only reads its image. A URL is decoded
        // with density scaling once downloaded. A name is looked up as a drawable, and that lookup
        // is not wrapped in a catch.
        ActionButtonAttribute logo = a.logo();
        if (logo != null) {
            if (Utils.isValidatedUrl(logo.img())) {
                if (logo.imgFile().exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inDensity is the density the image was authored for, and the device density
                    // is the target. For example, dpi 320 on a 480 dpi screen scales a 100 px
                    // image to 150 px. An inDensity of 0 means no scaling.
                    options.inDensity = a.dpi();
                    options.inScreenDensity = mContext.getResources().getDisplayMetrics().densityDpi;
                    options.inTargetDensity = mContext.getResources().getDisplayMetrics().densityDpi;
                    try {
                        Bitmap bitmap = BitmapFactory.decodeFile(logo.imgFile().getAbsolutePath(), options);
                        remoteViews.setImageViewBitmap(R.id.tmnoti_logo_iv, bitmap);
                    } catch (Throwable t) {
                        TmNotiImpl.handleException(t);
                    }
                }
            } else {
                int id = mContext.getResources().getIdentifier(logo.img(), "drawable", mContext.getPackageName());
                remoteViews.setImageViewResource(R.id.tmnoti_logo_iv, id);
            }
        }

        // From API 24 the custom layout is set as the content view via the newer method. Earlier
        // versions use setContent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setCustomContentView(remoteViews);
        } else {
            builder.setContent(remoteViews);
        }

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // The fixed id means only one notification from this class is shown at a time. The show
        // event is logged after posting.
        notificationManager.notify(mContext.getResources().getInteger(R.integer.tmnoti_notification_id), notification);
        TmNotiImpl.getInstance(mContext)
                .logEvent(R.string.tmnoti_log_event_key_show, a);
    }

    /**
     * Fills the button's image view with bgColor at the measured size. It inflates a private copy
     * of the layout to find the view's default drawable. Without one, a ColorDrawable is used.
     * Otherwise the drawable is filtered with PorterDuff SRC, which draws the filter color in
     * place of its pixels. The result is rendered to a bitmap for the RemoteViews.
     */
    private void styleActionButtonBgColor(RemoteViews remoteViews,
                                          @IdRes int viewId,
                                          Pair<Integer, Integer> wh,
                                          ActionButtonAttribute actionButton)
            throws Exception {
        int layoutId = remoteViews.getLayoutId();
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View layout = layoutInflater.inflate(layoutId, null);
        ImageView imageView = layout.findViewById(viewId);
        // A layout without this image view leaves the button unstyled.
        if (imageView == null) {
            return;
        }
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            drawable = new ColorDrawable(actionButton.bgColorInt());
        } else {
            drawable.setColorFilter(actionButton.bgColorInt(), PorterDuff.Mode.SRC);
        }

        drawable.setBounds(0, 0, wh.first, wh.second);
        Bitmap bitmap = drawableToBitmap(drawable, wh.first, wh.second);
        remoteViews.setImageViewBitmap(viewId, bitmap);
    }

    private void styleActionButtonBgShape(RemoteViews remoteViews,
                                          @IdRes int viewId,
                                          Pair<Integer, Integer> wh,
                                          ActionButtonAttribute actionButton,
                                          NotiJsonAttribute attribute)
            throws Exception {
        // The shape is drawn at the measured size with the button's fill color. Corner radius and
        // stroke width are multiplied by attribute.scale(). For example, radius 4 at scale 2 gives
        // 8 px. Stroke width 1 at scale 2.5 truncates to 2 px.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(actionButton.bgColorInt());
        if (actionButton.bgRadius() > 0) {
            drawable.setCornerRadius(actionButton.bgRadius() * attribute.scale());
        }
        if (actionButton.bgStrokeWidth() > 0 && Utils.hasValue(actionButton.bgStrokeColor())) {
            drawable.setStroke((int) (actionButton.bgStrokeWidth() * attribute.scale()), actionButton.bgStrokeColorInt());
        }
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // setSize sets the intrinsic size, which the one-argument drawableToBitmap below depends
        // on.
        drawable.setSize(wh.first, wh.second);
        Bitmap bitmap = drawableToBitmap(drawable);
        remoteViews.setImageViewBitmap(viewId, bitmap);
    }

    /**
     * Decodes the downloaded button image with the notice's density, then stretches it to the
     * measured button size, so its aspect ratio follows the button. Any failure, including a
     * missing file or size, is passed to handleException.
     */
    private void styleActionButtonBgImg(RemoteViews remoteViews,
                                        @IdRes int viewId,
                                        Pair<Integer, Integer> wh,
                                        ActionButtonAttribute actionButton,
                                        NotiJsonAttribute attribute) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDensity = attribute.dpi();
            options.inScreenDensity = mContext.getResources().getDisplayMetrics().densityDpi;
            options.inTargetDensity = mContext.getResources().getDisplayMetrics().densityDpi;
            Bitmap bitmap = BitmapFactory.decodeFile(actionButton.bgImgFile().getAbsolutePath(), options);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, wh.first, wh.second, true);
            remoteViews.setImageViewBitmap(viewId, scaledBitmap);
        } catch (Throwable t) {
            TmNotiImpl.handleException(t);
        }
    }

    /**
     * Text is always set. Color and size apply only when configured, with size in scaled pixels
     * and a value of 0 or less keeping the layout's default.
     */
    private void styleActionButtonText(RemoteViews remoteViews,
                                       @IdRes int viewId,
                                       ActionButtonAttribute actionButton) {
        remoteViews.setTextViewText(viewId, actionButton.text());
        if (Utils.hasValue(actionButton.textColor())) {
            remoteViews.setTextColor(viewId, actionButton.textColorInt());
        }
        if (actionButton.textSize() > 0) {
            remoteViews.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, actionButton.textSize());
        }
    }

    /**
     * Inflation with a null parent means layout params from the parent are not applied. The button
     * is measured alone, limited to the screen's pixel size, so the result is its wrap-content
     * size for the given text.
     */
    private Pair<Integer, Integer> calculateButtonSize(RemoteViews remoteViews,
                                                       @IdRes int viewId,
                                                       String text) {
        int layoutId = remoteViews.getLayoutId();
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View layout = layoutInflater.inflate(layoutId, null);
        Button button = layout.findViewById(viewId);
        if (button == null) {
            return null;
        }
        button.setText(text);

        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        button.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        width = button.getMeasuredWidth();
        height = button.getMeasuredHeight();
        return Pair.create(width, height);
    }

    /**
     * Uses the drawable's intrinsic size. A drawable that reports no size, such as a ColorDrawable
     * with -1, makes bitmap creation throw, so callers must give it a positive size first.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) throws Exception {
        return drawableToBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }
    /**
     * Creates an ARGB_8888 bitmap of exactly the given size and draws the drawable stretched to
     * fill it. A width or height of 0 makes createBitmap throw.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }


    /**
     * Queues one fetch message per remote image whose local file is missing. It covers background,
     * main image, both button backgrounds and logo. Drawable names and files already on disk queue
     * nothing. checkTmNoti only gates on the background and main image, so button and logo images
     * may still be downloading when the notice shows.
     */
    public void loadAllImage(NotiJsonAttribute a) throws Exception {
        MessageHandler handler = TmNotiImpl.getInstance(mContext).handler();
        if (Utils.isValidatedUrl(a.bgImg()) && !a.bgImgFile().exists()) {
            handler.sendMessage(R.integer.tmnoti_msg_fetch_noti_bgimg, a);
        }
        if (Utils.isValidatedUrl(a.img()) && !a.imgFile().exists()) {
            handler.sendMessage(R.integer.tmnoti_msg_fetch_noti_img, a);
        }
        ActionButtonAttribute negative = a.negativeButton();
        if (negative != null
                && Utils.isValidatedUrl(negative.bgImg()) && !negative.bgImgFile().exists()) {
            handler.sendMessage(R.integer.tmnoti_msg_fetch_negative_button_bgimg, a);
        }
        ActionButtonAttribute positive = a.positiveButton();
        if (positive != null
                && Utils.isValidatedUrl(positive.bgImg()) && !positive.bgImgFile().exists()) {
            handler.sendMessage(R.integer.tmnoti_msg_fetch_positive_button_bgimg, a);
        }
        ActionButtonAttribute logo = a.logo();
        if (logo != null
                && Utils.isValidatedUrl(logo.img()) && !logo.imgFile().exists()) {
            handler.sendMessage(R.integer.tmnoti_msg_fetch_logo, a);
        }
    }

    /**
     * Same gating, channel, intents and fixed notification id as notify. The only difference is
     * that content comes from the main image in BigPictureStyle instead of a custom layout.
     * Without an image, or when a remote image is not on disk yet, a plain title-and-text
     * notification is posted.
     */
    public void notifyBigPicture(NotiJsonAttribute a) throws Exception {
        long lastNotificationShowTime = TmNotiImpl.getInstance(mContext).notiConfig().getNotificationShowTime();
        if (a.isShorterThanInterval(lastNotificationShowTime)) {
            return;
        }
        TmNotiImpl.getInstance(mContext).notiConfig().saveNotificationTimeAndCount(a);


        Notification.Builder builder;
        long[] pattern = new long[]{0, 500};
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = mContext.getString(R.string.tmnoti_notification_tmnoti_channel_id);
            String channelName = mContext.getString(R.string.tmnoti_notification_tmnoti_channel_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setVibrationPattern(pattern);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableLights(true);
            notificationChannel.setSound(alarmSound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            builder = new Notification.Builder(mContext, channelId);
        } else {
            builder = new Notification.Builder(mContext);
            builder.setSound(alarmSound);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setShowWhen(false);
            builder.setVibrate(pattern);
        }
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setAutoCancel(true)
                .setOngoing(false)
                .setWhen(0)
                .setPriority(Notification.PRIORITY_HIGH)
                .setLights(Color.GREEN, 1000, 100);
        int smallIconRes = TmNotiImpl.getInstance(mContext)
                .initCallback()
                .setNotificationSmallIconResCallback(a);
        builder.setSmallIcon(smallIconRes);
        Icon smallIcon = TmNotiImpl.getInstance(mContext)
                .initCallback()
                .setNotificationSmallIconCallback(a);
        if (smallIcon != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setSmallIcon(smallIcon);
        }

        // title
        String title = a.title();
        builder.setContentTitle(title);

        // detail
        String detail = a.detail();
        builder.setContentText(detail);

        // click
        Intent clickIntent = NotificationPendingInentReceiver.newIntent(mContext,
                a, R.string.tmnoti_receiver_action_click_notification);
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(mContext,
                mContext.getResources().getInteger(R.integer.tmnoti_pending_intent_request_code),
                clickIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(clickPendingIntent);

        // delete
        Intent deleteIntent = NotificationPendingInentReceiver.newIntent(mContext,
                a, R.string.tmnoti_receiver_action_delete_notification);

        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(mContext,
                mContext.getResources().getInteger(R.integer.tmnoti_pending_intent_request_code),
                deleteIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setDeleteIntent(deletePendingIntent);

        // fullScreen
        Intent fullScreenIntent = NotificationPendingInentReceiver.newIntent(mContext,
                a, R.string.tmnoti_receiver_action_full_screen_notification);
        PendingIntent fullScreenPendingIntent = PendingIntent.getBroadcast(mContext,
                mContext.getResources().getInteger(R.integer.tmnoti_pending_intent_request_code),
                fullScreenIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setFullScreenIntent(fullScreenPendingIntent, true);

        // image
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Utils.hasValue(a.img())) {
            // Creating the style with the builder attaches it, but setStyle is only called after a
            // bitmap decodes successfully.
            Notification.BigPictureStyle s = new Notification.BigPictureStyle(builder);
            if (Utils.isValidatedUrl(a.img())) {
                if (a.imgFile().exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    try {
                        Bitmap bitmap = BitmapFactory.decodeFile(a.imgFile().getAbsolutePath(), options);
                        builder.setLargeIcon(bitmap);
                        s.bigPicture(bitmap);
                        // Clearing the large icon for the expanded view shows only the big picture
                        // when expanded. The collapsed view keeps the same bitmap as its large
                        // icon.
                        s.bigLargeIcon((Bitmap) null);
                        builder.setStyle(s);
                    } catch (Throwable t) {
                        TmNotiImpl.handleException(t);
                    }
                }
            } else {
                // The name is resolved as a drawable resource of this package. Failures while
                // decoding or styling are handled without stopping the post.
                int id = mContext.getResources().getIdentifier(a.img(), "drawable", mContext.getPackageName());
                try {
                    Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), id);
                    builder.setLargeIcon(bitmap);
                    s.bigPicture(bitmap);
                    s.bigLargeIcon((Bitmap) null);
                    builder.setStyle(s);
                } catch (Throwable t) {
                    TmNotiImpl.handleException(t);
                }
            }
        }

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // Replaces any notification already shown under the shared id, then logs the show event.
        notificationManager.notify(mContext.getResources().getInteger(R.integer.tmnoti_notification_id), notification);
        TmNotiImpl.getInstance(mContext)
                .logEvent(R.string.tmnoti_log_event_key_show, a);
    }

}
