/*
 * Wraps a View.OnClickListener so that each permitted click first runs a subclass hook and then
 * the wrapped listener. The message name and an optional click gate come either from a plain
 * string or from an OnFunctionalTmnotiActionListener.
 */
package com.soltator.tmnoti.listener;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

public abstract class OnActionClickListener implements View.OnClickListener {

    private OnFunctionalTmnotiActionListener mOnFunctionalTmnotiActionListener;

    private String mMsgName;

    private View.OnClickListener mOnClickListener;

    public OnActionClickListener(@NonNull String msgName, @NonNull View.OnClickListener listener) {
        mMsgName = msgName;
        mOnClickListener = listener;
    }

    /**
     * With this constructor mMsgName stays null, so msgName() and the click gate both come from
     * the given listener.
     */
    OnActionClickListener(OnFunctionalTmnotiActionListener listener, View.OnClickListener clickListener) {
        mOnFunctionalTmnotiActionListener = listener;
        mOnClickListener = clickListener;
    }

    protected String msgName() {
        return mOnFunctionalTmnotiActionListener != null ? mOnFunctionalTmnotiActionListener.msgName() : mMsgName;
    }

    @Override
    public void onClick(View v) {
        // Nothing runs when no click listener was given or enableClick() returns false. click()
        // runs before the wrapped handler.
        if (mOnClickListener != null
                && (mOnFunctionalTmnotiActionListener == null || mOnFunctionalTmnotiActionListener.enableClick())) {
            click(v.getContext());
            mOnClickListener.onClick(v);
        }
    }

    protected abstract void click(Context context);

    protected OnFunctionalTmnotiActionListener actionListener() {
        return mOnFunctionalTmnotiActionListener;
    }
}
