// Stand-in for Facebook Audience Network's InterstitialAd: a load gives a blank test ad on the main looper, fetches nothing.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

    private static final long DELAY_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean loading;
    private boolean loaded;

    /**
     * The context and placement id are ignored in this stub, while the real Facebook class loads
     * an ad for that placement; here onError and onAdClicked are never called.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener adListener) {
        listener = adListener;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void loadAd() {
        if (loaded || loading) return;
        loading = true;
        handler.postDelayed(new Runnable() {
            public void run() {
                loading = false;
                loaded = true;
                if (listener != null) listener.onAdLoaded(InterstitialAd.this);
            }
        }, DELAY_MS);
    }

    public boolean show() {
        if (!loaded) return false;
        loaded = false;
        handler.postDelayed(new Runnable() {
            public void run() {
                if (listener == null) return;
                listener.onInterstitialDisplayed(InterstitialAd.this);
                listener.onLoggingImpression(InterstitialAd.this);
            }
        }, DELAY_MS);
        handler.postDelayed(new Runnable() {
            public void run() {
                if (listener != null) listener.onInterstitialDismissed(InterstitialAd.this);
            }
        }, 2 * DELAY_MS);
        return true;
    }
}
