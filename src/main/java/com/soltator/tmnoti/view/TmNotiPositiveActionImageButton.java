/*
 * Image variant of the positive-action button. It logs a show once per message name, on attach
 * under an Activity context or after a successful name change. The log is skipped if any ancestor
 * implements OnFunctionalTmNotiShowListener.
 */
package com.soltator.tmnoti.view;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewParent;

import com.soltator.tmnoti.TmNotiImpl;
import com.soltator.tmnoti.listener.OnActionClickListener;
import com.soltator.tmnoti.listener.OnFunctionalTmNotiEnterListener;
import com.soltator.tmnoti.listener.OnFunctionalTmNotiShowListener;
import com.soltator.tmnoti.listener.OnPositiveActionClickListener;

public class TmNotiPositiveActionImageButton extends TmNotiActionImageButton
        implements OnFunctionalTmNotiShowListener, OnFunctionalTmNotiEnterListener {
    /**
     * 只上报一次统计
     */
    private boolean mTmNotiShowLogged;

    public TmNotiPositiveActionImageButton(Context context) {
        super(context);
    }

    public TmNotiPositiveActionImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TmNotiPositiveActionImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean msgName(@NonNull String msgName) {
        // The flag is reset and the check re-run only when the base setter accepted a new name.
        boolean result = super.msgName(msgName);
        if (result) {
            mTmNotiShowLogged = false;
            checkToLogDialogShow();
        }
        return result;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getContext() instanceof Activity) {
            checkToLogDialogShow();
        }
    }

    /**
     * The flag is set even when an ancestor suppresses logging, so the check is not repeated. With
     * no parent, as before attach, the walk ends at once and the show is logged.
     */
    private void checkToLogDialogShow() {
        if (mTmNotiShowLogged || TextUtils.isEmpty(msgName()))
            return;

        mTmNotiShowLogged = true;

        ViewParent tmnotiParent = getParent();
        while (null != tmnotiParent) {
            if (OnFunctionalTmNotiShowListener.class.isAssignableFrom(tmnotiParent.getClass())) {
                break;
            }
            tmnotiParent = tmnotiParent.getParent();
        }
        if (null == tmnotiParent)
            TmNotiImpl.getInstance(getContext()).functional().logShow(msgName());
    }

    @Override
    protected OnActionClickListener newActionClickListener(@NonNull OnClickListener listener) {
        // The wrapper gets this button in both of its first two arguments, plus the caller's
        // listener.
        return new OnPositiveActionClickListener(this, this, listener);
    }
}
