package com.beldafen.solitaire.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

/**
 * Reports how many calendar days in a row (local time) the game has been opened. The last
 * counted day and the count are kept in the app's default preferences.
 */
public class PromotionTracking {
    private static final String KEY_LAST_DAY = "continuous_day_last";
    private static final String KEY_COUNT = "continuous_day_count";
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    private final Context mContext;

    private PromotionTracking(Context context) {
        mContext = context;
    }

    /**
     * Holds only the application context, so a new one per call is cheap and never stale.
     */
    public static PromotionTracking getInstance(Context context) {
        return new PromotionTracking(context.getApplicationContext());
    }

    /**
     * Logs "ContinuousDay" with the count once a day: the day after the last counted day adds
     * one, a later day starts again at 1, and the same day again logs nothing.
     */
    public void reportContinuousDayCount() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        long today = localDay(Calendar.getInstance());
        long lastDay = sp.getLong(KEY_LAST_DAY, -1);
        if (lastDay == today) {
            return;
        }
        int count = lastDay == today - 1 ? sp.getInt(KEY_COUNT, 0) + 1 : 1;
        sp.edit().putLong(KEY_LAST_DAY, today).putInt(KEY_COUNT, count).commit();
        Firebase.getInstance(mContext).logEvent("ContinuousDay", count);
    }

    /**
     * Days since 1970-01-01 in the local time zone at the calendar's time.
     */
    static long localDay(Calendar cal) {
        return (cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET)
                + cal.get(Calendar.DST_OFFSET)) / DAY_MILLIS;
    }
}
