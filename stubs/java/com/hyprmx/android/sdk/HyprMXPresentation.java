// Stand-in for HyprMX's older SDK's HyprMXPresentation: prepare answers on the main looper with a
// blank test offer, or no offers when the SDK is not started.
package com.hyprmx.android.sdk;

import com.hyprmx.android.sdk.api.data.Offer;
import com.hyprmx.android.sdk.api.data.OffersAvailableResponse;
import com.hyprmx.android.sdk.utility.OnOffersAvailableResponseListener;

import java.util.Collections;

public class HyprMXPresentation extends HyprMXOfferHolder {
    public void prepare(final OnOffersAvailableResponseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                HyprMXHelper helper = HyprMXHelper.getInstance();
                if (helper == null || !helper.isInitialized()) {
                    listener.onNoOffersAvailable(new OffersAvailableResponse(Collections.<Offer>emptyList()));
                    return;
                }
                mOffer = new Offer("Gems", 5);
                listener.onOffersAvailable(new OffersAvailableResponse(Collections.singletonList(mOffer)));
            }
        });
    }
}
