/*
 * Exposes the negative button's text, colors, size, background image and stroke from the
 * notification JSON through the action-button interface; the button getters read action_1 keys,
 * while img and imgFile always return null, and newInstance returns null when the text key is
 * absent.
 */
package com.soltator.tmnoti.attribute;

import android.content.Context;
import android.graphics.Color;

import com.soltator.tmnoti.R;
import com.soltator.tmnoti.Utils;

import java.io.File;

import org.json.JSONObject;

public class NegativeActionAttribute extends BaseAttribute implements ActionButtonAttribute{
    private NegativeActionAttribute(Context context, JSONObject json) {
        super(context, json);
    }

    @Override
    public String text() {
        return optString(R.string.tmnoti_json_key_action_1);
    }

    @Override
    public String textColor() {
        return optString(R.string.tmnoti_json_key_action_1_text_color);
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, so callers
     * get an exception rather than a default color.
     */
    @Override
    public int textColorInt() {
        return Color.parseColor(Utils.normalizeColor(textColor()));
    }

    @Override
    public float textSize() {
        // A missing size reads as Float.NaN, as do the radius and stroke width below.
        return optFloat(R.string.tmnoti_json_key_action_1_text_size);
    }

    @Override
    public String bgColor() {
        return optString(R.string.tmnoti_json_key_action_1_bg_color);
    }

    @Override
    public int bgColorInt() {
        return Color.parseColor(Utils.normalizeColor(bgColor()));
    }

    @Override
    public String bgImg() {
        return optString(R.string.tmnoti_json_key_action_1_bg_img);
    }

    @Override
    public File bgImgFile() {
        // Null unless bgImg is an http or https URL.
        return urlToFile(bgImg());
    }

    @Override
    public float bgRadius() {
        return optFloat(R.string.tmnoti_json_key_action_1_bg_radius);
    }

    @Override
    public float bgStrokeWidth() {
        return optFloat(R.string.tmnoti_json_key_action_1_bg_stroke_width);
    }

    @Override
    public String bgStrokeColor() {
        return optString(R.string.tmnoti_json_key_action_1_bg_stroke_color);
    }

    @Override
    public int bgStrokeColorInt() {
        return Color.parseColor(Utils.normalizeColor(bgStrokeColor()));
    }

    @Override
    public String img() {
        return null;
    }

    @Override
    public File imgFile() {
        return null;
    }

    public static NegativeActionAttribute newInstance(Context context, JSONObject json) {
        // The text key decides existence: JSON without it yields null, so callers must check the
        // result.
        if (json.optString(context.getString(R.string.tmnoti_json_key_action_1), null) == null) {
            return null;
        }
        return new NegativeActionAttribute(context, json);
    }
}
