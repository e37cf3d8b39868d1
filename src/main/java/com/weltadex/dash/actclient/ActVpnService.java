/*
 * Base VpnService that runs a tunnel through native code and reports progress to a shared
 * ResultReceiver as a state code plus a text bundle. Subclasses supply the service class, context,
 * intended-state storage and the shouldBeConnected check. onStartCommand either reacts to a
 * connectivity extra by starting or stopping, or registers the native callbacks and calls
 * vpnConnect. prepare_and_start_vpn_callback builds the TUN interface, sock_protect_callback
 * exempts sockets from it and stop_vpn_callback tears it down. State, receiver and interface are
 * static, so they are shared by every instance and by the static start and stop helpers.
 */
package com.weltadex.dash.actclient;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public abstract class ActVpnService extends VpnService {
	private static final String TAG = "ActVpnService";
	/**
	 * Session name used for the interface unless getAcceleratorName is overridden.
	 */
	private static final String DEFAULT_ACCEL_NAME = "accel.closest.d.dft-cdn42.net";

	/**
	 * These codes are sent as the ResultReceiver result code, next to a bundle whose "state" entry
	 * holds text.
	 */
	public static final int Disconnected = 0;
	public static final int Connecting = 1;
	public static final int Retrying = 2;
	public static final int Connected = 3;
	public static final int Failed = -1;
	
	/**
	 * As a static int it starts at 0, which is Disconnected.
	 */
	private static int state;
	private static ResultReceiver vpnStateReceiver;
	/**
	 * Set by prepare_and_start_vpn_callback and set back to null by every stop path; isRunning
	 * reports whether it is held.
	 */
	private static ParcelFileDescriptor mInterface;
	
	public abstract Class<?> getVpnServiceClass();
	public abstract Context getAppContext();
	public abstract void saveIntendedVpnState(boolean intended);
	public abstract boolean shouldBeConnected();
	public String getAcceleratorName() {
		return DEFAULT_ACCEL_NAME;
	}
	
	public native void setSockProtectCallback();
	public native void setTunInterfaceCallbacks();
	public static native void vpnConnect();
	public static native void vpnDisconnect();
	
	static {
		// native library is loaded before the actclient library
		System.loadLibrary("native");
		System.loadLibrary("actclient");
	}

	@Override
	public void onCreate() {
		Log.e(TAG,"onCreate");
	}
		
	@Override
	public int onStartCommand (final Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");
		
		Bundle extras = null;
		
		if (intent != null) {
			 extras = intent.getExtras();		
		}
		// A receiver in the intent replaces the stored one; without one, the earlier receiver
		// stays.
		if( intent != null && intent.getParcelableExtra("receiver") != null ) {
			vpnStateReceiver = intent.getParcelableExtra("receiver");
		}
		// With a connectivity extra the call only starts or stops: true plus shouldBeConnected
		// starts unless already Connected and stays sticky, otherwise it stops unless already
		// Disconnected and asks not to be restarted.
		if( intent != null && extras != null && extras.containsKey("connectivity") ) {
			Log.i(TAG, "onStartCommand extrasBundle connectivity " + extras.getBoolean("connectivity"));
	        if( shouldBeConnected() && extras.getBoolean("connectivity") == true ) {
	        	if (getState() != Connected) {
	        		startVPN(getAppContext(), getVpnServiceClass());
	        	}
        		return START_STICKY;
            } else {
                if (getState() != Disconnected) {
                	stopVPN();
                }
                return START_NOT_STICKY;
            }
		} else {
			try {
				//This needs to get called after the library is loaded
				setSockProtectCallback();
				setTunInterfaceCallbacks();
			} catch (java.lang.Error e) {
				Log.e(TAG,"*************************************************Couldn't start vpn service maybe actclient library not loaded???????????????" + e.getMessage());
				return START_NOT_STICKY;
			}
			// doConnect returns true after vpnConnect, so shouldBeConnected decides; Connecting is
			// reported until prepare_and_start_vpn_callback sets Connected or Failed.
			if( shouldBeConnected() && doConnect() == true ) {
				state = Connecting;
				if (vpnStateReceiver != null) {
					Bundle connectingBundle = new Bundle();
					connectingBundle.putString("state", "VPN Service Starting");
					vpnStateReceiver.send(state, connectingBundle);
				}
				Log.e(TAG, "Connect In Process");
			} else {
				// When the service should not connect, Disconnected is reported and any interface
				// is closed.
				stop_vpn_callback();
			}
		}
		return START_STICKY;
	}

	public static boolean isRunning() {
		if (mInterface != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public static void setVpnServiceResultReceiver(ResultReceiver resultReceiver) {
		vpnStateReceiver = resultReceiver;
	}
	
	public static int getState() {
		return state;
	}

	/**
	 * When prepare returns a consent intent, that intent is returned for the caller to launch and
	 * the service is not started; only a null from prepare starts it.
	 */
	public static Intent startVPN( Context context, Class<?> classToLaunch )
	{
		Log.i(TAG, "startVPN");
		
		if( android.os.Build.VERSION.SDK_INT >= 14 ) {
			if (context != null) {
				Intent intent = prepare(context);
				if (intent != null) {
					return intent;
				}
				context.startService (new Intent( context, classToLaunch));
			}
		}

		return null;
	}
	
	public static void stopVPN()
	{
		Log.i(TAG,"stopVPN resultReceiver " + vpnStateReceiver);
		
		// Disconnected is reported before the interface is closed and vpnDisconnect runs; a close
		// failure is logged and the reference is still dropped.
		state = Disconnected;
		
		if( android.os.Build.VERSION.SDK_INT >= 14 ) {
			if (vpnStateReceiver != null) {
				Bundle disconnectingBundle = new Bundle();
				disconnectingBundle.putString("state", "VPN Service Stopping");
				vpnStateReceiver.send(state, disconnectingBundle);
			}
			try {
				if( mInterface != null) {
					mInterface.close();
				}
			} catch (Exception e) {
				Log.e(TAG,"mInterface already closed " + e.getMessage());
			}
			mInterface = null;
			vpnDisconnect();
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onRevoke() {
		Log.e(TAG,"onRevoke");
		// The intended state is stored as false before stopping.
		saveIntendedVpnState(false);
		stopVPN();
		if( android.os.Build.VERSION.SDK_INT >= 14 ) {
			super.onRevoke();
		}
	}

	@SuppressLint("NewApi")
	public static Intent prepare(Context context) {
		Log.d(TAG,"prepare, context:"+context);
		
		if( android.os.Build.VERSION.SDK_INT >= 14 ) {
			try {
				return VpnService.prepare(context);
			} catch (Exception e) {
				Log.e(TAG,"Exception while preparing VPN service:"+e.getMessage());
				return null;
			}
		} else {
			return null;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onDestroy() {
		Log.e(TAG,"onDestroy");
		if( mInterface != null) {
			stop_vpn_callback();
		}
		if( android.os.Build.VERSION.SDK_INT >= 14 ) {
			super.onRevoke();
			super.onDestroy();
		}
		mInterface = null;
		// Dropping the static receiver means a later start needs one in its intent, or
		// setVpnServiceResultReceiver, before it sends any reports.
		vpnStateReceiver = null;
	}
	
	private boolean doConnect() {
		Log.i(TAG,"doConnect ");
		Log.i(TAG,"calling vpnConnect ");
		vpnConnect();
		return true;
	}

	@SuppressWarnings("unused")
	public int prepare_and_start_vpn_callback( String if_name, String addr, int vpn_mask_cidr_bits, String route, int route_mask_cidr_bits,
			String dns, int mtu ) {

		Log.i(TAG,"prepare_and_start_vpn_callback: if_name=" + if_name +
				", addr=" + addr +
				", vpn_mask_cidr_bits " + vpn_mask_cidr_bits +
				" route " + route +
				" route_mask_cidr_bits "+route_mask_cidr_bits +
				" dns " + dns+
				" mtu " + mtu);

		if( route == null)
			route = "0.0.0.0";

		if( dns.equals("0.0.0.0")) {
			dns= "8.8.8.8";
		}
		
		if( vpn_mask_cidr_bits == 0)
			vpn_mask_cidr_bits = 32;

		try {
			if( android.os.Build.VERSION.SDK_INT >= 14 ) {
				Builder builder = new Builder();
				builder.setMtu(mtu);
				builder.addAddress(addr, vpn_mask_cidr_bits);
				builder.addRoute(route, route_mask_cidr_bits);
				builder.addDnsServer(dns);
				builder.addDnsServer("8.8.8.8");
				// establish returns null when the app has not been prepared for VPN use, which
				// leads into the Failed branch below.
				mInterface = builder.setSession(getAcceleratorName()).establish();
			}
		} catch (Exception e) {
			Log.e(TAG,"mInterface Builder Failed " + e.getMessage());
		}
		
		if( mInterface == null ) {
			Log.d(TAG,"prepare_and_start_vpn_callback builder failed to create interface");
			state = Failed;
			if (vpnStateReceiver != null) {
				Bundle errorBundle = new Bundle();
				errorBundle.putString("state", "VPN Service Failed");
				vpnStateReceiver.send(state, errorBundle);
			} else {
				Log.d(TAG,"resultReceiver = null");
			}
			return 0;
		}

		Log.i(TAG,"New interface created: fd="+mInterface.getFd());
		state = Connected;
		if (vpnStateReceiver != null) {
			Bundle connectedBundle = new Bundle();
			connectedBundle.putString("state", "VPN Service Started");
			vpnStateReceiver.send(state, connectedBundle);
		} else {
			Log.d(TAG,"resultReceiver = null");
		}
		return mInterface.getFd();
	}

	/**
	 * Static so it works without an instance; it reports Disconnected and closes the interface,
	 * but unlike stopVPN it does not call vpnDisconnect.
	 */
	public static void stop_vpn_callback() {
		Log.i(TAG,"stop_vpn_callback " );
		try {
			state = Disconnected;
			if (vpnStateReceiver != null) {
				Bundle stoppedBundle = new Bundle();
				stoppedBundle.putString("state", "VPN Service Stopped");
				vpnStateReceiver.send(state, stoppedBundle);
			}
			try {
				if( mInterface != null) {
					mInterface.close();
				}
			} catch (Exception e) {
				Log.e(TAG,"mInterface already closed " + e.getMessage());
			}
			mInterface = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public void sock_protect_callback(int fd){
    	// Only positive descriptors go to protect, which keeps that socket's traffic outside the
    	// VPN so it does not loop back through the tunnel.
    	if (fd > 0){
    		if( protect(fd) == false ) {
    			Log.e(TAG,"socket protect failed " + fd);
    		} else {
    			Log.d(TAG,"socket protect success " + fd);
    		}
    	} else {
    		Log.d(TAG,"socket protect bad socket " + fd);
    	}
    }

}
