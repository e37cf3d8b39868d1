/*
 * Tests of the support screen, opened through the main screen's support button. Topic rows start a
 * chooser around a prefilled email. The trouble-connecting row builds a diagnostic report from the
 * proxy service's admin pages and sends it as an attached file. It puts the report in the email
 * body when that file cannot be written, and shows an error toast when the admin service is gone.
 */
package com.alrolin.snapvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.weltadex.dash.actclient.ActAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SupportRequestTest extends AppTestBase {

    private SupportRequest openSupport() {
        activity.findViewById(R.id.btnSupport).performClick();
        // The support screen is built from the intent the main screen started.
        Intent support = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(SupportRequest.class, support).setup().get();
    }

    @Test
    public void topicsOpenAPrefilledEmail() {
        SupportRequest screen = openSupport();
        assertEquals("Snap VPN - Support", screen.getSupportActionBar().getTitle());
        screen.findViewById(R.id.slowVPN).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The chooser carries the email intent itself in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("SnapVPN (AOV) - Slow VPN", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("support@helpdesk.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void troubleConnectingAttachesTheEnginesReport() throws Exception {
        ActAPI.setUserName("report-user");
        // The user name and a diagnose request come first, so the report read back below can be
        // checked for that name.
        adminGet("/html/accel_mgr_test?diagnose");
        SupportRequest screen = openSupport();
        screen.findViewById(R.id.troubleConnectingVPN).performClick();
        // The email starts only once the report is ready, so the test waits for a queued activity;
        // peek leaves it queued for the next line to take.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent email = shadowOf(screen).getNextStartedActivity();
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Diagnostic Report for (SNP)"));
        Uri report = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new String(Files.readAllBytes(new File(report.getPath()).toPath())).contains("report-user"));
    }

    @Test
    public void troubleConnectingWithNoWritableReportFileSendsTheReportAsTheBody() throws Exception {
        ActAPI.setUserName("body-user");
        adminGet("/html/accel_mgr_test?diagnose");
        SupportRequest screen = openSupport();
        // A directory at the report's file path makes writing that file fail, so the report goes
        // into the email text; the directory is removed once the intent is taken.
        File blocked = new File(screen.getExternalCacheDir(), "diagnostics.html");
        blocked.mkdirs();
        screen.findViewById(R.id.troubleConnectingVPN).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent email = shadowOf(screen).getNextStartedActivity();
        blocked.delete();
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("body-user"));
    }

    @Test
    public void troubleConnectingWithTheAdminServiceDownShowsTheError() throws Exception {
        SupportRequest screen = openSupport();
        // The running proxy service is destroyed and replaced by one that was never started, so
        // the admin requests behind the report fail.
        proxyService.destroy();
        proxyService = Robolectric.buildService(SnapProxyService.class);
        screen.findViewById(R.id.troubleConnectingVPN).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to generate diagnostic info"));
    }
}
