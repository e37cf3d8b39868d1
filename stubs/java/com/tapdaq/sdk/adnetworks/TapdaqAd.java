// Stand-in for the Tapdaq SDK's TapdaqAd: one ad of a request on a network, with its load timeout.
package com.tapdaq.sdk.adnetworks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TapdaqAdEventHandler;

public class TapdaqAd {
    public static final int TIMEOUT_ERROR = 1010;

    private final TDAdRequest mRequest;
    private final String mNetwork;
    private final long mTimeout;
    private TMAdListenerBase mListener;
    private boolean mAnswered;

    public TapdaqAd(TDAdRequest request, String network, long timeout, boolean publisherKeys, String versionId) {
        mRequest = request;
        mNetwork = network;
        mTimeout = timeout;
        mListener = request.getListener();
    }

    /** Fails the load through the listener when neither a load nor a failure came in time. */
    public TapdaqAd withTimeout(final Activity activity, final TDAdRequest request) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mAnswered) {
                    new TapdaqAdEventHandler(activity.getApplicationContext()).OnDidFailToLoad(activity, TapdaqAd.this, request,
                            new TMAdError(TIMEOUT_ERROR, mNetwork + " timed out after " + mTimeout + " ms"));
                }
            }
        }, mTimeout);
        return this;
    }

    /** Returns true for the first load outcome only. */
    public boolean markAnswered() {
        boolean first = !mAnswered;
        mAnswered = true;
        return first;
    }

    public TDAdRequest getAdRequest() {
        return mRequest;
    }

    public int getType() {
        return mRequest.getType();
    }

    public String getPlacementTag() {
        return mRequest.getPlacement();
    }

    public String getSharedId() {
        return mRequest.getSharedId();
    }

    public String getNetwork() {
        return mNetwork;
    }

    public TMAdListenerBase getAdListener() {
        return mListener;
    }

    public void setAdListener(TMAdListenerBase listener) {
        mListener = listener;
    }
}
