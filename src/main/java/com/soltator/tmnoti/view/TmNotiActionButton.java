/*
 * Base Button for an action that belongs to a message name, taken from the msgName layout
 * attribute or set later through msgName(String). Each ACTION_DOWN records whether that name is
 * non-empty, and enableClick() reports the recorded flag. setOnClickListener never registers the
 * caller's listener directly: it first passes it to the subclass's newActionClickListener and
 * registers the wrapper that comes back.
 */
package com.soltator.tmnoti.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.soltator.tmnoti.R;
import com.soltator.tmnoti.Utils;
import com.soltator.tmnoti.listener.OnActionClickListener;
import com.soltator.tmnoti.listener.OnFunctionalTmnotiActionListener;

public abstract class TmNotiActionButton extends Button
        implements OnFunctionalTmnotiActionListener {
    /**
     * Wrapper last built by setOnClickListener or stored through onActionListener.
     */
    private OnActionClickListener mOnActionListener;
    private String mMsgName;
    /**
     * False until the first ACTION_DOWN, then re-derived on every ACTION_DOWN, so it holds for the
     * rest of that gesture.
     */
    private boolean mEnableClick;

    public TmNotiActionButton(Context context) {
        super(context);
        init(null, 0);
    }

    public TmNotiActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public TmNotiActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * defStyle is passed as the default style attribute. With null attrs and no style, getString
     * yields null, so the name stays null until it is set. recycle() returns the TypedArray to the
     * framework and must come after the last read.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray array = getContext().obtainStyledAttributes(
                attrs, R.styleable.TmNotiActionButton, defStyle, 0);

        mMsgName = array.getString(R.styleable.TmNotiActionButton_msgName);

        array.recycle();
    }

    /**
     * Returns false and keeps the old name for null, empty or unchanged input. For example,
     * setting "a" twice returns true and then false.
     */
    public boolean msgName(@NonNull String msgName) {
        if (TextUtils.isEmpty(msgName) || msgName.equals(msgName()))
            return false;
        mMsgName = msgName;
        return true;
    }

    @Override
    public String msgName() {
        return mMsgName;
    }

    @Override
    public void setOnClickListener(@NonNull OnClickListener listener) {
        // The wrapper is built before super registers it, so the framework only ever calls the
        // wrapper, never the raw listener.
        mOnActionListener = newActionClickListener(listener);
        super.setOnClickListener(mOnActionListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN updates the flag. super.onTouchEvent still runs, so the click still
        // fires even when the name is empty.
        if (MotionEvent.ACTION_DOWN == event.getAction())
            if (TextUtils.isEmpty(msgName())) {
                mEnableClick = false;
                Utils.debug(this, "msgName为空，点击无效果!");
            } else {
                mEnableClick = true;
            }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean enableClick() {
        return mEnableClick;
    }

    /**
     * Replaces the stored wrapper but does not register it with the view.
     */
    protected void onActionListener(OnActionClickListener onActionClickListener) {
        mOnActionListener = onActionClickListener;
    }

    /**
     * Subclasses build the wrapper around the caller's listener.
     */
    protected abstract OnActionClickListener newActionClickListener(@NonNull OnClickListener listener);
}
