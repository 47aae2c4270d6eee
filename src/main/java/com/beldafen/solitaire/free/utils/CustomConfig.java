package com.beldafen.solitaire.free.utils;

import android.content.Context;

import com.bestgo.adsplugin.ads.AdAppHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Full-screen ad rules per place (the "where" the game passes), read from the ad helper's custom
 * control values. The control value "full_ad_off_places" lists the places, comma-separated, where
 * full-screen ads are turned off; every other place is valid.
 */
public class CustomConfig {
    private static final String KEY_FULL_AD_OFF_PLACES = "full_ad_off_places";

    private static Context sContext;
    // Empty until loadConfig runs, so every place is valid before that.
    private static volatile Set<String> sOffPlaces = new HashSet<>();

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /** Reads the control value again and replaces the loaded rules. */
    public static void loadConfig() {
        String value = AdAppHelper.getInstance(sContext).getCustomCtrlValue(KEY_FULL_AD_OFF_PLACES, "");
        Set<String> places = new HashSet<>();
        for (String place : value.split(",")) {
            if (place.trim().length() > 0) {
                places.add(place.trim());
            }
        }
        sOffPlaces = places;
    }

    /** Returns false when the loaded config turns off full-screen ads at where. */
    public static boolean isThisAdChanceValid(String where) {
        return !sOffPlaces.contains(where);
    }
}
