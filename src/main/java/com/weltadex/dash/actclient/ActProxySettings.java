/*
 * Points HTTP traffic at a loopback proxy, both through JVM proxy properties and by reaching into
 * WebView internals with reflection. getInstance builds the single instance, whose constructor
 * sets the port to one above ActAPI.getProxyPort and fills the static list that select returns.
 * setProxy writes the http and https host and port properties, then picks one reflective path by
 * SDK level. resetProxy clears those properties and runs the same path with a null host and port
 * 0, which each path passes on to the platform as an empty proxy. The paths log failures and
 * return false rather than throw.
 */
package com.weltadex.dash.actclient;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.util.ArrayMap;
import android.util.Log;
import android.webkit.WebView;

import cz.msebera.android.httpclient.HttpHost;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * As a ProxySelector it hands back the same single-entry list for any URI, and connectFailed only
 * logs.
 */
public class ActProxySettings extends ProxySelector {

	private final static String TAG = "ProxySettings";
	
	/**
	 * Only assigned here, so every path targets 127.0.0.1.
	 */
	private static  String s_host = "127.0.0.1";

	/**
	 * Set by the constructor and by setProxyPort, and read by setProxy at call time, so a
	 * setProxyPort call affects the next setProxy.
	 */
	private static  int s_port;
	
	/**
	 * Built once in the constructor from the port known then, and returned as-is by select.
	 */
	private static  ArrayList<Proxy> proxyList;
	
	private static ActProxySettings instance;
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards; the null
	 * check and creation are not synchronized.
	 */
	public static ActProxySettings getInstance()
	{
		if(instance == null)
		{
			instance = new ActProxySettings();
		}
		return instance;
	}
	
	private ActProxySettings()
	{
		// we use a listen port value here of listen port +1
		s_port = ActAPI.getProxyPort() + 1;		
		if(proxyList == null)
		{
			proxyList = new ArrayList<Proxy>();
			InetSocketAddress inetSocketAddress = new InetSocketAddress(s_host, s_port);
			Proxy proxy = new Proxy(Proxy.Type.HTTP,inetSocketAddress);
			proxyList.add(proxy);
		}
	}
	
	/**
	 * Takes the value as given, without the +1 the constructor adds, and does not rebuild
	 * proxyList.
	 */
	public void setProxyPort(int proxyPort)
	{
		s_port = proxyPort;
	}
	
	/**
	 * Properties are written before the WebView path runs, so plain Java HTTP clients see the
	 * proxy even when that path fails and false is returned.
	 */
	public boolean setProxy(WebView webView)
	{
		setSystemProperties(s_host, s_port);
		
		// Below 14 uses android.webkit.Network, 14 and 15 the WebViewCore bridge, 16 to 18 the
		// WebViewClassic bridge, and 19 and up direct calls into registered proxy-change
		// receivers.
		if (Build.VERSION.SDK_INT < 14)
		{
			return setProxyUpToHC(webView, s_host, s_port);
		}
		else if (Build.VERSION.SDK_INT < 16)
		{
			return setProxyICS( webView, s_host, s_port);
		}
		else if (Build.VERSION.SDK_INT < 19)
		{
			return setProxyJBPlus(webView, s_host, s_port);
		}
		else
		{
			return setKitKatWebViewProxy(webView, s_host, s_port);
		}
	}
	
	/**
	 * Mirrors setProxy: clears all four properties, then passes a null host and port 0 to the same
	 * SDK-selected path.
	 */
	public boolean resetProxy(WebView webView)
	{
		clearSystemProperties();
		
		if (Build.VERSION.SDK_INT < 14)
		{
			return setProxyUpToHC(webView, null, 0);
		}
		else if (Build.VERSION.SDK_INT < 16)
		{
			return setProxyICS(webView, null, 0);
		}
		else if (Build.VERSION.SDK_INT < 19)
		{
			return setProxyJBPlus(webView, null, 0);
		}
		else
		{
			return setKitKatWebViewProxy(webView, null, 0);
		}
	}

	/**
	 * setProxyUpToHC
	 * Set Proxy for SdkVersion < 14
	 * @param webView
	 * @param host
	 * @param port
	 */
	private boolean setProxyUpToHC(WebView webView, String host, int port)
	{
	    // A null HttpHost written into mProxyHost leaves no proxy, which is how resetProxy's null
	    // host takes effect on this path.
	    HttpHost proxyServer = null;
	    if( host != null)
	    {
	    	proxyServer = new HttpHost( host , port);
	    }
	    Class networkClass = null;
	    Object network = null;
	    try {
	    	networkClass = Class.forName("android.webkit.Network");
	        if (networkClass == null) {
	        	Log.e(TAG,"failed to get class for android.webkit.Network");
	            return false;
	        }
	        Method getInstanceMethod = networkClass.getMethod("getInstance", Context.class);
	        if (getInstanceMethod == null) {
	        	Log.e(TAG,"failed to get getInstance method");
	        }
	        // Fetches the Network singleton through its static getInstance(Context); invoke
	        // ignores the target argument for a static method.
	        network = getInstanceMethod.invoke(networkClass, webView.getContext());
	    }
	    catch(Exception ex) {
	    	Log.e(TAG,"error getting network: "+ex);
	        return false;
	    }
	    if (network == null) {
	    	Log.e(TAG,"error getting network: network is null");
	        return false;
	    }
	    Object requestQueueObject = null;
	    try {
	        // mRequestQueue is private, so getFieldValueSafely opens access just for the read.
	        Field requestQueueField = networkClass.getDeclaredField("mRequestQueue");
	        requestQueueObject = getFieldValueSafely(requestQueueField, network);
	    } 
	    catch(Exception ex) {
	    	Log.e(TAG,"error getting field value");
	        return false;
	    }
	    if (requestQueueObject == null) {
	    	Log.e(TAG,"Request queue is null");
	        return false;
	    }
	    Field proxyHostField = null;
	    try {
	        Class requestQueueClass = Class.forName("android.net.http.RequestQueue");
	        proxyHostField = requestQueueClass.getDeclaredField( "mProxyHost");
	    } 
	    catch(Exception ex) {
	    	Log.e(TAG,"error getting proxy host field");
	        return false;
	    }

	    // The previous accessibility flag is put back in finally, so the Field is restored whether
	    // or not set throws.
	    boolean oldAccessibleValue = proxyHostField.isAccessible();
	    try {
	    	proxyHostField.setAccessible(true);
	    	proxyHostField.set(requestQueueObject, proxyServer);
	    }
	    catch(Exception ex) {
	    	Log.e(TAG,"error setting proxy host");
	    	return false;
	    }
	    finally {
	    	proxyHostField.setAccessible(oldAccessibleValue);
	    }

	    return true;
	}
	
	/**
	 * setProxyICS
	 * Set Proxy for 14 <= SdkVersion < 16
	 * @param webView
	 * @param host
	 * @param port
	 */
	private boolean setProxyICS(WebView webView, String host, int port)
	{
		// Walks WebView.mWebViewCore, then WebViewCore.mBrowserFrame, then
		// BrowserFrame.sJavaBridge, and calls updateProxy on that bridge with a new
		// ProxyProperties built from host and port.
		try {
			@SuppressWarnings("rawtypes")
			Class jWebCoreJavaBridgeClass;
			jWebCoreJavaBridgeClass = Class
					.forName("android.webkit.JWebCoreJavaBridge");
			@SuppressWarnings("unchecked")
			Method updateProxyInstanceMethod = jWebCoreJavaBridgeClass
					.getDeclaredMethod("updateProxy", Class
							.forName("android.net.ProxyProperties"));

			Field webviewCoreField = Class.forName("android.webkit.WebView")
					.getDeclaredField("mWebViewCore");		
			Object webviewCore = getFieldValueSafely(
					webviewCoreField, webView);

			Field browserFrameField = Class.forName(
					"android.webkit.WebViewCore").getDeclaredField(
					"mBrowserFrame");
			Object browserFrame = getFieldValueSafely(browserFrameField,
					webviewCore);

			Field sJavaBridgeField = Class.forName(
					"android.webkit.BrowserFrame").getDeclaredField(
					"sJavaBridge");		
			Object sJavaBridge = getFieldValueSafely(sJavaBridgeField,
					browserFrame);

			Class proxyPropertiesClass = Class
					.forName("android.net.ProxyProperties");
			Constructor proxyPropertiesConsctructor = proxyPropertiesClass
					.getConstructor(String.class, int.class, String.class);
			Object proxyProperties = proxyPropertiesConsctructor.newInstance(
					host, port, null);

			updateProxyInstanceMethod.invoke(sJavaBridge, proxyProperties);
			
			return true;
		} catch (Exception e) {
			// Any failure in the chain lands here, including a null link, since reading an
			// instance field from null throws, and the result is false.
			Log.e(TAG, "failed to set HTTP proxy: " + e);
		}
		return false;
	}

	/**
	 * setProxyJBPlus
	 * Set Proxy for SdkVersion >= 16 < 19
	 * @param webView
	 * @param host
	 * @param port
	 */
	private boolean setProxyJBPlus(WebView webView, String host, int port)
	{
		// Same chain as the ICS path, except the core is taken from the WebViewClassic object that
		// the static fromWebView returns for this WebView.
		try {
			Method getWebViewClassicMethod = Class.forName("android.webkit.WebViewClassic")
			        .getDeclaredMethod("fromWebView",
			                Class.forName("android.webkit.WebView"));
			
			Object webviewClassicInstance = getWebViewClassicMethod.invoke(null, webView);

			Field webviewClassicField = Class.forName("android.webkit.WebViewClassic")
					.getDeclaredField("mWebViewCore");
			Object webviewClassicCoreInstance = getFieldValueSafely(
					webviewClassicField, webviewClassicInstance);

			Field browserFrameField = Class.forName(
					"android.webkit.WebViewCore").getDeclaredField(
					"mBrowserFrame");
			Object browserFrame = getFieldValueSafely(browserFrameField,
					webviewClassicCoreInstance);

			Field sJavaBridgeField = Class.forName(
					"android.webkit.BrowserFrame").getDeclaredField(
					"sJavaBridge");
			Object sJavaBridge = getFieldValueSafely(sJavaBridgeField,
					browserFrame);

			Class proxyPropertiesClass = Class
					.forName("android.net.ProxyProperties");
			Constructor proxyPropertiesConsctructor = proxyPropertiesClass
					.getConstructor(String.class, int.class, String.class);
			Object proxyProperties = proxyPropertiesConsctructor.newInstance(
					host, port, null);

			Class jWebCoreJavaBridgeClass = null;
			jWebCoreJavaBridgeClass = Class
					.forName("android.webkit.JWebCoreJavaBridge");
			@SuppressWarnings("unchecked")
			Method updateProxyInstanceMethod = jWebCoreJavaBridgeClass
					.getDeclaredMethod("updateProxy", Class
							.forName("android.net.ProxyProperties"));
			updateProxyInstanceMethod.invoke(sJavaBridge, proxyProperties);
			
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Setting proxy with >= 4.1 API failed with error: " + e.getMessage());
		}
		return false;
	}
	
	
	/**
     * setKitKatWebViewProxy
     * Set Proxy for SdkVersion >= 19
     * @param webView
     * @param host
     * @param port
     */
    @SuppressWarnings({ "unchecked" })
    @SuppressLint("NewApi")
    private boolean setKitKatWebViewProxy(WebView webview, String host, int port) {
        // The receivers are looked up through this context and it is the one handed to each
        // onReceive.
        Context appContext = webview.getContext().getApplicationContext();

        // Only the http keys are touched here; the https keys were already written or cleared by
        // setProxy or resetProxy before this runs.
        if(host == null)
        {
        	System.clearProperty("http.proxyHost");
        }
        else
        {
        	System.setProperty("http.proxyHost", host);
        }
        
        // A port of 0 or below clears the property, so resetProxy's port 0 removes it.
        if(port > 0 )
        {
	        System.setProperty("http.proxyPort", port + "");
        }
        else 
        {
        	 System.clearProperty("http.proxyPort");
        }
        

        try {
            // mLoadedApk is looked up with getField as a public field of DashNetApplication and
            // read from the application context, so that context must be a DashNetApplication or
            // get throws IllegalArgumentException.
            Class applictionCls = Class.forName("com.weltadex.dash.DashNetApplication");
            Field loadedApkField = applictionCls.getField("mLoadedApk");
            loadedApkField.setAccessible(true);
            //Get the mLoadedApk object.
            Object loadedApkInfo = loadedApkField.get(appContext);
            Class loadedApkCls = Class.forName("android.app.LoadedApk");
            Field receiversField = loadedApkCls.getDeclaredField("mReceivers");
            receiversField.setAccessible(true);
            // mReceivers is treated as an ArrayMap whose values are ArrayMaps keyed by registered
            // receiver objects; the loops visit every receiver.
            ArrayMap receivers= (ArrayMap) receiversField.get(loadedApkInfo);
            for (Object receiverMap : receivers.values()) {
                for (Object rec : ((ArrayMap) receiverMap).keySet()) {
                    Class clazz = rec.getClass();
                    // Any receiver whose class name contains ProxyChangeListener gets onReceive
                    // called directly with a PROXY_CHANGE intent, so the change reaches it without
                    // a system broadcast.
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                         Intent intent = new Intent("android.intent.action.PROXY_CHANGE");

                        //Build a new ProxyInfor object for notifying our Android system that the Proxy has changed.
                        Class proxyPropertiesClass = null;
                        // SDK 19 uses android.net.ProxyProperties and later levels
                        // android.net.ProxyInfo, both built through a (String, int, String)
                        // constructor.
                        if(Build.VERSION.SDK_INT <= 19) {
                        	proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
                        }
                        else {
                        	proxyPropertiesClass = Class.forName("android.net.ProxyInfo");
                        }
                        Constructor proxyPropertiesConsctructor = proxyPropertiesClass.getConstructor(String.class, int.class, String.class);
                        proxyPropertiesConsctructor.setAccessible(true);
                        //We just forward the host and port to Android System.
                        Object proxyPropertiesObj = proxyPropertiesConsctructor.newInstance(host, port, null);
                        // putExtra needs a Parcelable, so the object is cast before it goes under
                        // the "proxy" key.
                        intent.putExtra("proxy", (Parcelable) proxyPropertiesObj);
                        onReceiveMethod.invoke(rec, appContext, intent);
                    }
                }
            }
            // True is returned once the loops finish, even when no receiver matched.
            return true;
        } catch (ClassNotFoundException e) {
        	// Each listed exception is logged with its message and full stack trace, then control
        	// falls through to return false.
        	StringWriter writer = new StringWriter();
        	e.printStackTrace( new PrintWriter( writer ) );
        	String s = writer.toString();
        	Log.e(TAG,e.getMessage());
        	Log.e(TAG,s);
        } catch (NoSuchFieldException e) {
        	StringWriter writer = new StringWriter();
        	e.printStackTrace( new PrintWriter( writer ) );
        	String s = writer.toString();
        	Log.e(TAG,e.getMessage());
        	Log.e(TAG,s);
        } catch (IllegalAccessException e) {
        	StringWriter writer = new StringWriter();
        	e.printStackTrace( new PrintWriter( writer ) );
        	String s = writer.toString();
        	Log.e(TAG,e.getMessage());
        	Log.e(TAG,s);
        } catch (IllegalArgumentException e) {
        	StringWriter writer = new StringWriter();
        	e.printStackTrace( new PrintWriter( writer ) );
        	String s = writer.toString();
        	Log.e(TAG,e.getMessage());
        	Log.e(TAG,s);
        } catch (NoSuchMethodException e) {
        	StringWriter writer = new StringWriter();
        	e.printStackTrace( new PrintWriter( writer ) );
        	String s = writer.toString();
        	Log.e(TAG,e.getMessage());
        	Log.e(TAG,s);
        } catch (InvocationTargetException e) {
        	StringWriter writer = new StringWriter();
        	e.printStackTrace( new PrintWriter( writer ) );
        	String s = writer.toString();
        	Log.e(TAG,e.getMessage());
        	Log.e(TAG,s);
        } catch (InstantiationException e) {
        	StringWriter writer = new StringWriter();
        	e.printStackTrace( new PrintWriter( writer ) );
        	String s = writer.toString();
        	Log.e(TAG,e.getMessage());
        	Log.e(TAG,s);
        }
        return false;
    }

	/**
	 * Opens access for a single read and then puts the previous flag back.
	 */
	private Object getFieldValueSafely(Field field, Object classInstance) throws IllegalArgumentException, IllegalAccessException {		
		boolean oldAccessibleValue = field.isAccessible();
		field.setAccessible(true);
		// For a static field, such as the one read by the ICS and JB paths, get ignores the
		// instance argument.
		Object result = field.get(classInstance);
		field.setAccessible(oldAccessibleValue);		
		return result;
	}

	/**
	 * Writes the same host and port to the http and https keys, with the port as its decimal
	 * string, so 8081 becomes "8081".
	 */
	private void setSystemProperties(String host, int port) {

		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", port + "");
		System.setProperty("https.proxyHost", host);
		System.setProperty("https.proxyPort", port + "");

	}

	private void clearSystemProperties() {

		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");

	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		// Only logs; the proxy list stays unchanged after a failed connection.
		Log.e(TAG, "connectfaile for uri " + uri);
	}

	/**
	 * Returns the same shared list for every URI, whatever its scheme.
	 */
	@Override
	public List<Proxy> select(URI uri)
	{
		Log.e(TAG, "select for uri " + uri);
		return proxyList;
	}
}
