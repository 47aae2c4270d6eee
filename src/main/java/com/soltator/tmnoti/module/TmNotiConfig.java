/*
 * Fetches a notification configuration from a server and passes it through a chain of stages, each
 * of which hands the config on as a message to the shared TmNotiImpl handler rather than calling
 * the next stage directly. The result is kept as a running config, a JSON string in shared
 * preferences. Later calls read that stored JSON to poll, show, count and report notifications:
 * saving a showing bumps an entry's show count and time, a new calendar day zeroes them, and a new
 * config inherits them from the previous one by map key. Shared state lives in shared preferences:
 * the running config, last trigger time, last show time, last hourly report time, and a stored
 * update time that is only read here. The synchronized methods serialize this instance's
 * read-modify-write of those values; the other methods are not synchronized.
 */
package com.soltator.tmnoti.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.soltator.tmnoti.MessageHandler;
import com.soltator.tmnoti.R;
import com.soltator.tmnoti.TmNotiImpl;
import com.soltator.tmnoti.TmNotiInitCallback;
import com.soltator.tmnoti.Utils;
import com.soltator.tmnoti.attribute.NotiJsonAttribute;
import com.soltator.tmnoti.attribute.TmNotiConfigAttribute;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class TmNotiConfig {

    /**
     * Used for every resource string, preference lookup and TmNotiImpl.getInstance call in this
     * class.
     */
    private Context mContext;

    public TmNotiConfig(Context context) {
        this.mContext = context;
    }

    synchronized
    public boolean isOutOfDate(long updateTime) {
        SharedPreferences sp = Utils.getSharedPreferences(mContext);
        // When nothing is stored the default is 0, so any positive updateTime counts as out of
        // date; an equal time does not.
        long lastUpdateTime = sp.getLong(mContext.getString(R.string.tmnoti_sp_key_noti_cfg_update_time), 0);
        if (lastUpdateTime < updateTime) return true;
        return false;
    }

    public void fetchRemoteConfig() throws Exception {
        String myUrl = buildUpdateConfigUrl();
        Utils.info(this, "拉取服务器地址:");
        Utils.debug(this, myUrl);
        URL url = new URL(myUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // 20 seconds becomes 20000 ms, which fits in the int the connection setters take.
        long networkTimeoutMs = TimeUnit.SECONDS.toMillis(20);
        urlConnection.setConnectTimeout((int)networkTimeoutMs);
        urlConnection.setReadTimeout((int)networkTimeoutMs);

        try {
            // A non-200 HTTP reply is only logged and returns normally, while a 200 reply whose
            // body reports a non-200 status throws below.
            if (HttpURLConnection.HTTP_OK != urlConnection.getResponseCode()) {
                Utils.info(this, "拉取失败: http response code" + urlConnection.getResponseCode());
            }
            else {
                String inputString = Utils.readStringFromInputStream(urlConnection.getInputStream());
                Utils.info(this, "拉取成功:");
                Utils.debug(this, inputString);

                // A body that is not a JSON object makes the JSONObject constructor throw, which
                // propagates after the finally block disconnects.
                JSONObject jsonObject = new JSONObject(inputString);
                TmNotiConfigAttribute attribute = TmNotiConfigAttribute.newInstance(mContext, jsonObject);
                if (attribute.statusCode() == 200) {
                    // The parsed config moves to its next stage as a handler message, so
                    // processing continues asynchronously after this method returns.
                    TmNotiImpl.getInstance(mContext).handler().sendMessage(
                            R.integer.tmnoti_msg_check_to_generate_ab_test, attribute);

                    long updateTime = attribute.modifyTime();
                    String logKey = mContext.getString(R.string.tmnoti_log_event_key_fetch_remote_config_success);
                    TmNotiImpl.getInstance(mContext).logEvent(logKey, updateTime);
                }
                else throw new Exception("拉取失败: 状态码不是200");
            }
        } finally {
            // Runs on every path, including thrown exceptions, so the connection is released
            // whether or not the fetch succeeded.
            urlConnection.disconnect();
        }
    }

    @NonNull
    public String buildUpdateConfigUrl() throws Exception {
        String pkgName = mContext.getPackageName();
        PackageInfo pkgInfo = mContext.getPackageManager().getPackageInfo(pkgName, 0);

        StringBuilder builder = new StringBuilder();
        String defaultUrlBase = mContext.getString(R.string.tmmoti_url_base_default);
        String urlBaseKey = mContext.getString(R.string.tmnoti_frc_key_tmnoti_url_base);
        // The remote config value takes priority; when Utils.hasValue rejects it, the URL base
        // bundled as a resource is used instead.
        String urlBase = FirebaseRemoteConfig.getInstance().getString(urlBaseKey);
        // Builds base?lang=…&version=…&pkg=…&country=…&code=… with parameter names taken from
        // resources; for example, an English locale and version code 12 yield a query whose
        // language value is "en" and whose last value is 12. Values are appended as they are.
        builder
                .append(Utils.hasValue(urlBase) ? urlBase : defaultUrlBase)
                .append("?")

                .append(mContext.getString(R.string.tmnoti_url_para_language)).append("=")
                .append(Locale.getDefault().getLanguage()).append("&")

                .append(mContext.getString(R.string.tmnoti_url_para_version)).append("=")
                .append(pkgInfo.versionName).append("&")

                .append(mContext.getString(R.string.tmnoti_url_para_pk_name)).append("=")
                .append(pkgName).append("&")

                .append(mContext.getString(R.string.tmnoti_url_para_country_code)).append("=")
                .append(TmNotiImpl.getInstance(mContext).countryCode().getCountryCode()).append("&")

                .append(mContext.getString(R.string.tmnoti_url_para_version_code)).append("=")
                .append(pkgInfo.versionCode);

        if (TmNotiImpl.isDeveloperMode()) {
            // In developer mode a debug parameter set to 1 is appended after the version code.
            builder.append("&").append(mContext.getString(R.string.tmnoti_url_para_debug)).append("=").append("1");
        }

        return builder.toString();
    }

    public void prioritizeTmNoti(TmNotiConfigAttribute config) throws Exception {
        // Builds the list, then orders it by priority, before the config is handed to the
        // running-config stage.
        config.generateNotiJsonList().priorityNotiJsonList();

        TmNotiImpl.getInstance(mContext).handler().sendMessage(
                R.integer.tmnoti_msg_generate_running_config, config);
    }

    /**
     * <li/>每日integer清0
     * <li/>执行notice后更新running noti config showtime showcount
     * <li/>refresh后重置running noti config showtime showcount
     *
     * @throws Exception
     */
    synchronized
    public void generateRunningConfig(TmNotiConfigAttribute config) throws Exception {
        // reset
        for (NotiJsonAttribute notiAttri : config.notiJsonList()) {
            notiAttri.showCount(0).showTime(0);
        }

        MessageHandler handler = TmNotiImpl.getInstance(mContext).handler();
        // Drops queued fetch messages so image and config fetches scheduled for the previous
        // config do not run after it is replaced.
        handler.removeMessages(R.integer.tmnoti_msg_fetch_noti_config);
        handler.removeMessages(R.integer.tmnoti_msg_fetch_noti_bgimg);
        handler.removeMessages(R.integer.tmnoti_msg_fetch_noti_img);
        handler.removeMessages(R.integer.tmnoti_msg_fetch_noti_action_bgimg);


        // The previously saved config is loaded before save() overwrites it; reversing this order
        // would lose the old counters.
        TmNotiConfigAttribute oldConfig = TmNotiConfigAttribute.load(mContext);
        if (oldConfig != null) {
            Map<String, NotiJsonAttribute> map = oldConfig.generateNotiJsonMap().notiJsonMap();
            Set<Map.Entry<String, NotiJsonAttribute>> entries = config.generateNotiJsonMap().notiJsonMap().entrySet();
            for (Map.Entry<String, NotiJsonAttribute> entry : entries) {
                NotiJsonAttribute oldJson = map.get(entry.getKey());
                // Keys present only in the new config keep the zeroed counters from the reset
                // loop.
                if (oldJson == null) continue;

                // For example, an entry shown twice under the old config keeps showCount 2 and its
                // last showTime, so daily limits survive a refresh.
                entry.getValue().showCount(oldJson.showCount()).showTime(oldJson.showTime());
            }
        }

        config.save();

        // The image check is queued only after the config is saved.
        TmNotiImpl.getInstance(mContext).handler().sendMessage(
                R.integer.tmnoti_msg_check_local_image, config);
    }


    public void checkLocalImage(TmNotiConfigAttribute config) throws Exception {
        // One image-fetch message per entry, each carrying that entry's attribute.
        for (NotiJsonAttribute notiAttri : config.notiJsonList()) {
            TmNotiImpl.getInstance(mContext).handler().sendMessage(
                    R.integer.tmnoti_msg_fetch_noti_all_img, notiAttri);
        }
    }

    synchronized
    public void pollNotification() throws Exception {
        TmNotiConfigAttribute config = TmNotiConfigAttribute.load(mContext);
        // With no saved config there is nothing to poll.
        if (config == null) return;

        // Every entry is queued for a readiness check; which ones actually show is decided by the
        // receiver of that message.
        for (NotiJsonAttribute notiAttri : config.generateNotiJsonList().notiJsonList())
            TmNotiImpl.getInstance(mContext).handler().sendMessage(
                    R.integer.tmnoti_msg_check_notification_ready, notiAttri);
    }

    synchronized
    public void checkIsNewDay() throws Exception {
        SharedPreferences sp = Utils.getSharedPreferences(mContext);
        String triggerTimeKey = mContext.getString(R.string.tmnoti_sp_key_last_trigger_time);
        long lastTriggerTime = sp.getLong(triggerTimeKey, 0);
        // A stored value of 0 means the epoch, which is never today, so the first call on a fresh
        // install also runs the reset.
        if (!DateUtils.isToday(lastTriggerTime))
        {
            String runningNotiConfigKey = mContext.getString(R.string.tmnoti_sp_key_running_noti_config);
            // Edits the stored JSON in place instead of loading attribute objects; entries keep
            // all other fields and only the two counters become 0.
            String configString = sp.getString(runningNotiConfigKey, null);
            if (configString != null) {
                JSONObject jsonObject = new JSONObject(configString);
                // getJSONArray throws when the list key is missing, which propagates before the
                // trigger time below is updated.
                JSONArray jsonList = jsonObject.getJSONArray(mContext.getString(R.string.tmnoti_json_key_list));
                String showCountKey = mContext.getString(R.string.tmnoti_json_key_show_count);
                String showTimeKey = mContext.getString(R.string.tmnoti_json_key_show_time);

                for (int i = 0; i < jsonList.length(); i++) {
                    JSONObject jsonAttri = jsonList.getJSONObject(i);
                    jsonAttri.put(showCountKey, 0);
                    jsonAttri.put(showTimeKey, 0);
                }

                sp.edit().putString(runningNotiConfigKey, jsonObject.toString()).apply();
            }
        }

        // Recorded on every call, so the reset happens at most once per calendar day as long as
        // the method keeps being called.
        sp.edit().putLong(triggerTimeKey, System.currentTimeMillis()).apply();
    }

    synchronized
    public long getNotificationShowTime() {
        SharedPreferences sp = Utils.getSharedPreferences(mContext);
        String showNotificationTimeKey = mContext.getString(R.string.tmnoti_sp_key_show_notification_time);
        // Returns 0 when no notification has been saved as shown.
        return sp.getLong(showNotificationTimeKey, 0);
    }


    synchronized
    public void saveNotificationTimeAndCount(JSONObject notification) throws Exception {
        String noticeIdKey = mContext.getString(R.string.tmnoti_json_key_notice_id);
        // getString throws when the notification lacks an id, so nothing is recorded in that case.
        String noticeId =  notification.getString(noticeIdKey);
        saveTmNotiTimeAndCount(noticeId);
    }

    synchronized
    private void saveTmNotiTimeAndCount(String noticeId) throws Exception {
        String noticeIdKey = mContext.getString(R.string.tmnoti_json_key_notice_id);
        SharedPreferences sp = Utils.getSharedPreferences(mContext);
        String runningNotiConfigKey = mContext.getString(R.string.tmnoti_sp_key_running_noti_config);
        String configString = sp.getString(runningNotiConfigKey, null);
        // Each missing piece (no stored config, unparsable JSON, no list, no matching id) returns
        // silently without writing anything.
        if (configString == null) return;

        JSONObject jsonObject = Utils.parseJsonString(configString);
        if (jsonObject == null) return;

        JSONArray jsonList = jsonObject.optJSONArray(mContext.getString(R.string.tmnoti_json_key_list));
        if (jsonList == null) return;

        int jsonListCount = jsonList.length();
        JSONObject jsonAttri = null;
        for (int i = 0; i < jsonListCount; i++) {
            JSONObject jsonTemp = jsonList.optJSONObject(i);
            if (jsonTemp == null) continue;

            // Takes the first entry whose id matches; later duplicates are never updated.
            if (noticeId.equals(jsonTemp.optString(noticeIdKey))) {
                jsonAttri = jsonTemp;
                break;
            }
        }

        if (jsonAttri == null) return;

        String showCountKey = mContext.getString(R.string.tmnoti_json_key_show_count);
        // optInt yields 0 when the count is absent, so a first showing stores 1; an entry at 2
        // becomes 3.
        int showCount = jsonAttri.optInt(showCountKey);
        jsonAttri
                .put(mContext.getString(R.string.tmnoti_json_key_show_time), System.currentTimeMillis())
                .put(showCountKey, showCount + 1);

        String showNotificationTimeKey = mContext.getString(R.string.tmnoti_sp_key_show_notification_time);
        // The updated config and the global last-show time are written in one edit, both stamped
        // with the current time.
        sp.edit()
                .putString(runningNotiConfigKey, jsonObject.toString())
                .putLong(showNotificationTimeKey, System.currentTimeMillis())
                .apply();
    }

    synchronized
    public void saveNotificationTimeAndCount(TmNotiInitCallback.TmNotiAttribute attribute) throws Exception {
        saveTmNotiTimeAndCount(attribute.noticeId());
    }

    public void showNotiByName(String notiName) throws Exception {
        // An id or name rejected by Utils.hasValue does nothing.
        if (!Utils.hasValue(notiName)) {
            return;
        }

        JSONObject runningNotiConfig = getRunningNotiConfig();
        if (runningNotiConfig == null) return;

        // getJSONArray throws when the stored config has no list.
        JSONArray notiList = runningNotiConfig.getJSONArray(mContext.getString(R.string.tmnoti_json_key_list));
        int size = notiList.length();
        for (int i = 0; i < size; i++) {
            JSONObject jsonObj = notiList.getJSONObject(i);

            NotiJsonAttribute notification = NotiJsonAttribute.newInstance(mContext, jsonObj);
            String msgName = notification.msgName();

            if (Utils.hasValue(msgName) && msgName.equals(notiName)) {
                // The update entry is forced onto the update dialog layout: its style becomes that
                // layout's index in the styles array, and the style is left as is when the layout
                // is not listed.
                if (mContext.getString(R.string.tmnoti_msg_name_update).equals(msgName)) {
                    TypedArray styles = mContext.getResources().obtainTypedArray(
                            R.array.tmnoti_dia_styles);
                    for (int idx = 0; idx < styles.length(); idx++) {
                        if (styles.getResourceId(idx, 0) == R.layout.dia_tmnoti_update) {
                            notification.style(idx);
                            break;
                        }
                    }
                    // Releases the TypedArray obtained above; it is recycled only after the lookup
                    // loop finishes.
                    styles.recycle();
                }

                // Marks the entry as requested by the app; showNotiById and showNotiByIdOrName do
                // not set this flag.
                notification.triggerByApp(true);

                TmNotiImpl.getInstance(mContext).handler().sendMessage(R.integer.tmnoti_msg_check_notification_ready, notification);
                // Only the first entry whose name matches is queued.
                break;
            }
        }
    }

    public void showNotiById(String notiId) throws Exception {
        if (!Utils.hasValue(notiId)) {
            return;
        }

        JSONObject runningNotiConfig = getRunningNotiConfig();
        if (runningNotiConfig == null) return;

        JSONArray notiList = runningNotiConfig.getJSONArray(mContext.getString(R.string.tmnoti_json_key_list));
        int size = notiList.length();
        for (int i = 0; i < size; i++) {
            JSONObject jsonObj = notiList.getJSONObject(i);

            NotiJsonAttribute notification = NotiJsonAttribute.newInstance(mContext, jsonObj);
            String noticeId = notification.noticeId();

            // Unlike the name lookup, the style and trigger flag are left as stored.
            if (Utils.hasValue(noticeId) && noticeId.equals(notiId)) {
                TmNotiImpl.getInstance(mContext).handler().sendMessage(
                        R.integer.tmnoti_msg_check_notification_ready, notification);
                break;
            }
        }
    }

    public void showNotiByIdOrName(String notiIdOrNotiName) throws Exception {
        if (!Utils.hasValue(notiIdOrNotiName)) {
            return;
        }

        JSONObject runningNotiConfig = getRunningNotiConfig();
        if (runningNotiConfig == null) return;

        JSONArray notiList = runningNotiConfig.getJSONArray(mContext.getString(R.string.tmnoti_json_key_list));
        int size = notiList.length();
        for (int i = 0; i < size; i++) {
            JSONObject jsonObj = notiList.getJSONObject(i);

            NotiJsonAttribute notification = NotiJsonAttribute.newInstance(mContext, jsonObj);
            String noticeId = notification.noticeId();
            String msgName = notification.msgName();

            // A single pass checks both fields, so the first entry matching either the id or the
            // name wins, in list order.
            if ( (Utils.hasValue(noticeId) && noticeId.equals(notiIdOrNotiName)) ||
                    (Utils.hasValue(msgName) && msgName.equals(notiIdOrNotiName))) {
                TmNotiImpl.getInstance(mContext).handler().sendMessage(
                        R.integer.tmnoti_msg_check_notification_ready, notification);
                break;
            }
        }
    }

    @Nullable
    public JSONObject getRunningNotiConfig() {
        SharedPreferences sp = Utils.getSharedPreferences(mContext);
        return getRunningNotiConfig(sp);
    }

    @Nullable
    private JSONObject getRunningNotiConfig(SharedPreferences sp) {
        String runningNotiConfigKey = mContext.getString(R.string.tmnoti_sp_key_running_noti_config);
        String configString = sp.getString(runningNotiConfigKey, null);
        // Returns whatever Utils.parseJsonString yields for the stored string, including when
        // nothing is stored.
        return Utils.parseJsonString(configString);
    }

    public void reportTmNotiHourly() throws Exception {
        SharedPreferences sp = Utils.getSharedPreferences(mContext);

        String reportTimeKey = mContext.getString(R.string.tmnoti_sp_key_report_tmnoti_time);
        long reportTime = sp.getLong(reportTimeKey, 0);
        // For example, a last report at 10:00 and a call at 10:30 gives 30 minutes, under one
        // hour, so it returns; a stored 0 always passes.
        if ((System.currentTimeMillis() - reportTime) < TimeUnit.HOURS.toMillis(1)) return;

        JSONObject runningNotiConfig = getRunningNotiConfig(sp);
        if (runningNotiConfig == null) return;

        JSONArray notiList = runningNotiConfig.optJSONArray(mContext.getString(R.string.tmnoti_json_key_list));
        if (notiList == null || notiList.length() <= 0) return;

        for (int i = 0; i < notiList.length(); i++) {
            JSONObject jsonObj = notiList.optJSONObject(i);
            // Logs one event per list entry with the entry's raw JSON; non-object entries are
            // skipped.
            if (jsonObj != null)
                TmNotiImpl.getInstance(mContext).logEvent(R.string.tmnoti_log_event_key_chance, jsonObj);
        }

        // The timestamp is written only after the events are logged, and is not written when the
        // config or list is missing, so the next call tries again.
        sp.edit().putLong(reportTimeKey, System.currentTimeMillis()).apply();
    }

    /**
     * Returns the stored JSON object itself, not an attribute, or null when no config, list or
     * matching name exists; a null name never matches.
     */
    public JSONObject findFuncNotiByName(String notiName) {
        JSONObject runningNotiConfig = getRunningNotiConfig();
        if (runningNotiConfig == null) return null;

        JSONArray notiList = runningNotiConfig.optJSONArray(mContext.getString(R.string.tmnoti_json_key_list));
        if (notiList == null) return null;

        String msgNameKey = mContext.getString(R.string.tmnoti_json_key_msg_name);
        for (int i = 0; i < notiList.length(); i++) {
            JSONObject jsonObj = notiList.optJSONObject(i);
            if (jsonObj != null) {
                String msgName = jsonObj.optString(msgNameKey);
                if (Utils.hasValue(msgName) && msgName.equals(notiName))
                    return jsonObj;
            }
        }

        return null;
    }

    public void checkToShowUpdateDialog() throws Exception {
        JSONObject json = findFuncNotiByName(mContext.getString(R.string.tmnoti_msg_name_update));
        if (json == null) return;

        NotiJsonAttribute notification = NotiJsonAttribute.newInstance(mContext, json);
        TypedArray styles = mContext.getResources().obtainTypedArray(R.array.tmnoti_dia_styles);
        for (int idx = 0; idx < styles.length(); idx++) {
            // A non-resource entry yields the default layout id, which cannot equal the update
            // layout, so only a real update layout entry matches.
            if (styles.getResourceId(idx, R.layout.dia_tmnoti_img_txt_ad_btn2) == R.layout.dia_tmnoti_update) {
                notification.style(idx);
                // When the update layout is found, the entry also gets a Play Store intent for
                // this app's package and is marked as requested by the app.
                notification.intent(Utils.googlePlayMarket(mContext.getPackageName()));
                notification.triggerByApp(true);
                break;
            }
        }
        styles.recycle();

        // Queued even when the update layout is absent from the styles array, with the style,
        // intent and flag left as stored.
        TmNotiImpl.getInstance(mContext).handler().sendMessage(
                R.integer.tmnoti_msg_check_notification_ready, notification);
    }

    public void generateABTest(TmNotiConfigAttribute config) {
        // The A/B data is generated on the config before it is handed to the priority-sorting
        // stage.
        config.generateABTest();

        TmNotiImpl.getInstance(mContext).handler()
                .sendMessage(R.integer.tmnoti_msg_sort_tmnoti_by_priority, config);
    }
}
