/*
 * Shows three subscription plans plus links to the terms and privacy pages. Tapping a plan shows
 * the processing animation and registers the user name with the local client if needed. It then
 * passes the plan's product key to MainActivity.makePurchase and closes the screen. The user name
 * is read once in onCreate and reused by every purchase tap.
 */
package com.alrolin.snapvpn;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.weltadex.dash.actclient.ActAPI;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class PurchasesActivity extends AppCompatActivity {
    LinearLayout tosLayout;
    LinearLayout privacyLayout;
    CardView purchaseMonth;
    CardView purchaseWeek;
    CardView purchaseYear;
    String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchases);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Snap VPN - Purchase Plans");

        tosLayout = (LinearLayout)findViewById(R.id.tosLayout);
        privacyLayout = (LinearLayout)findViewById(R.id.privacyLayout);
        purchaseMonth = (CardView)findViewById(R.id.purchase_month);
        purchaseWeek = (CardView)findViewById(R.id.purchase_week);
        purchaseYear = (CardView)findViewById(R.id.purchase_year);

        tosLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the terms URL from string resources in whatever app handles ACTION_VIEW,
                // usually a browser.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.tos_url)));
                startActivity(intent);
            }
        });

        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.privacy_url)));
                startActivity(intent);
            }
        });


        // Names from ActAPI that lack the service's mail-domain suffix get it appended, so a bare
        // name such as user1 becomes user1 plus that suffix. A name that already contains the
        // suffix is kept as is, and null stays null.
        userName = ActAPI.getUserName();
        if (userName != null && !isValidEmailAddress(userName)) {
            userName = userName + "@mailhost.example";
        }

        //hide processing animation
        findViewById(R.id.anim_processing).setVisibility(View.GONE);

        purchaseMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //monthly product, 30 day recurring - with 7 day trial
                makePurchase("product_aov.state_subs.days_30.mbytes_0.renew_true.trialdays_7");
            }
        });

        purchaseWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //weekly product, 7 day recurring - with 7 day trial
                makePurchase("product_aov.state_subs.days_7.mbytes_0.renew_true.trialdays_7");
            }
        });

        purchaseYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //yearly product, 365 day recurring - with 7 day trial
                makePurchase("product_aov.state_subs.days_365.mbytes_0.renew_true.trialdays_7");
            }
        });
    }

    private void makePurchase(String productKey) {
        //show processing animation
        findViewById(R.id.anim_processing).setVisibility(View.VISIBLE);

        //if we are not already registered or was registered with a different username,
        //register with the current username first
        if (!ActAPI.isRegistered() || !userName.equalsIgnoreCase(ActAPI.getUserName())) {
            // Registers the lowercased name. Because the check above ignores case, a later tap
            // finds the stored lowercase name equal to userName and skips re-registering.
            quickRegister(userName.toLowerCase());
        }

        //now make the purchase!
        MainActivity.getInstance().makePurchase(productKey);
        // The animation is hidden as soon as MainActivity.makePurchase returns, and finish closes
        // this screen. Any registration request queued above is not waited for, since Volley
        // delivers its response later on its own.
        findViewById(R.id.anim_processing).setVisibility(View.GONE);
        finish();
    }

    /**
     * Stores the name in ActAPI first, then asks the local client's admin HTTP API to register it
     * with iap=recur. The outcome is only logged, so callers get no success or failure signal.
     */
    public void quickRegister(String username) {
        ActAPI.setUserName(username);
        // Uri.encode escapes characters outside letters, digits and a few marks, so an '@' in the
        // name is sent as %40.
        String url =  "http://localhost:" + ActAPI.getAdminPort()+"/api/register?user="+ Uri.encode(username)+"&iap=recur";
        // A new request queue is created on every call rather than shared across calls.
        com.android.volley.RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("SNAP VPN", "Register response:" +response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("SNAP VPN", "Error while trying to register user: " + error.getMessage());
            }
        });
        requestQueue.add(stringRequest);
    }

    private boolean isValidEmailAddress(String email) {
        //only addresses in the service's own mail domain count as valid
        return email.contains("@mailhost.example");
    }
}
