/*
 * Android service that sets up the native client and runs its proxy. onCreate prepares the native
 * layer, sets the device id on API 23 and later, calls ActAPI.init with the app's data directory,
 * installs an empty license and reports the current network. startProxyThread runs run() on a
 * separate thread, where ActAPI.startProxy blocks. A restart intent sets mStart and stops the
 * proxy, so the loop starts the proxy again. mStart is volatile because it is written on the main
 * thread and read on the proxy thread.
 */
package com.weltadex.dash.actclient;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

public class ActProxyService extends Service implements Runnable {
    public static final String ACTION_RESTART_SERVICE = "ACTION_RESTART_SERVICE";
    private static final String TAG = "ActProxyService";
    public static String appDataPath = null;
    protected volatile boolean mStart = true;
    protected Thread mConnectionHandler;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate");

        super.onCreate();
        appDataPath = dataDir();
        // With getProductCode returning "IDS", the debug flag is 0; only a product code of "IDE"
        // passes 1.
        ActAPI.actPrepare(getProductCode().equals("IDE") ? 1 : 0);

        if (android.os.Build.VERSION.SDK_INT > 22) {
            String codec_id = getCodecId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), getProductCode());
            ActAPI.actSetDeviceId(codec_id);
        }

        ActAPI.init(appDataPath, getProductCode());
        // A fresh ActLicense is all zeros: LICENSE_STATE_UNKNOWN, expiry 0, no bytes.
        ActAPI.setLicense(new ActLicense());

        updateReachability();
    }

    public void startProxyThread() {
        mConnectionHandler = new Thread(this);
        mConnectionHandler.setPriority(Thread.MAX_PRIORITY);
        mConnectionHandler.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // mStart is set before stopProxy, so when startProxy returns on the proxy thread the loop
        // sees true and starts it again.
        if (intent != null && ACTION_RESTART_SERVICE.equals(intent.getAction())) {
            mStart = true;
            ActAPI.stopProxy();
        }
        if (intent != null) {
            // A missing extra reads as 0, which is not CONNECTIVITY_CHANGE, so nothing is updated.
            int reason = intent.getIntExtra("network", 0);
            if (reason == ActAPI.CONNECTIVITY_CHANGE) {
                updateReachability();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed. It may then be
        // called with a null intent, which is why both checks above test for null.
        return START_STICKY;

    }

    public void updateReachability() {
        try {
            String wifiName = null;
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
            Log.e(TAG, "act_network_reachability_changed :" + (activeInfo != null ? activeInfo.toString() : "None"));

            // Stays 0 (NOT_REACHABLE) when there is no active network, or when an unlisted network
            // type is not connected or connecting.
            int reachableVal = 0;
            if (activeInfo != null) {
                Log.e(TAG, "Active Network Type:" + activeInfo.getType());
                switch (activeInfo.getType()) {
                    case ConnectivityManager.TYPE_WIFI: {
                        reachableVal = ActAPI.WIFI_REACHABLE;
                        WifiInfo wInfo = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo();
                        if(wInfo!=null && wInfo.getSSID()!=null)
                            wifiName = wInfo.getSSID().replaceAll("^\"|\"$", "");
                        break;
                    }
                    case ConnectivityManager.TYPE_MOBILE: {
                        reachableVal = ActAPI.WWAN_REACHABLE;
                        break;
                    }
                    case ConnectivityManager.TYPE_ETHERNET:{
                        reachableVal = ActAPI.ETH_REACHABLE;
                        break;
                    }
                    default: {
                        if (activeInfo.isConnectedOrConnecting()) {
                            reachableVal = ActAPI.OTHER_REACHABLE;
                        }
                    }
                }
            }
            ActAPI.reachabilityChanged(reachableVal, wifiName);

        } catch (Exception e) {
            // Any failure, such as a missing permission, is only logged, and the native layer
            // keeps its previous reachability.
            Log.e(TAG, "Failed to update network reachability information. Error:" + e.getMessage());
        }
    }

    @Override
    public void run() {
        //restart the proxy for as long as a restart has been requested
        while (mStart) {

            Log.i(TAG, "Starting the proxy...");

            // Cleared before each start, so the loop repeats only if a restart request sets it
            // while the proxy is running.
            mStart = false;
            Log.i(TAG, "ActProxyService.appDataPath " + dataDir());
            ActAPI.startProxy();
            // startProxy returns once the proxy has stopped
            Log.e(TAG, "We're back in the land of the living!!! Start is " + mStart);
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Shutdown the service...");
        super.onDestroy();
        // Makes the blocking startProxy return. Unless a restart is pending, mStart is false and
        // the proxy thread ends; the reference is dropped without waiting for it.
        ActAPI.stopProxy();
        mConnectionHandler = null;
    }

    public String dataDir() {
        PackageManager pm = getPackageManager();
        String dir = null;
        String pkgName = getPackageName();
        try {
            PackageInfo p = pm.getPackageInfo(pkgName, 0);
            dir = p.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("afoss", "Error Package name not found ", e);
        } catch (RuntimeException e) {
            Log.e(TAG, "Runtime exception:" + e.getMessage());
        }
        // Null if the package lookup fails; onCreate passes this straight to ActAPI.init.
        return dir;
    }

    public static String getCodecId(String android_id, String product_code) {
        // Pads the id with '1' characters to at least 36 so the slices below stay in range. Ids
        // longer than 36 are not cut, but characters past index 28 are unused.
        for (; android_id.length() < 36; android_id += "1") ;
        String codec_id;
        if (product_code != null) {
            // Index 8 is skipped. For example, "0123456789abcdef" padded to 36 characters with
            // product "IDS" gives IDS-01234567-9abc-def1-1111-11111111. A null product code
            // returns the padded id itself.
            codec_id =
                    product_code + "-" +
                            String.copyValueOf(android_id.toCharArray(), 0, 8) + "-" +
                            String.copyValueOf(android_id.toCharArray(), 9, 4) + "-" +
                            String.copyValueOf(android_id.toCharArray(), 13, 4) + "-" +
                            String.copyValueOf(android_id.toCharArray(), 17, 4) + "-" +
                            String.copyValueOf(android_id.toCharArray(), 21, 8);
        } else {
            codec_id = android_id;
        }
        Log.d(TAG, "getCodecId id " + android_id + " codecID " + codec_id);
        return codec_id;
    }

    public String getProductCode() {
        // Fixed product code used by onCreate for both the debug flag and the device id.
        return "IDS";
    }
}
