package com.weltadex.common.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Listens for GCM token refreshes and starts re-registration of the token with the controller
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        //New token assigned, so start service to re-register it with controller
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // Registration runs in its own service because it blocks on network and token calls, which
        // this callback should not do.
        startService(intent);
    }
}
