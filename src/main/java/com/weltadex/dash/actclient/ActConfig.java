/*
 * Mutable value holder with public fields, passed to ActAPI.setActConfig and getActConfig so the
 * native layer can read or fill it. A new instance starts with Java defaults (false, 0, null),
 * except device_name.
 */
package com.weltadex.dash.actclient;

import android.os.Build;

public class ActConfig {
    public boolean codec;
    public boolean network;
    public boolean packet_mode;
    public int obj_cache_policy;
    public int utm_policy;
    public int encrypt_policy;
    public int image_reduce_policy;
    public int video_reduce_policy;
    public int prefetchers;
    public boolean ssl_accelerate;
    public boolean direct;
    public boolean adblock;
    public boolean adaptive_timeout;
    public String vaultPath;
    public String objCachePath;
    public String origCertsPath;
    public String certPath;
    public String dnsPath;
    public String codecID;
    public String userAgent;
    /**
     * Set from Build.MODEL when the object is constructed, so it is non-null before the native
     * side touches it.
     */
    public String device_name = Build.MODEL;
    public int registered;
    public String accelerator;
    public String app_id;
    public String product_code;
    public String controlplane;
    public String vpnplane;
    public String userName;
    public String configPath;
    public int vpn_port;

    @Override
    public String toString() {
        // Writes one tab-separated "name value" line per field, ending each line with CRLF. It
        // covers only some fields: the reduce and utm policies, ids, plane URLs, user name, config
        // path and vpn_port are left out. registered is printed under the label "isRegistered".
        return "codec\t\t" + codec + "\r\n" +
                "network\t\t" + network + "\r\n" +
                "packet_mode\t\t" + packet_mode + "\r\n" +
                "obj_cache_policy\t\t" + obj_cache_policy + "\r\n" +
                "encrypt_policy\t\t" + encrypt_policy + "\r\n" +
                "ssl_accelerate\t\t" + ssl_accelerate + "\r\n" +
                "direct\t\t" + direct + "\r\n" +
                "prefetchers\t\t" + prefetchers + "\r\n" +
                "adblock\t\t" + adblock + "\r\n" +
                "adaptive_timeout\t\t" + adaptive_timeout + "\r\n" +
                "vaultPath\t\t" + vaultPath + "\r\n" +
                "objCachePath\t\t" + objCachePath + "\r\n" +
                "origCertsPath\t\t" + origCertsPath + "\r\n" +
                "certPath\t\t" + certPath + "\r\n" +
                "dnsPath\t\t" + dnsPath + "\r\n" +
                "codecID\t\t" + codecID + "\r\n" +
                "userAgent\t\t" + userAgent + "\r\n" +
                "device_name\t\t" + device_name + "\r\n" +
                "isRegistered\t\t" + registered + "\r\n" +
                "accelerator\t\t" + accelerator + "\r\n";
    }
}
