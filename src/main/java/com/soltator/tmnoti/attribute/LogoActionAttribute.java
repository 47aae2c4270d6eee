/*
 * Adapts a notification's logo image to the action-button interface: only the image getters read
 * the JSON, and every text, color and background getter returns null or 0. Instances come only
 * from newInstance, which requires the image key.
 */
package com.soltator.tmnoti.attribute;

import android.content.Context;

import com.soltator.tmnoti.R;

import java.io.File;

import org.json.JSONObject;

public class LogoActionAttribute extends BaseAttribute implements ActionButtonAttribute {
    private LogoActionAttribute(Context context, JSONObject json) {
        super(context, json);
    }

    @Override
    public String text() {
        return null;
    }

    @Override
    public String textColor() {
        return null;
    }

    /**
     * As a color int, 0 is fully transparent black.
     */
    @Override
    public int textColorInt() {
        return 0;
    }

    @Override
    public float textSize() {
        return 0;
    }

    @Override
    public String bgColor() {
        return null;
    }

    @Override
    public int bgColorInt() {
        return 0;
    }

    @Override
    public String bgImg() {
        return null;
    }

    @Override
    public File bgImgFile() {
        return null;
    }

    @Override
    public float bgRadius() {
        return 0;
    }

    @Override
    public float bgStrokeWidth() {
        return 0;
    }

    @Override
    public String bgStrokeColor() {
        return null;
    }

    @Override
    public int bgStrokeColorInt() {
        return 0;
    }

    @Override
    public String img() {
        return optString(R.string.tmnoti_json_key_action_3_img);
    }

    /**
     * Gives the local file for the image URL, or null when img() is not an http or https URL.
     */
    @Override
    public File imgFile() {
        return urlToFile(img());
    }

    /**
     * Returns null unless the image key read by img() is present.
     */
    public static LogoActionAttribute newInstance(Context context, JSONObject json) {
        if (json.optString(context.getString(R.string.tmnoti_json_key_action_3_img), null) == null) {
            return null;
        }
        return new LogoActionAttribute(context, json);
    }
}
