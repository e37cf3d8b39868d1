package com.alrolin.snapvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarm receiver which receives alarm broadcasts and starts the service to refresh licence.
 */
public class RefreshLicenseAlarmReceiver extends BroadcastReceiver {

    /**
     * Unique request code to form {@code PendingIntent} which handles time events.
     */
    public final static int REQUEST_CODE = 987654;

    /**
     * Hands the work to RefreshLicenseService because a receiver must return quickly.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, RefreshLicenseService.class));
    }
}
