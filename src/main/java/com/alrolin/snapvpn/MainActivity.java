/*
 * Runs the main screen. onCreate wires the three buttons, starts the proxy and registration
 * services, registers the engine's event handler and the VPN result receiver, loads the app
 * config, sets up ads with an AppHelper and schedules two repeating alarms. Connecting and
 * disconnecting go through startVPN and stopVPN, which first save the intended state in the shared
 * "aov_settings" store; a sponsored user may be shown ads before the connect runs. The engine
 * reports state changes to vpnStateReceiver, which updates the label and button and records the
 * connect time, while refreshUI redraws the licence line and corrects a stale Connected label.
 */
package com.alrolin.snapvpn;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.InAppBilling;
import com.weltadex.common.AppConfig;
import com.weltadex.common.UsageCheckService;
import com.weltadex.common.ads.AdViewManager;
import com.weltadex.common.gcm.RegistrationIntentService;
import com.weltadex.common.iap.IabException;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;
import com.weltadex.dash.actclient.ActVpnService;

/**
 * The launcher screen: starts the engine and the app's background work, connects and disconnects
 * the VPN and shows its state and the licence status.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    private static final String APP_SETTINGS = "aov_settings";
    /**
     * Kept in preferences so the intended state outlives the process; it is set false on
     * disconnect and when VPN consent is refused.
     */
    private static final String VPN_SHOULD_BE_CONNECTED = "vpnShouldBeConnected";
    /**
     * Written in whole seconds since the epoch each time the engine reports Connected.
     */
    private static final String VPN_CONNECT_START_TIME = "vpn_connect_start_time";
    /**
     * Identifies the usage-check PendingIntent, so scheduling again with FLAG_UPDATE_CURRENT
     * replaces the same alarm instead of adding another.
     */
    private static final int USAGE_CHECK_REQUEST_CODE = 987655;
    /**
     * One minute (60 × 1000 ms), used as both the first delay and the repeat interval.
     */
    private static final long USAGE_CHECK_INTERVAL_MS = 60 * 1000;

    /**
     * Set in onCreate and never cleared, so it holds the most recently created activity; null
     * until the first onCreate.
     */
    private static MainActivity instance = null;

    private SharedPreferences settings;
    private TextView vpnStatus;
    private TextView licenseStatus;
    private Button btnConnect;
    /**
     * Mirrors the last state shown; the connect button uses it to decide between starting and
     * stopping.
     */
    private int vpnState = ActVpnService.Disconnected;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        settings = getSharedPreferences(APP_SETTINGS, 0);

        vpnStatus = (TextView) findViewById(R.id.vpnStatus);
        licenseStatus = (TextView) findViewById(R.id.licenseStatus);
        btnConnect = (Button) findViewById(R.id.btnConnect);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disconnected and Failed both count as idle, so a tap connects; any other state,
                // including Connecting and Retrying, disconnects.
                if (vpnState == ActVpnService.Disconnected || vpnState == ActVpnService.Failed) {
                    startVPN();
                } else {
                    stopVPN();
                }
            }
        });
        findViewById(R.id.btnPlans).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
            }
        });
        findViewById(R.id.btnSupport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SupportRequest.class));
            }
        });

        // AppTestBase expects this to be the first service the activity starts, so keep it ahead
        // of RegistrationIntentService.
        startService(new Intent(this, SnapProxyService.class));
        ActAPI.setActEventHandler(ActEventHandler.getInstance(getApplicationContext()));
        // Registered here so state changes reach this activity even before the user taps connect;
        // startVPN registers it again before each connect.
        ActVpnService.setVpnServiceResultReceiver(vpnStateReceiver);
        // With force false, the kept config is used and a fetch happens only when none is stored
        // yet.
        AppConfig.refreshAppConfig(this, false);
        // AdViewManager is a process-wide singleton, so only the first activity to get here
        // creates an AppHelper; later instances reuse it.
        if (AdViewManager.getInstance() == null) {
            AdViewManager.init(new AppHelper(this));
        }
        startService(new Intent(this, RegistrationIntentService.class));
        scheduleAlarms();

        // Draws the engine's current state immediately rather than waiting for the receiver's next
        // report.
        showVpnState(ActVpnService.getState());
        refreshUI();
    }

    /**
     * The licence refresh, and the usage check that limits sponsored sessions while the VPN is up.
     */
    private void scheduleAlarms() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent refreshLicense = PendingIntent.getBroadcast(this, RefreshLicenseAlarmReceiver.REQUEST_CODE,
                new Intent(this, RefreshLicenseAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // Hourly inexact alarm, first due an hour from now on the elapsed-realtime clock, which
        // keeps counting through sleep and wakes the device.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, refreshLicense);

        Intent usageCheck = new Intent(this, UsageCheckService.class);
        // The app name, two limit messages and the icon resource id go along as extras under these
        // string keys.
        usageCheck.putExtra("appName", getString(R.string.app_name));
        usageCheck.putExtra("hardLimitMsg", getString(R.string.hard_limit_msg));
        usageCheck.putExtra("softLimitMsg", getString(R.string.soft_limit_msg));
        usageCheck.putExtra("appIconResId", R.drawable.snapvpnlogo_round);
        PendingIntent checkUsage = PendingIntent.getService(this, USAGE_CHECK_REQUEST_CODE, usageCheck,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Repeats every USAGE_CHECK_INTERVAL_MS, first due one interval from now, on the same
        // waking clock as the licence alarm.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + USAGE_CHECK_INTERVAL_MS, USAGE_CHECK_INTERVAL_MS, checkUsage);
    }

    /**
     * Results are delivered through the main looper's handler, so onReceiveResult already runs on
     * the UI thread and runOnUiThread runs its task at once.
     */
    private final ResultReceiver vpnStateReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(final int resultCode, Bundle resultData) {
            Log.i(TAG, "VPN state " + resultCode + ": " + (resultData != null ? resultData.getString("state") : ""));
            if (resultCode == ActVpnService.Connected) {
                // Milliseconds divided by 1000, so for example 1234567 ms is stored as 1234.
                settings.edit().putLong(VPN_CONNECT_START_TIME, System.currentTimeMillis() / 1000).apply();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showVpnState(resultCode);
                }
            });
            // refreshUI also checks a Connected label against the engine's isVpnConnected.
            refreshUI();
        }
    };

    /**
     * Touches views, so it must run on the UI thread; any state outside the four named cases,
     * including Disconnected, shows "Disconnected".
     */
    private void showVpnState(int state) {
        vpnState = state;
        switch (state) {
            case ActVpnService.Connecting:
                vpnStatus.setText("Connecting...");
                break;
            case ActVpnService.Retrying:
                vpnStatus.setText("Retrying...");
                break;
            case ActVpnService.Connected:
                vpnStatus.setText("Connected");
                break;
            case ActVpnService.Failed:
                vpnStatus.setText("Connection failed");
                break;
            default:
                vpnStatus.setText("Disconnected");
                break;
        }
        // The button label follows the same idle test as the click listener, so the label always
        // matches what a tap will do.
        btnConnect.setText(state == ActVpnService.Disconnected || state == ActVpnService.Failed ? "Connect" : "Disconnect");
    }

    public boolean shouldBeConnected() {
        return settings.getBoolean(VPN_SHOULD_BE_CONNECTED, false);
    }

    public void saveIntendedVpnState(boolean vpnShouldBeConnected) {
        settings.edit().putBoolean(VPN_SHOULD_BE_CONNECTED, vpnShouldBeConnected).apply();
    }

    /**
     * Keeps the intended state and connects; a sponsored user first watches the ads that are due.
     */
    public void startVPN() {
        // Saved before ads or consent, so the intent to connect is recorded even if the connect
        // never completes; onActivityResult clears it if consent is refused.
        saveIntendedVpnState(true);
        Runnable connect = new Runnable() {
            @Override
            public void run() {
                // Registered again on every connect, so the engine reports to this activity's
                // receiver.
                ActVpnService.setVpnServiceResultReceiver(vpnStateReceiver);
                ActAPI.startVpn(MainActivity.this, MainActivity.this, SnapVPNService.class);
            }
        };
        if (ActAPI.isSponsored() && AdViewManager.getInstance() != null) {
            // The connect runnable is handed to the ad manager, which calls it back, instead of
            // being run here.
            AdViewManager.getInstance().showAdsIfRequired(1, true, connect);
        } else {
            // Without sponsorship, or before ads are set up, the connect runs straight away.
            connect.run();
        }
    }

    public void stopVPN() {
        saveIntendedVpnState(false);
        ActAPI.stopVPN();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Answer to the system VPN consent prompt; tests see startVpn launch it for a result with
        // this request code.
        if (requestCode == ActAPI.ACT_VPN_PREPARED) {
            if (resultCode == RESULT_OK) {
                startService(new Intent(this, SnapVPNService.class));
            } else {
                Log.i(TAG, "VPN consent refused");
                saveIntendedVpnState(false);
            }
        }
    }

    /**
     * Buys the plan through the store; a paid plan stays pending until the engine reports it.
     */
    public void makePurchase(String productKey) {
        try {
            // Any response other than OK is turned into an IabException, so it shares the catch
            // path with other billing failures.
            int response = InAppBilling.purchase(productKey);
            if (response != InAppBilling.BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Purchase failed: " + InAppBilling.getResponseDesc(response));
            }
            // Reached only after the store answers OK; the licence is marked pending before the
            // redraw, so the licence line changes at once.
            ActLicense.setPendingLicenseState(productKey);
            refreshUI();
        } catch (IabException e) {
            Log.e(TAG, "Purchase of " + productKey + " failed: " + e.getMessage());
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void onLicenseChanged() {
        refreshUI();
    }

    /**
     * Shows the licence or trial status; callable from any thread.
     */
    public void refreshUI() {
        // Licence state and days are read inside the posted runnable, so they are current when it
        // runs, not when it was posted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                licenseStatus.setText(licenseText(ActAPI.getLicenseState(), ActAPI.daysRemaining()));
                // Corrects only a stale Connected label; other states are left for the receiver to
                // update.
                if (!ActAPI.isVpnConnected() && vpnState == ActVpnService.Connected) {
                    showVpnState(ActVpnService.Disconnected);
                }
            }
        });
    }

    /**
     * Three paid states share one label and so do the two pending states; any state not listed
     * reads as still checking.
     */
    private static String licenseText(int state, int days) {
        switch (state) {
            case ActLicense.LICENSE_STATE_TRIAL:
                return "Trial: " + days + " days left";
            case ActLicense.LICENSE_STATE_SUBSCRIPTION:
            case ActLicense.LICENSE_STATE_RECURRING:
            case ActLicense.LICENSE_STATE_PAYG:
                return "Subscribed: " + days + " days left";
            case ActLicense.LICENSE_STATE_PENDING:
            case ActLicense.LICENSE_STATE_REPORT_PENDING:
                return "Purchase pending";
            case ActLicense.LICENSE_STATE_SPONSOR:
                return "Free, sponsored by ads";
            case ActLicense.LICENSE_STATE_ERROR:
                return "Licence error";
            default:
                return "Checking licence...";
        }
    }
}
