// Stand-in for HyprMX's older SDK's OnOffersAvailableResponseListener: the answer to a prepare.
package com.hyprmx.android.sdk.utility;

import com.hyprmx.android.sdk.api.data.OffersAvailableResponse;

public interface OnOffersAvailableResponseListener extends OnOffersAvailableBaseListener {
    void onOffersAvailable(OffersAvailableResponse response);

    void onNoOffersAvailable(OffersAvailableResponse response);
}
