/*
 * Wraps a JSONObject with a Context and reads or writes its fields using string resource IDs as
 * keys, so JSON key names come from resources. Subclasses build typed getters on these helpers,
 * and json() exposes the same live object that modifyAttribute changes.
 */
package com.soltator.tmnoti.attribute;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.IntegerRes;
import android.support.annotation.StringRes;

import com.soltator.tmnoti.Utils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAttribute {
    private Context mContext;
    private JSONObject mJson;

    protected BaseAttribute(Context context, JSONObject json) {
        mContext = context;
        mJson = json;
    }

    protected Context context() {
        return mContext;
    }

    public JSONObject json() {
        return mJson;
    }

    /**
     * Returns null when the key is absent, not an empty string.
     */
    protected String optString(@StringRes int key) {
        return mJson.optString(getResourceString(key), null);
    }

    protected int optInt(@StringRes int key) {
        return mJson.optInt(getResourceString(key));
    }

    /**
     * Falls back to the integer resource defResId when the key is missing or not a number.
     */
    protected int optInt(@StringRes int key, @IntegerRes int defResId) {
        return mJson.optInt(getResourceString(key), resources().getInteger(defResId));
    }

    protected Resources resources() {
        return mContext.getResources();
    }

    protected long optLong(@StringRes int key) {
        return mJson.optLong(getResourceString(key));
    }

    /**
     * optDouble yields NaN for a missing key, so the result is Float.NaN, not 0.
     */
    protected float optFloat(@StringRes int key) {
        return (float) mJson.optDouble(getResourceString(key));
    }

    protected JSONArray optJSONArray(@StringRes int key) {
        return mJson.optJSONArray(getResourceString(key));
    }

    protected JSONObject optJSONObject(@StringRes int key) {
        return mJson.optJSONObject(getResourceString(key));
    }

    protected String getResourceString(@StringRes int key) {
        return mContext.getString(key);
    }

    /**
     * putOpt ignores a null value, so passing null leaves any existing entry in place; JSON errors
     * are printed and dropped.
     */
    protected void modifyAttribute(@StringRes int key, Object object) {
        try {
            mJson.putOpt(getResourceString(key), object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only http or https URLs, matched case-insensitively, map to a local file; null or other
     * strings give null.
     */
    protected File urlToFile(String url) {
        if (url != null && url.toLowerCase().startsWith("http")) {
            return Utils.convertImageUrlToLocalFile(Utils.getTmNotiImgFolder(mContext), url);
        }
        return null;
    }

    public String toJsonString() {
        return mJson.toString();
    }
}
