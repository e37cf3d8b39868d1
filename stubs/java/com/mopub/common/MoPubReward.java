// Stand-in for the MoPub SDK's MoPubReward: the reward of a completed rewarded video.
package com.mopub.common;

public class MoPubReward {
    private final String mLabel;
    private final int mAmount;
    private final boolean mSuccessful;

    public MoPubReward(String label, int amount, boolean successful) {
        mLabel = label;
        mAmount = amount;
        mSuccessful = successful;
    }

    public String getLabel() {
        return mLabel;
    }

    public int getAmount() {
        return mAmount;
    }

    public boolean isSuccessful() {
        return mSuccessful;
    }
}
