/*
 * Wraps one notification entry's JSON object and exposes its fields through typed getters that
 * look keys up by string resource id. Derived helpers turn raw codes into decisions: they compare
 * codes against integer resources for the notification type, screen and foreground rules and ad
 * style, and they build colours, files and launch intents. The setters write back into the same
 * JSON object, so a later serialization of json() carries their values, while the trigger flag
 * lives only in a field. The action-button methods build sibling attribute views over this same
 * JSON.
 */
package com.soltator.tmnoti.attribute;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;

import com.soltator.tmnoti.R;
import com.soltator.tmnoti.TmNotiInitCallback;
import com.soltator.tmnoti.Utils;

import java.io.File;
import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class NotiJsonAttribute extends BaseAttribute implements TmNotiInitCallback.TmNotiAttribute {

    /**
     * Held only in this object and not in the JSON, so any instance rebuilt from stored JSON reads
     * false again.
     */
    private boolean mTriggerByApp;

    private NotiJsonAttribute(Context context, JSONObject json) {
        super(context, json);
    }

    @Override
    @NonNull
    public String noticeId() {
        return optString(R.string.tmnoti_json_key_notice_id);
    }

    @Override
    @NonNull
    public String msgName() {
        return optString(R.string.tmnoti_json_key_msg_name);
    }

    @Override
    public boolean isNotify() {
        // Each type check compares the single type() code with its own integer resource, so at
        // most one holds unless two resources share a value.
        return type() == resources().getInteger(R.integer.tmnoti_noti_type_notification);
    }

    @Override
    public boolean isDialog() {
        return type() == resources().getInteger(R.integer.tmnoti_noti_type_dialog);
    }

    @Override
    public boolean isBigPictureNotification() {
        return type() == resources().getInteger(R.integer.tmnoti_noti_type_big_picture_notification);
    }

    @Override
    public boolean isCheckByAppFunctionalNotification() {
        return type() == resources().getInteger(R.integer.tmnoti_noti_type_check_by_app_functional_notification);
    }

    @Override
    @NonNull
    public String languageCode() {
        return optString(R.string.tmnoti_json_key_language_code);
    }

    public String title() {
        return optString(R.string.tmnoti_json_key_title);
    }

    public String detail() {
        return optString(R.string.tmnoti_json_key_detail);
    }

    public int startTime() {
        return optInt(R.string.tmnoti_json_key_start_time);
    }

    public int endTime() {
        return optInt(R.string.tmnoti_json_key_end_time);
    }

    public int timeInterval() {
        return optInt(R.string.tmnoti_json_key_time_interval);
    }

    public int noticeCount() {
        return optInt(R.string.tmnoti_json_key_notice_count);
    }

    public int inactiveDay() {
        return optInt(R.string.tmnoti_json_key_inactive_day);
    }

    public int inactiveMode() {
        return optInt(R.string.tmnoti_json_key_inactive_day_mode);
    }

    public int screenOn() {
        return optInt(R.string.tmnoti_json_key_screen_on);
    }

    public int inForeground() {
        return optInt(R.string.tmnoti_json_key_app_status);
    }

    public int type() {
        // Supplies the undefined-type resource as the fallback for an absent type key instead of a
        // plain zero.
        return optInt(R.string.tmnoti_json_key_type, R.integer.tmnoti_noti_type_undefined);
    }

    public int screenDensity() {
        return optInt(R.string.tmnoti_json_key_screen_density);
    }

    public int priority() {
        return optInt(R.string.tmnoti_json_key_priority);
    }

    public int style() {
        return optInt(R.string.tmnoti_json_key_style);
    }

    public String img() {
        return optString(R.string.tmnoti_json_key_img);
    }

    public String bgImg() {
        return optString(R.string.tmnoti_json_key_bgimg);
    }

    public String titleColor() {
        return optString(R.string.tmnoti_json_key_title_color);
    }

    public String bgColor() {
        return optString(R.string.tmnoti_json_key_bgcolor);
    }

    public float titleSize() {
        return optFloat(R.string.tmnoti_json_key_title_size);
    }

    public float detailSize() {
        return optFloat(R.string.tmnoti_json_key_detail_size);
    }

    public String intent() {
        return optString(R.string.tmnoti_json_key_intent);
    }

    public JSONObject intentExtra() {
        return optJSONObject(R.string.tmnoti_json_key_intent_extra);
    }

    public int adStyle() {
        return optInt(R.string.tmnoti_json_key_ad_style, R.integer.tmnoti_adstyle_neither);
    }

    public int nativeAdHeight() {
        return optInt(R.string.tmnoti_json_key_native_ad_height, R.integer.tmnoti_native_ad_default_height_dp);
    }

    public int radius() {
        return optInt(R.string.tmnoti_json_key_radius);
    }

    public String detailColor() {
        return optString(R.string.tmnoti_json_key_detail_color);
    }

    public int showCount() {
        return optInt(R.string.tmnoti_json_key_show_count);
    }

    public long showTime() {
        return optLong(R.string.tmnoti_json_key_show_time);
    }

    public boolean triggerByApp() {
        return mTriggerByApp;
    }

    /**
     * Writes straight into the backing JSON object, so later getters and any serialization of
     * json() see the new value.
     */
    public NotiJsonAttribute showCount(int showCount) throws JSONException {
        final String key = context().getString(R.string.tmnoti_json_key_show_count);
        json().put(key, showCount);
        return this;
    }

    public NotiJsonAttribute showTime(long showTime) throws JSONException {
        final String key = context().getString(R.string.tmnoti_json_key_show_time);
        json().put(key, showTime);
        return this;
    }

    public NotiJsonAttribute style(int style) throws JSONException {
        final String key = getResourceString(R.string.tmnoti_json_key_style);
        json().put(key, style);
        return this;
    }

    public NotiJsonAttribute intent(String intentString) throws JSONException {
        final String key = getResourceString(R.string.tmnoti_json_key_intent);
        json().put(key, intentString);
        return this;
    }

    /**
     * Touches only the field, so unlike the other setters it cannot throw and is not carried in
     * the JSON.
     */
    public NotiJsonAttribute triggerByApp(boolean triggerByApp) {
        mTriggerByApp = triggerByApp;
        return this;
    }

    // region Other Methods
    public boolean isInLiveTimeSpan(Calendar now) {
        // Hours are inclusive at both ends. With start 9 and end 17, hours 8 and 18 fail the first
        // test while 9 and 17 pass. With start 22 and end 6 the window wraps past midnight: hour
        // 10 is below 22 and above 6 so it fails, while 23 and 3 pass. Equal bounds allow only
        // that one hour, so 0 and 0 means hour 0 only.
        int currentHour = now.get(Calendar.HOUR_OF_DAY);
        int startTime = startTime();
        int endTime = endTime();
        if (startTime < endTime && (currentHour < startTime || currentHour > endTime)) {
            return false;
        }
        if (startTime > endTime && currentHour < startTime && currentHour > endTime) {
            return false;
        }
        return startTime != endTime || startTime == currentHour;
    }

    public long timeIntervalMilli() {
        // The interval is stored in minutes; 30 becomes 1,800,000 ms.
        return TimeUnit.MINUTES.toMillis(timeInterval());
    }

    public boolean exceedMaxCount() {
        // Reaching the limit already counts as exceeded: noticeCount 3 with showCount 3 returns
        // true.
        return showCount() >= noticeCount();
    }

    public boolean showWhenScreenOn() {
        return screenOn() == resources().getInteger(R.integer.tmnoti_screen_on_on);
    }

    public boolean showWhenScreenOff() {
        return screenOn() == resources().getInteger(R.integer.tmnoti_screen_on_off);
    }

    public boolean showOnBothForegroundAndBackground() {
        return inForeground() == resources().getInteger(R.integer.tmnoti_in_app_status_both_side);
    }

    public boolean showOnlyForeground() {
        return inForeground() == resources().getInteger(R.integer.tmnoti_in_app_status_inside);
    }

    public boolean showOnlyBackground() {
        return inForeground() == resources().getInteger(R.integer.tmnoti_in_app_status_outside);
    }

    public int dpi() {
        // Any density code other than the xxhdpi one, including a missing key, keeps the xhdpi dpi
        // resource.
        int dpi = resources().getInteger(R.integer.tmnoti_screen_density_xhdpi_dpi);
        if (screenDensity() == resources().getInteger(R.integer.tmnoti_screen_density_xxhdpi)) {
            dpi = resources().getInteger(R.integer.tmnoti_screen_density_xxhdpi_dpi);
        }
        return dpi;
    }

    public float scale() {
        // Float division of the device densityDpi by dpi(); a device whose density is 1.5 times
        // the reference dpi gets 1.5.
        float densityDpi = resources().getDisplayMetrics().densityDpi;
        return densityDpi / dpi();
    }

    public File imgFile() {
        return urlToFile(img());
    }

    public File bgImgFile() {
        return urlToFile(bgImg());
    }

    public boolean hasTitleColor() {
        return Utils.hasValue(titleColor());
    }

    @ColorInt
    public int titleColorInt() {
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse;
        // hasTitleColor only tests Utils.hasValue, not the format.
        String color = Utils.normalizeColor(titleColor());
        return Color.parseColor(color);
    }

    public boolean hasBgColor() {
        return Utils.hasValue(bgColor());
    }

    @ColorInt
    public int bgColorInt() {
        String color = Utils.normalizeColor(bgColor());
        return Color.parseColor(color);
    }

    public Intent activityIntent() {
        return Utils.parseIntent(context(), intent());
    }

    public Intent attachIntentExtra(Intent intent) {
        // Each extra is stored through optString, so numbers and booleans arrive as strings and
        // nested objects as their JSON text; a null intent or a missing extra object leaves the
        // intent unchanged.
        if (intent != null) {
            JSONObject jsonObject = intentExtra();
            if (jsonObject != null) {
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    intent.putExtra(key, jsonObject.optString(key));
                }
            }
        }
        return intent;
    }

    public Intent activityIntentNewTask() {
        Intent intent = activityIntent();
        if (intent != null) {
            // setFlags replaces any flags already set with FLAG_ACTIVITY_NEW_TASK, which Android
            // requires when an activity is started from a non-activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public boolean shouldShowNativeAd() {
        // The both code makes this and shouldShowInterstitialAd true together.
        return adStyle() == resources().getInteger(R.integer.tmnoti_adstyle_native)
                || adStyle() == resources().getInteger(R.integer.tmnoti_adstyle_both);
    }

    public boolean shouldShowInterstitialAd() {
        return adStyle() == resources().getInteger(R.integer.tmnoti_adstyle_interstitial)
                || adStyle() == resources().getInteger(R.integer.tmnoti_adstyle_both);
    }

    public boolean shouldShowBothTypeAd() {
        return adStyle() == resources().getInteger(R.integer.tmnoti_adstyle_both);
    }

    public boolean shouldNotShowAd() {
        return adStyle() == resources().getInteger(R.integer.tmnoti_adstyle_neither);
    }

    public boolean hasDetailColor() {
        return Utils.hasValue(detailColor());
    }

    public int detailColorInt() {
        String detailColor = Utils.normalizeColor(detailColor());
        return Color.parseColor(detailColor);
    }
    // endregion Other Methods

    // region ActionButton
    public ActionButtonAttribute positiveButton() {
        // All three buttons read this same JSON object; PositiveActionAttribute.newInstance
        // returns null when the positive-button text key is absent, so the result needs a null
        // check.
        return PositiveActionAttribute.newInstance(context(), json());
    }

    public ActionButtonAttribute negativeButton() {
        return NegativeActionAttribute.newInstance(context(), json());
    }

    public ActionButtonAttribute logo() {
        return LogoActionAttribute.newInstance(context(), json());
    }
    // endregion ActionButton

    public boolean showOnlyScreenOn() {
        return screenOn() == resources().getInteger(R.integer.tmnoti_screen_on_on);
    }

    public boolean showOnlyScreenOff() {
        return screenOn() == resources().getInteger(R.integer.tmnoti_screen_on_off);
    }

    public boolean showScreenOnAndOffBoth() {
        // A separate code: an entry using it answers false to showOnlyScreenOn and
        // showOnlyScreenOff.
        return screenOn() == resources().getInteger(R.integer.tmnoti_screen_on_off_both);
    }


    public boolean showOnlyActiveUser() {
        return inactiveDay() == 0;
    }

    public boolean showNoMatterActiveOrInactive() {
        return inactiveDay() == resources().getInteger(R.integer.tmnoti_inactive_day_no_matter);
    }

    public boolean isFunctional() {
        return Utils.hasValue(msgName());
    }

    public boolean isShorterThanInterval(final long milli) {
        // milli is an earlier epoch-millisecond timestamp; with a 30-minute interval and milli ten
        // minutes ago the difference is 600,000, below 1,800,000, so this returns true.
        return System.currentTimeMillis() - milli < timeIntervalMilli();
    }

    public boolean isInactiveDayModeAbove() {
        return inactiveMode() == resources().getInteger(R.integer.tmnoti_inactive_day_mode_above);
    }

    public boolean isInactiveDayModeExact() {
        return inactiveMode() == resources().getInteger(R.integer.tmnoti_inactive_day_mode_exact);
    }

    @LayoutRes
    public int styleLayoutResId() {
        // Styles outside the array bounds, negative ones included, use index 0; the default layout
        // applies only if that entry holds no resource id. recycle comes after getResourceId
        // because a released TypedArray cannot be read.
        final TypedArray styles = resources().obtainTypedArray(R.array.tmnoti_dia_styles);
        int style = style();
        if (style < 0 || style >= styles.length()) {
            style = 0;
        }
        int layoutId = styles.getResourceId(style, R.layout.dia_tmnoti_img_txt_ad_btn2);
        styles.recycle();
        return layoutId;
    }

    public static NotiJsonAttribute newInstance(Context context, JSONObject json) {
        return new NotiJsonAttribute(context, json);
    }

}
