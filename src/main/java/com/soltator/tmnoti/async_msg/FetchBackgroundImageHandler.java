/*
 * Downloads the notification's background image from its bgImg URL into the image folder;
 * message.obj must be a NotiJsonAttribute, and any exception goes to the base class's delayed
 * retry.
 */
package com.soltator.tmnoti.async_msg;

import android.content.Context;
import android.os.Message;

import com.soltator.tmnoti.Utils;
import com.soltator.tmnoti.attribute.NotiJsonAttribute;

public class FetchBackgroundImageHandler extends AbstractResendMessageHandler {
    public FetchBackgroundImageHandler(Context context, Message msg) {
        super(context, msg);
    }

    @Override
    void runCommand(Context context, Message message) throws Exception {
        String url = ((NotiJsonAttribute) message.obj).bgImg();
        // Values that fail the URL check are skipped without error.
        if (Utils.isValidatedUrl(url)) {
            Utils.debug(this, "获取bgImg: " + url);
            Utils.fetchAndSaveFile(Utils.getTmNotiImgFolder(context), url);
            Utils.debug(this, "获取bgImg成功: " + url);
        }
    }
}
