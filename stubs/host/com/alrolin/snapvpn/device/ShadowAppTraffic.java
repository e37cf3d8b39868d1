// Stand-in for the phone's traffic counters: a Robolectric shadow of TrafficStats that counts the
// bytes the app's own uid has received, from 0; other uids and other counters keep Robolectric's answers.
package com.alrolin.snapvpn.device;

import android.net.TrafficStats;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.concurrent.atomic.AtomicLong;

@Implements(TrafficStats.class)
public class ShadowAppTraffic extends ShadowTrafficStats {
    private static final AtomicLong received = new AtomicLong();

    /** The app receives this many bytes more, as when its user browses through the VPN. */
    public static void receive(long bytes) {
        received.addAndGet(bytes);
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        // Only receive() raises this; Android counts real received bytes.
        return uid == Process.myUid() ? received.get() : ShadowTrafficStats.getUidRxBytes(uid);
    }
}
