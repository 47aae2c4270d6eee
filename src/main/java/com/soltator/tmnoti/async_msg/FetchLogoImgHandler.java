/*
 * Downloads the logo's image URL, read through the NotiJsonAttribute in message.obj, into the
 * image folder; invalid URLs are skipped and exceptions go to the base class's delayed retry.
 */
package com.soltator.tmnoti.async_msg;

import android.content.Context;
import android.os.Message;

import com.soltator.tmnoti.Utils;
import com.soltator.tmnoti.attribute.NotiJsonAttribute;

public class FetchLogoImgHandler extends AbstractResendMessageHandler {
    public FetchLogoImgHandler(Context context, Message msg) {
        super(context, msg);
    }

    @Override
    void runCommand(Context context, Message message) throws Exception {
        String url = ((NotiJsonAttribute) message.obj).logo().img();
        if (Utils.isValidatedUrl(url)) {
            Utils.debug(this, "获取logo img: " + url);
            Utils.fetchAndSaveFile(Utils.getTmNotiImgFolder(context), url);
            Utils.debug(this, "获取logo img成功: " + url);
        }
    }
}
