/*
 * On each permitted click, passes the message name to the shared TmNotiImpl's logClose, before the
 * wrapped listener runs.
 */
package com.soltator.tmnoti.listener;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.soltator.tmnoti.TmNotiImpl;

public class OnNegativeActionClickListener extends OnActionClickListener {

    public OnNegativeActionClickListener(@NonNull String msgName, @NonNull View.OnClickListener listener) {
        super(msgName, listener);
    }

    public OnNegativeActionClickListener(@NonNull OnFunctionalTmnotiActionListener listener, @NonNull View.OnClickListener clickListener) {
        super(listener, clickListener);
    }

    @Override
    protected void click(Context context) {
        // msgName() comes from the functional listener when one was given, and otherwise from the
        // constructor string.
        TmNotiImpl.getInstance(context).functional().logClose(msgName());
    }
}
