/*
 * Checks how engine events change ad-free reward time and the app config, by sending HTTP requests
 * to the engine's local admin port. Each test runs on AppTestBase's launched app. Before each test
 * the RewardManager singleton is cleared by reflection, and after each one the static AppConfig is
 * reset to empty, so neither carries state into the next test.
 */
package com.alrolin.snapvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.weltadex.common.AppConfig;
import com.weltadex.common.ads.RewardManager;
import com.weltadex.controller.ControllerStandIn;
import com.weltadex.dash.actclient.ActAPI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Engine events raised through the admin service, as the controller raises them. */
@RunWith(RobolectricTestRunner.class)
public class ActEventHandlerTest extends AppTestBase {

    @Before
    public void newRewardManager() throws Exception {
        setStatic(RewardManager.class, "instance", null); // a singleton kept from an earlier test
    }

    @After
    public void emptyConfig() throws Exception {
        // AppConfig.config is static, so a config applied by one test would otherwise change the
        // defaults another test sees.
        setStatic(AppConfig.class, "config", new JSONObject());
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void testAdFreeSecondsAndRewardInfo() throws Exception {
        // Event 123 with seconds=600 grants ad-free time; the blocking event 118 then reports the
        // reward figures.
        adminGet("/api/event?id=123&seconds=600");
        JSONObject info = new JSONObject(adminGet("/api/blocking_event?id=118"));
        assertEquals("ok", info.getString("status"));
        int remaining = info.getInt("reward_remaining_seconds");
        // Either value passes; anything else fails with the actual number as the message.
        assertTrue(String.valueOf(remaining), remaining == 540 || remaining == 600);
        // 10 × 60 = 600 seconds.
        assertEquals(10 * 60, info.getInt("reward_next_seconds"));
        assertEquals(0, info.getInt("reward_lifetime_count"));
    }

    @Test
    public void event124RefreshesTheConfigFromTheController() throws Exception {
        ControllerStandIn controller = new ControllerStandIn();
        controller.start();
        // Saved so the finally block can restore the real control plane for later tests.
        String controlPlane = ActAPI.actGetControlPlane();
        try {
            ActAPI.actSetControlPlane(controller.url());
            controller.setConfig("{\"primary_ad_vendor\":\"hyprmx\",\"ad_attempt_timeout\":7}");
            // Confirms the value isn't 7 yet, so a later pass can only come from event 124.
            assertNotEquals(7, AppConfig.getInt("ad_attempt_timeout", 15));
            adminGet("/api/event?id=124");
            // The fetch is asynchronous, and waitFor idles the main looper where the Volley reply
            // is delivered.
            waitFor(() -> AppConfig.getInt("ad_attempt_timeout", 15) == 7);
            assertEquals("hyprmx", AppConfig.getString("primary_ad_vendor", null));
        } finally {
            controller.stop();
            ActAPI.actSetControlPlane(controlPlane);
        }
    }
}
