/*
 * Triggers the country-code lookup by IP address; if it throws, the base class reports it and
 * reposts the message to retry later.
 */
package com.soltator.tmnoti.async_msg;

import android.content.Context;
import android.os.Message;

import com.soltator.tmnoti.TmNotiImpl;

public class FetchCountryCodeByIpHandler extends AbstractResendMessageHandler {
    public FetchCountryCodeByIpHandler(Context context, Message msg) {
        super(context, msg);
    }

    @Override
    void runCommand(Context context, Message message) throws Exception {
        TmNotiImpl.getInstance(context).countryCode().fetchCountryCodeByIp();
    }
}
