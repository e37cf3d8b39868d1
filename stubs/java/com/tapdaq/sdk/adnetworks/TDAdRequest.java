// Stand-in for the Tapdaq SDK's TDAdRequest: one load or show request and its listener.
package com.tapdaq.sdk.adnetworks;

import com.tapdaq.sdk.listeners.TMAdListenerBase;

public class TDAdRequest {
    private final String mSharedId;
    private final int mType;
    private final String mPlacement;
    private final TDMediatedNativeAdOptions mOptions;
    private final TMAdListenerBase mListener;

    public TDAdRequest(String sharedId, int type, String placement, TMAdListenerBase listener) {
        this(sharedId, type, placement, null, listener);
    }

    public TDAdRequest(String sharedId, int type, String placement, TDMediatedNativeAdOptions options, TMAdListenerBase listener) {
        mSharedId = sharedId;
        mType = type;
        mPlacement = placement;
        mOptions = options;
        mListener = listener;
    }

    public String getSharedId() {
        return mSharedId;
    }

    public int getType() {
        return mType;
    }

    public String getPlacement() {
        return mPlacement;
    }

    public TMAdListenerBase getListener() {
        return mListener;
    }
}
