package com.alrolin.snapvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;
import com.weltadex.dash.actclient.ActVpnService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ServiceController<SnapProxyService> proxyService;

    @Before
    public void setUp() {
        ActAPI.stopVPN();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SnapProxyService.class.getName(), started.getComponent().getClassName());
        proxyService = Robolectric.buildService(SnapProxyService.class, started).create();
    }

    @After
    public void tearDown() {
        ActAPI.stopVPN();
        proxyService.destroy();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void setLicense(int state, long expirySeconds) {
        ActLicense license = new ActLicense();
        license.licenseState = state;
        license.expiryTimeStamp = expirySeconds;
        ActAPI.setLicense(license);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps connect, grants the consent prompt and runs the VPN service that the app starts. */
    private void connect() {
        activity.findViewById(R.id.btnConnect).performClick();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        Intent vpn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!SnapVPNService.class.getName().equals(vpn.getComponent().getClassName())) {
            vpn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        Robolectric.buildService(SnapVPNService.class, vpn).create().startCommand(0, 1);
    }

    @Test
    public void startJoinsTheEngineHandlerAndAlarms() {
        assertNotNull(MainActivity.getInstance());
        // the engine's event handler is registered: event 117 from the engine reaches the screen
        setLicense(ActLicense.LICENSE_STATE_TRIAL, System.currentTimeMillis() / 1000 + 5 * 86400 + 60);
        ActEventHandler.getInstance(activity).actEvent(117);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Trial: 5 days left", text(R.id.licenseStatus));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        boolean licenceAlarm = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            licenceAlarm |= shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
                    .equals(RefreshLicenseAlarmReceiver.class.getName());
        }
        assertTrue(licenceAlarm);
        assertEquals(activity.getString(R.string.product_short_code), proxyService.get().getProductCode());
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        setLicense(ActLicense.LICENSE_STATE_SUBSCRIPTION, System.currentTimeMillis() / 1000 + 86400);
        connect();
        waitFor(() -> text(R.id.vpnStatus).equals("Connected"));
        assertEquals(ActVpnService.Connected, ActVpnService.getState());
        assertTrue(ActAPI.isVpnConnected());
        assertTrue(activity.shouldBeConnected());

        activity.findViewById(R.id.btnConnect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Disconnected", text(R.id.vpnStatus));
        assertFalse(ActAPI.isVpnConnected());
        assertFalse(activity.shouldBeConnected());
    }

    @Test
    public void expiredLicenceKeepsTheVpnDown() throws Exception {
        setLicense(ActLicense.LICENSE_STATE_SUBSCRIPTION, System.currentTimeMillis() / 1000 - 60);
        connect();
        waitFor(() -> text(R.id.vpnStatus).equals("Disconnected"));
        assertFalse(ActAPI.isVpnConnected());
    }
}
