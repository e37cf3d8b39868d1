package com.weltadex.dash.actclient;

/**
 * Event codes passed to actEvent and actBlockingEvent. The codes are not in numeric order, and
 * each must stay unique.
 */
public interface IActEventHandler
{
    int ACT_TEST_EVENT = 105;
    int ACT_EVENT_LICENSE_STATUS_CURRENT = 100;
    int ACT_EVENT_LICENSE_STATUS_CONSUMED = 101;
    int ACT_EVENT_LICENSE_STATUS_RATE_LIMIT = 102;
    int ACT_EVENT_LICENSE_STATUS_PENDING = 103;
    int ACT_EVENT_LICENSE_STATUS_UNAVAILABLE = 104;
    int ACT_EVENT_CA_CERT = 106;
    int ACT_EVENT_CACHE_CLEAR = 98;
    int ACT_EVENT_CERTS_CLEAR = 96;
    int ACT_EVENT_CONFIG = 110;
    int ACT_EVENT_VPN_START = 107;
    int ACT_EVENT_VPN_STOP = 108;
    int ACT_EVENT_VPN_FAILED = 109;
    int ACT_EVENT_INSTALL_VPN = 112;
    int ACT_EVENT_DNS_CLEAR = 97;
    int ACT_EVENT_REGIONS = 111;
    int ACT_EVENT_CODEC_CLEAR = 99;
    int ACT_EVENT_RESET_STATS = 113;
    int ACT_EVENT_SHOW_AD = 114;
    int ACT_EVENT_STOPPED = 115;
    int ACT_EVENT_STARTED = 116;
    int ACT_EVENT_LICENSE = 117;
    int ACT_EVENT_REWARD_INFO = 118;
    int ACT_EVENT_VPN_EXT_STATE = 119;
    int ACT_EVENT_ACCEL_DNS_RESOLVED = 120;
    int ACT_EVENT_APP_CONFIG = 121;
    int ACT_EVENT_APP_CONFIG_UPDATE = 122;
    int ACT_EVENT_TEST_SET_AD_FREE_SECONDS = 123;
    int ACT_EVENT_FORCE_REFRESH_APP_CONFIG = 124;

    // method to call when command (i.e. cache clear, dns clear, skin refresh with json string) is issued
    String actBlockingEvent(int eventType);

    // method to call when command (i.e. cache clear, dns clear, skin refresh) is issued
    void actEvent(int eventType);

}
