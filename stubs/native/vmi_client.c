/*
 * libvmi_client -- STAND-IN for the proprietary remote-display engine loaded by
 * com.pelsavio.virdroid.service.UniaEngine (System.loadLibrary("vmi_client")).
 * It renders nothing and decodes no video: it exports every native method UniaEngine declares and
 * runs the session as plain text lines over one TCP socket to the stand-in VM endpoint of
 * stubs/server, calling UniaEngine's Java callbacks the way the real engine would.
 *
 * Wire format (stubs/server implements the other side):
 *   One TCP connection per session to rmxConnect's host:port (gateway ignored). UTF-8 text lines
 *   ending in "\n" (a trailing "\r" is ignored). Fields are separated by one space; the last field
 *   is the rest of the line. Text/JSON fields are escaped: "\" -> "\\", LF -> "\n", CR -> "\r",
 *   NUL -> "\0". Unknown lines are ignored.
 *   client -> server:
 *     TOKEN <token>                   first line after connecting
 *     QEMU <channel> <text>           sendQemuMsg(channel, bytes)
 *     SETTING <json>                  sendSettingMsg(json)
 *     RAW <type> <hex>                sendRawData(type, data), data in lowercase hex
 *     MOTION <action> <time> <x,y..>  sendMotionEvent(action, points, time)
 *     KEY <keycode> <1|0>             sendKeyEvent(keyCode, isDown)
 *     QUALITY <n>                     updateStreamQuality(n)
 *     READY                           readyToStartApp()
 *     BYE                             rmxDisconnect(), then the socket is closed
 *   server -> client:
 *     OK                  -> onFinishConnect(), onUniaImageReady(), onNetworkQualityChange(1)
 *     REFUSE <type>       -> onDisconnect(type), socket closed (1 = bad token)
 *     MSG <channel> <text>-> handleVirtualDeviceMessage(channel, text)
 *     NETQ <n>            -> onNetworkQualityChange(n)   (1 good, 2 medium, 3 poor)
 *     SLOW <n>            -> onNetworkSlow(n)
 *     DISCONNECT <type>   -> onDisconnect(type), socket closed (2 kicked off, 3 server gone)
 *   without a line: onStartConnect() before connecting; connect failure -> onDisconnect(3);
 *   socket dropped while the session lives (not by rmxDisconnect) -> onDisconnect(-2).
 */
#include <jni.h>
#include <errno.h>
#include <stdarg.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/types.h>
#include <unistd.h>

static JavaVM *g_vm;
static jobject g_engine;            /* global ref to the UniaEngine that called init() */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_fd = -1;               /* socket of the live session, -1 if none */
static int g_gen;                   /* bumped by every rmxConnect / rmxDisconnect */
static int g_active;                /* a session was started and has not ended */
static int g_sizes[4];              /* client w/h, server w/h from initCtx */

/* ---- helpers ---------------------------------------------------------------------------- */

static int write_all(int fd, const char *buf, size_t len) {
    while (len > 0) {
        ssize_t n = send(fd, buf, len, MSG_NOSIGNAL);
        if (n < 0) {
            if (errno == EINTR) continue;
            return -1;
        }
        buf += n;
        len -= (size_t) n;
    }
    return 0;
}

/* Writes one line on the live session's socket; dropped when there is none. */
static void send_line(const char *line, size_t len) {
    pthread_mutex_lock(&g_lock);
    if (g_fd >= 0) {
        write_all(g_fd, line, len);
    }
    pthread_mutex_unlock(&g_lock);
}

/* Appends src (len bytes) escaped to a malloc'd buffer; returns the new buffer. */
static char *escape(const char *prefix, const char *src, size_t len, size_t *outlen) {
    size_t plen = strlen(prefix);
    char *out = malloc(plen + len * 2 + 2);
    size_t o = plen;
    size_t i;
    if (!out) return NULL;
    memcpy(out, prefix, plen);
    for (i = 0; i < len; i++) {
        char c = src[i];
        if (c == '\\') { out[o++] = '\\'; out[o++] = '\\'; }
        else if (c == '\n') { out[o++] = '\\'; out[o++] = 'n'; }
        else if (c == '\r') { out[o++] = '\\'; out[o++] = 'r'; }
        else if (c == '\0') { out[o++] = '\\'; out[o++] = '0'; }
        else out[o++] = c;
    }
    out[o++] = '\n';
    out[o] = '\0';
    *outlen = o;
    return out;
}

static size_t unescape(char *s) {
    size_t i = 0, o = 0;
    while (s[i]) {
        if (s[i] == '\\' && s[i + 1]) {
            char c = s[i + 1];
            s[o++] = c == 'n' ? '\n' : c == 'r' ? '\r' : c == '0' ? '\0' : c;
            i += 2;
        } else {
            s[o++] = s[i++];
        }
    }
    s[o] = '\0';
    return o;
}

/* UTF-8 bytes of a Java string (String.getBytes("UTF-8")), malloc'd and NUL-terminated. */
static char *utf8_of(JNIEnv *env, jstring str, size_t *len) {
    jclass cls;
    jmethodID mid;
    jbyteArray arr;
    jsize n;
    char *out;
    *len = 0;
    if (str == NULL) return NULL;
    cls = (*env)->GetObjectClass(env, str);
    mid = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    arr = (jbyteArray) (*env)->CallObjectMethod(env, str, mid, (*env)->NewStringUTF(env, "UTF-8"));
    if (arr == NULL || (*env)->ExceptionCheck(env)) return NULL;
    n = (*env)->GetArrayLength(env, arr);
    out = malloc((size_t) n + 1);
    if (!out) return NULL;
    (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *) out);
    out[n] = '\0';
    *len = (size_t) n;
    return out;
}

/* A Java String from UTF-8 bytes (new String(bytes, "UTF-8")). */
static jstring string_of(JNIEnv *env, const char *s, size_t len) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jbyteArray arr = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize) len, (const jbyte *) s);
    return (jstring) (*env)->NewObject(env, cls, ctor, arr, (*env)->NewStringUTF(env, "UTF-8"));
}

/* Calls a void/boolean method of the engine; sig is the JNI signature. */
static void call_engine(JNIEnv *env, jobject engine, const char *name, const char *sig, ...) {
    jclass cls = (*env)->GetObjectClass(env, engine);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
    va_list ap;
    if (mid == NULL) {
        (*env)->ExceptionClear(env);
        fprintf(stderr, "vmi_client: no method %s%s\n", name, sig);
        return;
    }
    va_start(ap, sig);
    if (sig[strlen(sig) - 1] == 'Z') {
        (*env)->CallBooleanMethodV(env, engine, mid, ap);
    } else {
        (*env)->CallVoidMethodV(env, engine, mid, ap);
    }
    va_end(ap);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* ---- session thread --------------------------------------------------------------------- */

struct conn_args {
    char *host;
    int port;
    char *token;
    size_t token_len;
    int gen;
    jobject engine;   /* global ref, owned by the thread */
};

/* Ends the session if it is still the current one; returns 1 when it was (callback due). */
static int end_session(int gen) {
    int mine;
    pthread_mutex_lock(&g_lock);
    mine = (gen == g_gen);
    if (mine) {
        g_fd = -1;
        g_active = 0;
    }
    pthread_mutex_unlock(&g_lock);
    return mine;
}

static int connect_to(const char *host, int port) {
    struct addrinfo hints, *res, *ai;
    char portstr[16];
    int fd = -1;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(portstr, sizeof portstr, "%d", port);
    if (host == NULL || port <= 0 || getaddrinfo(host, portstr, &hints, &res) != 0) return -1;
    for (ai = res; ai; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0) continue;
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) break;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    return fd;
}

static void handle_line(JNIEnv *env, jobject engine, char *line, int fd, int gen, int *done) {
    char *rest;
    if (strcmp(line, "OK") == 0) {
        call_engine(env, engine, "onFinishConnect", "()V");
        call_engine(env, engine, "onUniaImageReady", "()V");
        call_engine(env, engine, "onNetworkQualityChange", "(I)V", (jint) 1);
    } else if (strncmp(line, "REFUSE ", 7) == 0 || strncmp(line, "DISCONNECT ", 11) == 0) {
        int type = atoi(strchr(line, ' ') + 1);
        *done = 1;
        if (end_session(gen)) {
            call_engine(env, engine, "onDisconnect", "(I)V", (jint) type);
        }
    } else if (strncmp(line, "MSG ", 4) == 0) {
        int channel = (int) strtol(line + 4, &rest, 10);
        size_t len;
        jstring text;
        if (*rest == ' ') rest++;
        len = unescape(rest);
        text = string_of(env, rest, len);
        call_engine(env, engine, "handleVirtualDeviceMessage", "(ILjava/lang/String;)Z",
                (jint) channel, text);
        (*env)->DeleteLocalRef(env, text);
    } else if (strncmp(line, "NETQ ", 5) == 0) {
        call_engine(env, engine, "onNetworkQualityChange", "(I)V", (jint) atoi(line + 5));
    } else if (strncmp(line, "SLOW ", 5) == 0) {
        call_engine(env, engine, "onNetworkSlow", "(I)V", (jint) atoi(line + 5));
    } else {
        fprintf(stderr, "vmi_client: ignored line: %s\n", line);
    }
    (void) fd;
}

static void *session_thread(void *p) {
    struct conn_args *a = p;
    JNIEnv *env;
    int fd;
    char *buf = NULL;
    size_t cap = 0, used = 0;
    int done = 0;

    if ((*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL) != JNI_OK) {
        return NULL;
    }
    call_engine(env, a->engine, "onStartConnect", "()V");

    fd = connect_to(a->host, a->port);
    if (fd < 0) {
        if (end_session(a->gen)) {
            call_engine(env, a->engine, "onDisconnect", "(I)V", (jint) 3);
        }
        goto out;
    }
    pthread_mutex_lock(&g_lock);
    if (a->gen != g_gen) {
        /* disconnected or superseded while connecting */
        pthread_mutex_unlock(&g_lock);
        close(fd);
        goto out;
    }
    g_fd = fd;
    {
        size_t len;
        char *line = escape("TOKEN ", a->token ? a->token : "", a->token_len, &len);
        if (line) {
            write_all(fd, line, len);
            free(line);
        }
    }
    pthread_mutex_unlock(&g_lock);

    while (!done) {
        ssize_t n;
        char *nl;
        if (cap - used < 4096) {
            cap = cap ? cap * 2 : 8192;
            buf = realloc(buf, cap);
            if (!buf) break;
        }
        n = recv(fd, buf + used, cap - used - 1, 0);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) {
            if (end_session(a->gen)) {
                call_engine(env, a->engine, "onDisconnect", "(I)V", (jint) -2);
            }
            break;
        }
        used += (size_t) n;
        buf[used] = '\0';
        while (!done && (nl = memchr(buf, '\n', used)) != NULL) {
            size_t linelen = (size_t) (nl - buf);
            *nl = '\0';
            if (linelen > 0 && buf[linelen - 1] == '\r') buf[linelen - 1] = '\0';
            handle_line(env, a->engine, buf, fd, a->gen, &done);
            used -= linelen + 1;
            memmove(buf, nl + 1, used);
            buf[used] = '\0';
        }
    }
    free(buf);
    close(fd);
out:
    (*env)->DeleteGlobalRef(env, a->engine);
    free(a->host);
    free(a->token);
    free(a);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

/* ---- JNI: instance methods -------------------------------------------------------------- */

#define ENGINE(name) Java_com_pelsavio_virdroid_service_UniaEngine_##name

JNIEXPORT jboolean JNICALL ENGINE(init)(JNIEnv *env, jobject thiz) {
    (*env)->GetJavaVM(env, &g_vm);
    pthread_mutex_lock(&g_lock);
    if (g_engine) (*env)->DeleteGlobalRef(env, g_engine);
    g_engine = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL ENGINE(initCtx)(JNIEnv *env, jobject thiz, jboolean is264, jint cw, jint ch,
        jint sw, jint sh, jstring sdCardPath, jint sdSize, jstring fontpath, jstring skiaPath) {
    g_sizes[0] = cw;
    g_sizes[1] = ch;
    g_sizes[2] = sw;
    g_sizes[3] = sh;
}

JNIEXPORT jboolean JNICALL ENGINE(deinit)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    if (g_engine) {
        (*env)->DeleteGlobalRef(env, g_engine);
        g_engine = NULL;
    }
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL ENGINE(rmxConnect)(JNIEnv *env, jobject thiz, jstring host, jint port,
        jstring token, jstring gatewayHost, jint gatewayPort) {
    struct conn_args *a = calloc(1, sizeof *a);
    pthread_t t;
    size_t hl;
    if (!a) return;
    a->host = utf8_of(env, host, &hl);
    a->port = port;
    a->token = utf8_of(env, token, &a->token_len);
    a->engine = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_lock(&g_lock);
    /* a new connect supersedes a session still running */
    if (g_fd >= 0) {
        write_all(g_fd, "BYE\n", 4);
        shutdown(g_fd, SHUT_RDWR);
        g_fd = -1;
    }
    a->gen = ++g_gen;
    g_active = 1;
    pthread_mutex_unlock(&g_lock);
    if (pthread_create(&t, NULL, session_thread, a) == 0) {
        pthread_detach(t);
    } else {
        end_session(a->gen);
        (*env)->DeleteGlobalRef(env, a->engine);
        free(a->host);
        free(a->token);
        free(a);
    }
}

JNIEXPORT void JNICALL ENGINE(rmxDisconnect)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    g_gen++;
    if (g_fd >= 0) {
        write_all(g_fd, "BYE\n", 4);
        shutdown(g_fd, SHUT_RDWR);   /* the session thread closes it */
        g_fd = -1;
    }
    g_active = 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jboolean JNICALL ENGINE(isEngineEnd)(JNIEnv *env, jobject thiz) {
    int active;
    pthread_mutex_lock(&g_lock);
    active = g_active;
    pthread_mutex_unlock(&g_lock);
    return active ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void JNICALL ENGINE(updateStreamQuality)(JNIEnv *env, jobject thiz, jbyte quality) {
    char line[32];
    int n = snprintf(line, sizeof line, "QUALITY %d\n", (int) quality);
    send_line(line, (size_t) n);
}

JNIEXPORT void JNICALL ENGINE(updateSurface)(JNIEnv *env, jobject thiz, jobject surface) {
    /* nothing is rendered */
}

JNIEXPORT jint JNICALL ENGINE(waitForStartApp)(JNIEnv *env, jobject thiz, jint timeout) {
    return 0;
}

/* Identity transform: the packed pointer (y << 16) | x. */
JNIEXPORT jint JNICALL ENGINE(getTransormedPointer)(JNIEnv *env, jobject thiz, jint x, jint y) {
    return (jint) (((unsigned) y << 16) | ((unsigned) x & 0xFFFFu));
}

JNIEXPORT void JNICALL ENGINE(readyToStartApp)(JNIEnv *env, jobject thiz) {
    send_line("READY\n", 6);
}

JNIEXPORT void JNICALL ENGINE(updateWind)(JNIEnv *env, jobject thiz, jint windId, jbyteArray info) {
}

JNIEXPORT jfloat JNICALL ENGINE(getResolutionScale)(JNIEnv *env, jobject thiz) {
    if (g_sizes[0] > 0 && g_sizes[2] > 0) return (jfloat) g_sizes[2] / (jfloat) g_sizes[0];
    return 1.0f;
}

JNIEXPORT jint JNICALL ENGINE(genWind)(JNIEnv *env, jobject thiz, jint winId, jint bgcolor,
        jint left, jint top, jint width, jint height) {
    return winId;
}

JNIEXPORT void JNICALL ENGINE(delWind)(JNIEnv *env, jobject thiz, jint winId) {
}

/* Lines are written synchronously, so nothing is ever queued. */
JNIEXPORT jint JNICALL ENGINE(getBlockMsgNum)(JNIEnv *env, jobject thiz) {
    return 0;
}

/* ---- JNI: static methods ---------------------------------------------------------------- */

JNIEXPORT void JNICALL ENGINE(sendQemuMsg)(JNIEnv *env, jclass cls, jint channel, jbyteArray data) {
    jsize n;
    char *bytes, *line, prefix[32];
    size_t len;
    if (data == NULL) return;
    n = (*env)->GetArrayLength(env, data);
    bytes = malloc((size_t) n + 1);
    if (!bytes) return;
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) bytes);
    snprintf(prefix, sizeof prefix, "QEMU %d ", (int) channel);
    line = escape(prefix, bytes, (size_t) n, &len);
    if (line) send_line(line, len);
    free(line);
    free(bytes);
}

JNIEXPORT void JNICALL ENGINE(sendMotionEvent)(JNIEnv *env, jclass cls, jint action,
        jstring points, jlong time) {
    size_t plen, len;
    char prefix[64], *p = utf8_of(env, points, &plen), *line;
    snprintf(prefix, sizeof prefix, "MOTION %d %lld ", (int) action, (long long) time);
    line = escape(prefix, p ? p : "", plen, &len);
    if (line) send_line(line, len);
    free(line);
    free(p);
}

JNIEXPORT void JNICALL ENGINE(sendKeyEvent)(JNIEnv *env, jclass cls, jint keyCode, jboolean isDown) {
    char line[48];
    int n = snprintf(line, sizeof line, "KEY %d %d\n", (int) keyCode, isDown ? 1 : 0);
    send_line(line, (size_t) n);
}

JNIEXPORT jint JNICALL ENGINE(getDecodeCost)(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jfloat JNICALL ENGINE(getFps)(JNIEnv *env, jclass cls) {
    return 0.0f;
}

JNIEXPORT void JNICALL ENGINE(sendSettingMsg)(JNIEnv *env, jclass cls, jstring json) {
    size_t jlen, len;
    char *j = utf8_of(env, json, &jlen), *line;
    line = escape("SETTING ", j ? j : "", jlen, &len);
    if (line) send_line(line, len);
    free(line);
    free(j);
}

JNIEXPORT void JNICALL ENGINE(sendRawData)(JNIEnv *env, jclass cls, jbyte type, jbyteArray data) {
    static const char hex[] = "0123456789abcdef";
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    unsigned char *bytes = malloc((size_t) n + 1);
    char *line = malloc((size_t) n * 2 + 32);
    int o;
    jsize i;
    if (bytes && line) {
        if (n > 0) (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) bytes);
        o = snprintf(line, 32, "RAW %d ", (int) type);
        for (i = 0; i < n; i++) {
            line[o++] = hex[bytes[i] >> 4];
            line[o++] = hex[bytes[i] & 15];
        }
        line[o++] = '\n';
        send_line(line, (size_t) o);
    }
    free(bytes);
    free(line);
}
