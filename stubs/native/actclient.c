/* Stand-in for the engine's JNI bindings (libactclient): the natives of ActAPI and ActVpnService. */
/*
 * Only the natives that the app calls are here. Engine threads (licence update, VPN connect)
 * attach to the JVM, call through the classes of the objects handed in (the event handler of
 * setActEventHandler, the ActVpnService of setTunInterfaceCallbacks), and clear and log any
 * Java exception.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "native.h"

#define API(type, name) JNIEXPORT type JNICALL Java_com_weltadex_dash_actclient_ActAPI_##name
#define VPN(type, name) JNIEXPORT type JNICALL Java_com_weltadex_dash_actclient_ActVpnService_##name

#define STATE_CONNECTING 1 /* ActVpnService.Connecting */

static JavaVM *jvm;
static jobject handler, service; /* global refs */
static pthread_mutex_t refs = PTHREAD_MUTEX_INITIALIZER;

/* The calling thread's env, attaching a thread of the engine's own; pushes a local frame. */
static JNIEnv *enter(int *attached)
{
    JNIEnv *env = NULL;

    *attached = 0;
    if ((*jvm)->GetEnv(jvm, (void **)&env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        if ((*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL) != JNI_OK)
            return NULL;
        *attached = 1;
    }
    (*env)->PushLocalFrame(env, 16);
    return env;
}

static void leave(JNIEnv *env, int attached)
{
    (*env)->PopLocalFrame(env, NULL);
    if (attached)
        (*jvm)->DetachCurrentThread(jvm);
}

static int failed(JNIEnv *env, const char *what)
{
    if (!(*env)->ExceptionCheck(env))
        return 0;
    fprintf(stderr, "libactclient: Java exception in %s\n", what);
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

static void keep(JNIEnv *env, jobject *ref, jobject obj)
{
    pthread_mutex_lock(&refs);
    if (*ref)
        (*env)->DeleteGlobalRef(env, *ref);
    *ref = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
    pthread_mutex_unlock(&refs);
}

static jobject take(JNIEnv *env, jobject *ref)
{
    jobject obj;

    pthread_mutex_lock(&refs);
    obj = *ref ? (*env)->NewLocalRef(env, *ref) : NULL;
    pthread_mutex_unlock(&refs);
    return obj;
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);

    return failed(env, name) ? NULL : m;
}

static void set_str(JNIEnv *env, jstring s, char *dst, unsigned n)
{
    const char *utf = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;

    act_lock();
    act_set_str(dst, utf, n);
    act_unlock();
    if (utf)
        (*env)->ReleaseStringUTFChars(env, s, utf);
}

/* Calls the event handler's method; a String answer comes back malloc'd in answer. */
static void call_handler(int id, const char *name, const char *sig, char **answer)
{
    int attached;
    JNIEnv *env = enter(&attached);
    jobject h;
    jmethodID m;
    jstring s;
    const char *utf;

    if (!env)
        return;
    if ((h = take(env, &handler)) && (m = method(env, h, name, sig))) {
        if (!answer) {
            (*env)->CallVoidMethod(env, h, m, (jint)id);
        } else if ((s = (*env)->CallObjectMethod(env, h, m, (jint)id)) && !failed(env, name)
                   && (utf = (*env)->GetStringUTFChars(env, s, NULL))) {
            *answer = strdup(utf);
            (*env)->ReleaseStringUTFChars(env, s, utf);
        }
        failed(env, name);
    }
    leave(env, attached);
}

static void event(int id)
{
    call_handler(id, "actEvent", "(I)V", NULL);
}

static char *blocking(int id)
{
    char *answer = NULL;

    call_handler(id, "actBlockingEvent", "(I)Ljava/lang/String;", &answer);
    return answer;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)reserved;
    jvm = vm;
    act_event_hook = event;
    act_blocking_hook = blocking;
    return JNI_VERSION_1_6;
}

/* The stand-in has no debug mode. */
API(void, actPrepare)(JNIEnv *env, jclass c, jint debug) { }

API(void, actSetDeviceId)(JNIEnv *env, jclass c, jstring id)
{
    set_str(env, id, act.device_id, sizeof(act.device_id));
}

API(void, initializeActClient)(JNIEnv *env, jclass c, jstring dir, jstring product)
{
    set_str(env, product, act.product, sizeof(act.product));
}

API(void, actAPIInitNative)(JNIEnv *env, jclass c, jstring dir, jstring key)
{
    act_lock();
    act_reset_ports();
    act_unlock();
}

static int license_fields(JNIEnv *env, jobject lic, jfieldID f[3])
{
    jclass k = (*env)->GetObjectClass(env, lic);

    f[0] = (*env)->GetFieldID(env, k, "licenseState", "I");
    f[1] = f[0] ? (*env)->GetFieldID(env, k, "expiryTimeStamp", "J") : NULL;
    f[2] = f[1] ? (*env)->GetFieldID(env, k, "bytesRemaining", "J") : NULL;
    return !failed(env, "ActLicense fields") && f[2];
}

API(void, setLicense)(JNIEnv *env, jclass c, jobject lic)
{
    jfieldID f[3];

    if (!lic || !license_fields(env, lic, f))
        return;
    act_lock();
    act.lic.state = (*env)->GetIntField(env, lic, f[0]);
    act.lic.expiry = (*env)->GetLongField(env, lic, f[1]);
    act.lic.bytes = (*env)->GetLongField(env, lic, f[2]);
    act_unlock();
}

API(void, getLicense)(JNIEnv *env, jclass c, jobject lic)
{
    jfieldID f[3];
    struct act_license l;

    if (!lic || !license_fields(env, lic, f))
        return;
    act_lock();
    l = act.lic;
    act_unlock();
    (*env)->SetIntField(env, lic, f[0], l.state);
    (*env)->SetLongField(env, lic, f[1], l.expiry);
    (*env)->SetLongField(env, lic, f[2], l.bytes);
}

/* Reads one int of the state under the lock. */
#define READ(expr) do { int v_; act_lock(); v_ = (expr); act_unlock(); return v_; } while (0)

API(jint, getLicenseState)(JNIEnv *env, jclass c) { READ(act.lic.state); }
API(jint, daysRemaining)(JNIEnv *env, jclass c) { READ(act_days_remaining(&act.lic)); }
API(jboolean, canLicenseConnect)(JNIEnv *env, jclass c) { READ(act_can_connect(&act.lic)); }
API(jboolean, isLicenseUnknown)(JNIEnv *env, jclass c) { READ(act.lic.state == LIC_UNKNOWN); }
API(jboolean, isSponsored)(JNIEnv *env, jclass c) { READ(act.lic.state == LIC_SPONSOR); }
API(jboolean, isRegistered)(JNIEnv *env, jclass c) { READ(act.registered); }
API(jint, getProxyPort)(JNIEnv *env, jclass c) { READ(act.proxy_port); }
API(jint, getAdminPort)(JNIEnv *env, jclass c) { READ(act.admin_port); }
API(jboolean, isVpnConnected)(JNIEnv *env, jclass c) { READ(act.vpn_connected); }
API(jint, getTestAdFreeSeconds)(JNIEnv *env, jclass c) { READ(act.ad_free_seconds); }

API(void, setProxyPort)(JNIEnv *env, jclass c, jint port)
{
    act_lock();
    act.proxy_port = port;
    act_unlock();
}

API(void, setAdminPort)(JNIEnv *env, jclass c, jint port)
{
    act_lock();
    act.admin_port = port;
    act_unlock();
}

/* Without a name of its own the user is known by the device id. */
API(jstring, getUserName)(JNIEnv *env, jclass c)
{
    jstring s;

    act_lock();
    s = (*env)->NewStringUTF(env, act.user[0] ? act.user : act.device_id);
    act_unlock();
    return s;
}

API(void, setUserName)(JNIEnv *env, jclass c, jstring name)
{
    const char *utf = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;

    act_lock();
    /* The registration belongs to the user: another name is not registered yet. */
    if (!utf || strcmp(utf, act.user) != 0)
        act.registered = 0;
    act_set_str(act.user, utf, sizeof(act.user));
    act_unlock();
    if (utf)
        (*env)->ReleaseStringUTFChars(env, name, utf);
}

API(jstring, actGetControlPlane)(JNIEnv *env, jclass c)
{
    jstring s;

    act_lock();
    s = (*env)->NewStringUTF(env, act_get_control_plane());
    act_unlock();
    return s;
}

API(void, actSetControlPlane)(JNIEnv *env, jclass c, jstring url)
{
    set_str(env, url, act.control_plane, sizeof(act.control_plane));
}

API(void, reachabilityChanged)(JNIEnv *env, jclass c, jint reachable, jstring ssid)
{
    act_lock();
    act.reachable = reachable;
    act_unlock();
    set_str(env, ssid, act.ssid, sizeof(act.ssid));
}

API(void, startProxy)(JNIEnv *env, jclass c) { act_serve_admin(); }
API(void, stopProxy)(JNIEnv *env, jclass c) { act_stop_admin(); }
API(void, updateLicenseNow)(JNIEnv *env, jclass c) { act_update_license(); }
API(void, setActEventHandler)(JNIEnv *env, jclass c, jobject h) { keep(env, &handler, h); }

/* The same ActVpnService object is handed in by both calls; the stand-in protects no sockets. */
VPN(void, setSockProtectCallback)(JNIEnv *env, jobject thiz) { keep(env, &service, thiz); }
VPN(void, setTunInterfaceCallbacks)(JNIEnv *env, jobject thiz) { keep(env, &service, thiz); }

/*
 * Runs after vpnConnect has returned: it waits (up to 2 s) for ActVpnService to report Connecting,
 * then hands over the tunnel, or stops the VPN when the licence does not allow a connection.
 */
static void *connect_vpn(void *arg)
{
    int attached, allowed = (int)(intptr_t)arg, fd = 0, i;
    JNIEnv *env = enter(&attached);
    jobject s = env ? take(env, &service) : NULL;
    jclass k = s ? (*env)->GetObjectClass(env, s) : NULL;
    jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "getState", "()I") : NULL;

    if (!env)
        return NULL;
    for (i = 0; m && !failed(env, "getState") && i < 200; i++) {
        if ((*env)->CallStaticIntMethod(env, k, m) == STATE_CONNECTING)
            break;
        usleep(10000);
    }
    failed(env, "getState");
    usleep(50000);
    if (k && allowed) {
        m = method(env, s, "prepare_and_start_vpn_callback",
                   "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;ILjava/lang/String;I)I");
        if (m)
            fd = (*env)->CallIntMethod(env, s, m, (*env)->NewStringUTF(env, "tun0"),
                                       (*env)->NewStringUTF(env, "10.111.0.2"), 24,
                                       (*env)->NewStringUTF(env, "0.0.0.0"), 0,
                                       (*env)->NewStringUTF(env, "0.0.0.0"), 1500);
        if (failed(env, "prepare_and_start_vpn_callback"))
            fd = 0;
    } else if (k && (m = (*env)->GetStaticMethodID(env, k, "stop_vpn_callback", "()V"))) {
        (*env)->CallStaticVoidMethod(env, k, m);
    }
    failed(env, "stop_vpn_callback");
    act_lock();
    act.vpn_connected = fd > 0;
    act_unlock();
    fprintf(stderr, "libactclient: VPN %s\n", fd > 0 ? "connected" : allowed ? "failed" : "refused by the licence");
    leave(env, attached);
    return NULL;
}

VPN(void, vpnConnect)(JNIEnv *env, jclass c)
{
    pthread_t t;
    int allowed;

    if (!service) {
        fprintf(stderr, "libactclient: vpnConnect before setTunInterfaceCallbacks\n");
        return;
    }
    act_lock();
    allowed = act_can_connect(&act.lic);
    act_unlock();
    if (pthread_create(&t, NULL, connect_vpn, (void *)(intptr_t)allowed) == 0)
        pthread_detach(t);
}

VPN(void, vpnDisconnect)(JNIEnv *env, jclass c)
{
    act_lock();
    act.vpn_connected = 0;
    act_unlock();
}
