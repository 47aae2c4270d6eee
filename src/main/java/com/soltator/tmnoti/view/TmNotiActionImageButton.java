/*
 * ImageButton counterpart of the text action button, with the same message-name handling and the
 * same click gating. The name comes from the shared TmNotiActionButton styleable or from
 * msgName(String), and each ACTION_DOWN sets the enableClick() flag from whether that name is
 * empty. setOnClickListener registers whatever wrapper the subclass's newActionClickListener
 * builds around the caller's listener.
 */
package com.soltator.tmnoti.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.soltator.tmnoti.R;
import com.soltator.tmnoti.Utils;
import com.soltator.tmnoti.listener.OnActionClickListener;
import com.soltator.tmnoti.listener.OnFunctionalTmnotiActionListener;

public abstract class TmNotiActionImageButton extends ImageButton
        implements OnFunctionalTmnotiActionListener {
    /**
     * Wrapper last built by setOnClickListener or stored through onActionListener.
     */
    private OnActionClickListener mOnActionListener;
    private String mMsgName;
    /**
     * False until the first ACTION_DOWN, then re-derived on each ACTION_DOWN.
     */
    private boolean mEnableClick;

    public TmNotiActionImageButton(Context context) {
        super(context);
        init(null, 0);
    }

    public TmNotiActionImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public TmNotiActionImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Reads the TmNotiActionButton attribute set, so XML uses the same msgName attribute as the
     * Button variant. recycle() must follow the last read.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray array = getContext().obtainStyledAttributes(
                attrs, R.styleable.TmNotiActionButton, defStyle, 0);

        mMsgName = array.getString(R.styleable.TmNotiActionButton_msgName);

        array.recycle();
    }

    /**
     * Null, empty or unchanged input returns false and leaves the name as it was.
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
        // Only the wrapper is registered with super; the raw listener is reached only through it.
        mOnActionListener = newActionClickListener(listener);
        super.setOnClickListener(mOnActionListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The flag changes on ACTION_DOWN only, and the event is always passed on to super.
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
     * Stores a wrapper without registering it as the click listener.
     */
    protected void onActionListener(OnActionClickListener onActionClickListener) {
        mOnActionListener = onActionClickListener;
    }

    protected abstract OnActionClickListener newActionClickListener(@NonNull OnClickListener listener);
}
