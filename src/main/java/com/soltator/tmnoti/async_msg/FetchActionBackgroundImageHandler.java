/*
 * Downloads one action's background image from a notification's JSON into the image folder;
 * exceptions go to the base class's delayed retry.
 */
package com.soltator.tmnoti.async_msg;

import android.content.Context;
import android.os.Message;

import com.soltator.tmnoti.R;
import com.soltator.tmnoti.Utils;
import com.soltator.tmnoti.attribute.NotiJsonAttribute;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchActionBackgroundImageHandler extends AbstractResendMessageHandler {
    public FetchActionBackgroundImageHandler(Context context, Message msg) {
        super(context, msg);
    }

    @Override
    void runCommand(Context context, Message message) throws Exception {
        // message.obj may be either a NotiJsonAttribute or the raw JSONObject, and both lead to
        // the same JSON.
        JSONObject json = null;
        if (message.obj instanceof NotiJsonAttribute) {
            json = ((NotiJsonAttribute) message.obj).json();
        } else if (message.obj instanceof JSONObject) {
            json = (JSONObject) message.obj;
        }
        JSONArray actions = json.getJSONArray(context.getString(R.string.tmnoti_json_key_actions));
        // arg1 indexes the actions array, e.g. arg1 = 1 picks the second action; a missing array,
        // index or bgImg key throws JSONException.
        JSONObject action = actions.getJSONObject(message.arg1);
        String bgImg = action.getString(context.getString(R.string.tmnoti_json_key_bgimg));
        if (bgImg.toLowerCase().startsWith("http")) {
            Utils.debug(this, "获取action bgImg: " + bgImg);
            Utils.fetchAndSaveFile(Utils.getTmNotiImgFolder(context), bgImg);
            Utils.debug(this, "获取action bgImg成功: " + bgImg);
        }
    }
}
