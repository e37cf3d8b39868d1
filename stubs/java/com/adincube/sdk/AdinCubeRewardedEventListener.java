// Stand-in for AdinCube's AdinCubeRewardedEventListener: the rewarded events the app handles.
package com.adincube.sdk;

public interface AdinCubeRewardedEventListener {

    void onAdFetched();

    void onAdShown();

    void onAdClicked();

    void onAdCompleted();

    void onAdHidden();

    void onError(String error);
}
