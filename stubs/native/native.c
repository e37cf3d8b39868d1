/* Stand-in for the native accelerator engine (libnative): state, licence rules, local admin service. */
/*
 * Settings, from the environment:
 *   ACT_PROXY_BASE_PORT  base proxy port; unset, a free loopback port whose +10 is free too.
 *                        The admin port is base + 10 until setAdminPort (ActAPI.actAPIInit moves
 *                        both by client_key.hashCode() % 1000, so the base is kept away from the
 *                        ends of the port range).
 *   ACT_CONTROL_PLANE    controller URL until actSetControlPlane; unset, http://127.0.0.1:8080.
 * There is no licence server: updateLicenseNow is refused and only reports the licence unchanged.
 */
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>
#include "native.h"

struct act_state act;
void (*act_event_hook)(int id);
char *(*act_blocking_hook)(int id);

static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static pthread_once_t once = PTHREAD_ONCE_INIT;
static int base_port;
static int listen_fd = -1;

static int bind_loopback(int port)
{
    struct sockaddr_in sa = { .sin_family = AF_INET, .sin_port = htons(port) };
    int one = 1, fd = socket(AF_INET, SOCK_STREAM, 0);

    sa.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (fd < 0)
        return -1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
    if (bind(fd, (struct sockaddr *)&sa, sizeof(sa)) < 0) {
        close(fd);
        return -1;
    }
    return fd;
}

static int free_base_port(void)
{
    for (int i = 0; i < 50; i++) {
        struct sockaddr_in sa;
        socklen_t len = sizeof(sa);
        int fd = bind_loopback(0), fd2, port;

        if (fd < 0)
            break;
        getsockname(fd, (struct sockaddr *)&sa, &len);
        port = ntohs(sa.sin_port);
        fd2 = port >= 2000 && port <= 64000 ? bind_loopback(port + 10) : -1;
        close(fd);
        if (fd2 >= 0) {
            close(fd2);
            return port;
        }
    }
    return 18000;
}

static void init(void)
{
    const char *env = getenv("ACT_PROXY_BASE_PORT");

    base_port = env && atoi(env) > 0 ? atoi(env) : free_base_port();
    act_reset_ports();
}

void act_lock(void)
{
    pthread_once(&once, init);
    pthread_mutex_lock(&mutex);
}

void act_unlock(void)
{
    pthread_mutex_unlock(&mutex);
}

void act_reset_ports(void)
{
    act.proxy_port = base_port;
    act.admin_port = base_port + 10;
}

void act_set_str(char *dst, const char *src, unsigned n)
{
    snprintf(dst, n, "%s", src ? src : "");
}

const char *act_get_control_plane(void)
{
    const char *env = getenv("ACT_CONTROL_PLANE");

    if (act.control_plane[0])
        return act.control_plane;
    return env && env[0] ? env : "http://127.0.0.1:8080";
}

int act_can_connect(const struct act_license *lic)
{
    int s = lic->state;

    if (s != LIC_TRIAL && s != LIC_SUBSCRIPTION && s != LIC_RECURRING && s != LIC_PAYG && s != LIC_SPONSOR
        && s != LIC_REPORT_PENDING)
        return 0;
    return lic->expiry == 0 || lic->expiry > time(NULL);
}

int act_days_remaining(const struct act_license *lic)
{
    long long left = lic->expiry - time(NULL);

    return lic->expiry && left > 0 ? (int)(left / 86400) : 0;
}

static void *license_server(void *arg)
{
    (void)arg;
    fprintf(stderr, "libnative: no licence server here, licence update refused\n");
    if (act_event_hook)
        act_event_hook(EVENT_LICENSE);
    return NULL;
}

void act_update_license(void)
{
    pthread_t t;

    if (pthread_create(&t, NULL, license_server, NULL) == 0)
        pthread_detach(t);
}

/* Admin service: one GET per connection, answered with Content-Length and Connection: close. */

static void reply(int c, int code, const char *type, const char *body)
{
    char head[256];
    int n = snprintf(head, sizeof(head), "HTTP/1.1 %d %s\r\nContent-Type: %s\r\nContent-Length: %zu\r\n"
                     "Connection: close\r\n\r\n", code, code == 200 ? "OK" : "Not Found", type, strlen(body));

    send(c, head, n, MSG_NOSIGNAL);
    send(c, body, strlen(body), MSG_NOSIGNAL);
}

static int hex(int ch)
{
    return ch >= '0' && ch <= '9' ? ch - '0' : (ch | 32) >= 'a' && (ch | 32) <= 'f' ? (ch | 32) - 'a' + 10 : -1;
}

/* Finds name in the query; 1 with its URL-decoded value in out (possibly ""), else 0. */
static int param(const char *q, const char *name, char *out, size_t n)
{
    size_t len = strlen(name), i = 0;

    for (const char *p = q; p && *p; p = strchr(p, '&'), p = p ? p + 1 : NULL) {
        if (strncmp(p, name, len) || (p[len] && p[len] != '=' && p[len] != '&'))
            continue;
        for (p += len + (p[len] == '='); *p && *p != '&' && i + 1 < n; p++) {
            if (*p == '%' && hex(p[1]) >= 0 && hex(p[2]) >= 0) {
                out[i++] = (char)(hex(p[1]) * 16 + hex(p[2]));
                p += 2;
            } else {
                out[i++] = *p == '+' ? ' ' : *p;
            }
        }
        out[i] = 0;
        return 1;
    }
    return 0;
}

static void add(char *b, size_t n, const char *fmt, ...)
{
    size_t len = strlen(b);
    va_list ap;

    va_start(ap, fmt);
    vsnprintf(b + len, n - len, fmt, ap);
    va_end(ap);
}

static void row(char *b, size_t n, const char *name, const char *value)
{
    add(b, n, "<tr><td>%s</td><td>", name);
    for (; *value; value++)
        add(b, n, *value == '<' ? "&lt;" : *value == '>' ? "&gt;" : *value == '&' ? "&amp;" : "%c", *value);
    add(b, n, "</td></tr>\n");
}

static void diagnose(char *b, size_t n)
{
    static const char *states[] = { "unknown", "error", "trial", "subscription", "recurring",
                                    "pay as you go", "pending", "report pending", "sponsored" };
    static const char *nets[] = { "not reachable", "wifi", "mobile", "ethernet", "other" };
    char v[160];
    time_t now = time(NULL);
    struct act_license *l = &act.lic;

    b[0] = 0;
    add(b, n, "<html><head><title>Accelerator diagnostics</title></head><body>\n"
        "<h1>Accelerator diagnostics</h1>\n<table>\n");
    snprintf(v, sizeof(v), "%lld", (long long)now);
    row(b, n, "Time", v);
    row(b, n, "Product", act.product);
    row(b, n, "Device id", act.device_id);
    row(b, n, "User", act.user);
    row(b, n, "Registered", act.registered ? "yes" : "no");
    snprintf(v, sizeof(v), "%d (%s)", l->state, l->state >= 0 && l->state <= 8 ? states[l->state] : "?");
    row(b, n, "Licence state", v);
    snprintf(v, sizeof(v), "%lld (%d days remaining)", l->expiry, act_days_remaining(l));
    row(b, n, "Licence expiry", l->expiry ? v : "none");
    snprintf(v, sizeof(v), "%lld", l->bytes);
    row(b, n, "Bytes remaining", v);
    row(b, n, "Licence can connect", act_can_connect(l) ? "yes" : "no");
    snprintf(v, sizeof(v), "proxy %d, admin %d", act.proxy_port, act.admin_port);
    row(b, n, "Ports", v);
    row(b, n, "Control plane", act_get_control_plane());
    snprintf(v, sizeof(v), "%d (%s) %s", act.reachable,
             act.reachable >= 0 && act.reachable <= 4 ? nets[act.reachable] : "?", act.ssid);
    row(b, n, "Reachability", v);
    row(b, n, "VPN connected", act.vpn_connected ? "yes" : "no");
    add(b, n, "</table>\n</body></html>\n");
}

static void handle(int c)
{
    char req[4096], path[2048], val[256], body[8192];
    const char *type = "application/json", *out = "{\"status\":\"ok\"}";
    char *q = NULL, *blocking = NULL;
    size_t len = 0;
    ssize_t r;
    int id;

    while (len + 1 < sizeof(req) && (r = recv(c, req + len, sizeof(req) - 1 - len, 0)) > 0) {
        req[len += r] = 0;
        if (strstr(req, "\r\n\r\n"))
            break;
    }
    req[len] = 0;
    if (sscanf(req, "GET %2047s", path) != 1)
        path[0] = 0;
    if ((q = strchr(path, '?')))
        *q++ = 0;
    id = q && param(q, "id", val, sizeof(val)) && val[0] ? atoi(val) : -1;

    if (!strcmp(path, "/api/register")) {
        if (q && param(q, "user", val, sizeof(val)) && val[0]) {
            act_lock();
            act_set_str(act.user, val, sizeof(act.user));
            act.registered = 1;
            act_unlock();
        } else {
            out = "{\"status\":\"fail\",\"reason\":\"missing user\"}";
        }
    } else if (!strcmp(path, "/html/accel_mgr_test") && q && param(q, "diagnose", val, sizeof(val))) {
        act_lock();
        diagnose(body, sizeof(body));
        act_unlock();
        type = "text/html";
        out = body;
    } else if (!strcmp(path, "/api/event")) {
        if (id < 0) {
            out = "{\"status\":\"fail\",\"reason\":\"missing id\"}";
        } else {
            if (param(q, "seconds", val, sizeof(val))) {
                act_lock();
                act.ad_free_seconds = atoi(val);
                act_unlock();
            }
            if (act_event_hook)
                act_event_hook(id);
        }
    } else if (!strcmp(path, "/api/blocking_event")) {
        blocking = id >= 0 && act_blocking_hook ? act_blocking_hook(id) : NULL;
        out = blocking ? blocking : "{\"status\":\"fail\",\"reason\":\"no answer\"}";
    } else {
        reply(c, 404, "text/plain", "not found\n");
        return;
    }
    reply(c, 200, type, out);
    free(blocking);
}

void act_serve_admin(void)
{
    struct timeval tv = { 5, 0 };
    int fd, c, port;

    act_lock();
    port = act.admin_port;
    act_unlock();
    fd = bind_loopback(port);
    if (fd < 0 || listen(fd, 16) < 0) {
        fprintf(stderr, "libnative: admin service cannot listen on 127.0.0.1:%d: %s\n", port, strerror(errno));
        if (fd >= 0)
            close(fd);
        return;
    }
    pthread_mutex_lock(&mutex);
    listen_fd = fd;
    pthread_mutex_unlock(&mutex);
    fprintf(stderr, "libnative: admin service on 127.0.0.1:%d\n", port);
    while ((c = accept(fd, NULL, NULL)) >= 0 || errno == EINTR || errno == ECONNABORTED) {
        if (c < 0)
            continue;
        setsockopt(c, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
        handle(c);
        shutdown(c, SHUT_WR);
        close(c);
    }
    pthread_mutex_lock(&mutex);
    listen_fd = -1;
    pthread_mutex_unlock(&mutex);
    close(fd);
    fprintf(stderr, "libnative: admin service stopped\n");
}

void act_stop_admin(void)
{
    pthread_mutex_lock(&mutex);
    if (listen_fd >= 0)
        shutdown(listen_fd, SHUT_RDWR);
    pthread_mutex_unlock(&mutex);
}
