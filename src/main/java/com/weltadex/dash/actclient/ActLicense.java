/*
 * Holds a license state, expiry time and remaining byte count, and is passed to ActAPI.setLicense
 * and getLicense. State codes run from 0 (unknown) to 8 (sponsor). setPendingLicenseState builds a
 * report-pending license whose expiry depends on the period named in a product SKU, and hands it
 * to the native layer.
 */
package com.weltadex.dash.actclient;

import android.util.Log;

import java.util.Date;

public class ActLicense {
    public static final int LICENSE_STATE_UNKNOWN      = 0;
    public static final int LICENSE_STATE_ERROR        = 1;
    public static final int LICENSE_STATE_TRIAL        = 2;
    public static final int LICENSE_STATE_SUBSCRIPTION = 3;
    public static final int LICENSE_STATE_RECURRING    = 4;
    public static final int LICENSE_STATE_PAYG         = 5;
    public static final int LICENSE_STATE_PENDING      = 6;
    public static final int LICENSE_STATE_REPORT_PENDING      = 7;
    public static final int LICENSE_STATE_SPONSOR      = 8;

    public int licenseState;
    public long expiryTimeStamp;
    public long bytesRemaining;

    public int getLicenseState() {
        return licenseState;
    }

    public long getExpiryTimeStamp() {
        return expiryTimeStamp;
    }

    public long getBytesRemaining() {
        return bytesRemaining;
    }

    @Override
    public String toString() {
        // Prints only the numeric state code, e.g. "7", and not the expiry or bytes.
        return Integer.toString(licenseState);
    }

    //Marks ActLicense state to REPORT_PENDING, with an expiry derived from the days in the product SKU
    public static void setPendingLicenseState(String cartWholeProductSku) {
        // Three days is used when no known period appears in the SKU. A null SKU throws
        // NullPointerException on the first contains call.
        int howLongPending = 3;
        // Substring checks: the plans' SKUs also name a trial ("trialdays_7"), so the longer
        // periods are checked before days_7.
        if(cartWholeProductSku.contains("days_30")){
            howLongPending = 30;
        }else if(cartWholeProductSku.contains("days_365")){
            howLongPending = 365;
        }else if(cartWholeProductSku.contains("days_7")){
            howLongPending = 7;
        }
        // Expiry is in epoch seconds. For a "days_30" SKU it is now + 30 × 86400 = now + 2,592,000
        // seconds; even 365 days (31,536,000) fits in the int product.
        long pendinExpiry = new Date().getTime() / 1000 + (howLongPending *24*60*60);
        Log.e("ACT LICENSE", "Setting pending purchase state");
        ActLicense actLicense = new ActLicense();
        // 7 is LICENSE_STATE_REPORT_PENDING.
        actLicense.licenseState = 7;
        actLicense.bytesRemaining = 0;
        actLicense.expiryTimeStamp = pendinExpiry;
        ActAPI.setLicense(actLicense);
    }
}
