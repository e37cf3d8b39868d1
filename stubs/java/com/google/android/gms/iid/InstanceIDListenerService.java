// Stand-in for Play services' InstanceIDListenerService: a token refresh is delivered by starting the service.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Deliver a token refresh: start the subclass with action {@link #ACTION_TOKEN_REFRESH}. The
 * stored tokens are dropped first, so the next InstanceID.getToken answers a new one.
 */
public class InstanceIDListenerService extends Service {
    public static final String ACTION_TOKEN_REFRESH = "com.google.android.gms.iid.InstanceID";

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_TOKEN_REFRESH.equals(intent.getAction())) {
            InstanceID.dropTokens(this);
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
