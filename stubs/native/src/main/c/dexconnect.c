/*
 * STAND-IN for the native DexConnect engine (libDexConnect.so), not the engine itself.
 *
 * jalmera.dxc.DXCManager is JNI to a laser/audio renderer that can't be had. This plain
 * stand-in lets the project's code run: it reads the <dxcSetup> documents it is given, opens
 * the media files they name to learn their duration, runs a transport clock, reports the head
 * time to "rla-stats" subscribers, checks transform filter updates for clipping and logs what
 * it does. It renders nothing and opens no device or network connection.
 *
 * All state is guarded by one mutex; Java is called (ntfDispatch, System.out for console mode,
 * exceptions) only after the mutex is released.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_OBJECTS 256
#define MAX_FEEDS 64
#define MAX_SUBS 256
#define MAX_QUEUE 2048
#define MAX_DEPTH 32
#define STATS_PERIOD_MS 200
#define ALERT_PERIOD_MS 100

enum { T_IDLE, T_PAUSE, T_PRELOAD, T_PLAY };
static const char *T_NAMES[] = { "idle", "pause", "preload", "play" };

typedef struct Note { int localID, contentID; char *text; struct Note *next; } Note;

typedef struct {
    int objID, transform, clip;
    char element[32], driverID[32], style[32], service[64];
    double mirror[2], scaling[2], translation[2], rotation;
} Object;

typedef struct { int objID, anchors[16], nAnchors; long durationMS; char style[16], path[1024]; } Feed;
typedef struct { int n, objID; char topic[64]; } Sub;

typedef struct Manager {
    long long handle;
    int pmod, graphs, nObj, nFeed, nSub, state, leadoutSent, queued;
    Object obj[MAX_OBJECTS];
    Feed feed[MAX_FEEDS];
    Sub sub[MAX_SUBS];
    double posMS, startedAt, lastStats, lastAlert;
    Note *first, *last;
    struct Manager *next;
} Manager;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Manager *managers;
static Note *console, *consoleLast;
static long long nextHandle = 1;
static jfieldID mgrField;
static jmethodID ntfDispatch, excInit;
static jclass excClass;

/* ---------------------------------------------------------------- helpers */

static double nowMS(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

static void copy(char *dst, size_t size, const char *src)
{
    snprintf(dst, size, "%s", src ? src : "");
}

static void enqueue(Manager *m, int localID, int contentID, const char *text)
{
    if (m->queued >= MAX_QUEUE) return;          /* bounded: a manager nobody dispatches stays small */
    Note *n = calloc(1, sizeof(Note));
    n->localID = localID;
    n->contentID = contentID;
    n->text = strdup(text);
    if (m->last) m->last->next = n; else m->first = n;
    m->last = n;
    m->queued++;
}

/* Drops queued notifications; with keepLogs the log lines stay to be delivered. */
static void clearQueue(Manager *m, int keepLogs)
{
    Note *n = m->first;
    m->first = m->last = NULL;
    m->queued = 0;
    while (n) {
        Note *next = n->next;
        if (keepLogs && (n->localID & 0xFF80) == 0xFF00) {
            n->next = NULL;
            if (m->last) m->last->next = n; else m->first = n;
            m->last = n;
            m->queued++;
        } else {
            free(n->text);
            free(n);
        }
        n = next;
    }
}

/* Log levels as in DXCManager: a line is emitted when its level is <= the pmod level. */
static void logLine(Manager *m, int level, int channel, const char *fmt, ...)
{
    char buf[2048];
    va_list ap;
    if (level > (m->pmod & 0xFF)) return;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    switch ((m->pmod >> 24) & 0x0F) {
    case 1: {                                    /* printed through System.out once unlocked */
        Note *n = calloc(1, sizeof(Note));
        n->text = strdup(buf);
        if (consoleLast) consoleLast->next = n; else console = n;
        consoleLast = n;
        break;
    }
    case 2: enqueue(m, 0xFF00 | channel, 0, buf); break;
    }
}
#define LOG_INFO(m, ...) logLine(m, 0x18, 1, __VA_ARGS__)
#define LOG_ERROR(m, ...) logLine(m, 0x14, 2, __VA_ARGS__)
#define LOG_WARN(m, ...) logLine(m, 0x16, 3, __VA_ARGS__)

/* Unlocks, then prints the console lines that are due. */
static void leave(JNIEnv *env)
{
    Note *n = console;
    console = consoleLast = NULL;
    pthread_mutex_unlock(&lock);
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jobject out = sys ? (*env)->GetStaticObjectField(env, sys, (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;")) : NULL;
    jmethodID println = out ? (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V") : NULL;
    while (n) {
        Note *next = n->next;
        char line[2100];
        snprintf(line, sizeof line, "[DexConnect] %s", n->text);
        if (println && !(*env)->ExceptionCheck(env)) {
            jstring text = (*env)->NewStringUTF(env, line);
            (*env)->CallVoidMethod(env, out, println, text);
            (*env)->DeleteLocalRef(env, text);
        }
        free(n->text);
        free(n);
        n = next;
    }
}

static Manager *find(long long handle)
{
    for (Manager *m = managers; m; m = m->next) if (m->handle == handle) return m;
    return NULL;
}

/* Locks and returns the manager of a DXCManager object, or unlocks and returns NULL when closed. */
static Manager *enter(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    Manager *m = find((*env)->GetLongField(env, self, mgrField));
    if (!m) pthread_mutex_unlock(&lock);
    return m;
}

static void throwDXC(JNIEnv *env, const char *msg, const char *details)
{
    jstring jm = (*env)->NewStringUTF(env, msg), jd = (*env)->NewStringUTF(env, details ? details : "");
    jobject exc = (*env)->NewObject(env, excClass, excInit, jm, jd);
    if (exc) (*env)->Throw(env, exc);
}

static void throwClosed(JNIEnv *env, int dxc)
{
    if (dxc) { throwDXC(env, "DXC manager is closed", NULL); return; }
    jclass c = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (c) (*env)->ThrowNew(env, c, "DXC manager is closed");
}

/* -------------------------------------------------------------- transport */

static long duration(Manager *m)
{
    long d = -1;
    for (int i = 0; i < m->nFeed; i++) if (m->feed[i].durationMS > d) d = m->feed[i].durationMS;
    return d;
}

static double headMS(Manager *m, double now)
{
    double h = m->posMS;
    long d = duration(m);
    if (m->state == T_PLAY) h += now - m->startedAt;
    return (d >= 0 && h > d) ? d : h;
}

static void setState(Manager *m, int state)
{
    double now = nowMS();
    m->posMS = headMS(m, now);
    m->startedAt = now;
    if (m->state != state) LOG_INFO(m, "transport %s -> %s at %.3f s", T_NAMES[m->state], T_NAMES[state], m->posMS / 1000);
    m->state = state;
}

/* ------------------------------------------------------------------ JSON */

static const char *jws(const char *p)
{
    while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++;
    return p;
}

/* Returns the end of the JSON value at p, or NULL when it is not one. */
static const char *jskip(const char *p)
{
    p = jws(p);
    if (*p == '"') {
        for (p++; *p && *p != '"'; p++) if (*p == '\\' && !*++p) return NULL;
        return *p ? p + 1 : NULL;
    }
    if (*p == '{' || *p == '[') {
        char close = (*p == '{') ? '}' : ']';
        p = jws(p + 1);
        if (*p == close) return p + 1;
        for (;;) {
            if (close == '}') {
                if (*p != '"' || !(p = jskip(p))) return NULL;
                p = jws(p);
                if (*p++ != ':') return NULL;
            }
            if (!(p = jskip(p))) return NULL;
            p = jws(p);
            if (*p == close) return p + 1;
            if (*p++ != ',') return NULL;
            p = jws(p);
        }
    }
    if (!strncmp(p, "true", 4) || !strncmp(p, "null", 4)) return p + 4;
    if (!strncmp(p, "false", 5)) return p + 5;
    char *end;
    strtod(p, &end);
    return end != p ? end : NULL;
}

/* The value of member key in the (valid) object at obj, or NULL. */
static const char *jget(const char *obj, const char *key)
{
    const char *p = jws(obj);
    size_t len = strlen(key);
    if (*p++ != '{') return NULL;
    for (p = jws(p); *p == '"'; p = jws(p)) {
        const char *k = p + 1, *v = jws(jws(jskip(p)) + 1);
        if (!strncmp(k, key, len) && k[len] == '"') return v;
        p = jws(jskip(v));
        if (*p == ',') p++;
    }
    return NULL;
}

/* Element i of the (valid) array at arr, or NULL. */
static const char *jat(const char *arr, int i)
{
    const char *p = jws(arr);
    if (!p || *p++ != '[') return NULL;
    for (p = jws(p); *p && *p != ']'; i--) {
        if (i == 0) return p;
        p = jws(jskip(p));
        if (*p == ',') p = jws(p + 1);
    }
    return NULL;
}

static int jisString(const char *v, const char *s)
{
    size_t len = strlen(s);
    return v && *v == '"' && (!s[0] ? 1 : !strncmp(v + 1, s, len) && v[len + 1] == '"');
}

static double jnum(const char *arr, int i, double def)
{
    const char *v = jat(arr, i);
    char *end;
    double d = v ? strtod(v, &end) : def;
    return (v && end != v) ? d : def;
}

static int jbool(const char *arr, int i)
{
    const char *v = jat(arr, i);
    return v && !strncmp(v, "true", 4);
}

/* ------------------------------------------------------------ filters */

static void transformDefaults(Object *o)
{
    o->mirror[0] = o->mirror[1] = 0;
    o->scaling[0] = o->scaling[1] = 1;
    o->translation[0] = o->translation[1] = 0;
    o->rotation = 0;
    o->clip = 0;
}

/* Pushes the corners of the picture square [-1,1]x[-1,1] through mirror, scaling, rotation and
 * translation; the output clips when a corner leaves that square. */
static int transformClips(const Object *o)
{
    double a = o->rotation * M_PI / 180, c = cos(a), s = sin(a);
    for (int k = 0; k < 4; k++) {
        double x = (k & 1) ? 1 : -1, y = (k & 2) ? 1 : -1;
        x *= (o->mirror[0] ? -1 : 1) * o->scaling[0];
        y *= (o->mirror[1] ? -1 : 1) * o->scaling[1];
        double u = x * c - y * s + o->translation[0], v = x * s + y * c + o->translation[1];
        if (fabs(u) > 1 + 1e-9 || fabs(v) > 1 + 1e-9) return 1;
    }
    return 0;
}

/* Applies one JSON-RPC call (or a batch) to an object. Returns 0, or -1 with err filled. */
static int applyRPC(Manager *m, Object *o, const char *text, char *err, size_t errSize)
{
    const char *p = jws(text), *end = jskip(p);
    if (!end || *jws(end)) { snprintf(err, errSize, "object %d: malformed JSON", o->objID); return -1; }
    int batch = (*p == '[');
    for (int i = 0; (p = batch ? jat(text, i) : (i ? NULL : p)); i++) {
        const char *method = jget(p, "method"), *params = jget(p, "params");
        if (*p != '{' || !jisString(jget(p, "jsonrpc"), "2.0") || !jisString(method, "")) {
            snprintf(err, errSize, "object %d: not a JSON-RPC 2.0 call", o->objID);
            return -1;
        }
        if (o->transform && jisString(method, "update") && params && *params == '{') {
            const char *a;
            transformDefaults(o);
            if ((a = jget(params, "mirror"))) { o->mirror[0] = jbool(a, 0); o->mirror[1] = jbool(a, 1); }
            if ((a = jget(params, "scaling"))) { o->scaling[0] = jnum(a, 0, 1); o->scaling[1] = jnum(a, 1, 1); }
            if ((a = jget(params, "translation"))) { o->translation[0] = jnum(a, 0, 0); o->translation[1] = jnum(a, 1, 0); }
            if ((a = jget(params, "rotation"))) o->rotation = jnum(a, 0, 0);
            o->clip = transformClips(o);
        }
        LOG_INFO(m, "object %d (%s/%s): rpc %.*s%s", o->objID, o->driverID, o->style,
            (int) (strchr(method + 1, '"') - method - 1), method + 1, o->clip ? ", output clipped" : "");
    }
    return 0;
}

static void queueAlert(Manager *m, Object *o)
{
    char buf[256];
    snprintf(buf, sizeof buf, "{\"jsonrpc\":\"2.0\",\"method\":\"alert\",\"params\":{\"refName\":\"%s\",\"info\":\"Clip\"}}", o->service);
    enqueue(m, 0xF000, o->objID, buf);
}

/* -------------------------------------------------------------- media files */

static uint64_t be(const unsigned char *b, int n)
{
    uint64_t v = 0;
    while (n--) v = (v << 8) | *b++;
    return v;
}

static uint32_t le32(const unsigned char *b) { return b[0] | b[1] << 8 | b[2] << 16 | (uint32_t) b[3] << 24; }

/* RIFF/WAVE: data size over the fmt chunk's byte rate. */
static long wavDuration(FILE *f)
{
    unsigned char h[12], c[16];
    uint32_t rate = 0;
    if (fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) return -1;
    while (fread(c, 1, 8, f) == 8) {
        uint32_t size = le32(c + 4);
        if (!memcmp(c, "fmt ", 4)) {
            if (size < 16 || fread(c, 1, 16, f) != 16) return -1;
            rate = le32(c + 8);
            size -= 16;
        } else if (!memcmp(c, "data", 4)) {
            return rate ? (long) ((size * 1000ULL + rate - 1) / rate) : -1;
        }
        if (fseek(f, size + (size & 1), SEEK_CUR)) return -1;
    }
    return -1;
}

/* IDN: the longest of the chosen anchors (1-based), or of the first anchor. */
static long idnDuration(FILE *f, const Feed *fd)
{
    unsigned char b[52];
    long best = -1;
    for (int k = 0; k < (fd->nAnchors ? fd->nAnchors : 1); k++) {
        int want = fd->nAnchors ? fd->anchors[k] : 1;
        if (fseek(f, 96, SEEK_SET) || fread(b, 1, 8, f) != 8) return -1;
        uint64_t fp = be(b, 8);
        for (int n = 1; fp; n++) {
            if (fseek(f, (long) fp, SEEK_SET) || fread(b, 1, 52, f) != 52 || be(b + 2, 2) != 0x3880) return -1;
            if (n == want) { if ((long) be(b + 48, 4) > best) best = (long) be(b + 48, 4); break; }
            fp = be(b + 24, 8);
        }
        if (!fp) return -1;
    }
    return best;
}

/* ------------------------------------------------------------------- XML */

typedef struct {
    Manager *m;
    const char *start, *p;
    char err[512];
    int depth, objIdx[MAX_DEPTH], feedIdx[MAX_DEPTH];
    char names[MAX_DEPTH][32], driver[32];
} Parser;

static int fail(Parser *x, const char *fmt, ...)
{
    int line = 1, col = 1;
    for (const char *q = x->start; q < x->p; q++) { if (*q == '\n') { line++; col = 1; } else col++; }
    int n = snprintf(x->err, sizeof x->err, "line %d, column %d: ", line, col);
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(x->err + n, sizeof x->err - n, fmt, ap);
    va_end(ap);
    return -1;
}

static int isName(char c) { return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == ':' || c == '.'; }

static void skipWS(Parser *x) { x->p = jws(x->p); }

/* Skips comments, processing instructions and white space. */
static int skipMisc(Parser *x)
{
    for (skipWS(x);; skipWS(x)) {
        int comment = !strncmp(x->p, "<!--", 4);
        if (!comment && strncmp(x->p, "<?", 2)) return 0;
        const char *e = strstr(x->p + 2, comment ? "-->" : "?>");
        if (!e) return fail(x, "unterminated comment or declaration");
        x->p = e + (comment ? 3 : 2);
    }
}

/* Reads a quoted attribute value, decoding entities and folding newlines to spaces. */
static int readValue(Parser *x, char *out, size_t size)
{
    char q = *x->p++;
    size_t n = 0;
    if (q != '\'' && q != '"') return fail(x, "attribute value must be quoted");
    while (*x->p != q) {
        char c = *x->p;
        if (!c || c == '<') return fail(x, "unterminated attribute value");
        if (c == '&') {
            static const char *ent[] = { "amp;&", "lt;<", "gt;>", "quot;\"", "apos;'" };
            const char *s = x->p + 1;
            size_t k;
            for (k = 0; k < 5 && strncmp(s, ent[k], strlen(ent[k]) - 1); k++) {}
            if (k < 5) { c = ent[k][strlen(ent[k]) - 1]; x->p += strlen(ent[k]); }
            else if (*s == '#') { c = (char) strtol(s + 1 + (s[1] == 'x'), (char **) &x->p, s[1] == 'x' ? 16 : 10); if (*x->p++ != ';') return fail(x, "bad character reference"); }
            else return fail(x, "unknown entity");
        } else {
            if (c == '\n' || c == '\r' || c == '\t') c = ' ';
            x->p++;
        }
        if (n + 1 < size) out[n++] = c;
    }
    x->p++;
    out[n] = 0;
    return 0;
}

/* Reads setup items  name:"value"; ...  and records paths, anchors and subscribers. */
static int readSetup(Parser *x, const char *setup, int objID)
{
    Manager *m = x->m;
    const char *s = setup;
    int d = x->depth;
    for (;;) {
        char name[64], value[1024];
        size_t n = 0;
        while (*s == ' ' || *s == ';') s++;
        if (!*s) return 0;
        while (isName(*s) && *s != ':' && n + 1 < sizeof name) name[n++] = *s++;
        name[n] = 0;
        while (*s == ' ') s++;
        if (!n || *s++ != ':') return fail(x, "bad setup item at '%s'", name[0] ? name : s);
        while (*s == ' ') s++;
        const char *e = (*s == '"') ? strchr(s + 1, '"') : NULL;
        if (!e) return fail(x, "setup value of '%s' must be quoted", name);
        snprintf(value, sizeof value, "%.*s", (int) (e - s - 1), s + 1);
        s = e + 1;
        while (*s == ' ') s++;
        if (*s && *s != ';') return fail(x, "';' expected after setup item '%s'", name);
        char *end;
        if (!strncmp(value, "s#", 2) && value[2] && strtol(value + 2, &end, 10) >= 0 && !*end) {
            if (m->nSub >= MAX_SUBS) return fail(x, "too many subscribers");
            Sub *sb = &m->sub[m->nSub++];
            sb->n = (int) strtol(value + 2, NULL, 10);
            sb->objID = objID;
            copy(sb->topic, sizeof sb->topic, name);
            LOG_INFO(m, "subscriber '%s' -> RLA 0x%04X", name, 0x8000 | (sb->n & 0x3FFF));
        } else if (!strcmp(name, "path") && x->feedIdx[d] >= 0) {
            copy(m->feed[x->feedIdx[d]].path, sizeof m->feed[0].path, value);
        } else if (!strcmp(name, "anchorNum") && d > 0 && x->feedIdx[d - 1] >= 0) {
            Feed *f = &m->feed[x->feedIdx[d - 1]];
            if (atoi(value) < 1) return fail(x, "anchorNum must be 1 or more");
            if (f->nAnchors < 16) f->anchors[f->nAnchors++] = atoi(value);
        }
    }
}

static int startElement(Parser *x, const char *name, char attr[][2][1024], int nAttr)
{
    Manager *m = x->m;
    int d = x->depth;
    const char *objID = NULL, *setup = NULL, *rpc = NULL, *style = "", *sname = "";
    static const char *drivers[] = { "sourceDriver", "sinkDriver", "filterDriver", "collector" };
    if (d == 1) x->driver[0] = 0;
    for (int i = 0; i < nAttr; i++) {
        const char *k = attr[i][0], *v = attr[i][1];
        if (!strcmp(k, "objID")) objID = v;
        else if (!strcmp(k, "setup")) setup = v;
        else if (!strcmp(k, "rpc")) rpc = v;
        else if (!strcmp(k, "style")) style = v;
        else if (!strcmp(k, "name")) sname = v;
        else if (!strcmp(k, "driverID") && d == 1) copy(x->driver, sizeof x->driver, v);
    }
    if (d == 0 && strcmp(name, "dxcSetup")) return fail(x, "root element must be dxcSetup, not '%s'", name);
    if (d == 1) {
        int k;
        for (k = 0; k < 4 && strcmp(name, drivers[k]); k++) {}
        if (k == 4) return fail(x, "unknown driver element '%s'", name);
        if (strcmp(x->driver, "FileReader") && strcmp(x->driver, "LaproKit"))
            LOG_INFO(m, "%s '%s': checked only, no device or network I/O in the stand-in", name, x->driver);
    }
    x->objIdx[d] = x->feedIdx[d] = -1;
    copy(x->names[d], sizeof x->names[d], name);
    if (!strcmp(name, "feed") && !strcmp(x->driver, "FileReader")) {
        if (m->nFeed >= MAX_FEEDS) return fail(x, "too many feeds");
        x->feedIdx[d] = m->nFeed;
        Feed *f = &m->feed[m->nFeed++];
        memset(f, 0, sizeof *f);
        f->durationMS = -1;
        f->objID = objID ? atoi(objID) : 0;
        copy(f->style, sizeof f->style, style);
    }
    if (!strcmp(name, "service") && d > 0 && x->objIdx[d - 1] >= 0 && !m->obj[x->objIdx[d - 1]].service[0])
        copy(m->obj[x->objIdx[d - 1]].service, sizeof m->obj[0].service, sname);
    if (objID) {
        char *end;
        long id = strtol(objID, &end, 10);
        if (*end || id <= 0 || id > 0x7FFF) return fail(x, "bad objID '%s'", objID);
        for (int i = 0; i < m->nObj; i++) if (m->obj[i].objID == id) return fail(x, "objID %ld is used twice", id);
        if (m->nObj >= MAX_OBJECTS) return fail(x, "too many objects");
        x->objIdx[d] = m->nObj;
        Object *o = &m->obj[m->nObj++];
        memset(o, 0, sizeof *o);
        o->objID = (int) id;
        copy(o->element, sizeof o->element, name);
        copy(o->driverID, sizeof o->driverID, x->driver);
        copy(o->style, sizeof o->style, style);
        o->transform = !strcmp(name, "filterDriver") && !strcmp(style, "transform");
        transformDefaults(o);
    }
    if (setup && readSetup(x, setup, objID ? atoi(objID) : 0)) return -1;
    if (rpc && x->objIdx[d] >= 0 && applyRPC(m, &m->obj[x->objIdx[d]], rpc, x->err, sizeof x->err)) return fail(x, "%s", x->err);
    return 0;
}

static int endElement(Parser *x)
{
    int fi = x->feedIdx[x->depth];
    if (fi < 0) return 0;
    Feed *f = &x->m->feed[fi];
    if (!f->path[0]) return fail(x, "FileReader feed without path");
    FILE *file = fopen(f->path, "rb");
    if (!file) return fail(x, "FileReader: cannot open '%s'", f->path);
    int wav = !strcmp(f->style, "WAV"), idn = !strcmp(f->style, "IDN");
    f->durationMS = wav ? wavDuration(file) : idn ? idnDuration(file, f) : -1;
    fclose(file);
    if ((wav || idn) && f->durationMS < 0) return fail(x, "FileReader: '%s' is no readable %s file", f->path, f->style);
    LOG_INFO(x->m, "FileReader: '%s' (%s), duration %ld ms", f->path, f->style, f->durationMS);
    return 0;
}

static int element(Parser *x)
{
    static char attr[16][2][1024];
    char name[32];
    int n = 0, nAttr = 0;
    x->p++;
    while (isName(*x->p) && n < 31) name[n++] = *x->p++;
    name[n] = 0;
    if (!n) return fail(x, "element name expected");
    if (x->depth >= MAX_DEPTH) return fail(x, "elements nested too deeply");
    for (;;) {
        skipWS(x);
        if (*x->p == '>' || !strncmp(x->p, "/>", 2)) break;
        if (nAttr >= 16) return fail(x, "too many attributes");
        for (n = 0; isName(*x->p) && n < 63; ) attr[nAttr][0][n++] = *x->p++;
        attr[nAttr][0][n] = 0;
        skipWS(x);
        if (!n || *x->p++ != '=') return fail(x, "attribute expected in '%s'", name);
        skipWS(x);
        if (readValue(x, attr[nAttr++][1], sizeof attr[0][1])) return -1;
    }
    if (startElement(x, name, attr, nAttr)) return -1;
    if (*x->p == '/') { x->p += 2; return endElement(x); }
    x->p++;
    for (;;) {
        if (skipMisc(x)) return -1;
        if (!strncmp(x->p, "</", 2)) {
            x->p += 2;
            if (strncmp(x->p, name, strlen(name)) || isName(x->p[strlen(name)])) return fail(x, "end tag of '%s' expected", name);
            x->p = jws(x->p + strlen(name));
            if (*x->p++ != '>') return fail(x, "'>' expected");
            return endElement(x);
        }
        if (*x->p != '<') return fail(x, *x->p ? "unexpected text in '%s'" : "'%s' is not closed", name);
        x->depth++;
        int r = element(x);
        x->depth--;
        if (r) return r;
    }
}

/* ------------------------------------------------------------------- JNI */

JNIEXPORT jint JNICALL Java_jalmera_dxc_DXCManager_classInit(JNIEnv *env, jclass cls)
{
    jclass listener = (*env)->FindClass(env, "jalmera/dxc/DXCListener");
    jclass exc = listener ? (*env)->FindClass(env, "jalmera/dxc/DXCException") : NULL;
    mgrField = (*env)->GetFieldID(env, cls, "mgr", "J");
    ntfDispatch = listener ? (*env)->GetMethodID(env, listener, "ntfDispatch", "(Ljava/lang/Object;IILjava/lang/String;)V") : NULL;
    excInit = exc ? (*env)->GetMethodID(env, exc, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V") : NULL;
    if (!mgrField || !ntfDispatch || !excInit) { (*env)->ExceptionClear(env); return -1; }
    excClass = (*env)->NewGlobalRef(env, exc);
    return 0;
}

JNIEXPORT jlong JNICALL Java_jalmera_dxc_DXCManager_createManager(JNIEnv *env, jclass cls, jint pmod)
{
    Manager *m = calloc(1, sizeof(Manager));
    if (!m) return 0;
    pthread_mutex_lock(&lock);
    m->handle = nextHandle++;
    m->pmod = pmod;
    m->next = managers;
    managers = m;
    LOG_INFO(m, "stand-in manager %lld created (pmod 0x%08X); it renders nothing", m->handle, pmod);
    leave(env);
    return m->handle;
}

JNIEXPORT void JNICALL Java_jalmera_dxc_DXCManager_destroyManager(JNIEnv *env, jclass cls, jlong handle)
{
    pthread_mutex_lock(&lock);
    for (Manager **pm = &managers; *pm; pm = &(*pm)->next) {
        if ((*pm)->handle != handle) continue;
        Manager *m = *pm;
        *pm = m->next;
        clearQueue(m, 0);
        free(m);
        break;
    }
    leave(env);
}

JNIEXPORT void JNICALL Java_jalmera_dxc_DXCManager_reset(JNIEnv *env, jobject self)
{
    Manager *m = enter(env, self);
    if (!m) { throwClosed(env, 0); return; }
    clearQueue(m, 1);
    m->graphs = m->nObj = m->nFeed = m->nSub = 0;
    m->state = T_IDLE;
    m->posMS = 0;
    m->leadoutSent = 0;
    LOG_INFO(m, "reset: all graphs discarded");
    leave(env);
}

JNIEXPORT jboolean JNICALL Java_jalmera_dxc_DXCManager_runDispatch(JNIEnv *env, jobject self, jobject listener, jobject param)
{
    Manager *m = enter(env, self);
    if (!m) { throwClosed(env, 0); return JNI_FALSE; }
    double now = nowMS(), head = headMS(m, now);
    long d = duration(m);
    char buf[128];
    if (m->state == T_PLAY && !m->leadoutSent) {
        int end = (d >= 0 && head >= d);
        if (end || now - m->lastStats >= STATS_PERIOD_MS) {
            snprintf(buf, sizeof buf, end ? "{\"headTime\":%.3f,\"info\":\"leadout\"}" : "{\"headTime\":%.3f}", head / 1000);
            for (int i = 0; i < m->nSub; i++)
                if (!strcmp(m->sub[i].topic, "rla-stats")) enqueue(m, 0x8000 | (m->sub[i].n & 0x3FFF), m->sub[i].objID, buf);
            m->lastStats = now;
        }
        if (end) { m->leadoutSent = 1; LOG_INFO(m, "end of media at %.3f s (leadout)", head / 1000); }
    }
    if (m->state == T_PLAY && !m->leadoutSent && now - m->lastAlert >= ALERT_PERIOD_MS) {
        for (int i = 0; i < m->nObj; i++) if (m->obj[i].clip) queueAlert(m, &m->obj[i]);
        m->lastAlert = now;
    }
    Note *n = m->first;
    m->first = m->last = NULL;
    m->queued = 0;
    leave(env);

    jboolean any = n ? JNI_TRUE : JNI_FALSE;
    while (n) {
        Note *next = n->next;
        if (!(*env)->ExceptionCheck(env)) {
            jstring text = (*env)->NewStringUTF(env, n->text);
            (*env)->CallVoidMethod(env, listener, ntfDispatch, param, n->localID, n->contentID, text);
            (*env)->DeleteLocalRef(env, text);
        }
        free(n->text);
        free(n);
        n = next;
    }
    return any;
}

JNIEXPORT jlong JNICALL Java_jalmera_dxc_DXCManager_buildFromXML(JNIEnv *env, jobject self, jstring xml)
{
    if (!xml) { throwDXC(env, "Invalid DXC setup", "no document"); return 0; }
    const char *text = (*env)->GetStringUTFChars(env, xml, NULL);
    Manager *m = enter(env, self);
    if (!m) { (*env)->ReleaseStringUTFChars(env, xml, text); throwClosed(env, 1); return 0; }
    Parser *x = calloc(1, sizeof(Parser));
    int nObj = m->nObj, nFeed = m->nFeed, nSub = m->nSub;
    x->m = m;
    x->start = x->p = text;
    int r = skipMisc(x);
    if (!r && *x->p != '<') r = fail(x, "no dxcSetup document");
    if (!r) r = element(x);
    if (!r) r = skipMisc(x);
    if (!r && *x->p) r = fail(x, "text after the dxcSetup document");
    jlong graph = 0;
    if (r) {                                     /* all or nothing: drop what this document added */
        m->nObj = nObj; m->nFeed = nFeed; m->nSub = nSub;
        LOG_ERROR(m, "Invalid DXC setup: %s", x->err);
    } else {
        graph = ++m->graphs;
        LOG_INFO(m, "graph %lld built: %d objects, %d feeds, %d subscribers in the manager", (long long) graph, m->nObj, m->nFeed, m->nSub);
    }
    leave(env);
    (*env)->ReleaseStringUTFChars(env, xml, text);
    if (r) throwDXC(env, "Invalid DXC setup", x->err);
    free(x);
    return graph;
}

JNIEXPORT jstring JNICALL Java_jalmera_dxc_DXCManager_remotePost(JNIEnv *env, jobject self, jint request, jstring doc)
{
    const char *text = doc ? (*env)->GetStringUTFChars(env, doc, NULL) : NULL;
    char err[256] = "";
    Manager *m = enter(env, self);
    if (!m) {
        if (text) (*env)->ReleaseStringUTFChars(env, doc, text);
        throwClosed(env, 1);
        return NULL;
    }
    Object *o = NULL;
    for (int i = 0; i < m->nObj; i++) if (m->obj[i].objID == request) o = &m->obj[i];
    if (request >= 0xFF01 && request <= 0xFF03) {
        logLine(m, request == 0xFF02 ? 0x14 : request == 0xFF03 ? 0x16 : 0x18, request & 0xF, "%s", text ? text : "");
    } else if (!o) {
        snprintf(err, sizeof err, "remotePost: no object %d", request);
    } else if (!text) {
        transformDefaults(o);
        LOG_INFO(m, "object %d (%s/%s): rpc reset to defaults", o->objID, o->driverID, o->style);
    } else if (!applyRPC(m, o, text, err, sizeof err) && o->clip && ((m->pmod >> 24) & 0x0F) == 2) {
        queueAlert(m, o);
    }
    leave(env);
    if (text) (*env)->ReleaseStringUTFChars(env, doc, text);
    if (err[0]) { throwDXC(env, err, NULL); return NULL; }
    return (*env)->NewStringUTF(env, "{\"jsonrpc\":\"2.0\",\"result\":\"ok\"}");
}

/* play, pause, preload: need a graph; idle never throws except when closed. */
static void transport(JNIEnv *env, jobject self, int state)
{
    Manager *m = enter(env, self);
    if (!m) { throwClosed(env, state != T_IDLE); return; }
    int ok = (state == T_IDLE || m->graphs > 0);
    if (ok) setState(m, state);
    if (state == T_IDLE) { m->posMS = 0; m->leadoutSent = 0; }
    leave(env);
    if (!ok) throwDXC(env, "No graph built", T_NAMES[state]);
}

JNIEXPORT void JNICALL Java_jalmera_dxc_DXCManager_play(JNIEnv *env, jobject self, jstring id) { transport(env, self, T_PLAY); }
JNIEXPORT void JNICALL Java_jalmera_dxc_DXCManager_pause(JNIEnv *env, jobject self, jstring id) { transport(env, self, T_PAUSE); }
JNIEXPORT void JNICALL Java_jalmera_dxc_DXCManager_preload(JNIEnv *env, jobject self, jstring id) { transport(env, self, T_PRELOAD); }
JNIEXPORT void JNICALL Java_jalmera_dxc_DXCManager_idle(JNIEnv *env, jobject self, jstring id) { transport(env, self, T_IDLE); }

JNIEXPORT void JNICALL Java_jalmera_dxc_DXCManager_seek(JNIEnv *env, jobject self, jint ms, jstring id)
{
    Manager *m = enter(env, self);
    if (!m) { throwClosed(env, 1); return; }
    long d = duration(m);
    if (ms >= 0) {
        m->posMS = (d >= 0 && ms > d) ? d : ms;
        m->startedAt = nowMS();
        m->leadoutSent = (d >= 0 && m->posMS >= d && m->leadoutSent);
        LOG_INFO(m, "seek to %.3f s (%s)", m->posMS / 1000, T_NAMES[m->state]);
    }
    leave(env);
    if (ms < 0) throwDXC(env, "Invalid seek position", "negative milliseconds");
}
