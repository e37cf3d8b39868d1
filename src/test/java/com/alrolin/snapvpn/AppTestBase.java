/*
 * Base for Robolectric tests that need the app running. setUp stops any VPN, gives the device a
 * fixed Android ID, builds MainActivity through its full lifecycle and creates the
 * SnapProxyService that the activity started; tearDown stops the VPN and destroys that service.
 * The helpers poll a condition while draining the main looper, set a licence directly on the
 * engine, read a TextView's text, walk through the connect flow, and send GET requests to the
 * engine's admin port, retrying while it starts.
 */
package com.alrolin.snapvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/** Starts the app as the launcher does, with the engine's service running. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> launcher;
    protected MainActivity activity;
    protected ServiceController<SnapProxyService> proxyService;

    @Before
    public void setUp() {
        // The engine is reached through static ActAPI calls, so its state isn't reset between
        // tests; this stops a VPN an earlier test may have left running.
        ActAPI.stopVPN();
        // Set before the activity is built, so anything reading ANDROID_ID during onCreate sees
        // this fixed value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        launcher = Robolectric.buildActivity(MainActivity.class).setup();
        activity = launcher.get();
        // The proxy service must be the first service the activity started; Robolectric records
        // the start but doesn't run it, so it is created by hand next.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SnapProxyService.class.getName(), started.getComponent().getClassName());
        // Only create() is called, and that is where SnapProxyService starts its proxy thread.
        proxyService = Robolectric.buildService(SnapProxyService.class, started).create();
    }

    @After
    public void tearDown() {
        ActAPI.stopVPN();
        proxyService.destroy();
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline (10000 ms), checked every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Drains the main looper, so posted UI work and callbacks run between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle, so UI work posted by the final change has run before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * expirySeconds goes straight into expiryTimeStamp; no other licence fields are set.
     */
    protected static void setLicense(int state, long expirySeconds) {
        ActLicense license = new ActLicense();
        license.licenseState = state;
        license.expiryTimeStamp = expirySeconds;
        ActAPI.setLicense(license);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps connect, grants the consent prompt and runs the VPN service that the app starts. */
    protected void connect() {
        activity.findViewById(R.id.btnConnect).performClick();
        // The click makes startVPN launch the consent prompt for a result; answering RESULT_OK
        // makes onActivityResult start SnapVPNService.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        Intent vpn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Skips other started services until SnapVPNService turns up, so that service must have
        // been started.
        while (!SnapVPNService.class.getName().equals(vpn.getComponent().getClassName())) {
            vpn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // Created by hand for the same reason as the proxy service, then given one start command
        // with flags 0 and start id 1.
        Robolectric.buildService(SnapVPNService.class, vpn).create().startCommand(0, 1);
    }

    /** A GET to the engine's local admin service. */
    protected static String adminGet(String path) throws Exception {
        // The admin port is read from the engine on every call.
        URL url = new URL("http://127.0.0.1:" + ActAPI.getAdminPort() + path);
        // Up to 101 attempts 50 ms apart (about 5 s) while the admin service starts; only refused
        // connections are retried, and other errors fail at once.
        for (int tries = 0; ; tries++) {
            try (InputStream in = url.openStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (ConnectException starting) {
                if (tries == 100) {
                    throw starting;
                }
                Thread.sleep(50);
            }
        }
    }
}
