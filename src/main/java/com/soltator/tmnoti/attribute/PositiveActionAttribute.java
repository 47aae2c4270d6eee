/*
 * Exposes the positive action button's text, colours, size, background image, radius and stroke,
 * reading the action_2 keys from the same JSON object that holds the whole notification. Colour
 * getters pass through Utils.normalizeColor and Color.parseColor, and img and imgFile return null
 * because this button has no foreground image key.
 */
package com.soltator.tmnoti.attribute;

import android.content.Context;
import android.graphics.Color;

import com.soltator.tmnoti.R;
import com.soltator.tmnoti.Utils;

import java.io.File;

import org.json.JSONObject;

public class PositiveActionAttribute extends BaseAttribute implements ActionButtonAttribute {

    private PositiveActionAttribute(Context context, JSONObject json) {
        super(context, json);
    }

    @Override
    public String text() {
        return optString(R.string.tmnoti_json_key_action_2);
    }

    @Override
    public String textColor() {
        return optString(R.string.tmnoti_json_key_action_2_text_color);
    }

    @Override
    public int textColorInt() {
        // Color.parseColor throws IllegalArgumentException on an unparseable string, so an absent
        // or malformed text colour fails here rather than giving a default.
        String textColor = textColor();
        textColor = Utils.normalizeColor(textColor);
        return Color.parseColor(textColor);
    }

    @Override
    public float textSize() {
        return optFloat(R.string.tmnoti_json_key_action_2_text_size);
    }

    @Override
    public String bgColor() {
        return optString(R.string.tmnoti_json_key_action_2_bg_color);
    }

    @Override
    public int bgColorInt() {
        String bgColor = bgColor();
        bgColor = Utils.normalizeColor(bgColor);
        return Color.parseColor(bgColor);
    }

    @Override
    public String img() {
        return null;
    }

    @Override
    public File imgFile() {
        return null;
    }

    @Override
    public String bgImg() {
        return optString(R.string.tmnoti_json_key_action_2_bg_img);
    }

    @Override
    public File bgImgFile() {
        return urlToFile(bgImg());
    }

    @Override
    public float bgRadius() {
        return optFloat(R.string.tmnoti_json_key_action_2_bg_radius);
    }

    @Override
    public float bgStrokeWidth() {
        return optFloat(R.string.tmnoti_json_key_action_2_bg_stroke_width);
    }

    @Override
    public String bgStrokeColor() {
        return optString(R.string.tmnoti_json_key_action_2_bg_stroke_color);
    }

    @Override
    public int bgStrokeColorInt() {
        String color = bgStrokeColor();
        color = Utils.normalizeColor(color);
        return Color.parseColor(color);
    }

    public static PositiveActionAttribute newInstance(Context context, JSONObject json) {
        // Returns null when the action_2 key is absent, so a notification without positive-button
        // text gets no button and callers must check for null.
        PositiveActionAttribute attribute = null;
        String positiveAction = json.optString(context.getString(R.string.tmnoti_json_key_action_2), null);
        if (positiveAction != null) {
            attribute = new PositiveActionAttribute(context, json);
        }
        return attribute;
    }
}
