// Stand-in for the Tapdaq SDK's TapdaqAdEventHandler: hands each event to the ad's listener.
package com.tapdaq.sdk.listeners;

import android.app.Activity;
import android.content.Context;

import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.model.launch.TMReward;

public class TapdaqAdEventHandler {
    public TapdaqAdEventHandler(Context context) {
    }

    private static TMAdListenerBase listener(TapdaqAd ad) {
        return ad != null ? ad.getAdListener() : null;
    }

    public void OnDidLoad(TapdaqAd ad) {
        // A load that already failed (e.g. timed out) is not reported again.
        if (!ad.markAnswered()) {
            TLog.debug("Late load ignored: " + ad.getNetwork());
            return;
        }
        TMAdListenerBase l = listener(ad);
        if (l != null) l.didLoad();
    }

    public void OnDidFailToLoad(Activity activity, TapdaqAd ad, TDAdRequest request, TMAdError error) {
        if (ad != null && !ad.markAnswered()) {
            return;
        }
        TLog.debug("Failed to load: " + error.getErrorCode() + " " + error.getErrorMessage());
        TMAdListenerBase l = ad != null ? ad.getAdListener() : request != null ? request.getListener() : null;
        if (l != null) l.didFailToLoad(error);
    }

    public void OnDidDisplay(TapdaqAd ad) {
        TMAdListenerBase l = listener(ad);
        if (l != null) {
            l.willDisplay();
            l.didDisplay();
        }
    }

    public void OnDidClick(TapdaqAd ad) {
        TMAdListenerBase l = listener(ad);
        if (l != null) l.didClick();
    }

    public void OnVideoComplete(TapdaqAd ad) {
        TMAdListenerBase l = listener(ad);
        if (l != null) l.didComplete();
    }

    public void OnRewardVerified(Activity activity, TapdaqAd ad, TMReward reward, boolean success) {
        TMAdListenerBase l = listener(ad);
        if (l != null) {
            l.didVerify(reward.getPlacement(), reward.getName(), reward.getValue(), success, reward.getCustomData());
        }
    }

    public void OnDidClose(Activity activity, TapdaqAd ad) {
        TMAdListenerBase l = listener(ad);
        if (l != null) l.didClose();
    }
}
