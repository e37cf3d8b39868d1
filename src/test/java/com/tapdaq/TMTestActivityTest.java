/*
 * Robolectric tests of the mediation debug screen, driven through helpers of DebugScreenTestBase
 * that read the screen's private view fields by name, click them and open one network's view. The
 * list test compares the TMAdapter rows with the network ids of TMMediationNetworks. The view
 * tests open a network or the "All" view and check which ad-type controls are shown, pressing back
 * between networks so each open starts again from the list. Back is checked layer by layer, and
 * the last test recreates the activity through the shared controller to see what survives saved
 * state.
 */
package com.tapdaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.tapdaq.sdk.adnetworks.TMMediationNetworks;
import com.tapdaq.sdk.common.TMAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The debug screen itself: network list, per-network and "All" views, back, saved state. */
@RunWith(RobolectricTestRunner.class)
public class TMTestActivityTest extends DebugScreenTestBase {

    @Test
    public void listsEveryNetworkOnce() {
        ListView list = field("mServiceListView");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row's item is a TMAdapter; only its name is compared, so row order and content
            // beyond the name are left to the later sublist check.
            names.add(((TMAdapter) list.getItemAtPosition(i)).getName());
        }
        // Equal counts plus every network's name being present means each name is listed exactly
        // once, as long as no two ids share a name.
        assertEquals(TMMediationNetworks.getTotalNetworks(), names.size());
        for (int id = 0; id < TMMediationNetworks.getTotalNetworks(); id++) {
            assertTrue(names.contains(TMMediationNetworks.getName(id)));
        }
        // The started adapters come first, then placeholders for the other networks.
        assertEquals(Arrays.asList("HyprMX", "Receptiv", "MoPub"), names.subList(0, 3));
    }

    @Test
    public void networkViewsShowOnlyWhatTheNetworkServes() {
        openNetwork("MoPub");
        assertEquals("MoPub", screen().getTitle().toString());
        assertShown(true, BANNER, INTERSTITIAL, VIDEO, REWARDED);
        assertShown(false, OFFERWALL, NATIVE);
        // Back closes the network view so the next openNetwork starts again from the list rather
        // than from inside MoPub's view.
        screen().onBackPressed();

        openNetwork("Receptiv");
        assertShown(true, VIDEO, REWARDED);
        assertShown(false, BANNER, INTERSTITIAL, OFFERWALL, NATIVE);
        screen().onBackPressed();

        openNetwork("HyprMX");
        assertShown(true, REWARDED);
        assertShown(false, BANNER, INTERSTITIAL, VIDEO, OFFERWALL, NATIVE);
        screen().onBackPressed();

        // A network that the SDK did not start serves nothing.
        openNetwork("AdMob");
        assertShown(false, BANNER, INTERSTITIAL, VIDEO, REWARDED, OFFERWALL, NATIVE);
    }

    @Test
    public void allViewShowsEveryControl() {
        click("mMediateBtn");
        assertEquals("All", screen().getTitle().toString());
        // In the "All" view the network list is hidden, so only the ad controls remain on screen.
        assertEquals(View.GONE, this.<View>field("mServiceListView").getVisibility());
        assertShown(true, BANNER, INTERSTITIAL, VIDEO, REWARDED, OFFERWALL, NATIVE);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void smartBannerFitsTheScreen() {
        openNetwork("MoPub");
        // Position 5 of the banner spinner is picked and then shown; the xhdpi qualifier makes
        // pixels differ from dp, and the check needs the layout to have a measured width above
        // zero.
        this.<Spinner>field("mBannerSpinner").setSelection(5);
        click("mShowBannerBtn");
        int width = this.<View>field("mAdapterLayout").getWidth();
        assertTrue(width > 0 && this.<View>field("mBanner").getLayoutParams().width <= width);
    }

    @Test
    public void bannerSitsBelowTheNativeRow() {
        click("mMediateBtn");
        click("mShowBannerBtn");
        assertTrue(this.<View>field("mBanner").getTop() >= this.<View>field("mShowNativeAdBtn").getBottom());
    }

    @Test
    public void backClosesTheLayersInOrder() {
        // The native layer is opened first and the "All" view over it, so the back presses below
        // must close them in the reverse order.
        click("mNativeBtn");
        click("mMediateBtn");
        View adapterLayout = field("mAdapterLayout");
        View nativeLayout = field("mNativeLayout");
        assertEquals(View.VISIBLE, adapterLayout.getVisibility());
        assertEquals(View.VISIBLE, nativeLayout.getVisibility());

        screen().onBackPressed();
        assertEquals(View.GONE, adapterLayout.getVisibility());
        assertEquals(View.VISIBLE, nativeLayout.getVisibility());
        // Closing the adapter layer puts the screen's own title back while the native layer stays
        // open.
        assertEquals("Debug View", screen().getTitle().toString());
        assertFalse(screen().isFinishing());

        screen().onBackPressed();
        assertEquals(View.GONE, nativeLayout.getVisibility());
        assertFalse(screen().isFinishing());

        screen().onBackPressed();
        assertTrue(screen().isFinishing());
    }

    @Test
    public void logAndOpenViewSurviveASavedState() {
        openNetwork("MoPub");
        click("mLoadInterstitialBtn");
        List<String> before = log();
        assertEquals(Arrays.asList("Load Interstitial with: MoPub", "didLoad"), before);

        // Recreate takes the activity through saved and restored instance state; idle lets work
        // posted during the restart run before the checks.
        controller.recreate();
        idle();

        assertEquals(before, log());
        assertEquals("MoPub", screen().getTitle().toString());
        assertEquals(View.VISIBLE, this.<View>field("mAdapterLayout").getVisibility());
        assertShown(true, BANNER, INTERSTITIAL);
        assertShown(false, OFFERWALL);
    }
}
