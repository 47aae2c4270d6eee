/*
 * Holds the whole notification configuration: a root JSON object whose list key carries one object
 * per notification entry. generateNotiJsonList and generateNotiJsonMap each wrap the entries in
 * NotiJsonAttribute once and cache the result, priorityNotiJsonList reorders the cached list, and
 * save writes that list back into the root before storing it in SharedPreferences, from which load
 * rebuilds an instance. generateABTest rewrites the list so each group keeps at most one randomly
 * chosen entry; since the caches are built once and never refreshed, it has to run before the
 * generate methods for its result to show.
 */
package com.soltator.tmnoti.attribute;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.Pair;

import com.soltator.tmnoti.R;
import com.soltator.tmnoti.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TmNotiConfigAttribute extends BaseAttribute {
    /**
     * Built lazily and never rebuilt; null until generateNotiJsonList runs, and save depends on it
     * being set.
     */
    private List<NotiJsonAttribute> mNotiJsonList;
    private Map<String, NotiJsonAttribute> mNotiJsonMap;

    private TmNotiConfigAttribute(Context context, JSONObject json) {
        super(context, json);
    }

    public long modifyTime() {
        return optLong(R.string.tmnoti_json_key_modify_time);
    }

    public int statusCode() {
        return optInt(R.string.tmnoti_json_key_status_code);
    }

    private JSONArray list() {
        return optJSONArray(R.string.tmnoti_json_key_list);
    }

    private TmNotiConfigAttribute list(JSONArray notiJsonArray) throws JSONException {
        final String key = getResourceString(R.string.tmnoti_json_key_list);
        json().put(key, notiJsonArray);
        return this;
    }

    /**
     * Reads from the app's SharedPreferences through Utils, not from the JSON, using the resource
     * string as the preference key.
     */
    protected String getString(@StringRes int keyId, String defaultValue) {
        String key = getResourceString(keyId);
        return Utils.getSharedPreferences(context()).getString(key, defaultValue);
    }

    protected int getInt(@StringRes int keyId, int defaultValue) {
        String key = getResourceString(keyId);
        return Utils.getSharedPreferences(context()).getInt(key, defaultValue);
    }

    protected long getLong(@StringRes int keyId, long defaultValue) {
        String key = getResourceString(keyId);
        return Utils.getSharedPreferences(context()).getLong(key, defaultValue);
    }

    // region NotiJson
    public synchronized TmNotiConfigAttribute generateNotiJsonList() {
        if (mNotiJsonList == null) {
            // Expects the list key to hold an array. Elements that are not objects are skipped, so
            // the list can be shorter than the array.
            JSONArray notiJsonArray = list();
            int notiJsonCount = notiJsonArray.length();
            mNotiJsonList = new ArrayList<>(notiJsonCount);
            for (int i = 0; i < notiJsonCount; i++) {
                JSONObject json = notiJsonArray.optJSONObject(i);
                if (json != null) {
                    NotiJsonAttribute notiJsonAttribute = NotiJsonAttribute.newInstance(context(), json);
                    mNotiJsonList.add(notiJsonAttribute);
                }
            }
        }
        return this;
    }

    public List<NotiJsonAttribute> notiJsonList() {
        return mNotiJsonList;
    }

    public TmNotiConfigAttribute priorityNotiJsonList() {
        if (mNotiJsonList != null) {
            Collections.sort(mNotiJsonList, new Comparator<NotiJsonAttribute>() {
                @Override
                public int compare(NotiJsonAttribute lNotiJson, NotiJsonAttribute rNotiJson) {
                    // Sorts by descending priority: priorities 1, 5, 3 become 5, 3, 1;
                    // Collections.sort is stable, so equal priorities keep their array order.
                    return rNotiJson.priority() - lNotiJson.priority();
                }
            });
        }
        return this;
    }

    private TmNotiConfigAttribute list(List<NotiJsonAttribute> notiJsonList) throws JSONException {
        JSONArray notiJsonArray = new JSONArray();
        for (NotiJsonAttribute notiJsonAttribute : notiJsonList) {
            // Appending at index length keeps the current list order, so save stores the sorted
            // order.
            notiJsonArray.put(notiJsonArray.length(), notiJsonAttribute.json());
        }
        return list(notiJsonArray);
    }

    public synchronized TmNotiConfigAttribute generateNotiJsonMap() {
        if (mNotiJsonMap == null) {
            JSONArray notiJsonArray = list();
            int notiJsonCount = notiJsonArray.length();
            mNotiJsonMap = new HashMap<>(notiJsonCount);
            for (int i = 0; i < notiJsonCount; i++) {
                JSONObject json = notiJsonArray.optJSONObject(i);
                if (json != null) {
                    NotiJsonAttribute notiJsonAttribute = NotiJsonAttribute.newInstance(context(), json);
                    // Entries without a notice id are left out, and when two share an id the later
                    // one in the array replaces the earlier.
                    if (Utils.hasValue(notiJsonAttribute.noticeId())) {
                        mNotiJsonMap.put(notiJsonAttribute.noticeId(), notiJsonAttribute);
                    }
                }
            }
        }
        return this;
    }

    public Map<String, NotiJsonAttribute> notiJsonMap() {
        return mNotiJsonMap;
    }
    // endregion NotiJson

    public TmNotiConfigAttribute save() throws JSONException {
        // Copies the cached list into the root JSON first, so the priority order and setters
        // applied to list entries are stored; apply writes asynchronously.
        list(mNotiJsonList);
        Utils.getSharedPreferences(context()).edit()
                .putLong(getResourceString(R.string.tmnoti_sp_key_noti_cfg_update_time), modifyTime())
                .putString(getResourceString(R.string.tmnoti_sp_key_running_noti_config), toJsonString())
                .apply();
        return this;
    }

    public static TmNotiConfigAttribute newInstance(Context context, JSONObject root) {
        return new TmNotiConfigAttribute(context, root);
    }

    public static TmNotiConfigAttribute load(Context context) {
        // get running Noti Config json String from SP
        String keySPRunningNotiCfg = context.getString(R.string.tmnoti_sp_key_running_noti_config);
        String notiConfigJsonString = Utils.getSharedPreferences(context).getString(keySPRunningNotiCfg, null);

        JSONObject root = Utils.parseJsonString(notiConfigJsonString);
        // A null result here means no usable stored configuration, and callers must handle it.
        if (root == null) {
            return null;
        }
        return newInstance(context, root);
    }

    // region ABTesting
    public void generateABTest() {
        Pair<JSONArray, Map<String, List<JSONObject>>> allguide = groupTmNotiConfig();
        // Entries without a group id are kept as they are, each group adds its pick from
        // selectTmNotiRandomly, and the rebuilt array replaces the list key.
        List<JSONObject> selectedGroup = selectTmNotiRandomly(allguide.second);

        JSONArray notiList = allguide.first;
        for (JSONObject json : selectedGroup) {
            notiList.put(json);
        }

        modifyAttribute(R.string.tmnoti_json_key_list, notiList);
    }

    public Pair<JSONArray, Map<String, List<JSONObject>>> groupTmNotiConfig() {
        JSONArray notiGuides = list();

        JSONArray allguide = new JSONArray();
        Map<String, List<JSONObject>> guideGroup = new HashMap<>();

        for (int i = 0, guideCount = notiGuides.length(); i < guideCount; i++) {
            JSONObject jsonGuide = notiGuides.optJSONObject(i);
            // Non-object entries are dropped; the ungrouped array and each group keep the original
            // array order.
            if (jsonGuide != null) {
                String groupId = jsonGuide.optString(getResourceString(R.string.tmnoti_json_key_group_id));
                // json without groupId
                if (!Utils.hasValue(groupId)) {
                    allguide.put(jsonGuide);
                } else {
                    // add jsonGuide into respective group
                    List<JSONObject> groupGuides = guideGroup.get(groupId);
                    if (groupGuides == null) {
                        groupGuides = new ArrayList<>();
                        guideGroup.put(groupId, groupGuides);
                    }
                    groupGuides.add(jsonGuide);
                }
            }
        }

        return Pair.create(allguide, guideGroup);
    }

    public List<JSONObject> selectTmNotiRandomly(Map<String, List<JSONObject>> groups) {
        List<JSONObject> selectedGuide = new ArrayList<>(groups.size());
        // One draw from 0 to 99 is shared by all groups. Within a group the ratios are summed in
        // array order and the first entry whose running total exceeds the draw wins: ratios 30 and
        // 70 with draw 45 give 30, then 100, so the second entry. If a group's ratios total no
        // more than the draw, for example 20 and 20 with 50, that group adds nothing.
        int random = new Random().nextInt(100);

        // Groups come from a HashMap, so their order in the result is unspecified.
        for (List<JSONObject> groupGuides : groups.values()) {
            int cumulativeRatio = 0;
            for (JSONObject groupGuide : groupGuides) {
                cumulativeRatio += groupGuide.optInt(getResourceString(R.string.tmnoti_json_key_group_ratio));
                if (cumulativeRatio > random) {
                    selectedGuide.add(groupGuide);
                    break;
                }
            }
        }
        return selectedGuide;
    }
    // endregion ABTesting

}
