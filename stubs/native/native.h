/* Stand-in for the native accelerator engine's C interface (libnative), used by libactclient. */
#ifndef ACT_NATIVE_H
#define ACT_NATIVE_H

/* Licence states, as in ActLicense. */
#define LIC_UNKNOWN 0
#define LIC_TRIAL 2
#define LIC_SUBSCRIPTION 3
#define LIC_RECURRING 4
#define LIC_PAYG 5
#define LIC_REPORT_PENDING 7
#define LIC_SPONSOR 8

#define EVENT_LICENSE 117

struct act_license {
    int state;
    long long expiry; /* epoch seconds, 0 for none */
    long long bytes;
};

/* The engine's state; read and written only between act_lock and act_unlock. */
struct act_state {
    int proxy_port, admin_port;
    char device_id[128], product[32], user[256];
    int registered;
    struct act_license lic;
    char control_plane[512]; /* "" until actSetControlPlane */
    int reachable;
    char ssid[128];
    int vpn_connected;
    int ad_free_seconds;
};

extern struct act_state act;

/* Handed in by the JNI side: raise actEvent, and answer actBlockingEvent (malloc'd, or NULL). */
extern void (*act_event_hook)(int id);
extern char *(*act_blocking_hook)(int id);

void act_lock(void);
void act_unlock(void);
void act_reset_ports(void);
void act_set_str(char *dst, const char *src, unsigned n);
const char *act_get_control_plane(void);
int act_can_connect(const struct act_license *lic);
int act_days_remaining(const struct act_license *lic);
void act_update_license(void);
void act_serve_admin(void);
void act_stop_admin(void);

#endif
