/*
 * Robolectric tests of interstitial, rewarded and buy-prompt handling in the running app. Each
 * start clears the ad singletons, writes a JSON app config and a list of disabled networks to
 * shared preferences, builds MainActivity and advances the main looper so the networks can load.
 * The tests then call AdViewManager, AdNetworkManager and RewardManager directly. Results are read
 * from the activities the app started, from "Displayed ad from:" log lines of tag
 * AdNetworkManager, and from RewardManager's reward map. setUp and tearDown bracket each test with
 * the saved license and an empty config.
 */
package com.weltadex.common.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.alrolin.snapvpn.MainActivity;
import com.alrolin.snapvpn.R;
import com.weltadex.common.AppConfig;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Map;

/** Ads and rewarded time as the started app runs them; the ad networks are the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndRewardsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the buy-prompt and ad timestamps, in seconds, that the tests set and read back.
     */
    private final SharedPreferences settings = app.getSharedPreferences("aov_settings", 0);
    /**
     * Handed to ActAPI.getLicense in setUp and back to setLicense in tearDown, so a test that
     * installs its own license does not carry it into the next test.
     */
    private final ActLicense licence = new ActLicense();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        ActAPI.getLicense(licence);
        // Seconds since the epoch, the unit all stored prompt and ad timestamps use here.
        long now = System.currentTimeMillis() / 1000;
        // no buy prompt due, an ad due
        settings.edit().putLong("ts_last_buy_prompt", now).putLong("ts_last_ad_view", now - 121).commit();
        main = start("{}", "");
    }

    @After
    public void tearDown() throws Exception {
        ActAPI.setLicense(licence);
        config("{}");
        reset();
    }

    /** The ad singletons outlive a test: drop them so the next start makes new ones. */
    private static void reset() throws Exception {
        // Only fields typed as their own declaring class are cleared, which leaves every other
        // static state of the three managers as it was.
        for (Class<?> c : new Class<?>[]{AdViewManager.class, AdNetworkManager.class, RewardManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    private MainActivity start(String config, String disabledNetworks) throws Exception {
        reset();
        // The disabled list is written after the singletons are gone and before the activity is
        // built, so the managers made during this start see it.
        app.getSharedPreferences("admanager", 0).edit().putString("disabled_ad_networks", disabledNetworks).commit();
        config(config);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(700); // the networks load their first ads
        return activity;
    }

    private void config(String json) {
        app.getSharedPreferences("app_config", 0).edit().putString("config", json).commit();
        // Commits the JSON first and then calls refreshAppConfig; tearDown uses the same path with
        // "{}" to undo a test's settings.
        AppConfig.refreshAppConfig(app, false);
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by that many milliseconds and runs whatever
        // falls due, which is how the tests let delays and timeouts pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the next activity of that class that the app started. */
    private <T extends Activity> T started(Class<T> cls) {
        Intent intent;
        // Intents for other classes are taken off the queue and dropped, so a later call cannot
        // find them; a null intent means the queue ran out.
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && !intent.getComponent().getClassName().equals(cls.getName()));
        assertNotNull(cls.getSimpleName() + " not started", intent);
        // The activity is built with the found intent so it sees the extras the app put on it.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private AdActivity openAd() {
        // Asks for an interstitial directly; the ad itself then runs inside the AdActivity the app
        // starts.
        AdViewManager.getInstance().showAd(AdNetworkManager.AdType.INTERSTITIAL, true);
        return started(AdActivity.class);
    }

    private static String shownVendor() {
        String shown = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdNetworkManager")) {
            // substring(18) drops the 18 characters of "Displayed ad from:", leaving the vendor
            // name; the last matching line wins, and null means no such line is in the log.
            if (item.msg.startsWith("Displayed ad from:")) shown = item.msg.substring(18);
        }
        return shown;
    }

    /** VPN consent prompts that the main screen asked for since the last call. */
    private int consentPrompts() {
        int prompts = 0;
        ShadowActivity.IntentForResult started;
        // The queue is drained, so each call counts only prompts started since the previous call;
        // other request codes are dropped.
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            if (started.requestCode == ActAPI.ACT_VPN_PREPARED) prompts++;
        }
        return prompts;
    }

    private Map<String, Integer> rewards() throws Exception {
        return RewardManager.getInstance(app).getRewardInfo();
    }

    @Test
    public void sponsoredConnectShowsAnInterstitialFirstAndConnectsWhenItCloses() {
        ActLicense sponsor = new ActLicense();
        sponsor.licenseState = ActLicense.LICENSE_STATE_SPONSOR;
        ActAPI.setLicense(sponsor);
        // With the sponsor license, connecting must first show an ad: no VPN consent yet, an
        // AdActivity instead.
        main.findViewById(R.id.btnConnect).performClick();
        assertEquals(0, consentPrompts());
        AdActivity ad = started(AdActivity.class);
        idle(1000);
        // After a second the ad came from adincube, which the empty config gives, and once the
        // AdActivity finishes the consent prompt follows.
        assertEquals("adincube", shownVendor());
        assertTrue(ad.isFinishing());
        assertEquals(1, consentPrompts());
    }

    @Test
    public void defaultAdShowsWhenNoAdOpensInTimeAndClosingItRecordsAReward() throws Exception {
        // No interstitial networks and an attempt timeout of 2: at 1.9 s nothing has started, at
        // 2.1 s the AdActivity has finished and started DefaultAdActivity, so the timeout is read
        // in seconds.
        config("{\"interstitial_networks\":[],\"ad_attempt_timeout\":2}");
        AdActivity ad = openAd();
        idle(1900);
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(200);
        assertTrue(ad.isFinishing());
        DefaultAdActivity defaultAd = started(DefaultAdActivity.class);
        // Closing the default ad is counted as a reward, taking the lifetime count from 0 to 1.
        defaultAd.closeActivity(null);
        assertTrue(defaultAd.isFinishing());
        assertEquals(1, (int) rewards().get("reward_lifetime_count"));
    }

    @Test
    public void buyPromptReplacesTheAdAndItsIntervalDoubles() {
        long now = System.currentTimeMillis() / 1000;
        // Without a stored prompt time the buy prompt is due, so the next ad request shows it and
        // no vendor is logged.
        settings.edit().remove("ts_last_buy_prompt").commit();
        openAd();
        idle(1000);
        assertNull(shownVendor());
        assertTrue(settings.getLong("ts_last_buy_prompt", 0) >= now);
        // The interval becomes 172800 s, two days.
        assertEquals(2 * 86400, settings.getLong("BUY_PROMPT_INTERVAL", 0));

        // 100000 s ago is inside the two-day interval, so this time an ad is shown.
        settings.edit().putLong("ts_last_buy_prompt", now - 100000).commit();
        openAd();
        idle(1000);
        assertEquals("adincube", shownVendor());

        // One second past two days the prompt is due again, and the interval doubles once more, to
        // 345600 s.
        settings.edit().putLong("ts_last_buy_prompt", now - 2 * 86400 - 1).commit();
        openAd();
        idle(1000);
        assertTrue(settings.getLong("ts_last_buy_prompt", 0) >= now);
        assertEquals(4 * 86400, settings.getLong("BUY_PROMPT_INTERVAL", 0));
    }

    @Test
    public void rewardedVideosGrantTheMinutesOfTheCycle() throws Exception {
        config("{\"enable_rewarded_ads\":1}");
        // Expected per view, in minutes: the grant, the session total and the next grant; grants
        // of 15, 30 and 60 give totals 15, 45 and 105, and after 60 the cycle starts over at 15.
        int[] last = {15, 30, 60};
        int[] session = {15, 45, 105};
        int[] next = {30, 60, 15};
        for (int i = 0; i < 3; i++) {
            // Each round starts one ad, runs its AdActivity and lets a second pass before reading
            // the reward map.
            AdViewManager.getInstance().showOneAd();
            started(AdActivity.class);
            idle(1000);
            Map<String, Integer> r = rewards();
            assertEquals(i + 1, (int) r.get("reward_session_count"));
            assertEquals(last[i] * 60, (int) r.get("reward_last_seconds"));
            assertEquals(session[i], (int) r.get("reward_session_minutes"));
            assertEquals(next[i] * 60, (int) r.get("reward_next_seconds"));
        }
        // 105 minutes were granted; the check allows one minute for the time the test itself
        // takes.
        assertTrue(rewards().get("reward_remaining_seconds") >= 104 * 60);
        assertTrue(AdViewManager.getInstance().isInRewardedMode());
    }

    @Test
    public void sessionCapAndCustomLimit() throws Exception {
        // The last ad type is set to REWARDED and recordReward is then called directly, with no ad
        // shown.
        AdNetworkManager.setLastAdType(AdNetworkManager.AdType.REWARDED);
        RewardManager rm = RewardManager.getInstance(app);
        config("{\"max_session_reward_minutes\":50}");
        // Grants 15 and 30, then a third that would be 60 under a 50-minute cap.
        for (int i = 0; i < 3; i++) rm.recordReward();
        assertEquals(5 * 60, (int) rewards().get("reward_last_seconds")); // 60 trimmed to the cap
        // 15 + 30 + 5 = 50, exactly the cap.
        assertEquals(50, (int) rewards().get("reward_session_minutes"));
        rm.recordRewardForCommercialBreak(); // 120 more, past the cap: the next view grants none
        long endsAt = rewards().get("reward_ends_at");
        rm.recordReward();
        // 50 + 120 = 170: the break's minutes went past the cap, and the following view added none
        // and left the end time unchanged.
        assertEquals(170, (int) rewards().get("reward_session_minutes"));
        assertEquals(endsAt, (long) rewards().get("reward_ends_at"));

        // Clearing the reward store starts a fresh cycle under the custom limit type.
        app.getSharedPreferences("reward_manager", 0).edit().clear().commit();
        config("{\"reward_limit_type\":\"reward_custom_minutes\",\"custom_max_reward_minutes\":50}");
        rm.recordReward();
        rm.recordReward();
        assertEquals(45, (int) rewards().get("reward_session_minutes"));
        // 50 - 45 leaves 5 minutes for the next grant.
        assertEquals(5 * 60, (int) rewards().get("reward_next_seconds"));
        rm.recordReward(); // 45 + 60 goes over the limit: the cycle restarts
        assertEquals(1, (int) rewards().get("reward_session_count"));
        assertEquals(15, (int) rewards().get("reward_session_minutes"));
    }

    @Test
    public void untilMidnightTrimsTheNextGrantAndStopsAtMidnight() throws Exception {
        // a zone where it is about noon keeps midnight well ahead
        TimeZone zone = TimeZone.getDefault();
        // 12 minus the current UTC hour gives an offset from GMT-11 to GMT+12; UTC hour 20, for
        // example, gives GMT-8, so the local hour is 12.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - System.currentTimeMillis() / 3600000 % 24)));
        try {
            // The next local midnight, in seconds, computed in the zone just set.
            Calendar c = new GregorianCalendar();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.add(Calendar.DATE, 1);
            long midnight = c.getTimeInMillis() / 1000;
            AdNetworkManager.setLastAdType(AdNetworkManager.AdType.REWARDED);
            RewardManager rm = RewardManager.getInstance(app);
            SharedPreferences stored = app.getSharedPreferences("reward_manager", 0);
            config("{\"reward_limit_type\":\"reward_until_midnight\"}");

            // Ends 20 minutes before midnight: the 15-minute grant moves the end to 5 minutes
            // before it, leaving only 5 minutes for the next grant.
            stored.edit().putLong("reward_ends_at", midnight - 20 * 60).commit();
            rm.recordReward();
            assertEquals(15, (int) rewards().get("reward_session_minutes"));
            assertEquals(midnight - 5 * 60, stored.getLong("reward_ends_at", 0));
            assertEquals(5 * 60, (int) rewards().get("reward_next_seconds")); // 30 trimmed to midnight

            // An end already past midnight is pulled back to midnight, and the session minutes
            // then span the whole time from the stored start to midnight.
            stored.edit().putLong("reward_ends_at", midnight + 600).commit();
            rm.recordReward();
            assertEquals(midnight, (long) rewards().get("reward_ends_at"));
            assertEquals((midnight - stored.getLong("reward_started_at", 0)) / 60,
                    (long) rewards().get("reward_session_minutes"));
        } finally {
            // The default zone is JVM-wide, so it is restored even when a check fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void vendorComesFromTheConfigAndTheDisabledList() throws Exception {
        // Each row holds the config JSON, the disabled network list and the vendor expected to
        // display.
        String[][] cases = {
                {"{\"primary_ad_vendor\":\"admob\"}", "", "admob"},
                {"{\"primary_ad_vendor\":\"FB\"}", "", "FB"},
                {"{\"primary_ad_vendor\":\"hyprmx\"}", "", "hyprmx"},
                {"{}", "", "adincube"},
                // a disabled primary gives way to the default primary
                {"{\"primary_ad_vendor\":\"FB\"}", "FB", "adincube"},
                // a fallback equal to the primary is replaced by the default primary
                {"{\"primary_ad_vendor\":\"mopub\",\"fallback_ad_vendor\":\"mopub\"}", "", "adincube"},
        };
        for (String[] k : cases) {
            start(k[0], k[1]);
            // Each start builds new managers; clearing the log means shownVendor sees only the ad
            // from this case's showAd call.
            ShadowLog.clear();
            AdNetworkManager.getInstance().showAd(AdNetworkManager.AdType.INTERSTITIAL, false);
            // The message names the config and disabled list so a failure points to its row.
            assertEquals(k[0] + " disabled:" + k[1], k[2], shownVendor());
        }
    }
}
