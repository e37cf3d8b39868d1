/*
 * Holds the app config as one static JSONObject that every getter reads. refreshAppConfig first
 * parses the copy kept in the "app_config" preferences. When forced, or when nothing is kept, it
 * fetches /api/app_config from the engine's control plane with Volley. A reply that parses
 * replaces the config, is kept for next time and is passed to the app helper's handleConfigUpdate,
 * while a reply that fails to parse leaves the current config in place.
 */
package com.weltadex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.weltadex.common.ads.AdNetworkManager;
import com.weltadex.common.ads.IAppHelper;
import com.weltadex.dash.actclient.ActAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's config: a JSON object of named values handed out by the controller. The last one is
 * kept in preferences; each getter reads a key and answers the caller's default when it is absent.
 */
public class AppConfig {
    private static final String TAG = "AppConfig";
    private static final String APP_CONFIG_PREFS = "app_config";
    private static final String APP_CONFIG_KEY = "config";

    /**
     * Empty until a config is applied, so every getter returns its default until then; each
     * successful apply replaces the whole object rather than merging keys.
     */
    private static JSONObject config = new JSONObject();

    public static int getInt(String key, int defaultVal) {
        // optInt also converts numeric strings, so "7" gives 7; a value that isn't a number yields
        // the default.
        return config.optInt(key, defaultVal);
    }

    public static long getLong(String key, long defaultVal) {
        return config.optLong(key, defaultVal);
    }

    public static String getString(String key, String defaultVal) {
        // isNull is true for both a missing key and a JSON null, so a stored null gives the
        // default instead of the text "null".
        return config.isNull(key) ? defaultVal : config.optString(key, defaultVal);
    }

    public static int[] getIntArray(String key, int[] defaultVal) {
        JSONArray array = config.optJSONArray(key);
        if (array == null) {
            return defaultVal;
        }
        // Elements that aren't numbers become 0, so [1,"x",3] gives {1,0,3}.
        int[] values = new int[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.optInt(i);
        }
        return values;
    }

    public static boolean isInDebugAdMode() {
        // Only exactly 1 turns the mode on; 0, 2 or a missing key leave it off.
        return getInt("debug_ad_mode", 0) == 1;
    }

    /**
     * Loads the kept config, then fetches a new one from the controller when forced or when none is
     * kept.
     */
    public static void refreshAppConfig(Context context, boolean force) {
        final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(APP_CONFIG_PREFS, Context.MODE_PRIVATE);
        String kept = prefs.getString(APP_CONFIG_KEY, null);
        if (kept != null) {
            apply(kept);
        }
        // When nothing is kept, a fetch happens even without force.
        if (!force && kept != null) {
            return;
        }
        String url = ActAPI.actGetControlPlane() + "/api/app_config";
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (apply(response)) {
                            // Written only after it parsed, so the kept copy is always valid JSON.
                            prefs.edit().putString(APP_CONFIG_KEY, response).apply();
                            IAppHelper appHelper = AdNetworkManager.getAppHelper();
                            if (appHelper != null) {
                                appHelper.handleConfigUpdate(response);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Failed to fetch the app config: " + error.getMessage());
            }
        });
        // A new request queue is made for each refresh; the listener runs later on the main
        // thread, after this method has returned.
        Volley.newRequestQueue(context.getApplicationContext()).add(request);
    }

    private static boolean apply(String data) {
        try {
            config = new JSONObject(data);
            return true;
        } catch (JSONException e) {
            Log.e(TAG, "Invalid app config: " + e.getMessage());
            return false;
        }
    }
}
