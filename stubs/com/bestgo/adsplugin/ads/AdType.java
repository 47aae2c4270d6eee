// Stand-in for the ad SDK's AdType (com.bestgo.adsplugin.ads), which is not available here.
package com.bestgo.adsplugin.ads;

/**
 * Stand-in for the kind of ad an AdStateListener callback is about.
 */
public class AdType {
    public static final int TYPE_FULL = 1;
    public static final int TYPE_VIDEO = 2;

    private final int mType;

    AdType(int type) {
        mType = type;
    }

    /** The kind of ad: TYPE_FULL or TYPE_VIDEO. */
    public int getType() {
        return mType;
    }

    @Override
    public String toString() {
        return mType == TYPE_FULL ? "full" : "video";
    }
}
