// Stand-in for HyprMX's older SDK's OffersAvailableResponse: the offers of a prepare.
package com.hyprmx.android.sdk.api.data;

import java.util.List;

public class OffersAvailableResponse {
    private final List<Offer> mOffers;

    public OffersAvailableResponse(List<Offer> offers) {
        mOffers = offers;
    }
}
