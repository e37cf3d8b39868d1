/*
 * Dispatches event callbacks from the ActAPI client to app actions: license changes go to
 * MainActivity, DNS resolution triggers a license update, and config refresh and test ad-free
 * seconds use the stored context. Reward-info queries are answered with a JSON string. One shared
 * instance keeps the context that the latest getInstance call passed in.
 */
package com.alrolin.snapvpn;

import android.content.Context;
import android.util.Log;

import com.weltadex.common.AppConfig;
import com.weltadex.common.ads.RewardManager;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.IActEventHandler;

import org.json.JSONObject;

public class ActEventHandler implements IActEventHandler {

    private static final String TAG = "ActEventHandler";

    private Context appContext = null;
    private static ActEventHandler instance = null;

    /**
     * Synchronized so that two threads cannot both see null and create separate instances. The
     * context is reassigned on every call, even when the instance already exists.
     */
    public static synchronized ActEventHandler getInstance(Context context) {
        if (instance == null) {
            instance = new ActEventHandler();
        }
        instance.appContext = context;
        return instance;
    }


    @Override
    public void actEvent(int eventId) {
        Log.i(TAG, "Received Act Event:"+eventId);
        // These handlers return nothing to the caller. Unknown ids fall to the default branch and
        // are only logged above.
        switch (eventId) {
            // ACT_EVENT_LICENSE does not guard against a null MainActivity instance, unlike SnapVPNService.
            case ACT_EVENT_LICENSE:
                // license policy changed
                MainActivity.getInstance().onLicenseChanged();
            break;
            case ACT_EVENT_ACCEL_DNS_RESOLVED:
                ActAPI.updateLicenseNow();
            break;
            case ACT_EVENT_FORCE_REFRESH_APP_CONFIG:
                AppConfig.refreshAppConfig(appContext, true);
            break;
            case ACT_EVENT_TEST_SET_AD_FREE_SECONDS:
                // test mode: override remaining ad-free seconds
                try {
                    RewardManager.getInstance(appContext).setRewardedSecondsRemainingForTesting(ActAPI.getTestAdFreeSeconds());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
            break;
        }
    }

    @Override
    public String actBlockingEvent(int eventId) {
        switch (eventId) {
            case ACT_EVENT_REWARD_INFO:
                // request for reward info
                return getRewardInfoJSON();
            default:
                return String.format("{\"status\":\"fail\", \"reason\":\"Unknown event:%d\"}", eventId);
        }
    }

    /**
     * Parses the RewardManager's reward info as a JSON object and adds status ok. If getting the
     * manager or parsing throws, the initial empty object is kept, so the caller receives {} with
     * no status field.
     */
    private String getRewardInfoJSON() {
        JSONObject jObject = new JSONObject();

        try {
            RewardManager rewardManager = RewardManager.getInstance(appContext);
            jObject = new JSONObject(rewardManager.getRewardInfo());
            jObject.put("status", "ok");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jObject.toString();
    }
}
