/*
 * mlsmtp17: the native side of welredex.ml.notifier.SMTPSession. A session
 * holds a server ("host" or "host:port", port 25 by default), an optional
 * user and password for AUTH LOGIN, and a sender; each send speaks SMTP over
 * a new TCP connection: greeting, EHLO (HELO if refused), AUTH LOGIN, MAIL
 * FROM, RCPT TO, DATA with a Subject header and the content, QUIT.
 */
#include <jni.h>
#include <netdb.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

enum {
    ERR_NOT_INITIALIZED = -1,
    ERR_NONE = 0,
    ERR_INVALID_PARAM = 1,
    ERR_OUT_OF_MEMORY,
    ERR_BAD_HOSTNAME,
    ERR_CONNECT_ERROR
};

typedef struct {
    char *host;
    char *port;
    char *user;
    char *pwd;
    char *sender;
    int last_error;
} session_t;

typedef struct {
    int fd;
    char buf[1024];
    size_t len;
} conn_t;

static char *copy_string(JNIEnv *env, jstring s)
{
    const char *chars;
    char *copy;

    if (s == NULL)
        return NULL;
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static void free_session(session_t *session)
{
    free(session->host);
    free(session->user);
    free(session->pwd);
    free(session->sender);
    free(session);
}

static char *base64(const char *in)
{
    static const char table[] =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    size_t len = strlen(in), i, o = 0;
    char *out = malloc(4 * ((len + 2) / 3) + 1);

    if (out == NULL)
        return NULL;
    for (i = 0; i < len; i += 3) {
        unsigned long v = (unsigned char)in[i] << 16;
        if (i + 1 < len) v |= (unsigned char)in[i + 1] << 8;
        if (i + 2 < len) v |= (unsigned char)in[i + 2];
        out[o++] = table[(v >> 18) & 63];
        out[o++] = table[(v >> 12) & 63];
        out[o++] = i + 1 < len ? table[(v >> 6) & 63] : '=';
        out[o++] = i + 2 < len ? table[v & 63] : '=';
    }
    out[o] = '\0';
    return out;
}

static int send_all(conn_t *c, const char *s, size_t len)
{
    while (len > 0) {
        ssize_t n = send(c->fd, s, len, MSG_NOSIGNAL);
        if (n <= 0)
            return -1;
        s += n;
        len -= (size_t)n;
    }
    return 0;
}

static int send_str(conn_t *c, const char *s)
{
    return send_all(c, s, strlen(s));
}

/* Reads one reply, all of its lines, and returns its code, or -1. */
static int read_reply(conn_t *c)
{
    for (;;) {
        char *eol = memchr(c->buf, '\n', c->len);
        if (eol != NULL) {
            size_t line_len = (size_t)(eol - c->buf) + 1;
            int code = line_len >= 4 ? atoi(c->buf) : -1;
            int more = line_len >= 4 && c->buf[3] == '-';
            memmove(c->buf, eol + 1, c->len - line_len);
            c->len -= line_len;
            if (!more)
                return code;
            continue;
        }
        if (c->len == sizeof(c->buf))
            c->len = 0; /* an overlong line: keep only its end */
        ssize_t n = recv(c->fd, c->buf + c->len, sizeof(c->buf) - c->len, 0);
        if (n <= 0)
            return -1;
        c->len += (size_t)n;
    }
}

/* Sends a command line and returns the reply's code. */
static int command(conn_t *c, const char *verb, const char *arg, const char *tail)
{
    if (send_str(c, verb) || (arg && send_str(c, arg)) || (tail && send_str(c, tail))
        || send_str(c, "\r\n"))
        return -1;
    return read_reply(c);
}

static int auth_login(conn_t *c, session_t *s)
{
    char *user = base64(s->user), *pwd = base64(s->pwd ? s->pwd : "");
    int ok = user != NULL && pwd != NULL
        && command(c, "AUTH LOGIN", NULL, NULL) == 334
        && command(c, user, NULL, NULL) == 334
        && command(c, pwd, NULL, NULL) == 235;
    free(user);
    free(pwd);
    return ok;
}

/* The content with a dot doubled at the start of each line. */
static int send_data(conn_t *c, const char *subject, const char *content,
                     const char *recipient, const char *sender)
{
    const char *p = content;

    if (send_str(c, "Subject: ") || send_str(c, subject)
        || (sender && (send_str(c, "\r\nFrom: ") || send_str(c, sender)))
        || send_str(c, "\r\nTo: ") || send_str(c, recipient) || send_str(c, "\r\n\r\n"))
        return -1;
    while (*p) {
        size_t n = strcspn(p, "\n"), m = n;
        if (m > 0 && p[m - 1] == '\r')
            m--;
        if (*p == '.' && send_str(c, "."))
            return -1;
        if (send_all(c, p, m) || send_str(c, "\r\n"))
            return -1;
        p += n;
        if (*p == '\n')
            p++;
    }
    return send_str(c, ".\r\n") ? -1 : read_reply(c);
}

static int deliver(session_t *s, const char *subject, const char *content, const char *recipient)
{
    struct addrinfo hints, *addrs, *a;
    conn_t c;
    int ok;

    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(s->host, s->port, &hints, &addrs) != 0)
        return ERR_BAD_HOSTNAME;
    c.fd = -1;
    c.len = 0;
    for (a = addrs; a != NULL; a = a->ai_next) {
        c.fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (c.fd < 0)
            continue;
        if (connect(c.fd, a->ai_addr, a->ai_addrlen) == 0)
            break;
        close(c.fd);
        c.fd = -1;
    }
    freeaddrinfo(addrs);
    if (c.fd < 0)
        return ERR_CONNECT_ERROR;

    ok = read_reply(&c) == 220;
    if (ok && command(&c, "EHLO localhost", NULL, NULL) != 250)
        ok = command(&c, "HELO localhost", NULL, NULL) == 250;
    if (ok && s->user != NULL)
        ok = auth_login(&c, s);
    ok = ok && command(&c, "MAIL FROM:<", s->sender ? s->sender : "", ">") == 250;
    ok = ok && command(&c, "RCPT TO:<", recipient, ">") / 10 == 25;
    ok = ok && command(&c, "DATA", NULL, NULL) == 354;
    ok = ok && send_data(&c, subject, content, recipient, s->sender) == 250;
    command(&c, "QUIT", NULL, NULL);
    close(c.fd);
    return ok ? ERR_NONE : ERR_NOT_INITIALIZED;
}

JNIEXPORT jlong JNICALL Java_welredex_ml_notifier_SMTPSession_newNativeSession
    (JNIEnv *env, jclass cls, jstring server, jstring user, jstring pwd, jstring sender)
{
    session_t *s = calloc(1, sizeof(session_t));
    char *colon;

    if (s == NULL)
        return 0;
    s->host = copy_string(env, server);
    s->user = copy_string(env, user);
    s->pwd = copy_string(env, pwd);
    s->sender = copy_string(env, sender);
    s->port = "25";
    s->last_error = ERR_NONE;
    if (s->host == NULL || *s->host == '\0')
        s->last_error = ERR_INVALID_PARAM;
    else if ((colon = strrchr(s->host, ':')) != NULL) {
        *colon = '\0';
        s->port = colon + 1;
    }
    return (jlong)(intptr_t)s;
}

JNIEXPORT jint JNICALL Java_welredex_ml_notifier_SMTPSession_nativeSend
    (JNIEnv *env, jclass cls, jlong session, jstring subject, jstring content, jstring recipient)
{
    session_t *s = (session_t *)(intptr_t)session;
    char *subj, *text, *rcpt;

    if (s == NULL)
        return -1;
    if (s->last_error == ERR_INVALID_PARAM)
        return -1;
    subj = copy_string(env, subject);
    text = copy_string(env, content);
    rcpt = copy_string(env, recipient);
    if (rcpt == NULL || *rcpt == '\0')
        s->last_error = ERR_INVALID_PARAM;
    else
        s->last_error = deliver(s, subj ? subj : "", text ? text : "", rcpt);
    free(subj);
    free(text);
    free(rcpt);
    return s->last_error;
}

JNIEXPORT void JNICALL Java_welredex_ml_notifier_SMTPSession_freeNativeSession
    (JNIEnv *env, jclass cls, jlong session)
{
    if (session != 0)
        free_session((session_t *)(intptr_t)session);
}

JNIEXPORT jint JNICALL Java_welredex_ml_notifier_SMTPSession_nativeGetLastError
    (JNIEnv *env, jclass cls, jlong session)
{
    if (session == 0)
        return ERR_NOT_INITIALIZED;
    return ((session_t *)(intptr_t)session)->last_error;
}
