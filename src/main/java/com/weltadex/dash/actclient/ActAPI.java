/*
 * Java entry point to the two native libraries, which are loaded when the class is first
 * initialised. Nearly every member is a native call. Only init, actAPIInit, setProxy, startVpn and
 * stopVPN run Java code, and they delegate to the native layer, ActProxySettings or ActVpnService.
 * actAPIInit derives the admin and proxy ports from the client key before proxy use. startVpn
 * drives the user-permission step: the caller's activity must handle the result under
 * ACT_VPN_PREPARED. The int constants are the reachability codes that ActProxyService passes to
 * reachabilityChanged.
 */
package com.weltadex.dash.actclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.reflect.Method;

public class ActAPI {
    private static final String TAG = "ActAPI";
    /**
     * Added to the key-derived base port in actAPIInit to give the native proxy port. For example,
     * a base port of 8536 gives 8586.
     */
    static final int SDK_PROXY_PORT_OFFSET = 50;
    /**
     * Added to the key-derived base port to give the admin port. For example, 8536 gives 8546.
     */
    static final int SDK_ADMIN_PORT_OFFSET = 10;

    static {
        // The libraries load in this order during class initialisation. If either cannot be
        // loaded, UnsatisfiedLinkError is thrown and every later use of ActAPI fails.
        System.loadLibrary("native");
        System.loadLibrary("actclient");
    }

    public enum ACT_CLIENT_TYPE {
        CLIENT_TYPE_DASHVPN,
        CLIENT_TYPE_CORP,
        CLIENT_TYPE_ACCEL_DEBUG,
        CLIENT_TYPE_FREEVPN,
        NUM_CLIENT_TYPES;
    }

    /**
     * actAPIInit sets proxy ports only for ACT_API_MODE_PROXY and ACT_API_MODE_ALL. The other
     * values leave only the admin port set.
     */
    public enum ACT_API_MODE {
        ACT_API_MODE_UNKNOWN,
        ACT_API_MODE_PROXY,
        ACT_API_MODE_VPN,
        ACT_API_MODE_ALL
    };

    public static native void actPrepare(int debug);
    public static native void actAPIPrepare();
    public static native void actSetSslAcceleration(boolean ssl_acceleration);
    public static native void actSetEncryptPolicy(int encrypt_policy);
    public static native void actSetDisableACAO(boolean enable);
    public static native void actSetCachePolicy(int cache_policy);
    public static native void actSetVideoReducePolicy(int video_reduce_policy);
    public static native void actSetUseControllerAccelIps(int val);
    public static native void actSetControlPlane(String url);
    public static native void actSetAVScanPolicy(int policy);
    public static native void actSetAdBlock(boolean adblock);
    public static native String actGetControlPlane();
    public static native void actSetMaxAccelsToShotgun(int max_accel);
    protected native void loggerIncrease();
    protected native void loggerDecrease();
    public static native void actDomainPolicyListInit(String domain_file);
    public static native long bytesRemaining();
    public static native long aveMST();

    public static native void actSetDeviceId(String deviceId);
    public static native String actCreateDeviceId(String androidId, String productCode);
    public static native void reachabilityChanged(int reachableVal, String ssid);
    public static native void actStart();
    public static native void actStartAddr(String addr);
    public static native void actStop();
    public static native boolean isVpnConnected();
    public static native void clearCache();
    public static native void clearCodec();
    public static native void clearPending();
    public static native void checkLicense();
    public static native void setDeviceInfo(String deviceinfo, String devicename, String systemversion);
    public static native void cacheHiatus(int new_iteration_mod);
    public static native void setActConfig(ActConfig config);
    public static native void getActConfig(ActConfig config);
    public static native void setLicense(ActLicense license);
    public static native void getLicense(ActLicense license);
    public static native int daysRemaining();
    public static native boolean isRegistered();
    public static native void setRegistered();
    public static native boolean isSponsored();
    public static native boolean isLicenseUnknown();
    public static native void setCompress(boolean compress);
    public static native void setSSLAcceleration(boolean value);
    public static native void setEncrypt(boolean value);
    public static native void setAcceleration(boolean value);
    public static native void setUserName(String username);
    /**
     * The trailing [] is old Java array syntax: getAccelerators and getAcceleratorLabels both
     * return String[].
     */
    public static native String getAccelerators()[];
    public static native String getAcceleratorLabels()[];
    public static native void changeAccelerator(String chan_id);
    public static native String getCurAccelerator();
    public static native void cachePolicy(int policy);
    public static native void changeRegion(String region_code, String region_name);
    public static native String getUserName();
    public static native boolean canLicenseConnect();
    public static native void actSetAccelerator(int use, String chan_id);
    public static native void actSetUserName(String username);

    public static native void actSetProxyPort(int port);
    public static native int getProxyPort();
    public static native int getAdminPort();
    public static native int getLicenseState();
    public static native String proxyURLCacheGet(String ip, int port);
    public static native void proxyURLCachePut(String ip, String file_name);
    public static native void setProxyPort(int port);
    public static native void setAdminPort(int port);
    public static native void updateLicenseNow();
    /**
     * Called from ActProxyService.run on its own thread. It does not return until the proxy stops,
     * and stopProxy is what makes it return.
     */
    protected static native void startProxy();
    protected static native void stopProxy();
    public static native String actGetRegisterUrl();
    public static native boolean actIsInited();
    /**
     * Native half of init; it receives the data directory and product short code unchanged.
     */
    protected static native void initializeActClient(String user_data_path, String product_short_code);
    public static native void setNewReleaseAlertHandler(IActNewReleaseAlertHandler h);
    public static native void setGenericAlertHandler(IActGenericAlertHandler h);
    public static native void setStatsUpdateHandler(IActStatsUpdateHandler h);
    public static native void setActEventHandler(IActEventHandler h);
    public static native void updateConfig();

    public static native int getTestAdFreeSeconds();
    /**
     * Native half of actAPIInit. It runs before the port arithmetic there, so getProxyPort reads
     * whatever value it leaves behind.
     */
    protected static native void actAPIInitNative(String dataDir, String client_key);

    /**
     * Must be called once before any other methods are called
     * @param dataDir The directory in which files for the accelerator will be saved
     * @param productShortCode A product short code that is registered and valid for this tenant
     */
    public static void init(String dataDir, String productShortCode) {
        Log.e(TAG, "init, data path:" + dataDir + ", appId:" + productShortCode);

        initializeActClient(dataDir, productShortCode);
    }
    /**
     * Value of the "network" int extra that makes ActProxyService.onStartCommand re-run
     * updateReachability. It is not a reachability code itself.
     */
    public static final int CONNECTIVITY_CHANGE = 5;
    /**
     * Reachability codes 0–4 are sent to reachabilityChanged by
     * ActProxyService.updateReachability. A wifi network gives 1 together with the SSID; all other
     * cases send a null SSID.
     */
    public static final int WIFI_REACHABLE = 1;
    public static final int WWAN_REACHABLE = 2;
    public static final int ETH_REACHABLE = 3;
    public static final int OTHER_REACHABLE = 4;
    public static final int NOT_REACHABLE = 0;
    /**
     * Request code used with startActivityForResult in startVpn. The caller's onActivityResult
     * should check for it to recognise the VPN permission answer.
     */
    public static final int ACT_VPN_PREPARED = 0x65;

    /**
     * API call to pass in client specific params for the SDK
     * @param dataDir The directory in which files for the accelerator will be saved
     * @param client_key the auth key inside the org account for the tenant
     * @param apiMode Specifies how the proxy is used with the VPN (see documentation)
     */
    public static void actAPIInit(String dataDir, String client_key, ACT_API_MODE apiMode) {
        Log.e(TAG, "actAPIInit, data path:" + dataDir + ", start mode:" + apiMode);

        actAPIInitNative(dataDir, client_key);

        // String.hashCode can be negative, so the remainder lies between -999 and 999. For
        // example, a native proxy port of 8080 and a key hash of 123456 give 8080 + 456 = 8536,
        // while a hash of -2047 gives 8080 - 47 = 8033. A null client_key throws here, after the
        // native init has already run.
        int portNum = getProxyPort() + (client_key.hashCode() % 1000);
        setAdminPort(portNum + SDK_ADMIN_PORT_OFFSET);

        if(apiMode == ACT_API_MODE.ACT_API_MODE_PROXY || apiMode == ACT_API_MODE.ACT_API_MODE_ALL){
            setProxyPort(portNum + SDK_PROXY_PORT_OFFSET);
            // ActProxySettings gets the base port itself, not the +50 value given to the native
            // side.
            ActProxySettings.getInstance().setProxyPort(portNum);
        }
    }

    /**
     * Applies the ActProxySettings proxy to the WebView and returns its result. The port it holds
     * is set only when actAPIInit ran in a proxy mode.
     */
    public static boolean setProxy(WebView view){
        return ActProxySettings.getInstance().setProxy(view);
    }

    /**
     * Start a VPN connection
     *
     * @param context        Context object
     * @param parentActivity Parent activity from which this method is called. Required for showing VPN Permission prompt dialog if required.
     * @param cls            Class name of the ActVpnService class
     * @return True if started successfully, false if failed to start (e.g. vpn permission not granted)
     */
    public static boolean startVpn(Context context, final Activity parentActivity, Class<?> cls) {
        Log.i(TAG, "startVPN");

        // API 14 (Ice Cream Sandwich) is the first level with VpnService. On lower levels only a
        // toast is shown.
        if (Build.VERSION.SDK_INT >= 14) {
            // A non-null intent means the user must approve the VPN before it can start. Null
            // needs no prompt and counts as success.
            Intent vpnIntent = ActVpnService.startVPN(context, cls);
            if (vpnIntent != null) {
                if (parentActivity != null) {
                    // The activity's own class and its app superclasses are searched, up to the
                    // framework's classes, so an inherited onActivityResult is found too.
                    boolean hasOnActivityResult = false;
                    for (Class<?> c = parentActivity.getClass(); !hasOnActivityResult && !c.getName().startsWith("android."); c = c.getSuperclass()) {
                        for (Method method : c.getDeclaredMethods()) {
                            // Matching is by name only, so an onActivityResult with any parameters
                            // or visibility is accepted.
                            if (method.getName().equals("onActivityResult")) {
                                hasOnActivityResult = true;
                                break;
                            }
                        }
                    }

                    if (hasOnActivityResult) {
                        //start activity to request the VPN permission
                        Log.e(TAG, "Found onActivityResult method in activity, starting the activity");
                        // true here means only that the permission prompt was launched. The
                        // outcome arrives later in the activity's onActivityResult with
                        // ACT_VPN_PREPARED.
                        parentActivity.startActivityForResult(vpnIntent, ACT_VPN_PREPARED);
                        return true;
                    } else {
                        Log.e(TAG, "Could not find onActivityResult method in activity. Notifying user to implement it.");
                        //Show dialog to remind dev to implement onActivityResult in the activity
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog dialog = new AlertDialog.Builder(parentActivity).create();
                                dialog.setMessage("Failed to start VPN. You need to implement 'onActivityResult' in your activity class to handle VPN prepare callback. Refer Documentation.");
                                dialog.setCancelable(false);
                                // The handler is empty because tapping an AlertDialog button
                                // already dismisses it. The dialog is not cancelable, so this
                                // button is the only way out.
                                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                dialog.show();
                            }
                        });
                        return false;
                    }
                } else {
                    // Without an activity there is nothing to launch the permission intent from,
                    // so the VPN cannot start.
                    Log.e(TAG, "No activity to show VPN permission dialog, cannot start VPN");
                    return false;
                }
            } else {
                return true;
            }
        } else {
            Toast.makeText(context, "Sorry, VPN Service is not available on this Android version", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Stop VPN
     */
    public static void stopVPN() {
        // Delegates directly to ActVpnService; no state is kept in ActAPI.
        ActVpnService.stopVPN();
    }


}
