/*
 * Robolectric tests of push messaging. A message intent started on GcmMessageHandler must post a
 * notification, and a token refresh on MyInstanceIDListenerService must start
 * RegistrationIntentService, which sends the token to the local controller that setUp makes
 * ActAPI's control plane. The token is kept in "gcm_pref" only after the controller answers ok,
 * and that answer arrives on the main looper, so the tests poll with waitFor. Each test gets a new
 * controller, stopped afterwards, whose register count shows how often a token was sent.
 */
package com.weltadex.common.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.weltadex.controller.ControllerStandIn;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActProxyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
    /**
     * Written as the device's ANDROID_ID in setUp, so uuid() can compute the device id under which
     * the controller files the token.
     */
    private static final String ANDROID_ID = "0123456789abcdef";

    private Application app;
    private ControllerStandIn controller;
    private SharedPreferences gcmPrefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        gcmPrefs = app.getSharedPreferences("gcm_pref", 0);
        controller = new ControllerStandIn();
        controller.start();
        ActAPI.actSetControlPlane(controller.url());
    }

    @After
    public void tearDown() {
        controller.stop();
    }

    @Test
    public void messageWithTitleAndBodyBecomesNotification() {
        Intent message = new Intent(GcmListenerService.ACTION_RECEIVE)
                .putExtra(GcmListenerService.EXTRA_FROM, "100000000001")
                .putExtra("title", "Hello")
                .putExtra("body", "Your free time is back")
                .putExtra("tag", 7);
        // The checks follow at once with no idling, so the notification must be posted within
        // startCommand.
        Robolectric.buildService(GcmMessageHandler.class, message).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The "tag" extra, 7, is the id the notification is looked up under.
        Notification n = shadowOf(nm).getNotification(7);
        assertNotNull(n);
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your free time is back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getApplicationInfo().icon, n.icon);
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        // Tapping the notification must open the app's launch activity.
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                opens.getComponent());
    }

    @Test
    public void tokenRefreshRegistersTokenAndKeepsItOnlyAfterOk() throws Exception {
        String token = refreshToken();
        // Right after the registration runs nothing is stored yet, because the controller's answer
        // has not been delivered.
        assertNull(gcmPrefs.getString("gcmToken", null));
        waitFor(() -> token.equals(gcmPrefs.getString("gcmToken", null)));
        assertEquals(token, controller.tokenFor(uuid()));
        // Exactly one registration request reached the controller.
        assertEquals(1, controller.registerCount());
    }

    @Test
    public void unchangedTokenIsNotSentAgain() throws Exception {
        String token = refreshToken();
        waitFor(() -> token.equals(gcmPrefs.getString("gcmToken", null)));

        // The app's start runs the registration again with the same token.
        Robolectric.buildIntentService(RegistrationIntentService.class,
                new Intent(app, RegistrationIntentService.class)).create().handleIntent();
        assertTrue(logged("Token has not changed"));
        // Idles for about 200 ms of real time to give a stray request a chance to reach the
        // controller before counting.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(1, controller.registerCount());
        assertEquals(token, gcmPrefs.getString("gcmToken", null));
    }

    @Test
    public void failAnswerKeepsOldToken() throws Exception {
        String oldToken = refreshToken();
        waitFor(() -> oldToken.equals(gcmPrefs.getString("gcmToken", null)));

        // From now on the controller rejects registrations with this reason.
        controller.setFailReason("unknown device");
        String newToken = refreshToken();
        assertNotEquals(oldToken, newToken);
        waitFor(() -> logged("Failed to register the token with controller: unknown device"));
        // The second token was sent, but the rejection leaves both the stored token and the
        // controller's record at the old one.
        assertEquals(2, controller.registerCount());
        assertEquals(oldToken, gcmPrefs.getString("gcmToken", null));
        assertEquals(oldToken, controller.tokenFor(uuid()));
    }

    /** Delivers a token refresh and runs the registration it starts; answers the new token. */
    private String refreshToken() throws Exception {
        Robolectric.buildService(MyInstanceIDListenerService.class,
                new Intent(InstanceIDListenerService.ACTION_TOKEN_REFRESH)).create().startCommand(0, 1);
        // The intent the listener service started is taken from the queue, checked to target
        // RegistrationIntentService and then run by hand with handleIntent on the test thread.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        // The token is read back from InstanceID for the sender id in the app's resources; callers
        // compare it with what was stored and registered.
        return InstanceID.getInstance(app).getToken(string("gcm_defaultSenderId"), "GCM", null);
    }

    private String uuid() {
        // Built from the fixed ANDROID_ID and the product_short_code string, upper-cased to match
        // the key the controller's tokenFor is asked with.
        return ActProxyService.getCodecId(ANDROID_ID, string("product_short_code")).toUpperCase();
    }

    private String string(String name) {
        // Looks up one of the app's string resources by name at run time.
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    private static boolean logged(String msg) {
        // Only lines of tag RegIntentService are searched, and a substring match is enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RegIntentService")) {
            if (item.msg.contains(msg)) {
                return true;
            }
        }
        return false;
    }

    /** Volley answers on the main looper: idle it until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails with "timed out" after 10 s of real time; the 20 ms sleeps let the network thread
        // answer between idles.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
