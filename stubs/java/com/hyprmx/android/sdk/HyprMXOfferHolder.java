// Stand-in for HyprMX's older SDK's HyprMXOfferHolder: a prepared offer, shown in the offer viewer.
package com.hyprmx.android.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.hyprmx.android.sdk.activity.HyprMXOfferViewerActivity;
import com.hyprmx.android.sdk.api.data.Offer;

public class HyprMXOfferHolder {
    /** The request code that the offer viewer is started with. */
    static final int REQUEST_OFFER = 17;

    public interface OnCanShowAdListener {
        void onCanShowAd(boolean canShow);
    }

    final Handler mHandler = new Handler(Looper.getMainLooper());
    Offer mOffer;

    public void canShowAd(final OnCanShowAdListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCanShowAd(mOffer != null);
            }
        });
    }

    /** Starts the offer viewer for a result in the given activity. */
    public void show(Activity activity) {
        activity.startActivityForResult(HyprMXOfferViewerActivity.newIntent(activity, mOffer), REQUEST_OFFER);
    }
}
