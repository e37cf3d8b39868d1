// Stand-in for HyprMX's older SDK's OnOffersAvailableBaseListener: errors of a prepare.
package com.hyprmx.android.sdk.utility;

public interface OnOffersAvailableBaseListener {
    void onError(int statusCode, Exception exception);
}
