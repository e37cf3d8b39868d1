// Stand-in for the MoPub SDK's MoPubInterstitial: a load answers with a blank test ad on the main
// looper; a show reports shown, then dismissed after SHOW_MS.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MoPubInterstitial {
    private static final String TAG = "MoPubInterstitial";
    public static final long SHOW_MS = 2000;

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mAdUnitId;
    private InterstitialAdListener mListener;
    private boolean mReady;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    /**
     * Makes no ad request, unlike MoPub: any non-null ad unit id is reported loaded on the main
     * looper.
     */
    public void load() {
        Log.d(TAG, "load " + mAdUnitId);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) return;
                if (mAdUnitId == null) {
                    mListener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.MISSING_AD_UNIT_ID);
                } else {
                    mReady = true;
                    mListener.onInterstitialLoaded(MoPubInterstitial.this);
                }
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public boolean show() {
        if (!mReady) return false;
        mReady = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onInterstitialShown(MoPubInterstitial.this);
            }
        });
        // Dismissed after a fixed SHOW_MS, not when the user closes the ad as in MoPub.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onInterstitialDismissed(MoPubInterstitial.this);
            }
        }, SHOW_MS);
        return true;
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
        mReady = false;
    }
}
