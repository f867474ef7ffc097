/* Stand-in for MapVpnService's native session library: logs in to the server over one socket (plain HTTP/1.1, no TLS), fetches the MA-... config on it and relays the tun's packets over it (each with a 2-byte length). */
#include <jni.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <unistd.h>

#define JNI_NAME(name) Java_com_velnerix_vpn_mapproto_MapVpnService_##name

static const char *const agents[] = {"chrome_desktop", "chrome_android", "safari", "clavister"};
/* One session at a time; gen changes on every stop, so a relay of an older session ends quietly. */
static struct { int agent; int sock; int tun; int gen; } session = {0, -1, -1, 0};
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm;
static jobject logger;

/* Hands a line to the service's onLog(String). */
static void log_line(JNIEnv *env, const char *text) {
    if (logger == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, logger);
    jmethodID on_log = (*env)->GetMethodID(env, cls, "onLog", "(Ljava/lang/String;)V");
    jstring line = (*env)->NewStringUTF(env, text);
    if (on_log != NULL) (*env)->CallVoidMethod(env, logger, on_log, line);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, line);
    (*env)->DeleteLocalRef(env, cls);
}

static int write_all(int fd, const void *data, size_t len) {
    const char *p = data;
    while (len > 0) {
        ssize_t n = write(fd, p, len);
        if (n <= 0) return -1;
        p += n; len -= (size_t) n;
    }
    return 0;
}

static int read_all(int fd, void *data, size_t len) {
    char *p = data;
    while (len > 0) {
        ssize_t n = read(fd, p, len);
        if (n <= 0) return -1;
        p += n; len -= (size_t) n;
    }
    return 0;
}

/* Sends one request and reads the reply: headers (with the status line) and the body of its Content-Length,
   or up to the end of the stream without one. Returns the status code, or -1. */
static int exchange(int sock, const char *request, char *headers, size_t hsize, char **body) {
    size_t hl = 0;
    *body = NULL;
    if (write_all(sock, request, strlen(request)) < 0) return -1;
    while (hl < 4 || memcmp(headers + hl - 4, "\r\n\r\n", 4) != 0) {
        if (hl + 1 >= hsize || read(sock, headers + hl, 1) != 1) return -1;
        hl++;
    }
    headers[hl] = 0;
    long length = -1;
    for (char *p = headers; (p = strchr(p, '\n')) != NULL; p++) {
        if (strncasecmp(p + 1, "Content-Length:", 15) == 0) length = atol(p + 16);
    }
    size_t cap = length >= 0 ? (size_t) length : 4096, got = 0;
    *body = malloc(cap + 1);
    if (length >= 0) {
        if (*body == NULL || read_all(sock, *body, cap) < 0) return -1;
        got = cap;
    } else {
        ssize_t n;
        while (*body != NULL && (n = read(sock, *body + got, cap - got)) > 0) {
            got += (size_t) n;
            if (got == cap) *body = realloc(*body, (cap *= 2) + 1);
        }
        if (*body == NULL) return -1;
    }
    (*body)[got] = 0;
    int status = -1;
    sscanf(headers, "HTTP/%*s %d", &status);
    return status;
}

static void close_session(void) {
    pthread_mutex_lock(&lock);
    session.gen++;
    if (session.sock >= 0) {
        shutdown(session.sock, SHUT_RDWR);
        close(session.sock);
    }
    session.sock = -1;
    session.tun = -1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL JNI_NAME(initiateLogging)(JNIEnv *env, jobject thiz) {
    (*env)->GetJavaVM(env, &vm);
    if (logger != NULL) (*env)->DeleteGlobalRef(env, logger);
    logger = (*env)->NewGlobalRef(env, thiz);
}

/* A session handle for the agent the service picked (0..3); 0 for an unknown agent. */
JNIEXPORT jlong JNICALL JNI_NAME(initSSLContext)(JNIEnv *env, jobject thiz, jint agent) {
    if (agent < 0 || agent > 3) return 0;
    session.agent = agent;
    return (jlong) (intptr_t) &session;
}

/* Connects to host:port and logs in; returns the reply's headers ("" when refused), or null when the server cannot be reached. */
JNIEXPORT jstring JNICALL JNI_NAME(createSSLSocket)(JNIEnv *env, jobject thiz, jlong ctx, jstring jhost, jint port, jstring juser, jstring jpass) {
    if (ctx == 0 || jhost == NULL) return NULL;
    close_session();
    const char *host = (*env)->GetStringUTFChars(env, jhost, NULL);
    const char *user = juser ? (*env)->GetStringUTFChars(env, juser, NULL) : "";
    const char *pass = jpass ? (*env)->GetStringUTFChars(env, jpass, NULL) : "";
    char service[16], request[1024], headers[16384];
    struct addrinfo hints = {0}, *found = NULL;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", (int) port);
    int sock = -1;
    if (getaddrinfo(host, service, &hints, &found) == 0) {
        for (struct addrinfo *a = found; a != NULL && sock < 0; a = a->ai_next) {
            sock = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
            if (sock >= 0 && connect(sock, a->ai_addr, a->ai_addrlen) != 0) { close(sock); sock = -1; }
        }
        freeaddrinfo(found);
    }
    jstring result = NULL;
    if (sock < 0) {
        log_line(env, "connect failed");
    } else {
        int body_len = (int) (strlen(user) + strlen(pass) + 19);
        snprintf(request, sizeof request, "POST /login HTTP/1.1\r\nHost: %s:%d\r\nUser-Agent: %s\r\n"
                 "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: %d\r\n\r\nusername=%s&password=%s",
                 host, (int) port, agents[session.agent], body_len, user, pass);
        char *body = NULL;
        int status = exchange(sock, request, headers, sizeof headers, &body);
        free(body);
        pthread_mutex_lock(&lock);
        session.sock = sock;
        pthread_mutex_unlock(&lock);
        result = (*env)->NewStringUTF(env, status >= 200 && status < 300 ? headers : "");
    }
    (*env)->ReleaseStringUTFChars(env, jhost, host);
    if (juser) (*env)->ReleaseStringUTFChars(env, juser, user);
    if (jpass) (*env)->ReleaseStringUTFChars(env, jpass, pass);
    return result;
}

/* Asks for the config on the session socket, with the login's midc cookie when there was one; "" on failure. */
JNIEXPORT jstring JNICALL JNI_NAME(getConfigFromServer)(JNIEnv *env, jobject thiz, jstring jhost, jint port, jstring jcookie) {
    if (session.sock < 0 || jhost == NULL) return (*env)->NewStringUTF(env, "");
    const char *host = (*env)->GetStringUTFChars(env, jhost, NULL);
    const char *cookie = jcookie ? (*env)->GetStringUTFChars(env, jcookie, NULL) : NULL;
    char request[1024], headers[16384], *body = NULL;
    snprintf(request, sizeof request, "GET /config HTTP/1.1\r\nHost: %s:%d\r\nUser-Agent: %s\r\n%s%s%s\r\n",
             host, (int) port, agents[session.agent], cookie ? "Cookie: midc=" : "", cookie ? cookie : "", cookie ? "\r\n" : "");
    int status = exchange(session.sock, request, headers, sizeof headers, &body);
    jstring result = (*env)->NewStringUTF(env, status >= 200 && status < 300 && body != NULL ? body : "");
    free(body);
    (*env)->ReleaseStringUTFChars(env, jhost, host);
    if (jcookie) (*env)->ReleaseStringUTFChars(env, jcookie, cookie);
    return result;
}

JNIEXPORT jint JNICALL JNI_NAME(getSocketFd)(JNIEnv *env, jobject thiz) {
    return session.sock;
}

JNIEXPORT void JNICALL JNI_NAME(useVPNFileDescriptor)(JNIEnv *env, jobject thiz, jint fd) {
    session.tun = fd;
}

struct relay { int sock, tun, gen; };

/* Copies packets both ways until the session is stopped or the socket drops; a drop is reported as "disconnected". */
static void *relay_packets(void *arg) {
    struct relay r = *(struct relay *) arg;
    free(arg);
    unsigned char buf[2 + 65535];
    struct pollfd fds[2] = {{r.tun, POLLIN, 0}, {r.sock, POLLIN, 0}};
    for (;;) {
        if (poll(fds, 2, 1000) < 0 || r.gen != session.gen) break;
        if (fds[0].revents & (POLLERR | POLLNVAL)) break;
        if (fds[0].revents & POLLIN) {
            ssize_t n = read(r.tun, buf + 2, 65535);
            if (n <= 0) break;
            buf[0] = (unsigned char) (n >> 8); buf[1] = (unsigned char) n;
            if (write_all(r.sock, buf, (size_t) n + 2) < 0) break;
        }
        if (fds[1].revents & (POLLIN | POLLHUP | POLLERR)) {
            if (read_all(r.sock, buf, 2) < 0) break;
            size_t len = ((size_t) buf[0] << 8) | buf[1];
            if (read_all(r.sock, buf + 2, len) < 0 || write_all(r.tun, buf + 2, len) < 0) break;
        }
    }
    pthread_mutex_lock(&lock);
    int dropped = r.gen == session.gen;
    pthread_mutex_unlock(&lock);
    if (dropped && vm != NULL) {
        close_session();
        JNIEnv *env;
        if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) == 0) {
            log_line(env, "disconnected");
            (*vm)->DetachCurrentThread(vm);
        }
    }
    return NULL;
}

JNIEXPORT void JNICALL JNI_NAME(startVpnDataHandling)(JNIEnv *env, jobject thiz) {
    struct relay *r = malloc(sizeof *r);
    pthread_t thread;
    pthread_mutex_lock(&lock);
    r->sock = session.sock; r->tun = session.tun; r->gen = session.gen;
    pthread_mutex_unlock(&lock);
    if (r->sock < 0 || r->tun < 0 || pthread_create(&thread, NULL, relay_packets, r) != 0) {
        free(r);
        return;
    }
    pthread_detach(thread);
}

JNIEXPORT void JNICALL JNI_NAME(stopVPN)(JNIEnv *env, jobject thiz) {
    close_session();
}
