// Stand-in for the Tapdaq SDK's TDMediatedNativeAdOptions: options of a mediated native load.
package com.tapdaq.sdk.adnetworks;

public class TDMediatedNativeAdOptions {
    private boolean mStartVideoMuted;

    public TDMediatedNativeAdOptions setStartVideoMuted(boolean muted) {
        mStartVideoMuted = muted;
        return this;
    }
}
