// Stand-in for AdMob's RewardedVideoAd: a load gives a blank test video on the main looper, fetches nothing.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

    private static final long DELAY_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loading;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener videoAdListener) {
        listener = videoAdListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The ad unit id and request are ignored in this stub, so every load succeeds after DELAY_MS;
     * the real AdMob class can report onRewardedVideoAdFailedToLoad.
     */
    public void loadAd(String adUnitId, AdRequest request) {
        if (loaded || loading) return;
        loading = true;
        handler.postDelayed(new Runnable() {
            public void run() {
                loading = false;
                loaded = true;
                if (listener != null) listener.onRewardedVideoAdLoaded();
            }
        }, DELAY_MS);
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        handler.postDelayed(new Runnable() {
            public void run() {
                if (listener == null) return;
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
            }
        }, DELAY_MS);
        handler.postDelayed(new Runnable() {
            public void run() {
                if (listener == null) return;
                listener.onRewardedVideoCompleted();
                // The reward here is an empty object, while the real RewardItem carries a type and
                // an amount.
                listener.onRewarded(new RewardItem() {
                });
            }
        }, 2 * DELAY_MS);
        handler.postDelayed(new Runnable() {
            public void run() {
                if (listener != null) listener.onRewardedVideoAdClosed();
            }
        }, 3 * DELAY_MS);
    }
}
