/*
 * Negative-action button whose click wrapper is an OnNegativeActionClickListener built from this
 * view and the caller's listener. It adds nothing else to the text action base; it only declares
 * the close-listener interface.
 */
package com.soltator.tmnoti.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import com.soltator.tmnoti.listener.OnActionClickListener;
import com.soltator.tmnoti.listener.OnFunctionalTmNotiCloseListener;
import com.soltator.tmnoti.listener.OnNegativeActionClickListener;

public class TmNotiNegativeActionButton extends TmNotiActionButton
        implements OnFunctionalTmNotiCloseListener {
    public TmNotiNegativeActionButton(Context context) {
        super(context);
    }

    public TmNotiNegativeActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TmNotiNegativeActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected OnActionClickListener newActionClickListener(@NonNull OnClickListener listener) {
        // This button is passed as the first argument, and the caller's listener is passed with
        // it.
        return new OnNegativeActionClickListener(this, listener);
    }
}
