/*
 * Support menu screen. Five options open an email chooser addressed to the support inbox with a
 * fixed subject line. The connection-trouble option first fetches an HTML diagnostics report from
 * the local client's admin endpoint and writes it to the external cache directory. It then emails
 * it as an attachment, with fallbacks that put the HTML in the message body. On creation the
 * screen also asks for external storage write permission.
 */
package com.alrolin.snapvpn;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.weltadex.dash.actclient.ActAPI;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;

public class SupportRequest extends AppCompatActivity {

    LinearLayout troubleConnectingVPN;
    LinearLayout slowVPN;
    LinearLayout troubleAccessing;
    LinearLayout purchaseProblem;
    LinearLayout featureRequest;
    LinearLayout otherIssues;
    private ProgressDialog mProgressDialog;
    private static final String TAG = "SnapVPN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_request);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Snap VPN - Support");

        // Requests the permission only while it is not granted and the platform suggests no
        // rationale. That is the case on a first request and after the user chose not to be asked
        // again. Request code 11 is the value matched in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(SupportRequest.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(SupportRequest.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(SupportRequest.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
            }
        }

        troubleConnectingVPN = (LinearLayout)findViewById(R.id.troubleConnectingVPN);
        troubleConnectingVPN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateDiagnosticInfo();
            }
        });

        slowVPN = (LinearLayout)findViewById(R.id.slowVPN);
        slowVPN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createEmailAndSend("SnapVPN (AOV) - Slow VPN");
            }
        });

        troubleAccessing = (LinearLayout)findViewById(R.id.troubleAccessingVPN);
        troubleAccessing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createEmailAndSend("SnapVPN (AOV) - Trouble Accessing Sites VPN");
            }
        });

        purchaseProblem = (LinearLayout)findViewById(R.id.purchaseProblem);
        purchaseProblem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createEmailAndSend("SnapVPN (AOV) - Problem with Purchasing");
            }
        });

        featureRequest = (LinearLayout)findViewById(R.id.featureRequest);
        featureRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createEmailAndSend("SnapVPN (AOV) - Feature or Enhancement Request");
            }
        });

        otherIssues = (LinearLayout)findViewById(R.id.otherIssue);
        otherIssues.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createEmailAndSend("SnapVPN (AOV) - Other Issue or Feedback");
            }
        });
    }

    /**
     * Sends an empty body with a fixed recipient and the given subject. The chooser lets the user
     * pick a mail app, and a toast is shown when no activity can handle the intent.
     */
    private void createEmailAndSend(String subject) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL,
                new String[]{"support@helpdesk.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");

        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(SupportRequest.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a non-cancelable spinner, then fetches the diagnostics page from the local admin port
     * on a new request queue. The success and error callbacks each stop that queue and cancel the
     * spinner, so the dialog closes on both outcomes.
     */
    private void generateDiagnosticInfo() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Generating diagnostics...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        String diagnosticsReportUrl = "http://localhost:" + ActAPI.getAdminPort()+"/html/accel_mgr_test?diagnose";
        final RequestQueue queue = Volley.newRequestQueue(this.getApplicationContext());
        StringRequest stringRequest = new StringRequest(Request.Method.GET, diagnosticsReportUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        String versionName = "Unknown";
                        try {
                            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        } catch(PackageManager.NameNotFoundException e) {
                            //do nothing
                        }
                        // Builds a subject such as "Diagnostic Report for (ABC)(1.2)" from short
                        // code abc and version 1.2. The version is "Unknown" when the package
                        // lookup fails.
                        String appLabel = "Diagnostic Report for (" + getString(R.string.product_short_code).toUpperCase()+")("+versionName+")";
                        try {
                            // If the external cache directory is unavailable or any write step
                            // throws, the catch below sends the raw HTML as the email body
                            // instead.
                            File diagnosticsFile = new File( getApplicationContext().getExternalCacheDir()
                                    .getAbsolutePath() + "/diagnostics.html");
                            // A file left over from an earlier run is truncated to zero length
                            // before the new report is written.
                            if (diagnosticsFile.exists()) {
                                //clear the file
                                RandomAccessFile raf = new RandomAccessFile(diagnosticsFile, "rw");
                                raf.setLength(0);
                                raf.close();
                            }
                            FileWriter writer = new FileWriter(diagnosticsFile);
                            writer.write(response);
                            writer.close();
                            // The plain prompt goes in the body and the report in the attachment.
                            // The full response is passed as alternateText so that sendEmail can
                            // retry with it as an HTML body if launching the mail intent fails.
                            sendEmail(appLabel, "(Diagnostic info is attached)\n\nPlease provide a brief description of the issue:\n", response, Uri.fromFile(diagnosticsFile), false);
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to write diagnostic info to disk, will attach as body");
                            sendEmail(appLabel, response, null, null, true);
                        }
                        mProgressDialog.cancel();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error while trying to retrieve diagnostic information: "+error);
                queue.stop();
                mProgressDialog.cancel();
                Toast.makeText(getApplicationContext(), "Failed to generate diagnostic info. Error:" + error, Toast.LENGTH_LONG).show();
            }
        });
        // Sets an initial timeout of 4 × 60 × 1000 = 240,000 ms, at most one retry and a backoff
        // multiplier of 1, since generating the report can take minutes.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(4 * 60 * 1000, 1, 1));

        queue.add(stringRequest);
        Log.e(TAG, "Kicked off diagnostics generation.");
    }

    /**
     * Builds and launches a send intent. When htmlText is set, the body is converted from HTML.
     * alternateText is used only when launching fails with an attachment present: it calls itself
     * once with that text as HTML and no attachment. That second call has a null URI, so a further
     * failure ends in a toast rather than more recursion.
     */
    private void sendEmail(String subject, String text, String alternateText, Uri diagnosticFileUri, boolean htmlText) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setData(Uri.parse("mailto:" + "support@helpdesk.example"));
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_CC, "");
            if (htmlText) {
                // The flags overload of fromHtml exists only from API 24; older devices use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= 24) {
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)); // FROM_HTML_MODE_LEGACY is the behaviour that was used for versions below android N
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
                }
            } else {
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            if (diagnosticFileUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, diagnosticFileUri);
            }
            startActivity(intent);
        } catch (Exception e) {
            //send message without attachment
            Log.e(TAG, "Failed to send email. Exception:"+e.getMessage());
            if (diagnosticFileUri != null && alternateText != null) {
                sendEmail(subject, alternateText, null, null, true);
            } else {
                Toast.makeText(getApplicationContext(), "Failed to send email. Error:" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 11 is matched; any other code leaves the switch without action.
        switch (requestCode) {
            case 11: {
                // no action is taken on the storage permission result
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                return;
            }
        }
    }
}
