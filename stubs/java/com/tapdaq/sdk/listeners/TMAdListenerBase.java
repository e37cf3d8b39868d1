// Stand-in for the Tapdaq SDK's TMAdListenerBase: the ad events, each a no-op until overridden.
package com.tapdaq.sdk.listeners;

import com.tapdaq.sdk.common.TMAdError;

import java.util.Map;

public abstract class TMAdListenerBase {
    private boolean mAutoRetry = true;

    public void setAutoRetry(boolean autoRetry) {
        mAutoRetry = autoRetry;
    }

    public void didLoad() {}

    public void didFailToLoad(TMAdError error) {}

    public void willDisplay() {}

    public void didDisplay() {}

    public void didClick() {}

    public void didClose() {}

    public void didComplete() {}

    public void didEngagement() {}

    public void didVerify(String placement, String reward, int value, boolean success, Map<Object, Object> customData) {}

    public void didRewardFail(TMAdError error) {}

    public void onUserDeclined() {}

    public void didCustomEvent(Map<Object, Object> parameters) {}
}
