/*
 * Tracks ad-earned reward time in a private SharedPreferences file, turning each recorded ad view
 * into minutes of validity stored as an absolute end timestamp in epoch seconds. getInstance must
 * be called first, because it creates the singleton, opens the preferences and fills the two
 * static key maps that recordReward and getRewardConsumeType read. recordReward bumps the lifetime
 * and session counters and picks a grant from a configurable minutes cycle. It caps that grant by
 * per-grant and per-session limits, then applies one of three limit policies, each writing session
 * minutes, last grant, end time and next grant back to preferences. recordRewardForCommercialBreak
 * adds a fixed grant, and the getters read the stored values back and convert them into remaining
 * minutes or seconds.
 */
package com.weltadex.common.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.weltadex.common.AppConfig;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class RewardManager {
    private static final String TAG = "RewardManager";
    private static final String REWARD_MGR_PREFS = "reward_manager";

    /**
     * Used only by getNextRewardMinutes, when no next grant is stored and the config gives no
     * positive first-view value.
     */
    private static final int DEFAULT_REWARD_FOR_FIRST_VIEW = 10; // minutes
    /**
     * Applies when the configured session cap is zero or negative, so the session trim in
     * recordReward never reduces a grant.
     */
    private static final int DEFAULT_MAX_SESSION_REWARD = Integer.MAX_VALUE; //minutes, used when not configured
    /**
     * A cycle entry above this cap is not clipped; it is replaced by the first cycle entry
     * instead.
     */
    private static final int DEFAULT_MAX_SINGLE_REWARD_MINUTES = 6*60; // minutes
    private static final int DEFAULT_COMMERCIAL_REWARD_MINUTES = 2*60; // minutes

    /**
     * Static and set only by the constructor; every method reads through it, so calls made before
     * getInstance have no preferences to use.
     */
    private static SharedPreferences rewardManagerSharedPref;

    private static RewardManager instance;

    //Reward consume type, how rewards are being consumed over time
    private static Map<Integer, String> rewardConsumeTypesMap;

    //Max rewarded minutes the user can receive per whole day or specific range of time
    private static Map<Integer, String> maxRewardTypesMap;

    /**
     * Only the ordinals serve as map keys.
     */
    private enum RewardConsumeType {
        /**
         * Of the mapped names, only this constant's string passes the consume-type check in
         * recordReward; the strings for the other three constants fall into the unknown-type
         * branch, which resets the cycle.
         */
        WALL_CLOCK_MINUTES,
        VPN_MINUTES,
        VPN_BYTES,
        INTERFACE_BYTES,
    }
    private static final RewardConsumeType DEFAULT_REWARD_CONSUME_TYPE = RewardConsumeType.WALL_CLOCK_MINUTES;
    /**
     * The mapped strings of these three constants are the three names that recordReward's limit
     * branches compare against.
     */
    private enum MaxRewardsLimitType {
        NO_LIMIT,
        UNTIL_MIDNIGHT_MINUTES,
        CUSTOM_MINUTES,
    }
    private static final MaxRewardsLimitType DEFAULT_MAX_REWARD_LIMIT = MaxRewardsLimitType.NO_LIMIT;

    /**
     * resetRewardCycle reads indices 0 and 1, so a cycle needs at least two entries.
     */
    private static final int DEFAULT_REWARD_MINUTES_CYCLE[] =  {15, 30, 60};

    @SuppressLint("UseSparseArrays")
    public static RewardManager getInstance(Context context) throws Exception {
        if (instance != null) {
            return instance;
        }
        if (context == null){
            throw new Exception("Application context cannot be null");
        }
        instance = new RewardManager(context);

        // The maps are filled here rather than in a static initializer, so they exist only after
        // the first successful getInstance call.
        RewardManager.rewardConsumeTypesMap =  new HashMap<>();
        rewardConsumeTypesMap.put(RewardConsumeType.WALL_CLOCK_MINUTES.ordinal(), "reward_wall_clock_minutes");
        rewardConsumeTypesMap.put(RewardConsumeType.VPN_MINUTES.ordinal(), "reward_vpn_minutes");
        rewardConsumeTypesMap.put(RewardConsumeType.VPN_BYTES.ordinal(), "reward_vpn_bytes");
        rewardConsumeTypesMap.put(RewardConsumeType.INTERFACE_BYTES.ordinal(), "reward_interface_bytes");
        RewardManager.maxRewardTypesMap =  new HashMap<>();
        maxRewardTypesMap.put(MaxRewardsLimitType.NO_LIMIT.ordinal(), "reward_no_limit");
        maxRewardTypesMap.put(MaxRewardsLimitType.UNTIL_MIDNIGHT_MINUTES.ordinal(), "reward_until_midnight");
        maxRewardTypesMap.put(MaxRewardsLimitType.CUSTOM_MINUTES.ordinal(), "reward_custom_minutes");

        return instance;
    }

    private RewardManager(Context context) {
        // Opened through the application context in private mode; the passed context itself is not
        // stored.
        rewardManagerSharedPref = context.getApplicationContext().getSharedPreferences(REWARD_MGR_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Always returns true; when a type is unrecognised it logs the value and resets the cycle
     * rather than failing.
     */
    public boolean recordReward() {
        int numRewardsToday;

        // Zero here is read as "no ad seen yet", and in the midnight and custom branches it
        // triggers a reset to the start of the cycle.
        long lastAdViewSeconds = AdViewManager.getInstance().getUTCLastAdView();
        long currentTimeSeconds = System.currentTimeMillis() / 1000;

        //mark timestamp of last reward viewed in shared prefs
        rewardManagerSharedPref.edit().putLong("reward_view_timestamp", currentTimeSeconds).apply();

        //increase life time count
        int lifeTimeCount = rewardManagerSharedPref.getInt("lifetime_reward_count", 0);
        // Pre-increment, so the stored count is the new total, not the old one.
        rewardManagerSharedPref.edit().putInt("lifetime_reward_count", ++lifeTimeCount).apply();

        //increase session count
        numRewardsToday = rewardManagerSharedPref.getInt("session_reward_count", 0);
        // numRewardsToday is 1-based and becomes the position in the reward cycle for this view.
        rewardManagerSharedPref.edit().putInt("session_reward_count", ++numRewardsToday).apply();

        // The session start recorded here is what the midnight branch later measures against.
        if (numRewardsToday == 1) {
            //first view in this session
            rewardManagerSharedPref.edit().putLong("reward_started_at", currentTimeSeconds).apply();
        }

        //Max session rewards in minutes
        int maxSessionRewards = AppConfig.getInt("max_session_reward_minutes", 0); //minutes
        // A non-positive config value means no session cap.
        if (maxSessionRewards <= 0){
            //Use the default constant
            maxSessionRewards = DEFAULT_MAX_SESSION_REWARD;
        }

        //The max single time reward
        int maxSingleReward = AppConfig.getInt("max_single_reward_minutes", 0);
        if (maxSingleReward <= 0) {
            maxSingleReward = DEFAULT_MAX_SINGLE_REWARD_MINUTES;
        }

        //Reward consume type
        String rewardConsumeType = AppConfig.getString("reward_consume_type", null);
        if (rewardConsumeType == null || rewardConsumeType.isEmpty()) {
            rewardConsumeType = rewardConsumeTypesMap.get(DEFAULT_REWARD_CONSUME_TYPE.ordinal());
        }

        //Rewards cycle minutes
        int[] rewardCycle = AppConfig.getIntArray("reward_minutes_cycle", null);
        //If cycle is not specified use default
        if (rewardCycle == null) {
            rewardCycle = DEFAULT_REWARD_MINUTES_CYCLE;
        }

        // The grant is taken at 1-based cycle position numRewardsToday, wrapping around the cycle;
        // with {15, 30, 60}, view 1 gets 15, view 3 gets 60 and view 4 wraps back to 15. A value
        // above the single cap falls back to the first entry.
        if (rewardConsumeType.equalsIgnoreCase("wall_clock") || rewardConsumeType.equals("vpn_session")
                || rewardConsumeType.equals(rewardConsumeTypesMap.get(RewardConsumeType.WALL_CLOCK_MINUTES.ordinal()))) {
            //Rewards
            int lastAddedReward = rewardCycle[(numRewardsToday - 1) % rewardCycle.length];

            //Cap a single reward
            if (lastAddedReward > maxSingleReward) {
                //Next cycle
                lastAddedReward = rewardCycle[0];
            }

            //Interstitial ad views
            if (AdNetworkManager.getLastAdType() == AdNetworkManager.AdType.INTERSTITIAL) {
                // Interstitial views replace the cycle grant completely and skip the single-grant
                // cap; with the key unset, the default of 0 makes the grant zero minutes.
                lastAddedReward = AppConfig.getInt("interstitial_ad_reward_minutes", 0);
            }

            // Example of the trim below: max 120, already 100 and grant 30 gives 120 − 100 = 20
            // minutes.
            int alreadyRewarded = rewardManagerSharedPref.getInt("session_reward_minutes", 0);
            //Don't exceed session max limit
            if ((alreadyRewarded + lastAddedReward) > maxSessionRewards) {
                // Trims the grant so the session total lands exactly on the max. The result is
                // zero once the max has been reached or passed.
                lastAddedReward = Math.max(0, maxSessionRewards - alreadyRewarded);
            }

            //Future rewards stack on top of rewards that are already added to avoid losing any time
            //if the user hits the new ad too early
            long validUntil = rewardManagerSharedPref.getLong("reward_ends_at", 0);
            // An expired or absent end time restarts from now; an end time still in the future is
            // extended, so any unused time is kept.
            if (validUntil < currentTimeSeconds) {
                validUntil = currentTimeSeconds;
            }

            // Same fallback as the consume type: empty or missing config selects
            // "reward_no_limit".
            String rewardLimitType = AppConfig.getString("reward_limit_type", null);
            if (rewardLimitType == null || rewardLimitType.isEmpty()) {
                rewardLimitType = maxRewardTypesMap.get(DEFAULT_MAX_REWARD_LIMIT.ordinal());
            }

            // Compared ignoring case, whereas "reward_custom_minutes" below must match exactly.
            if (rewardLimitType.equalsIgnoreCase("reward_until_midnight")) {
                if (0 == lastAdViewSeconds) {
                    //a very first ad, grant minimum reward
                    resetRewardCycle(rewardCycle, currentTimeSeconds);
                } else {
                    //Get the end of day timestamp in seconds
                    Calendar c = new GregorianCalendar();
                    // Zeroing the hour, minute and second and then adding a day gives the next
                    // local midnight; at 15:20, for example, this yields 00:00 tomorrow.
                    // Milliseconds are left as they are, and the division by 1000 below drops
                    // them.
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    c.add(Calendar.DATE, 1);

                    long midnightTime = c.getTimeInMillis() / 1000;

                    // Stacking has already pushed the end past midnight, so the grant is
                    // recomputed so that it ends exactly at midnight.
                    if (validUntil > midnightTime) {
                        //Grant only up to midnight

                        //Don't carry over minutes overflow past midnight
                        long startedAt = rewardManagerSharedPref.getLong("reward_started_at", 0);
                        // Example: session started at 20:00, so 240 minutes to midnight; with 200
                        // already rewarded, 40 minutes are added and the session total becomes
                        // 240.
                        long alreadyRewardedTotalSeconds = midnightTime - startedAt;
                        int alreadyRewardedTotalMinutes = (int)(alreadyRewardedTotalSeconds/60);

                        //Only add the time left from of already added reward minutes
                        int totalTodayRewardsMin = alreadyRewardedTotalMinutes - alreadyRewarded;
                        int newMinutesAdded = totalTodayRewardsMin;
                        alreadyRewarded += totalTodayRewardsMin;

                        //Add up to midnight
                        rewardManagerSharedPref.edit().putInt("session_reward_minutes", alreadyRewarded).apply();

                        //Set last reward minutes
                        rewardManagerSharedPref.edit().putInt("last_reward_minutes", newMinutesAdded).apply();

                        //Set reward ends at to midnight
                        rewardManagerSharedPref.edit().putLong("reward_ends_at", midnightTime).apply();

                        //Ads not allowed until next day
                        rewardManagerSharedPref.edit().putInt("next_reward_minutes", 0).apply();
                    } else {
                        //Add to existing cycle
                        alreadyRewarded += lastAddedReward;
                        // Within midnight, the grant extends the end time and the session total as
                        // in the other policies.
                        validUntil += lastAddedReward * 60;

                        //Calc next reward minutes
                        int nextMinutes = rewardCycle[numRewardsToday%rewardCycle.length]; //Starting from 2nd element

                        //Don't grant minutes past midnight
                        if ((validUntil + (nextMinutes*60)) > midnightTime) {
                            // Example: end 23:10 and next entry 60 gives 00:10, past midnight, so
                            // the next grant shrinks to 50 minutes.
                            nextMinutes = (int)((midnightTime - validUntil)/60);
                        }

                        //Next cycle
                        int nextReward = nextMinutes;
                        // The single-grant cap is checked after the midnight trim, so a trimmed
                        // value can still fall back to the first entry.
                        if (nextMinutes > maxSingleReward) {
                            nextReward = rewardCycle[0];
                        }

                        rewardManagerSharedPref.edit().putInt("session_reward_minutes", alreadyRewarded).apply();

                        //Set last reward minutes
                        rewardManagerSharedPref.edit().putInt("last_reward_minutes", lastAddedReward).apply();

                        rewardManagerSharedPref.edit().putLong("reward_ends_at", validUntil).apply();

                        //Reward minutes to grant for next ad view
                        rewardManagerSharedPref.edit().putInt("next_reward_minutes", nextReward).apply();
                    }
                }
            } else if (rewardLimitType.equals("reward_custom_minutes")) {
                // Unlike the midnight branch, this limit counts granted minutes in the session,
                // not wall-clock time left in the day.
                int newMinutesAdded;

                //Only grants up to the CUSTOM limit,
                //the limit is in minutes of actual reward time in this session,
                //exceeding it restarts the reward cycle

                int customLimit = AppConfig.getInt("custom_max_reward_minutes", 0);
                // A non-positive config value means the custom limit never applies.
                if (customLimit <= 0) {
                    customLimit = Integer.MAX_VALUE;
                }

                if (0 == lastAdViewSeconds) {
                    //a very first ad, start at the bottom of the cycle
                    resetRewardCycle(rewardCycle, currentTimeSeconds);
                } else {
                    // Going over the limit throws away the stacked time and restarts the cycle
                    // instead of granting part of it.
                    newMinutesAdded = alreadyRewarded + lastAddedReward; //blind add to existing
                    if (newMinutesAdded > customLimit) {
                        resetRewardCycle(rewardCycle, currentTimeSeconds);
                    } else {
                        // Uses validUntil after the expiry check, so the grant stacks on any time
                        // still remaining.
                        long newValidUntil = validUntil + (lastAddedReward * 60);

                        //Calc next reward minutes
                        int nextMinutes = rewardCycle[numRewardsToday % rewardCycle.length]; //Starting from 2nd element

                        // don't grant over the limit
                        if ((newMinutesAdded + nextMinutes) > customLimit) {
                            // Example: limit 120, session at 100 and next entry 30 gives a next
                            // grant of 20.
                            nextMinutes = customLimit - newMinutesAdded;
                        }

                        //Next cycle
                        int nextReward = nextMinutes;
                        if (nextMinutes > maxSingleReward) {
                            nextReward = rewardCycle[0];
                        }

                        rewardManagerSharedPref.edit().putInt("session_reward_minutes", newMinutesAdded).apply();

                        //Set last reward minutes
                        rewardManagerSharedPref.edit().putInt("last_reward_minutes", lastAddedReward).apply();

                        rewardManagerSharedPref.edit().putLong("reward_ends_at", newValidUntil).apply();

                        //Reward minutes to grant for next ad view
                        rewardManagerSharedPref.edit().putInt("next_reward_minutes", nextReward).apply();
                    }
                }
            } else if (rewardLimitType.equalsIgnoreCase("reward_no_limit")) {
                //Add session minutes
                rewardManagerSharedPref.edit().putInt("session_reward_minutes", alreadyRewarded + lastAddedReward).apply();

                //Set last reward minutes
                rewardManagerSharedPref.edit().putInt("last_reward_minutes", lastAddedReward).apply();

                // Stacks on the remaining time; with 10 minutes left and a grant of 30, the new
                // end is 40 minutes from now.
                rewardManagerSharedPref.edit().putLong("reward_ends_at", validUntil + (lastAddedReward * 60)).apply();

                //Calc next reward minutes
                int nextMinutes = rewardCycle[numRewardsToday % rewardCycle.length]; //Starting from 2nd element

                //Next cycle
                int nextReward = nextMinutes;
                // Same fallback as the other branches: a next entry above the single cap becomes
                // the first cycle entry.
                if (nextMinutes > maxSingleReward) {
                    nextReward = rewardCycle[0];
                }

                //Reward minutes to grant for next ad view
                rewardManagerSharedPref.edit().putInt("next_reward_minutes", nextReward).apply();
            } else {
                // An unrecognised limit type still counts as a view, but the grant restarts from
                // the first cycle entry.
                Log.d(TAG, "Unknown Reward limit type:" + rewardLimitType);
                resetRewardCycle(rewardCycle, currentTimeSeconds);
            }
        } else {
            Log.d(TAG, "Unknown Reward consume type:" + rewardConsumeType);
            resetRewardCycle(rewardCycle, currentTimeSeconds);
        }

        // Callers cannot tell from the result which branch ran or how many minutes were granted.
        return true;
    }

    /**
     * Sets the session count to 1, so the next recordReward computes position 2 and picks
     * rewardCycle[1], which matches the next grant stored here. The end time is set from now,
     * dropping any stacked time; with the default cycle this gives 15 minutes from now and a next
     * grant of 30. The lifetime count and view timestamp are left unchanged.
     */
    private void resetRewardCycle(int[] rewardCycle, long currentTimeSeconds) {
        //Add reward
        rewardManagerSharedPref.edit().putInt("session_reward_count", 1).apply();
        rewardManagerSharedPref.edit().putInt("session_reward_minutes", rewardCycle[0]).apply();
        rewardManagerSharedPref.edit().putInt("last_reward_minutes", rewardCycle[0]).apply();
        rewardManagerSharedPref.edit().putLong("reward_started_at", currentTimeSeconds).apply();
        rewardManagerSharedPref.edit().putLong("reward_ends_at", currentTimeSeconds + (rewardCycle[0] * 60)).apply();
        rewardManagerSharedPref.edit().putInt("next_reward_minutes", rewardCycle[1]).apply();
    }

    /**
     * Adds a fixed grant without touching the session count, the cycle position or the next grant;
     * always returns true.
     */
    public boolean recordRewardForCommercialBreak() {
        long currentTimeSec = System.currentTimeMillis()/1000;
        long newValidTime;

        int commercialBreakMins = AppConfig.getInt("commercial_break_reward_minutes", 0);
        if (commercialBreakMins <= 0) {
            //use default time
            commercialBreakMins = DEFAULT_COMMERCIAL_REWARD_MINUTES;
        }

        //Add session minutes
        int newSessionMinutes = rewardManagerSharedPref.getInt("session_reward_minutes", 0) + commercialBreakMins;

        long endsAt = rewardManagerSharedPref.getLong("reward_ends_at", 0);
        // Example with the default of 120: expired, the end is now plus 7200 seconds; with 30
        // minutes left, the end moves 150 minutes ahead of now.
        if (endsAt <= 0 || endsAt < currentTimeSec) {
            //expired , reset from now
            newValidTime = currentTimeSec + commercialBreakMins * 60;
        } else {
            //stack on top of the remaining reward
            newValidTime = endsAt + commercialBreakMins * 60;
        }

        rewardManagerSharedPref.edit().putInt("session_reward_minutes", newSessionMinutes).apply();
        rewardManagerSharedPref.edit().putInt("last_reward_minutes", commercialBreakMins).apply();
        rewardManagerSharedPref.edit().putLong("reward_ends_at", newValidTime).apply();

        return true;
    }

    private long getRewardEndsAt() {
        return rewardManagerSharedPref.getLong("reward_ends_at", 0);
    }

    /**
     * Changes only the end time; the session minutes, counts and last grant keep their stored
     * values.
     */
    public void setRewardedSecondsRemainingForTesting(long seconds) {
        Log.d(TAG, "setting rewarded seconds to " + seconds + " for testing");
        rewardManagerSharedPref.edit().putLong("reward_ends_at", System.currentTimeMillis()/1000 + seconds).apply();
    }

    public int getRewardedMinutesRemaining() {
        long rewardEnd = getRewardEndsAt();
        if (rewardEnd <= 0) {
            return 0;
        }
        long time = System.currentTimeMillis()/1000;
        // Integer division truncates, so 119 seconds left reports as 1 minute; a past end time
        // gives a negative value that is clamped to 0.
        int remaining = (int)((rewardEnd - time)/60);

        if (remaining < 0) {
            return 0;
        }
        return remaining;
    }

    public int getRewardedSecondsRemaining() {
        // Derived from whole minutes, so 119 seconds remaining becomes 60 here.
        return getRewardedMinutesRemaining() * 60;
    }

    private int getNextRewardMinutes() {
        //Next cycle
        int nextReward = rewardManagerSharedPref.getInt("next_reward_minutes", 0);

        // Zero or less means no next grant is stored yet, for example before the first view or
        // after the midnight branch has blocked further grants.
        if (0 >= nextReward) {
            nextReward = AppConfig.getInt("first_view_reward_minutes", 0);
            if (0 >= nextReward) {
                nextReward = DEFAULT_REWARD_FOR_FIRST_VIEW;
            }
        }

        return nextReward;
    }

    private int getNextRewardSeconds() {
        return getNextRewardMinutes() * 60;
    }

    public int getLastRewardMinutes() {
        return rewardManagerSharedPref.getInt("last_reward_minutes", 0);
    }

    public int getLastRewardSeconds() {
        return getLastRewardMinutes() * 60;
    }

    /**
     * Package-private debug text; an end time of 0 prints as the epoch date.
     */
    String getRewardDetailsDebug() {
        int lifetimeRewardCount = rewardManagerSharedPref.getInt("lifetime_reward_count", 0);
        int sessionRewardCount = rewardManagerSharedPref.getInt("session_reward_count", 0);
        int sessionRewardMinutes = rewardManagerSharedPref.getInt("session_reward_minutes", 0);
        String rewardConsumeType = getRewardConsumeType();

        String rewardLimitType = AppConfig.getString("reward_limit_type", null);
        if (rewardLimitType == null || rewardLimitType.isEmpty()) {
            rewardLimitType = maxRewardTypesMap.get(DEFAULT_MAX_REWARD_LIMIT.ordinal());
        }

        long validUntil = rewardManagerSharedPref.getLong("reward_ends_at", 0);
        Date date = new Date(validUntil*1000);

        return  "Rewards minutes remaining:" + (getRewardedMinutesRemaining()) +
                ", Valid until:" + date +
                ", Rewards earned(" + sessionRewardCount + "):" + sessionRewardMinutes +
                ", Life time views:" + lifetimeRewardCount +
                ", Consume type:" + rewardConsumeType +
                ", Limit Type:" + rewardLimitType +
                ", Last reward minutes:" + getLastRewardMinutes() +
                ", Next reward minutes:" + getNextRewardMinutes();
    }

    /**
     * Same fallback as in recordReward, so both report the same type for the same config.
     */
    public String getRewardConsumeType() {
        //Reward consume type
        String rewardConsumeType = AppConfig.getString("reward_consume_type", null);
        if (rewardConsumeType == null || rewardConsumeType.isEmpty()) {
            rewardConsumeType = rewardConsumeTypesMap.get(DEFAULT_REWARD_CONSUME_TYPE.ordinal());
        }
        return rewardConsumeType;
    }

    public Map<String, Integer> getRewardInfo(){
        Map<String, Integer> rewards = new HashMap<>();
        rewards.put("reward_remaining_seconds", getRewardedSecondsRemaining());
        rewards.put("reward_next_seconds", getNextRewardSeconds());
        rewards.put("reward_last_seconds", getLastRewardSeconds());
        rewards.put("reward_lifetime_count", rewardManagerSharedPref.getInt("lifetime_reward_count", 0));
        rewards.put("reward_session_count", rewardManagerSharedPref.getInt("session_reward_count", 0));
        rewards.put("reward_session_minutes", rewardManagerSharedPref.getInt("session_reward_minutes", 0));
        // The epoch-second end time is narrowed to int to fit the map's value type.
        rewards.put("reward_ends_at", (int)getRewardEndsAt());
        // Taken straight from config, with 0 when the key is unset.
        rewards.put("enable_commercial_break", AppConfig.getInt("enable_commercial_break_connect", 0));

        return  rewards;
    }
}
