// Stand-in for the Tapdaq SDK's TMMediationNetworks: the mediated networks, named by id.
package com.tapdaq.sdk.adnetworks;

public class TMMediationNetworks {
    public static final int HYPRMX = 10;
    public static final int RECEPTIV = 11;
    public static final int MOPUB = 12;

    private static final String[] NAMES = {
        "Tapdaq", "AdMob", "Facebook", "AdColony", "AppLovin", "Chartboost", "InMobi",
        "UnityAds", "Vungle", "IronSource", "HyprMX", "Receptiv", "MoPub", "Tapjoy"
    };

    public static int getTotalNetworks() {
        return NAMES.length;
    }

    public static String getName(int id) {
        return id >= 0 && id < NAMES.length ? NAMES[id] : "Unknown";
    }
}
