// Stand-in for the Tapdaq SDK's launch config: version id, placements, creative types and rewards.
package com.tapdaq.sdk;

import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.model.launch.TMReward;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class TapdaqConfig {
    private final JSONObject mLaunch;

    TapdaqConfig(JSONObject launch) {
        mLaunch = launch != null ? launch : new JSONObject();
    }

    JSONObject getLaunch() {
        return mLaunch;
    }

    public String getVersionId() {
        return mLaunch.optString("version_id", "0");
    }

    /** A new list each call, so callers may filter it. */
    public List<CreativeType> getSupportedCreativeTypes() {
        return new ArrayList<>(Arrays.asList(CreativeType.values()));
    }

    public List<TapdaqPlacement> getRegisteredPlacements() {
        List<TapdaqPlacement> placements = new ArrayList<>();
        JSONObject natives = mLaunch.optJSONObject("native_placements");
        if (natives != null) {
            for (Iterator<String> it = natives.keys(); it.hasNext(); ) {
                String tag = it.next();
                List<CreativeType> types = new ArrayList<>();
                JSONArray names = natives.optJSONArray(tag);
                for (int i = 0; names != null && i < names.length(); i++) {
                    types.add(CreativeType.valueOf(names.optString(i)));
                }
                placements.add(new TapdaqPlacement(tag, types));
            }
        }
        return placements;
    }

    public TMReward getReward(String placement, String userData) {
        JSONObject rewards = mLaunch.optJSONObject("rewards");
        JSONObject reward = rewards != null ? rewards.optJSONObject(placement) : null;
        if (reward == null) {
            return new TMReward(placement, "Reward", 1, userData);
        }
        return new TMReward(placement, reward.optString("name"), reward.optInt("value"), userData);
    }
}
