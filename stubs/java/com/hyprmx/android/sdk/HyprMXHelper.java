// Stand-in for HyprMX's older SDK's HyprMXHelper: the SDK's ids, and the offer viewer's result
// turned into listener calls.
package com.hyprmx.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.hyprmx.android.sdk.activity.HyprMXOfferViewerActivity;
import com.hyprmx.android.sdk.api.data.Offer;
import com.hyprmx.android.sdk.utility.HyprMXLog;

public class HyprMXHelper {
    private static HyprMXHelper sInstance;

    private final String mDistributorId;
    private final String mPropertyId;
    private final String mUserId;

    public interface HyprMXListener {
        void onOfferCompleted(Offer offer);

        void onOfferCancelled(Offer offer);

        void onNoContentAvailable();

        void onUserOptedOut();
    }

    private HyprMXHelper(String distributorId, String propertyId, String userId) {
        mDistributorId = distributorId;
        mPropertyId = propertyId;
        mUserId = userId;
    }

    /** Starts the SDK with these ids; the last argument is not used by the stand-in. */
    public static synchronized HyprMXHelper getInstance(Context context, String distributorId, String propertyId, String userId, boolean flag) {
        HyprMXLog.d("init " + distributorId + "/" + propertyId + " user " + userId);
        sInstance = new HyprMXHelper(distributorId, propertyId, userId);
        return sInstance;
    }

    static synchronized HyprMXHelper getInstance() {
        return sInstance;
    }

    public boolean isInitialized() {
        return mDistributorId != null && mPropertyId != null && mUserId != null;
    }

    /** Reports the offer viewer's result: completed or cancelled. */
    public static void processActivityResult(Activity activity, int requestCode, int resultCode, Intent data, HyprMXListener listener) {
        if (requestCode != HyprMXOfferHolder.REQUEST_OFFER || listener == null) {
            return;
        }
        Offer offer = HyprMXOfferViewerActivity.getOffer(data);
        if (resultCode == HyprMXOfferViewerActivity.RESULT_COMPLETED) {
            listener.onOfferCompleted(offer);
        } else if (resultCode == HyprMXOfferViewerActivity.RESULT_CANCELLED) {
            listener.onOfferCancelled(offer);
        }
    }
}
