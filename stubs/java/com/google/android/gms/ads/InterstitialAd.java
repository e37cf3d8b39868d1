// Stand-in for AdMob's InterstitialAd: a load gives a blank test ad on the main looper, fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    private static final long DELAY_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /**
     * The ad unit id is ignored in this stub, but the real AdMob class needs one set before
     * loadAd.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        if (loaded || loading) return;
        loading = true;
        handler.postDelayed(new Runnable() {
            public void run() {
                loading = false;
                loaded = true;
                if (listener != null) listener.onAdLoaded();
            }
        }, DELAY_MS);
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        handler.postDelayed(new Runnable() {
            public void run() {
                if (listener != null) listener.onAdOpened();
            }
        }, DELAY_MS);
        handler.postDelayed(new Runnable() {
            public void run() {
                if (listener != null) listener.onAdClosed();
            }
        }, 2 * DELAY_MS);
    }
}
