// Stand-in for the Tapdaq SDK's TMAdListener: the publisher's listener, with native ad loads.
package com.tapdaq.sdk.listeners;

import com.tapdaq.sdk.adnetworks.TDMediatedNativeAd;

public class TMAdListener extends TMAdListenerBase {
    public void didLoad(TDMediatedNativeAd ad) {}
}
