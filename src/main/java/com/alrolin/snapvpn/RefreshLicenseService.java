/*
 * Runs the license refresh as an IntentService, which handles each start on a background worker
 * thread, one intent at a time. Each start asks ActAPI to update the license, then asks
 * MainActivity to refresh its UI so the trial status text matches.
 */
package com.alrolin.snapvpn;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.util.Log;

import com.weltadex.dash.actclient.ActAPI;

public class RefreshLicenseService extends IntentService {
    private static final String TAG = "RefreshLicenseService";
    private SharedPreferences adManagerSharedPref = null;

    public RefreshLicenseService() {
        super("RefreshLicenseService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent workIntent) {
        Log.i(TAG, "Service running");
        if (adManagerSharedPref == null) {
            //ensure shared pref is initialized
            adManagerSharedPref = getApplicationContext().getSharedPreferences("admanager", 0);
        }
        Log.e(TAG, "Calling refresh License");
        // Called on every run, with no check of when the license was last refreshed.
        ActAPI.updateLicenseNow();
        //make sure UI also gets updated to display the appropriate trial status text.
        MainActivity.getInstance().refreshUI();
        return;
    }
}
