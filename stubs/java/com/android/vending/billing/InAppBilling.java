// Stand-in for the app store's in-app billing service: no store is reachable here, so every
// purchase answers unpaid unless a test's own call has set it to pay.
package com.android.vending.billing;

public class InAppBilling {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static boolean paysForTesting = false;

    /**
     * For tests only: makes the next purchases succeed (true) or answer unpaid (false).
     */
    public static void setPaysForTesting(boolean pays) {
        paysForTesting = pays;
    }

    public static int purchase(String sku) {
        return paysForTesting ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    public static String getResponseDesc(int response) {
        return response == BILLING_RESPONSE_RESULT_OK ? "OK" : "Billing service unavailable on device";
    }
}
