// Stand-in for the Tapdaq SDK's TMReward: a placement's reward and the publisher's custom data.
package com.tapdaq.sdk.model.launch;

import java.util.HashMap;
import java.util.Map;

public class TMReward {
    private final String mPlacement;
    private final String mName;
    private final int mValue;
    private final Map<Object, Object> mCustomData = new HashMap<>();

    public TMReward(String placement, String name, int value, String userData) {
        mPlacement = placement;
        mName = name;
        mValue = value;
        if (userData != null) {
            mCustomData.put("user_data", userData);
        }
    }

    public String getPlacement() {
        return mPlacement;
    }

    public String getName() {
        return mName;
    }

    public int getValue() {
        return mValue;
    }

    public Map<Object, Object> getCustomData() {
        return mCustomData;
    }
}
