// Stand-in for the ad SDK's RewardedListener (com.bestgo.adsplugin.ads.listener), which is not available here.
package com.bestgo.adsplugin.ads.listener;

/**
 * Stand-in for the rewarded video listener.
 */
public interface RewardedListener {
    /** The video was watched to the end. */
    void onReward();

    /** The video ended without a reward. */
    void onRewardCancel();
}
