/*
 * Downloads the negative button's background image, read through the NotiJsonAttribute in
 * message.obj, into the image folder; URLs that fail validation are skipped, and any exception
 * goes to the base class, which reposts the message later.
 */
package com.soltator.tmnoti.async_msg;

import android.content.Context;
import android.os.Message;

import com.soltator.tmnoti.Utils;
import com.soltator.tmnoti.attribute.NotiJsonAttribute;

public class FetchNegativeButtonBgImgHandler extends AbstractResendMessageHandler {
    public FetchNegativeButtonBgImgHandler(Context context, Message msg) {
        super(context, msg);
    }

    @Override
    void runCommand(Context context, Message message) throws Exception {
        String url = ((NotiJsonAttribute) message.obj).negativeButton().bgImg();
        if (Utils.isValidatedUrl(url)) {
            Utils.debug(this, "获取negative button bgimg: " + url);
            Utils.fetchAndSaveFile(Utils.getTmNotiImgFolder(context), url);
            Utils.debug(this, "获取negative button bgimg成功: " + url);
        }
    }
}
