/*
 * Negative-action image button: its only addition to the image action base is a wrapper, an
 * OnNegativeActionClickListener built from this view and the caller's listener. It also declares
 * the close-listener interface.
 */
package com.soltator.tmnoti.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import com.soltator.tmnoti.listener.OnActionClickListener;
import com.soltator.tmnoti.listener.OnFunctionalTmNotiCloseListener;
import com.soltator.tmnoti.listener.OnNegativeActionClickListener;

public class TmNotiNegativeActionImageButton extends TmNotiActionImageButton
        implements OnFunctionalTmNotiCloseListener {
    public TmNotiNegativeActionImageButton(Context context) {
        super(context);
    }

    public TmNotiNegativeActionImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TmNotiNegativeActionImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected OnActionClickListener newActionClickListener(@NonNull OnClickListener listener) {
        // The wrapper receives this button and the raw listener.
        return new OnNegativeActionClickListener(this, listener);
    }
}
