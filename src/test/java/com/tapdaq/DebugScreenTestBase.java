/*
 * Prepares the mediation SDK's debug screen for tests as the host app would, initialising the SDK
 * from a plain activity with the app's id and key and then starting the screen. Subclasses reach
 * the screen's private controls through field(), act on them with click() and openNetwork(), and
 * read results with assertShown(), log() and events(). Each click and row selection is followed by
 * running the main looper, so posted callbacks have run before a test asserts; advance() also
 * moves the clock for timed ads.
 */
package com.tapdaq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.alrolin.snapvpn.R;
import com.tapdaq.sdk.TMTestActivity;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.debug.TMDebugAdapater;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts the mediation SDK as the host does (with the app's Tapdaq ids), opens the debug screen
 * and gives the tests its controls and its log.
 */
public abstract class DebugScreenTestBase {
    /**
     * Private field names of the screen's controls for each ad type, used with assertShown(); each
     * must match a declared field exactly or field() throws.
     */
    static final String[] BANNER = {"mShowBannerBtn", "mBannerSpinner", "mClearBannerBtn"};
    static final String[] INTERSTITIAL = {"mLoadInterstitialBtn", "mShowInterstitialBtn", "mStaticInterstitialSpinner"};
    static final String[] VIDEO = {"mLoadVideoBtn", "mShowVideoBtn", "mVideoInterstitialSpinner"};
    static final String[] REWARDED = {"mLoadRewardedVideoBtn", "mShowRewardedVideoBtn", "mRewardedIntersitialSpinner"};
    static final String[] OFFERWALL = {"mLoadOfferwallBtn", "mShowOfferwallBtn"};
    static final String[] NATIVE = {"mLoadNativeAdBtn", "mShowNativeAdBtn", "mMediatedNativeAdSpinner"};

    ActivityController<TMTestActivity> controller;

    @Before
    public void openDebugScreen() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Tapdaq.getInstance().initialize(host, host.getString(R.string.tapdaq_application_id),
                host.getString(R.string.tapdaq_client_key));
        // Idling lets work posted during initialisation run before the debug screen is built.
        idle();
        controller = Robolectric.buildActivity(TMTestActivity.class).setup();
        idle();
    }

    TMTestActivity screen() {
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long millis) {
        // Moves the looper clock forward and runs what falls due, which timed ad playback needs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @SuppressWarnings("unchecked")
    <T> T field(String name) {
        // The cast is unchecked: a field of another type fails with ClassCastException where the
        // caller uses it, and an unknown name becomes an AssertionError.
        try {
            Field f = TMTestActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(screen());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void click(String button) {
        this.<Button>field(button).performClick();
        idle();
    }

    /** Clicks the network's row in the list, as a person would. */
    void openNetwork(String name) {
        ListView list = field("mServiceListView");
        for (int i = 0; i < list.getCount(); i++) {
            if (((TMAdapter) list.getItemAtPosition(i)).getName().equals(name)) {
                // Selecting scrolls the row into view, since a ListView only has child views for
                // visible rows; the child index is then taken relative to the first visible
                // position.
                list.setSelection(i);
                idle();
                list.getChildAt(i - list.getFirstVisiblePosition()).performClick();
                idle();
                return;
            }
        }
        // Reached only when no adapter in the list has that name.
        throw new AssertionError("No row for " + name);
    }

    void assertShown(boolean shown, String[]... groups) {
        for (String[] group : groups) {
            for (String name : group) {
                // The field name is the failure message; a control that is INVISIBLE fails either
                // way.
                assertEquals(name, shown ? View.VISIBLE : View.GONE, this.<View>field(name).getVisibility());
            }
        }
    }

    /** The log, oldest line first. */
    List<String> log() {
        // The items are copied and reversed, as the adapter keeps the newest line first.
        List<String> lines = new ArrayList<>(this.<TMDebugAdapater>field("mDebugAdapter").getItems());
        Collections.reverse(lines);
        return lines;
    }

    /** The log lines that report ad events (not the lines the screen writes for a click). */
    List<String> events() {
        List<String> events = new ArrayList<>();
        for (String line : log()) {
            // For example didLoad and willDisplay are kept, while a click line such as Clear
            // Banner is dropped.
            if (line.startsWith("did") || line.startsWith("will")) {
                events.add(line);
            }
        }
        return events;
    }
}
