// Stand-in for the Tapdaq SDK's CreativeType: creative formats and the ad type each belongs to.
package com.tapdaq.sdk;

public enum CreativeType {
    SQUARE_SMALL(4),
    SQUARE_LARGE(4),
    NEWSFEED_TALL(4),
    INTERSTITIAL_PORTRAIT(1);

    private final int mAdType;

    CreativeType(int adType) {
        mAdType = adType;
    }

    public boolean isForAdType(int adType) {
        return mAdType == adType;
    }
}
