// Stand-in for the phone's VPN tun device: a Robolectric shadow of VpnService.Builder that keeps
// the configuration and hands back a real descriptor, a file opened read-write, as the tun.
package com.alrolin.snapvpn.device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /** What the last established interface was configured with, e.g. "address 10.111.0.2/24". */
    public static final List<String> lastConfiguration = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;
    private final List<String> configuration = new ArrayList<>();

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        configuration.add("mtu " + mtu);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        configuration.add("address " + address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        configuration.add("route " + address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        configuration.add("dns " + address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        configuration.add("session " + session);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Always a fresh temporary file, never null, unlike Android, which gives a tun descriptor
        // or null when not prepared.
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        lastConfiguration.clear();
        lastConfiguration.addAll(configuration);
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
