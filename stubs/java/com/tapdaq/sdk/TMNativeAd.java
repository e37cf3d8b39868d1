// Stand-in for the Tapdaq SDK's TMNativeAd: a Tapdaq native advert (plain fields, sent as JSON).
package com.tapdaq.sdk;

public class TMNativeAd {
    public String title;
    public String body;
}
