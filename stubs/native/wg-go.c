/*
 * Stand-in for the app's native tunnel library libwg-go (the LightTUN JNI side behind
 * com.wireguard.android.backend.LightTUNBackend), which no served package provides. It answers each
 * native call the way the Java code expects from a tunnel that came up: AUTH checks the session
 * parameters, refuses an expired session (-5) and assigns an address, CREATE takes over the TUN
 * descriptor, OPEN makes the data sockets (1 + extra, real UDP sockets that are never sent on),
 * START runs a thread that counts what arrives on the TUN, STOP ends it and closes everything. It
 * carries no traffic: nothing is encrypted or sent to the server.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define MAX_TUNNELS 8
#define MAX_SOCKETS 8

struct tunnel {
    int used;
    int tun_fd;
    char client_id[17];
    int sockets[MAX_SOCKETS];
    int socket_count;
    volatile int running;
    pthread_t reader;
    long long tx_bytes, tx_packets, rx_bytes, rx_packets;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct tunnel tunnels[MAX_TUNNELS];
static char authed_client_id[17];
static int extra_sockets, mtu;
static long long integrity_requests;

static int is_hex(const char *s, size_t len) {
    if (s == NULL || strlen(s) != len) return 0;
    for (size_t i = 0; i < len; i++) {
        char c = s[i];
        if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) return 0;
    }
    return 1;
}

static int is_ipv4(const char *s) {
    struct in_addr a;
    return s != NULL && inet_pton(AF_INET, s, &a) == 1;
}

/* An expiry date "YYYY-MM-DD" before today (local time) ends the session; "" is a free session. */
static int is_expired(const char *s) {
    int y, m, d;
    if (s == NULL || sscanf(s, "%d-%d-%d", &y, &m, &d) != 3) return 0;
    time_t now = time(NULL);
    struct tm today;
    localtime_r(&now, &today);
    return y * 10000 + m * 100 + d < (today.tm_year + 1900) * 10000 + (today.tm_mon + 1) * 100 + today.tm_mday;
}

static struct tunnel *get(int handle) {
    if (handle < 0 || handle >= MAX_TUNNELS || !tunnels[handle].used) return NULL;
    return &tunnels[handle];
}

/* Reads what the system writes into the TUN (packets to send) and counts it. */
static void *reader(void *arg) {
    struct tunnel *t = arg;
    char buf[65536];
    while (t->running) {
        struct pollfd p = { t->tun_fd, POLLIN, 0 };
        if (poll(&p, 1, 100) <= 0) continue;
        ssize_t n = read(t->tun_fd, buf, sizeof buf);
        if (n <= 0) break;
        pthread_mutex_lock(&lock);
        t->tx_bytes += n;
        t->tx_packets++;
        pthread_mutex_unlock(&lock);
    }
    return NULL;
}

#define JFN(name) Java_com_wireguard_android_backend_LightTUNBackend_##name

/* Address 172.16.0.x, x from the client id, or the stage's error code (-5: the session has expired). */
JNIEXPORT jint JNICALL JFN(lightTUNAuth)(JNIEnv *env, jclass cls, jstring host, jint port, jstring key,
        jstring client, jstring device, jstring config, jstring expiry) {
    if (host == NULL) return -6;
    if (key == NULL) return -7;
    if (client == NULL) return -8;
    if (device == NULL) return -9;
    if (config == NULL) return -10;
    if (expiry == NULL) return -11;
    const char *h = (*env)->GetStringUTFChars(env, host, NULL);
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *c = (*env)->GetStringUTFChars(env, client, NULL);
    const char *e = (*env)->GetStringUTFChars(env, expiry, NULL);
    int result;
    if (!is_hex(k, 64)) result = -1;
    else if (!is_hex(c, 16)) result = -2;
    else if (!is_ipv4(h) || port <= 0 || port > 65535) result = -3;
    else if (is_expired(e)) result = -5;
    else {
        unsigned int first = 0;
        sscanf(c, "%2x", &first);
        pthread_mutex_lock(&lock);
        snprintf(authed_client_id, sizeof authed_client_id, "%s", c);
        pthread_mutex_unlock(&lock);
        result = (int) ((172u << 24) | (16u << 16) | (2u + first % 250));
    }
    (*env)->ReleaseStringUTFChars(env, host, h);
    (*env)->ReleaseStringUTFChars(env, key, k);
    (*env)->ReleaseStringUTFChars(env, client, c);
    (*env)->ReleaseStringUTFChars(env, expiry, e);
    return result;
}

JNIEXPORT jint JNICALL JFN(lightTUNCreate)(JNIEnv *env, jclass cls, jint fd, jstring host, jint port,
        jstring key, jstring client) {
    if (host == NULL) return -10;
    if (key == NULL) return -11;
    if (client == NULL) return -12;
    const char *h = (*env)->GetStringUTFChars(env, host, NULL);
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *c = (*env)->GetStringUTFChars(env, client, NULL);
    int result;
    if (!is_hex(k, 64)) result = -1;
    else if (!is_hex(c, 16)) result = -2;
    else if (fd < 0) result = -3;
    else if (!is_ipv4(h)) result = -4;
    else {
        result = -3;
        pthread_mutex_lock(&lock);
        for (int i = 0; i < MAX_TUNNELS; i++) {
            if (tunnels[i].used) continue;
            memset(&tunnels[i], 0, sizeof tunnels[i]);
            tunnels[i].used = 1;
            tunnels[i].tun_fd = fd;
            snprintf(tunnels[i].client_id, sizeof tunnels[i].client_id, "%s", c);
            result = i;
            break;
        }
        pthread_mutex_unlock(&lock);
    }
    (*env)->ReleaseStringUTFChars(env, host, h);
    (*env)->ReleaseStringUTFChars(env, key, k);
    (*env)->ReleaseStringUTFChars(env, client, c);
    return result;
}

JNIEXPORT jint JNICALL JFN(lightTUNOpenSockets)(JNIEnv *env, jclass cls, jint handle) {
    struct tunnel *t = get(handle);
    if (t == NULL) return -1;
    int want = 1 + extra_sockets;
    for (int i = t->socket_count; i < want && i < MAX_SOCKETS; i++) {
        int s = socket(AF_INET, SOCK_DGRAM, 0);
        if (s < 0) return -2;
        t->sockets[t->socket_count++] = s;
    }
    return t->socket_count;
}

JNIEXPORT jint JNICALL JFN(lightTUNGetSocketCount)(JNIEnv *env, jclass cls, jint handle) {
    struct tunnel *t = get(handle);
    return t == NULL ? 0 : t->socket_count;
}

JNIEXPORT jint JNICALL JFN(lightTUNGetSocketFdAt)(JNIEnv *env, jclass cls, jint handle, jint index) {
    struct tunnel *t = get(handle);
    return (t == NULL || index < 0 || index >= t->socket_count) ? -1 : t->sockets[index];
}

JNIEXPORT jint JNICALL JFN(lightTUNStart)(JNIEnv *env, jclass cls, jint handle) {
    struct tunnel *t = get(handle);
    if (t == NULL) return -1;
    if (t->socket_count == 0) return -2;
    pthread_mutex_lock(&lock);
    int authed = strcmp(authed_client_id, t->client_id) == 0;
    pthread_mutex_unlock(&lock);
    if (!authed) return -4;
    if (t->running) return 0;
    t->running = 1;
    if (pthread_create(&t->reader, NULL, reader, t) != 0) {
        t->running = 0;
        return -5;
    }
    return 0;
}

JNIEXPORT void JNICALL JFN(lightTUNStop)(JNIEnv *env, jclass cls, jint handle) {
    struct tunnel *t = get(handle);
    if (t == NULL) return;
    if (t->running) {
        t->running = 0;
        pthread_join(t->reader, NULL);
    }
    for (int i = 0; i < t->socket_count; i++) close(t->sockets[i]);
    close(t->tun_fd);
    pthread_mutex_lock(&lock);
    t->used = 0;
    pthread_mutex_unlock(&lock);
}

/* stats: tx bytes, rx bytes, tx packets, rx packets. */
JNIEXPORT void JNICALL JFN(lightTUNGetStats)(JNIEnv *env, jclass cls, jint handle, jlongArray stats) {
    struct tunnel *t = get(handle);
    if (t == NULL || stats == NULL || (*env)->GetArrayLength(env, stats) < 4) return;
    pthread_mutex_lock(&lock);
    jlong v[4] = { t->tx_bytes, t->rx_bytes, t->tx_packets, t->rx_packets };
    pthread_mutex_unlock(&lock);
    (*env)->SetLongArrayRegion(env, stats, 0, 4, v);
}

/* "key=value" tokens, as WrapperVPNService.parseStatLong reads them. */
JNIEXPORT jstring JNICALL JFN(lightTUNGetPktStats)(JNIEnv *env, jclass cls) {
    long long tx = 0, rx = 0, txp = 0, rxp = 0;
    int active = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_TUNNELS; i++) {
        if (!tunnels[i].used) continue;
        active++;
        tx += tunnels[i].tx_bytes; rx += tunnels[i].rx_bytes;
        txp += tunnels[i].tx_packets; rxp += tunnels[i].rx_packets;
    }
    pthread_mutex_unlock(&lock);
    char buf[256];
    snprintf(buf, sizeof buf, "tunnels=%d tx=%lld rx=%lld txpkts=%lld rxpkts=%lld mtu=%d integrity=%lld",
             active, tx, rx, txp, rxp, mtu, integrity_requests);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jint JNICALL JFN(lightTUNSendIntegrityRequest)(JNIEnv *env, jclass cls, jint handle, jstring nonce,
        jstring token, jstring session) {
    struct tunnel *t = get(handle);
    if (t == NULL || !t->running) return -1;
    pthread_mutex_lock(&lock);
    integrity_requests++;
    pthread_mutex_unlock(&lock);
    return 0;
}

/* The data MTU shows in the packet stats; the TUN MTU, port hopping, keepalive and diagnostic
 * settings have nothing to act on, as no traffic is sent. */
JNIEXPORT void JNICALL JFN(lightTUNSetMTU)(JNIEnv *env, jclass cls, jint v) { mtu = v; }
JNIEXPORT void JNICALL JFN(lightTUNSetTunMTU)(JNIEnv *env, jclass cls, jint v) { }
JNIEXPORT void JNICALL JFN(lightTUNSetNumPorts)(JNIEnv *env, jclass cls, jint v) { }
JNIEXPORT void JNICALL JFN(lightTUNSetPacketsPerPort)(JNIEnv *env, jclass cls, jint v) { }
JNIEXPORT void JNICALL JFN(lightTUNSetKeepaliveIntervalMs)(JNIEnv *env, jclass cls, jint v) { }
JNIEXPORT void JNICALL JFN(lightTUNSetExtraSockets)(JNIEnv *env, jclass cls, jint v) {
    extra_sockets = v < 0 ? 0 : (v > MAX_SOCKETS - 1 ? MAX_SOCKETS - 1 : v);
}
JNIEXPORT void JNICALL JFN(lightTUNSetDiagLogging)(JNIEnv *env, jclass cls, jint v) { }
