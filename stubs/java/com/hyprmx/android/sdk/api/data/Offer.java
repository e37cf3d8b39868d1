// Stand-in for HyprMX's older SDK's Offer: an offer and its reward.
package com.hyprmx.android.sdk.api.data;

public class Offer {
    private final String mRewardText;
    private final int mRewardQuantity;

    public Offer(String rewardText, int rewardQuantity) {
        mRewardText = rewardText;
        mRewardQuantity = rewardQuantity;
    }

    public String getRewardText() {
        return mRewardText;
    }

    public int getRewardQuantity() {
        return mRewardQuantity;
    }
}
