// Stand-in for the Tapdaq SDK's TDMediatedNativeAd: a native ad that a network loaded.
package com.tapdaq.sdk.adnetworks;

public class TDMediatedNativeAd {
    private final String mTitle;
    private final String mBody;

    public TDMediatedNativeAd(String title, String body) {
        mTitle = title;
        mBody = body;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getBody() {
        return mBody;
    }
}
