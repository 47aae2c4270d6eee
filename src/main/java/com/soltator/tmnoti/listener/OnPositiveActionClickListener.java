/*
 * On each permitted click, passes the message name to logEnter. The string-based constructor may
 * also call logShow once, when the listener is built.
 */
package com.soltator.tmnoti.listener;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;

import com.soltator.tmnoti.TmNotiImpl;

public class OnPositiveActionClickListener extends OnActionClickListener {

    public OnPositiveActionClickListener(@NonNull View view,  @NonNull String msgName, @NonNull View.OnClickListener listener) {
        super(msgName, listener);
        // An empty name skips both the ancestor search and logShow. Otherwise the parent chain is
        // climbed until a parent whose class implements OnFunctionalTmNotiShowListener is found.
        // Reaching a null parent means there is no such ancestor.
        if(!TextUtils.isEmpty(msgName)) {
            ViewParent parent = view.getParent();
            while (parent != null){
                if(OnFunctionalTmNotiShowListener.class.isAssignableFrom(parent.getClass())) {
                    break;
                }
                parent = parent.getParent();
            }

            if(parent == null) {
                // no ancestor implements OnFunctionalTmNotiShowListener, so log the show here
                TmNotiImpl.getInstance(view.getContext()).functional().logShow(msgName);
            }
        }
    }

    public OnPositiveActionClickListener(@NonNull View view,  @NonNull OnFunctionalTmnotiActionListener listener, @NonNull View.OnClickListener clickListener) {
        super(listener, clickListener);
    }

    @Override
    protected void click(Context context) {
        // Runs before the wrapped listener, as OnActionClickListener.onClick orders it.
        TmNotiImpl.getInstance(context).functional().logEnter(msgName());
    }
}
