/*
 * Container that logs show, enter and close for its message name from touches on two child views
 * chosen by id. A show is logged at most once per name, either on attach under an Activity context
 * or when a new name is set. It is skipped when some ancestor implements
 * OnFunctionalTmNotiShowListener. On ACTION_DOWN the intercept step finds the positive and
 * negative children and records those that are under the touch, clickable and enabled. On
 * ACTION_UP, dispatchTouchEvent logs enter or close for a recorded view that is still under the
 * touch. If the name or either child is missing, ACTION_DOWN is intercepted, so the children
 * receive none of that gesture.
 */
package com.soltator.tmnoti.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.soltator.tmnoti.R;
import com.soltator.tmnoti.TmNotiImpl;
import com.soltator.tmnoti.Utils;
import com.soltator.tmnoti.listener.OnFunctionalTmNotiShowListener;

/**
 * 自定义布局的layout，必须实现一个positive的View，一个negative的View
 */
public class TmNotiFrameLayout extends FrameLayout
        implements OnFunctionalTmNotiShowListener {
    private String mMsgName;
    /**
     * positive action view,必须为ViewGroup的子view
     */
    @IdRes
    private int mPositiveId;
    /**
     * negative action view,必须为ViewGroup的子view
     */
    @IdRes
    private int mNegativeId;
    /**
     * onInterceptTouchEvent()检测根据位置判断点击的是哪个View
     */
    private View mNegativeView;
    /**
     * onInterceptTouchEvent()检测根据位置判断点击的是哪个View
     */
    private View mPositiveView;
    /**
     * Set on each ACTION_DOWN that reaches onInterceptTouchEvent. It is true only when the name
     * and both children are present.
     */
    private boolean mEnableClick;
    /**
     * 只上报一次统计
     */
    private boolean mTmNotiShowLogged;

    public TmNotiFrameLayout(@NonNull Context context) {
        super(context);
        init(null, 0);
    }

    public TmNotiFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public TmNotiFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    /**
     * The two ids fall back to 0 when the attributes are absent.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray array = getContext().obtainStyledAttributes(
                attrs, R.styleable.TmNotiActionButton, defStyle, 0);

        mMsgName = array.getString(R.styleable.TmNotiActionButton_msgName);
        mPositiveId = array.getResourceId(R.styleable.TmNotiActionButton_positiveId, 0);
        mNegativeId = array.getResourceId(R.styleable.TmNotiActionButton_negativeId, 0);

        array.recycle();
    }

    @Override
    public String msgName() {
        return mMsgName;
    }

    /**
     * A successful change clears the logged flag and checks again at once, so each new name can
     * log its own show.
     */
    public boolean msgName(@NonNull String msgName) {
        if (TextUtils.isEmpty(msgName) || msgName.equals(msgName()))
            return false;
        mMsgName = msgName;
        mTmNotiShowLogged = false;
        checkToLogDialogShow();
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only an Activity context triggers the check on attach.
        if (getContext() instanceof Activity) {
            checkToLogDialogShow();
        }
    }

    /**
     * The flag is set before the ancestor walk. So when an ancestor suppresses the log, nothing
     * retries until the name changes. The walk stops at the first parent implementing
     * OnFunctionalTmNotiShowListener, and the show is logged only if it runs off the top. If a
     * name is set before attach, getParent() is null, so the show is logged right away and the
     * later attach logs nothing.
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

    /**
     * Only stores the id; the view is looked up again on the next ACTION_DOWN.
     */
    public void positiveId(@IdRes int positiveId) {
        mPositiveId = positiveId;
    }

    public void negativeId(@IdRes int negativeId) {
        mNegativeId = negativeId;
    }

    @Override
    public boolean enableClick() {
        return mEnableClick;
    }

    /**
     * 如何子view要处理InterceptTouch事件,则应该在子view的InterceptTouch中调用parent的enableClick(),来获取点击是否可用
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The children are looked up on every ACTION_DOWN, so id changes and swapped children take
        // effect on the next gesture.
        if (MotionEvent.ACTION_DOWN == event.getAction()) {
            View positiveView = findViewById(mPositiveId);
            View negativeView = findViewById(mNegativeId);

            // Returning true takes the gesture from the children. The recorded positive and
            // negative views are not updated on these paths.
            if (TextUtils.isEmpty(msgName())) {
                mEnableClick = false;
                Utils.debug(this, "msgName为空，点击无效果!");
                return true;
            } else if (positiveView == null) {
                mEnableClick = false;
                Utils.debug(this, "没有Positive Button，点击无效果!");
                return true;
            } else if (negativeView == null) {
                mEnableClick = false;
                Utils.debug(this, "没有Negative Button，点击无效果!");
                return true;
            }
            mEnableClick = true;
            // If the two views overlap at the touch point, both are recorded.
            if (isTouchOn(positiveView, event)
                    && positiveView.isClickable() && positiveView.isEnabled())
                mPositiveView = positiveView;
            else
                mPositiveView = null;

            if (isTouchOn(negativeView, event)
                    && negativeView.isClickable() && negativeView.isEnabled())
                mNegativeView = negativeView;
            else
                mNegativeView = null;
        }
        // On the enabled path the intercept decision is left to FrameLayout.
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On ACTION_UP, enter is logged for the positive view or close for the negative one, with
        // positive checked first. The views come from the last ACTION_DOWN; enabled/clickable and
        // the release point are checked again at release. The event is always dispatched normally
        // afterwards.
        if (MotionEvent.ACTION_UP == event.getAction()) {
            if (null != mPositiveView && mPositiveView.isEnabled() && mPositiveView.isClickable()
                    && isTouchOn(mPositiveView, event)) {
                TmNotiImpl.getInstance(getContext()).functional().logEnter(msgName());
                Utils.debug(this, "点击Positive!");
            } else if (null != mNegativeView && mNegativeView.isEnabled() && mNegativeView.isClickable()
                    && isTouchOn(mNegativeView, event)) {
                TmNotiImpl.getInstance(getContext()).functional().logClose(msgName());
                Utils.debug(this, "点击Negative!");
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Whether the event's point lies on the view, a child at any depth, in this layout's
     * coordinates, the same space as event.getX()/getY() here.
     */
    private boolean isTouchOn(View view, MotionEvent event) {
        // getDrawingRect gives the view's bounds in its own scrolled coordinates, and the offset
        // maps them into this layout. The cast truncates, so x = 10.9 is tested as 10.
        Rect rect = new Rect();
        view.getDrawingRect(rect);
        offsetDescendantRectToMyCoords(view, rect);
        return rect.contains((int) event.getX(), (int) event.getY());
    }
}
