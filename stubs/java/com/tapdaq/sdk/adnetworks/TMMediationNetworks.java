// Stand-in for the Tapdaq SDK's TMMediationNetworks: the mediated networks, named by id.
package com.tapdaq.sdk.adnetworks;

public class TMMediationNetworks {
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
