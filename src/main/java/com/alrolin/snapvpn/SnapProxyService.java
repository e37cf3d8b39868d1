package com.alrolin.snapvpn;

import com.weltadex.dash.actclient.ActProxyService;

/**
 * The engine's proxy service for this app: the SDK service with the app's product code, which
 * starts the proxy thread when it is created.
 */
public class SnapProxyService extends ActProxyService {

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs after super.onCreate so the SDK service is set up before its thread starts.
        startProxyThread();
    }

    @Override
    public String getProductCode() {
        return getString(R.string.product_short_code);
    }
}
