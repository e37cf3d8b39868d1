/*
 * Tests of the purchase plans screen, opened as a user reaches it through the main screen's plans
 * button. With the billing test switch on, each plan's click finishes the screen and leaves a
 * pending licence that runs for that plan's days and still allows connecting. With it off, the
 * licence is kept and a toast gives the reason. Picking a plan also registers the user name, and
 * the terms and privacy rows open their configured pages.
 */
package com.alrolin.snapvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.vending.billing.InAppBilling;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchasesActivityTest extends AppTestBase {

    /**
     * The switch is set through a static call, so it is turned off after each test to keep a
     * paying test from changing the next one.
     */
    @After
    public void unpaid() {
        InAppBilling.setPaysForTesting(false);
    }

    private PurchasesActivity openPlans() {
        activity.findViewById(R.id.btnPlans).performClick();
        // The plans screen is built from the intent the main screen started, so it gets whatever
        // extras that screen attaches.
        Intent plans = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(PurchasesActivity.class, plans).setup().get();
    }

    private static ActLicense license() {
        ActLicense license = new ActLicense();
        // A fresh object is filled on each call, so every read reflects the engine's current
        // licence.
        ActAPI.getLicense(license);
        return license;
    }

    @Test
    public void eachPaidPlanIsPendingForItsDays() {
        InAppBilling.setPaysForTesting(true);
        int[] plans = {R.id.purchase_week, R.id.purchase_month, R.id.purchase_year};
        int[] days = {7, 30, 365};
        for (int i = 0; i < plans.length; i++) {
            // Resetting to sponsored before each plan makes each pending state come from that
            // plan's click alone.
            setLicense(ActLicense.LICENSE_STATE_SPONSOR, 0);
            PurchasesActivity screen = openPlans();
            screen.findViewById(plans[i]).performClick();
            assertTrue(screen.isFinishing());
            assertEquals(ActLicense.LICENSE_STATE_REPORT_PENDING, license().licenseState);
            // For the month plan this is now plus 30 × 86400 = 2,592,000 seconds; a gap under 5
            // seconds allows for the time the click takes.
            long expected = System.currentTimeMillis() / 1000 + days[i] * 86400L;
            assertTrue("plan " + days[i], Math.abs(license().expiryTimeStamp - expected) < 5);
            assertEquals("Purchase pending", text(R.id.licenseStatus));
        }
        // a SKU that names no known period is pending for three days
        ActLicense.setPendingLicenseState("product_aov.state_subs.days_90");
        assertTrue(Math.abs(license().expiryTimeStamp - System.currentTimeMillis() / 1000 - 3 * 86400L) < 5);
    }

    @Test
    public void aPaidPlanPendingItsReportConnects() throws Exception {
        InAppBilling.setPaysForTesting(true);
        openPlans().findViewById(R.id.purchase_month).performClick();
        assertEquals("Purchase pending", text(R.id.licenseStatus));
        connect();
        waitFor(() -> text(R.id.vpnStatus).equals("Connected"));
    }

    @Test
    public void unpaidPurchaseKeepsTheLicenceAndSaysWhy() {
        // The billing switch is off here, as the @After method leaves it, so the purchase cannot
        // go through.
        setLicense(ActLicense.LICENSE_STATE_SPONSOR, 0);
        openPlans().findViewById(R.id.purchase_month).performClick();
        assertEquals(ActLicense.LICENSE_STATE_SPONSOR, ActAPI.getLicenseState());
        assertEquals("Purchase failed: Billing service unavailable on device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickingAPlanRegistersTheUserInTheMailDomain() throws Exception {
        // The nanoTime suffix makes the name new on each run, so the user starts out unregistered.
        ActAPI.setUserName("Alice" + System.nanoTime());
        // Computed before the click, since registration replaces the name with the lowercased name
        // in the mail domain.
        String expected = (ActAPI.getUserName() + "@mailhost.example").toLowerCase();
        assertFalse(ActAPI.isRegistered());
        openPlans().findViewById(R.id.purchase_week).performClick();
        waitFor(() -> ActAPI.isRegistered());
        assertEquals(expected, ActAPI.getUserName());
        assertTrue(adminGet("/html/accel_mgr_test?diagnose").contains(expected));
    }

    @Test
    public void termsAndPrivacyRowsOpenTheirAddresses() {
        PurchasesActivity screen = openPlans();
        assertEquals("Snap VPN - Purchase Plans", screen.getSupportActionBar().getTitle());
        screen.findViewById(R.id.tosLayout).performClick();
        assertEquals(screen.getString(R.string.tos_url), shadowOf(screen).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.privacyLayout).performClick();
        assertEquals(screen.getString(R.string.privacy_url), shadowOf(screen).getNextStartedActivity().getDataString());
    }
}
