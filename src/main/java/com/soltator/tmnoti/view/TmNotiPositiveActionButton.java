/*
 * Positive-action button that also logs a show for its message name, at most once per name. The
 * check runs on attach under an Activity context and after every successful name change. It is
 * skipped when an ancestor implements OnFunctionalTmNotiShowListener, as the frame layout does.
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

public class TmNotiPositiveActionButton extends TmNotiActionButton
        implements OnFunctionalTmNotiShowListener, OnFunctionalTmNotiEnterListener {
    /**
     * 只上报一次统计
     */
    private boolean mTmNotiShowLogged;

    public TmNotiPositiveActionButton(Context context) {
        super(context);
    }

    public TmNotiPositiveActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TmNotiPositiveActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean msgName(@NonNull String msgName) {
        // Only a real change resets the flag; an empty or repeated name returns false and logs
        // nothing.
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
     * The flag is set before the ancestor walk, so a suppressed show is not retried until the name
     * changes. A name set while detached has no parent, so the show is logged immediately.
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
        // This button is passed twice, presumably in two roles, along with the caller's listener.
        return new OnPositiveActionClickListener(this, this, listener);
    }
}
