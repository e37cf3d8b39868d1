/*
 * Robolectric tests of the main screen that the base class starts. They check that startup passes
 * the product code string to the proxy service and engine events to the status line, and that the
 * licence alarm leads through its receiver and service to a refreshed status. They also check that
 * the connect button brings the VPN up and then down, that a socket handed to the service callback
 * reaches protect, and that an expired licence leaves the VPN down.
 */
package com.alrolin.snapvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;
import com.weltadex.dash.actclient.ActVpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void startJoinsTheEngineHandlerAndAlarms() throws Exception {
        assertNotNull(MainActivity.getInstance());
        assertEquals(activity.getString(R.string.product_short_code), proxyService.get().getProductCode());
        // event 117 raised in the engine reaches the screen through the registered handler
        setLicense(ActLicense.LICENSE_STATE_TRIAL, System.currentTimeMillis() / 1000 + 5 * 86400 + 60);
        adminGet("/api/event?id=117");
        waitFor(() -> text(R.id.licenseStatus).equals("Trial: 5 days left"));

        // the licence alarm's service refreshes the licence, which stays as it was, and the screen
        setLicense(ActLicense.LICENSE_STATE_SPONSOR, 0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        Intent alarm = null;
        // Picks the scheduled alarm whose saved intent targets the refresh receiver; if several
        // match, the last one wins, and if none match, the receiver gets a null intent.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            Intent saved = shadowOf(scheduled.operation).getSavedIntent();
            if (saved.getComponent().getClassName().equals(RefreshLicenseAlarmReceiver.class.getName())) {
                alarm = saved;
            }
        }
        new RefreshLicenseAlarmReceiver().onReceive(activity, alarm);
        // The service the receiver started is taken from the application's queue and run
        // synchronously through handleIntent, since Robolectric does not run started services by
        // itself.
        Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(RefreshLicenseService.class, refresh).create().handleIntent();
        waitFor(() -> text(R.id.licenseStatus).equals("Free, sponsored by ads"));
        assertEquals(ActLicense.LICENSE_STATE_SPONSOR, ActAPI.getLicenseState());
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        setLicense(ActLicense.LICENSE_STATE_SUBSCRIPTION, System.currentTimeMillis() / 1000 + 86400);
        connect();
        waitFor(() -> text(R.id.vpnStatus).equals("Connected"));
        assertEquals(ActVpnService.Connected, ActVpnService.getState());
        assertTrue(ActAPI.isVpnConnected());
        assertTrue(activity.shouldBeConnected());

        // A second click on the same button disconnects; idling the main looper runs the posted
        // work, so the status can be read at once instead of waited for.
        activity.findViewById(R.id.btnConnect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Disconnected", text(R.id.vpnStatus));
        assertFalse(ActAPI.isVpnConnected());
        assertFalse(activity.shouldBeConnected());
    }

    @Test
    public void tunnelSocketIsProtectedBeforeTheTunIsUp() {
        // A one-element array lets the anonymous subclass record the descriptor, since it can only
        // capture effectively final locals.
        int[] protectedFd = {0};
        // The service is never created: the override replaces the platform protect call, so the
        // check is only that the callback forwards its descriptor unchanged.
        new SnapVPNService() {
            @Override
            public boolean protect(int fd) {
                protectedFd[0] = fd;
                return true;
            }
        }.sock_protect_callback(7);
        assertEquals(7, protectedFd[0]);
    }

    @Test
    public void expiredLicenceKeepsTheVpnDown() throws Exception {
        setLicense(ActLicense.LICENSE_STATE_SUBSCRIPTION, System.currentTimeMillis() / 1000 - 60);
        connect();
        waitFor(() -> text(R.id.vpnStatus).equals("Disconnected"));
        assertFalse(ActAPI.isVpnConnected());
    }
}
