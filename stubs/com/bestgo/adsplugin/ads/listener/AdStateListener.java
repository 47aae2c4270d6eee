// Stand-in for the ad SDK's AdStateListener (com.bestgo.adsplugin.ads.listener), which is not available here.
package com.bestgo.adsplugin.ads.listener;

import com.bestgo.adsplugin.ads.AdType;

/**
 * Stand-in for the ad state listener. It is a class, so callers override only what they need
 * and may call super.
 */
public class AdStateListener {
    /** Called when a full-screen or video ad closes; index is the ad's slot. Does nothing here. */
    public void onAdClosed(AdType adType, int index) {
    }
}
