// Stand-in for the ad SDK's ShowFullAdCallback (com.bestgo.adsplugin.ads.listener), which is not available here.
package com.bestgo.adsplugin.ads.listener;

/**
 * Stand-in for the callback of AdAppHelper.showFullAd(where, callback).
 */
public interface ShowFullAdCallback {
    /** Called once the full-screen ad is over; shown tells whether an ad was shown. */
    void finish(boolean shown);
}
