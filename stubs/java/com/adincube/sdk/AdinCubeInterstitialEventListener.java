// Stand-in for AdinCube's AdinCubeInterstitialEventListener: the interstitial events the app handles.
package com.adincube.sdk;

public interface AdinCubeInterstitialEventListener {

    void onAdCached();

    void onAdShown();

    void onAdClicked();

    void onAdHidden();

    void onError(String error);
}
