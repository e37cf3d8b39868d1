/*
 * Drives the ad network adapters through the SDK debug screen: a test opens a network's row,
 * presses load and show buttons, and compares the event lines in the screen's log. Some tests call
 * an adapter from TMService by id directly, with their own listener. Playback that ends on a timer
 * is finished by advancing the looper clock by the playback constant of that network's class. The
 * HyprMX reward flow is carried from the show through a host activity and an offer viewer, with
 * the result handed back by the test.
 */
package com.tapdaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.hyprmx.android.sdk.activity.HyprMXOfferViewerActivity;
import com.mediabrix.android.api.MediabrixAPI;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.tapdaq.adapters.TMHyprMXActivity;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TMService;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.listeners.TMAdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Loads and shows from a network's view on the debug screen, through each adapter. */
@RunWith(RobolectricTestRunner.class)
public class TMAdapterFlowsTest extends DebugScreenTestBase {
    /**
     * Ending of a verify line when the reward carries no custom data.
     */
    private static final String NO_USER_DATA = ". Custom Data: {}";

    @Test
    public void mopubInterstitialLoadsShowsAndCloses() {
        openNetwork("MoPub");
        click("mLoadInterstitialBtn");
        assertEquals(Collections.singletonList("didLoad"), events());

        click("mShowInterstitialBtn");
        assertEquals(Arrays.asList("didLoad", "willDisplay", "didDisplay"), events());

        // The interstitial closes only after SHOW_MS on the looper clock, so without advancing
        // there would be no didClose.
        advance(MoPubInterstitial.SHOW_MS);
        assertEquals(Arrays.asList("didLoad", "willDisplay", "didDisplay", "didClose"), events());
    }

    @Test
    public void mopubBannerLoadsIntoTheBannerViewAndClears() {
        openNetwork("MoPub");
        click("mShowBannerBtn");
        ViewGroup banner = field("mBanner");
        // Showing adds one ad view to the banner container, and the ad view holds one child of its
        // own; clearing empties both.
        assertEquals(1, banner.getChildCount());
        MoPubView ad = (MoPubView) banner.getChildAt(0);
        assertEquals(1, ad.getChildCount());
        assertEquals(Collections.singletonList("didLoad"), events());

        click("mClearBannerBtn");
        assertEquals(0, banner.getChildCount());
        assertEquals(0, ad.getChildCount());
        // The click line is not an event, so the whole log is read for it.
        assertEquals("Clear Banner", log().get(log().size() - 1));
    }

    @Test
    public void mopubInterstitialShowsFromItsLoadCallback() {
        final TMAdapter mopub = TMService.getInstance().getAdapter(12);
        final List<String> shown = new ArrayList<>();
        // The listener shows from inside its own didLoad and passes itself to the show, so the
        // display event comes back to the same listener, which records only didDisplay.
        mopub.loadInterstitial(screen(), new TDAdRequest("id", 1, "default", new TMAdListener() {
            @Override public void didLoad() { mopub.showInterstitial(screen(), "default", this); }
            @Override public void didDisplay() { shown.add("didDisplay"); }
        }));
        idle();
        assertEquals(Collections.singletonList("didDisplay"), shown);
    }

    @Test
    public void mopubBannerRefreshLoadsAgain() {
        openNetwork("MoPub");
        // The cast below relies on the banner's only child being the ad view this show added.
        click("mShowBannerBtn");
        ((MoPubView) this.<ViewGroup>field("mBanner").getChildAt(0)).loadAd();
        idle();
        assertEquals(Collections.singletonList("didLoad"), events());
    }

    @Test
    public void loadWithACredentialMissingFailsWithItsCode() {
        // The launch config gives MoPub no id for large banners.
        openNetwork("MoPub");
        this.<Spinner>field("mBannerSpinner").setSelection(1);
        click("mShowBannerBtn");
        assertEquals(Collections.singletonList("didFailToLoad. Errorcode: 1001 Message: Ad config ID missing"), events());
        // The failure is reported through the listener and no view is added, so the container
        // stays empty.
        assertEquals(0, this.<ViewGroup>field("mBanner").getChildCount());
    }

    @Test
    public void hyprmxRewardedVideoRunsThroughItsActivityAndVerifiesTheReward() {
        openNetwork("HyprMX");
        click("mLoadRewardedVideoBtn");
        assertEquals(Collections.singletonList("didLoad"), events());

        click("mShowRewardedVideoBtn");
        // Showing hands off to the adapter's host activity, passing the placement in an extra.
        Intent hostIntent = shadowOf(screen()).getNextStartedActivity();
        assertEquals(TMHyprMXActivity.class.getName(), hostIntent.getComponent().getClassName());
        assertEquals("default", hostIntent.getStringExtra("placement"));
        assertEquals(Arrays.asList("didLoad", "willDisplay", "didDisplay"), events());

        TMHyprMXActivity host = Robolectric.buildActivity(TMHyprMXActivity.class, hostIntent).setup().get();
        // The host starts the offer viewer for a result.
        ShadowActivity.IntentForResult offer = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull(offer);

        HyprMXOfferViewerActivity viewer = Robolectric.buildActivity(HyprMXOfferViewerActivity.class, offer.intent).setup().get();
        // The viewer finishes itself after PLAY_MS of looper time.
        advance(HyprMXOfferViewerActivity.PLAY_MS);
        assertTrue(viewer.isFinishing());

        // Robolectric does not route results between separately built activities, so the viewer's
        // result code and intent are delivered to the host by hand; the idle then lets the host
        // report completion, reward and close.
        shadowOf(host).receiveResult(offer.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        idle();
        assertTrue(host.isFinishing());
        assertEquals(Arrays.asList("didLoad", "willDisplay", "didDisplay", "didComplete",
                "didVerify - Location: default. Reward: Gems. Value: 5. Valid: true" + NO_USER_DATA, "didClose"), events());
    }

    @Test
    public void hyprmxShowReportsToItsPlacementAfterAnotherLoad() {
        openNetwork("HyprMX");
        click("mLoadRewardedVideoBtn");
        TMAdapter hyprmx = TMService.getInstance().getAdapter(10);
        // A second load for placement second, issued directly through the adapter, comes after the
        // button's load for default.
        hyprmx.loadRewardedVideo(screen(), new TDAdRequest("id", 3, "second", new TMAdListener()));
        click("mShowRewardedVideoBtn");
        TMHyprMXActivity host = Robolectric.buildActivity(TMHyprMXActivity.class, shadowOf(screen()).getNextStartedActivity()).setup().get();
        Intent offer = shadowOf(host).getNextStartedActivityForResult().intent;
        HyprMXOfferViewerActivity viewer = Robolectric.buildActivity(HyprMXOfferViewerActivity.class, offer).setup().get();
        advance(HyprMXOfferViewerActivity.PLAY_MS);
        shadowOf(host).receiveResult(offer, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        idle();
        assertEquals(Arrays.asList("didLoad", "willDisplay", "didDisplay", "didComplete",
                "didVerify - Location: default. Reward: Gems. Value: 5. Valid: true" + NO_USER_DATA, "didClose"), events());
        // The show still reports to the default placement, and the second load stays ready
        // afterwards.
        assertTrue(hyprmx.isAdReady(screen(), 3, "second"));
    }

    @Test
    public void hyprmxShowBeforeALoadShowsNothing() {
        openNetwork("HyprMX");
        click("mShowRewardedVideoBtn");
        assertEquals(Collections.emptyList(), events());
    }

    @Test
    public void receptivVideoAndRewardedLoadsIssuedTogetherBothLoad() {
        openNetwork("Receptiv");
        // This click is not followed by idling, so both loads are outstanding at the same time
        // before the looper runs.
        this.<View>field("mLoadVideoBtn").performClick();
        click("mLoadRewardedVideoBtn");
        click("mShowVideoBtn");
        assertEquals(Arrays.asList("didLoad", "didLoad", "willDisplay", "didDisplay"), events());
    }

    @Test
    public void receptivVideoAndRewardedVideo() {
        openNetwork("Receptiv");
        click("mLoadVideoBtn");
        click("mShowVideoBtn");
        // Advancing by the playback constant ends the video, which then reports didClose.
        advance(MediabrixAPI.PLAY_MS);
        assertEquals(Arrays.asList("didLoad", "willDisplay", "didDisplay", "didClose"), events());

        click("mLoadRewardedVideoBtn");
        click("mShowRewardedVideoBtn");
        advance(MediabrixAPI.PLAY_MS);
        // The rewarded video adds a verify line before its close, unlike the plain video.
        assertEquals(Arrays.asList("didLoad", "willDisplay", "didDisplay", "didClose",
                "didLoad", "willDisplay", "didDisplay",
                "didVerify - Location: default. Reward: Coins. Value: 10. Valid: true" + NO_USER_DATA, "didClose"), events());
    }
}
