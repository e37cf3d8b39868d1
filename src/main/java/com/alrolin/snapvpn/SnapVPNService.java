/*
 * Adapts ActVpnService to this app by supplying the application context, its own class, and a
 * store for whether the VPN should be connected. The intended state goes to MainActivity when an
 * instance exists. Otherwise it is read from and written to the vpnShouldBeConnected flag in the
 * aov_settings preferences, which defaults to false.
 */
package com.alrolin.snapvpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.weltadex.dash.actclient.ActVpnService;

public class SnapVPNService extends ActVpnService {
    private static String TAG = "SnapVPNService";

    @Override
    public Context getAppContext() {
        return this.getApplicationContext();
    }
    @Override

    public Class<?> getVpnServiceClass() {
        return SnapVPNService.class;
    }

    @Override
    public boolean shouldBeConnected() {
        // MainActivity's answer wins when it is alive. The preference fallback lets the service
        // decide on its own when no activity instance exists.
        if (MainActivity.getInstance() != null) {
            return MainActivity.getInstance().shouldBeConnected();
        } else {
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("aov_settings", 0);
            return sharedPref.getBoolean("vpnShouldBeConnected", false);
        }
    }

    @Override
    public void saveIntendedVpnState(boolean vpnShouldBeConnected) {
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().saveIntendedVpnState(vpnShouldBeConnected);
        } else {
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("aov_settings", 0);
            sharedPref.edit().putBoolean("vpnShouldBeConnected", vpnShouldBeConnected).apply();
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }
}
