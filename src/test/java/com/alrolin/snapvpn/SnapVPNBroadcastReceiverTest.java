/*
 * Drives the app's network-change receiver and its usage-check service against a running VPN. It
 * then reads back the engine's connection state, the user's wish to stay connected and the single
 * notification posted. Limits come from JSON written to the app_config preferences and refreshed.
 * The timestamps and byte checkpoint the checks compare against live in the aov_settings
 * preferences, which the helpers move back to put a session past a limit. Config and the ad and
 * reward singletons are reset around every test.
 */
package com.alrolin.snapvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.weltadex.common.AppConfig;
import com.weltadex.common.UsageCheckService;
import com.weltadex.common.ads.AdNetworkManager;
import com.weltadex.common.ads.AdViewManager;
import com.weltadex.common.ads.RewardManager;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;

/** Network changes (SnapVPNBroadcastReceiver) and usage limits (UsageCheckService, run from its alarm). */
public class SnapVPNBroadcastReceiverTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file whose timestamps and byte checkpoint the tests below backdate and read.
     */
    private final SharedPreferences store = app.getSharedPreferences("aov_settings", 0);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    @Override
    public void setUp() {
        // Runs before the base setup so the screen it starts sees empty config and new singletons.
        resetSingletons();
        config("{}");
        super.setUp();
    }

    @After
    @Override
    public void tearDown() {
        // Cleans up after the base teardown, in reverse order of setUp, so none of this test's
        // limits or instances remain.
        super.tearDown();
        config("{}");
        resetSingletons();
    }

    /** The ad and reward singletons keep the first test's context and stores: each test starts anew. */
    private static void resetSingletons() {
        // The static fields are cleared by name through reflection; if one is renamed, the lookup
        // throws and becomes an AssertionError instead of leaving the old instance in place.
        try {
            for (Field f : new Field[]{AdViewManager.class.getDeclaredField("staticInstanceAdViewManager"),
                    AdNetworkManager.class.getDeclaredField("staticInstanceAdNetworkManager"),
                    RewardManager.class.getDeclaredField("instance")}) {
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void config(String json) {
        // commit writes synchronously, so the refresh that follows reads the new JSON rather than
        // the old.
        app.getSharedPreferences("app_config", 0).edit().putString("config", json).commit();
        AppConfig.refreshAppConfig(app, false);
    }

    private void connect(int licenseState) throws Exception {
        setLicense(licenseState, System.currentTimeMillis() / 1000 + 86400);
        activity.findViewById(R.id.btnConnect).performClick();
        grantConsentAndRunVpn();
    }

    private void grantConsentAndRunVpn() throws Exception {
        // Answers the consent request the activity started for a result with RESULT_OK, as if the
        // user had accepted.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        runVpn();
    }

    private void runVpn() throws Exception {
        // Robolectric does not run started services, so the service is built from its queued start
        // intent and given one start command; the test then waits for the engine to report the
        // tunnel up.
        Robolectric.buildService(SnapVPNService.class, nextStarted(SnapVPNService.class)).create().startCommand(0, 1);
        waitFor(ActAPI::isVpnConnected);
    }

    private Intent nextStarted(Class<?> service) {
        // Intents for other services are taken off the queue and dropped; if the wanted one never
        // comes, the queue yields null and the component lookup throws.
        Intent intent = shadowOf(app).getNextStartedService();
        while (!service.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        return intent;
    }

    private void network(boolean connected) {
        network(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    private void network(NetworkInfo active) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null argument means no active network; the broadcast and the idle make the receiver
        // run before this returns.
        shadowOf(cm).setActiveNetworkInfo(active);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service from the intent of the alarm that the app set at start. */
    private void runUsageCheck() {
        Intent intent = null;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent saved = shadowOf(alarm.operation).getSavedIntent();
            if (UsageCheckService.class.getName().equals(saved.getComponent().getClassName())) {
                intent = saved;
            }
        }
        assertNotNull(intent);
        Robolectric.buildIntentService(UsageCheckService.class, intent).create().handleIntent();
        // Idling runs work the service posted to the main looper before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void backdate(String key, long seconds) {
        // A missing key counts as 0; for example a stored time T becomes T − 120 after
        // backdate(key, 120), so the checks see it as 120 earlier.
        store.edit().putLong(key, store.getLong(key, 0) - seconds).commit();
    }

    /** The ad-view checkpoint is set this many bytes below the app's received-bytes counter. */
    private void setCheckpoint(long bytesBelowCounter) {
        // For example, with a counter of 50,000 and an argument of 2000 the checkpoint is 48,000,
        // so 2000 bytes count as used since the last ad view; a negative argument puts it above
        // the counter.
        store.edit().putLong("last_ad_view_bytes", AdViewManager.getUsageBytes() - bytesBelowCounter).commit();
    }

    private String notified() {
        Notification[] all = shadowOf(nm).getAllNotifications().toArray(new Notification[0]);
        // More than one posted notification fails here, so every test sees at most a single
        // message.
        assertTrue(all.length <= 1);
        return all.length == 0 ? null : all[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void assertStopped(String msg) {
        // A stop clears both the tunnel and the user's wish to be connected, unlike a lost
        // network.
        assertFalse(ActAPI.isVpnConnected());
        assertFalse(activity.shouldBeConnected());
        assertEquals(msg, notified());
    }

    @Test
    public void networkLostStopsAndNetworkBackReconnects() throws Exception {
        connect(ActLicense.LICENSE_STATE_SUBSCRIPTION);
        // Losing the network takes the tunnel down but keeps the wish to be connected, which lets
        // its return restart the VPN, asking for consent again.
        network(false);
        assertFalse(ActAPI.isVpnConnected());
        assertTrue(activity.shouldBeConnected());

        network(true);
        grantConsentAndRunVpn();
        assertTrue(ActAPI.isVpnConnected());
    }

    @Test
    public void networkChangesReachTheEngine() throws Exception {
        // No active network; each broadcast starts the proxy service again, and its next queued
        // intent is run with a rising start id so the diagnose page shows the new reachability.
        network(null);
        proxyService.withIntent(nextStarted(SnapProxyService.class)).startCommand(0, 1);
        assertTrue(adminGet("/html/accel_mgr_test?diagnose").contains("0 (not reachable)"));
        network(true);
        proxyService.withIntent(nextStarted(SnapProxyService.class)).startCommand(0, 2);
        assertTrue(adminGet("/html/accel_mgr_test?diagnose").contains("1 (wifi)"));
    }

    @Test
    public void afterTheLauncherClosesTheLicenceEventsAndNetworkStillReachIt() throws Exception {
        connect(ActLicense.LICENSE_STATE_TRIAL);
        // With prepare returning null the app needs no consent dialog, which the destroyed
        // launcher could no longer show, so the later restart needs only runVpn.
        ShadowVpnService.setPrepareResult(null); // the consent holds, as on a phone
        launcher.pause().stop().destroy();
        long now = System.currentTimeMillis() / 1000;
        setLicense(ActLicense.LICENSE_STATE_TRIAL, now + 3 * 86400 + 60);
        // The receiver gets the application context and an empty intent, since no activity is left
        // to pass.
        new RefreshLicenseAlarmReceiver().onReceive(app, new Intent());
        Robolectric.buildIntentService(RefreshLicenseService.class, nextStarted(RefreshLicenseService.class))
                .create().handleIntent();
        assertEquals("Trial: 3 days left", text(R.id.licenseStatus));
        setLicense(ActLicense.LICENSE_STATE_TRIAL, now + 5 * 86400 + 60);
        adminGet("/api/event?id=117");
        waitFor(() -> text(R.id.licenseStatus).equals("Trial: 5 days left"));

        network(false);
        assertFalse(ActAPI.isVpnConnected());
        network(true);
        runVpn();
    }

    @Test
    public void sponsoredPastPeriodicTimeoutIsStoppedAndNotifiedOncePerInterval() throws Exception {
        // A timeout of 60 and a notification interval of 3600000, far longer than the test runs.
        config("{\"vpn_periodic_timeout_interval\":60,\"local_notif_interval\":3600000}");
        connect(ActLicense.LICENSE_STATE_SPONSOR);
        assertTrue(store.getLong("ts_last_ad_view", 0) > 0);
        network(true);
        assertTrue(ActAPI.isVpnConnected());

        // Moving the last ad view 120 back puts it past the 60 timeout, so the next broadcast
        // stops the VPN and notifies.
        backdate("ts_last_ad_view", 120);
        network(true);
        assertStopped(app.getString(R.string.fallback_disconnect_msg));

        nm.cancelAll();
        // The reconnect is stopped again by the next broadcast, but inside the notification
        // interval no second message is posted.
        connect(ActLicense.LICENSE_STATE_SPONSOR);
        network(true);
        assertFalse(ActAPI.isVpnConnected());
        assertNull(notified());
    }

    @Test
    public void timeLimitStopsAndNotifies() throws Exception {
        // The session limit is 60; the first check runs right after connecting and passes, then
        // the start time is moved 120 back, past it.
        config("{\"vpn_min_session_seconds\":60}");
        connect(ActLicense.LICENSE_STATE_SPONSOR);
        runUsageCheck();
        assertTrue(ActAPI.isVpnConnected());

        backdate("vpn_connect_start_time", 120);
        runUsageCheck();
        assertStopped("VPN Time Consumed. Disconnecting.");
    }

    @Test
    public void softLimitOnlyNotifiesHardLimitStops() throws Exception {
        config("{\"soft_limit\":1000,\"hard_limit\":5000}");
        connect(ActLicense.LICENSE_STATE_SPONSOR);
        // Connecting sets the byte checkpoint to the current counter, so usage starts at 0.
        assertEquals(AdViewManager.getUsageBytes(), store.getLong("last_ad_view_bytes", 0));
        // 2000 bytes lies above the soft limit of 1000 and below the hard limit of 5000, so only a
        // notice is posted.
        setCheckpoint(2000);
        runUsageCheck();
        assertTrue(ActAPI.isVpnConnected());
        assertEquals(app.getString(R.string.soft_limit_msg), notified());

        // 6000 bytes passes the hard limit of 5000, which stops the VPN.
        setCheckpoint(6000);
        runUsageCheck();
        assertStopped(app.getString(R.string.hard_limit_msg));
    }

    @Test
    public void rewardedMinutesSuspendBothLimits() throws Exception {
        config("{\"enable_rewarded_ads\":1,\"vpn_min_session_seconds\":60,\"hard_limit\":1000}");
        connect(ActLicense.LICENSE_STATE_SPONSOR);
        // Both limits are passed, 120 against a 60 session and 2000 bytes against a 1000 hard
        // limit; 600 rewarded seconds keep the VPN up with no notice, and at 0 the same check
        // stops it.
        backdate("vpn_connect_start_time", 120);
        setCheckpoint(2000);
        RewardManager.getInstance(app).setRewardedSecondsRemainingForTesting(600);
        runUsageCheck();
        assertTrue(ActAPI.isVpnConnected());
        assertNull(notified());

        RewardManager.getInstance(app).setRewardedSecondsRemainingForTesting(0);
        runUsageCheck();
        assertFalse(ActAPI.isVpnConnected());
    }

    @Test
    public void counterBelowCheckpointMovesItAndChecksNothing() throws Exception {
        connect(ActLicense.LICENSE_STATE_SPONSOR);
        // A checkpoint 1000 above the counter makes the usage negative; the check resets the
        // checkpoint to the counter and applies no limit.
        setCheckpoint(-1000);
        runUsageCheck();
        assertEquals(AdViewManager.getUsageBytes(), store.getLong("last_ad_view_bytes", 0));
        assertTrue(ActAPI.isVpnConnected());
        assertNull(notified());
    }
}
