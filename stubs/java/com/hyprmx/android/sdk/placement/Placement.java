// Stand-in for HyprMX's Placement: a load gives a blank test ad on the main looper, fetches nothing.
package com.hyprmx.android.sdk.placement;

import android.os.Handler;
import android.os.Looper;

public class Placement {

    private static final long DELAY_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String name;
    private PlacementListener listener;
    private boolean loading;
    private boolean available;

    public Placement(String name) {
        this.name = name;
    }

    public Placement setPlacementListener(PlacementListener placementListener) {
        listener = placementListener;
        return this;
    }

    public boolean isAdAvailable() {
        return available;
    }

    /**
     * Every load here succeeds after DELAY_MS, so onAdNotAvailable and onAdDisplayError are never
     * called, unlike in the real SDK.
     */
    public void loadAd() {
        if (available || loading) return;
        loading = true;
        handler.postDelayed(new Runnable() {
            public void run() {
                loading = false;
                available = true;
                if (listener != null) listener.onAdAvailable(Placement.this);
            }
        }, DELAY_MS);
    }

    // A rewarded listener gets its reward before the close.
    public void showAd() {
        if (!available) return;
        available = false;
        handler.postDelayed(new Runnable() {
            public void run() {
                if (listener != null) listener.onAdStarted(Placement.this);
            }
        }, DELAY_MS);
        handler.postDelayed(new Runnable() {
            public void run() {
                if (listener instanceof RewardedPlacementListener) {
                    ((RewardedPlacementListener) listener).onAdRewarded(Placement.this, name, 1);
                }
            }
        }, 2 * DELAY_MS);
        handler.postDelayed(new Runnable() {
            public void run() {
                if (listener != null) listener.onAdClosed(Placement.this, true);
            }
        }, 3 * DELAY_MS);
    }
}
