package com.soltator.tmnoti.module;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Counts created and started activities to detect app-wide transitions.
 */
public class ActivityMonitor implements Application.ActivityLifecycleCallbacks {

    private int mCreateActivityNum;

    private int mShowActivityNum;

    private OnMonitor mOnMonitor;

    public ActivityMonitor(@NonNull OnMonitor listener) {
        mOnMonitor = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mCreateActivityNum++;

        // Fires only on the 0 to 1 step, so it can fire again after every activity has been
        // destroyed.
        if (mCreateActivityNum == 1 && mOnMonitor != null) {
            mOnMonitor.onFirstActivityCreate(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mShowActivityNum++;

        // Switching activities keeps the count at 1 or more, because the new one starts before the
        // old one stops, so no false background/foreground pair is reported.
        if (mShowActivityNum == 1 && mOnMonitor != null) {
            // OnMonitor.onAppInForeground() always run in UI-Thread
            mOnMonitor.onAppInForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mShowActivityNum--;

        // Fires only when the last started activity stops.
        if (mShowActivityNum == 0 && mOnMonitor != null) {
            // OnMonitor.onAppInBackground() always run in UI-Thread
            mOnMonitor.onAppInBackground();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mCreateActivityNum--;
    }

    /**
     * Check if the number of started activities is larger than 0
     *
     * @return true if the number of started activities is larger than 0.
     */
    public boolean isAppInForeground() {
        return mShowActivityNum > 0;
    }

    /**
     * Check if the number of started activities is less than or equal to 0
     *
     * @return true if the number of started activities is less than or equal to 0.
     */
    public boolean isAppInBackground() {
        // Also true before any activity has started.
        return mShowActivityNum <= 0;
    }


    public interface OnMonitor {
        void onAppInForeground();

        void onAppInBackground();

        void onFirstActivityCreate(Activity activity);
    }

}
