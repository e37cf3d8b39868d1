/*
 * Runs on the IntentService worker thread. It fetches the instance-ID token for the sender id
 * named in the app's string resources and compares it with the copy saved under "gcmToken" in the
 * "gcm_pref" preferences. When there is no saved copy, or the copy differs, it sends the token and
 * a device uuid to the control plane's register_apn_token endpoint through a one-off Volley queue.
 * The saved copy is replaced only after the controller answers with status "ok", so a failed or
 * rejected request leaves the old value and the next run tries again.
 */
package com.weltadex.common.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActProxyService;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class that gets the GCM token and registers it with the controller if it has changed
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String GCM_TOKEN = "gcmToken";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        InstanceID instanceID = InstanceID.getInstance(this);
        try {
            // The resource is looked up by name at run time. If it is absent, getIdentifier
            // returns 0 and getString throws Resources.NotFoundException, which the IOException
            // handler below does not catch.
            int senderIdResId = getResources().getIdentifier("gcm_defaultSenderId","string",getApplicationContext().getPackageName());
            String senderId = getResources().getString(senderIdResId);
            // getToken does blocking network work, which is why it runs on the worker thread. A
            // failure arrives as the IOException handled at the end.
            String token = instanceID.getToken(senderId,
                    "GCM", null);

            Log.d(TAG, "GCM Registration Token: " + token);

            //Get current token, and if token has changed, register it with the controller
            final SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("gcm_pref",0);

            String currentToken = sharedPreferences.getString(GCM_TOKEN,null);
            // A null saved value means no token has been accepted yet, so the first run always
            // registers.
            if(currentToken !=null && currentToken.equals(token)){
                Log.d(TAG,"Token has not changed, nothing to update.");
            }else{
                Log.d(TAG,"Token changed, need to update controller. Current token:"+currentToken+", New token:"+token);

                final String newToken = token;

                // A new queue is made for each registration. Both callbacks stop it once the
                // single request finishes, so its threads do not stay alive.
                final RequestQueue queue = Volley.newRequestQueue(this);

                int shortCodeResId = getResources().getIdentifier("product_short_code","string",getApplicationContext().getPackageName());
                String productShortCode = getResources().getString(shortCodeResId);

                String codec_id = ActProxyService.getCodecId(Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID),productShortCode);

                // Only the "ADV" product keeps the id's case. For any other product the whole id
                // is upper-cased, product prefix and hex digits alike.
                String uuid = productShortCode.equals("ADV")?codec_id:codec_id.toUpperCase();

                String acmeControllerUrl = ActAPI.actGetControlPlane();

                String url = acmeControllerUrl + "/api/devices/register_apn_token?uuid="+uuid+"&token="+newToken;

                //Clear the proxy system properties before sending the request
                System.clearProperty("http.proxyHost");
                System.clearProperty("http.proxyPort");

                StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                queue.stop();
                                //Save the new token in preference only if the controller accepted it
                                try {
                                    JSONObject result = new JSONObject(response);
                                    String status = result.getString("status");

                                    // The status is compared ignoring case. A reply missing
                                    // "status", or a non-ok reply missing "reason", throws
                                    // JSONException and is only logged.
                                    if(status.equalsIgnoreCase("ok")) {
                                        sharedPreferences.edit().putString(GCM_TOKEN, newToken).apply();
                                        Log.d(TAG, "Successfully registered the token with controller");
                                    }else{
                                        Log.e(TAG, "Failed to register the token with controller: "+result.getString("reason"));
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, "Exception while parsing apn register response:" + e.getMessage());
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        Log.e(TAG, "Error while trying to register the token with controller: " + error.getMessage());
                    }
                });

                // add returns at once. The request and its callbacks run after onHandleIntent has
                // returned.
                queue.add(stringRequest);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }
}
