/*
 * Plain stand-in for the Mac App Store bridge (libtxgj-store.dylib), not the App Store and not
 * Apple's sign-in service. It implements only what MacAppStoreBridge calls: txgj_store_begin,
 * txgj_store_result, txgj_store_abandon, txgj_store_free and txgj_store_home. Each operation is
 * answered at once and kept until the program reads or abandons it. Answers:
 *   products       each id ending in "_<price>" (the stand-in server names its products so) gets the
 *                  display price "¥<price>"; other ids are unknown to it and left out, as StoreKit does
 *   purchase       never pays: status "pending" with a message
 *   pending/restore no transactions
 *   finish, restore-scopes, retain-scopes  succeed (no sandbox here, nothing to keep)
 *   apple-login    an unsigned identity token (JWT form) for the stand-in Apple account of the
 *                  machine's user: iss https://appleid.apple.com, sub "stand-in.<user name>"
 * txgj_store_home gives $HOME (the home of the user's account otherwise).
 * Strings it returns are malloc'd and released with txgj_store_free.
 */
#include <ctype.h>
#include <pthread.h>
#include <pwd.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

typedef struct {
    char *s;
    size_t n, cap;
} Buf;

static void put(Buf *b, const char *text, size_t n) {
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    memcpy(b->s + b->n, text, n);
    b->n += n;
    b->s[b->n] = 0;
}

static void puts_(Buf *b, const char *text) { put(b, text, strlen(text)); }

static void put_json_string(Buf *b, const char *text) {
    puts_(b, "\"");
    for (const unsigned char *c = (const unsigned char *)text; *c; c++) {
        char esc[8];
        if (*c == '"' || *c == '\\') {
            esc[0] = '\\';
            esc[1] = (char)*c;
            put(b, esc, 2);
        } else if (*c < 0x20) {
            snprintf(esc, sizeof esc, "\\u%04x", *c);
            puts_(b, esc);
        } else {
            put(b, (const char *)c, 1);
        }
    }
    puts_(b, "\"");
}

/* Reads the JSON string at *p into a new malloc'd string; NULL when *p is not a string. */
static char *read_string(const char **p) {
    const char *c = *p;
    if (*c != '"') return NULL;
    Buf b = {0};
    put(&b, "", 0);
    for (c++; *c && *c != '"'; c++) {
        if (*c != '\\') {
            put(&b, c, 1);
            continue;
        }
        c++;
        char ch = *c;
        if (ch == 'u') {
            unsigned cp = 0;
            for (int i = 1; i <= 4 && isxdigit((unsigned char)c[i]); i++)
                cp = cp * 16 + (unsigned)(isdigit((unsigned char)c[i]) ? c[i] - '0' : (tolower((unsigned char)c[i]) - 'a' + 10));
            c += 4;
            char u[3];
            if (cp < 0x80) {
                u[0] = (char)cp;
                put(&b, u, 1);
            } else if (cp < 0x800) {
                u[0] = (char)(0xC0 | (cp >> 6));
                u[1] = (char)(0x80 | (cp & 0x3F));
                put(&b, u, 2);
            } else {
                u[0] = (char)(0xE0 | (cp >> 12));
                u[1] = (char)(0x80 | ((cp >> 6) & 0x3F));
                u[2] = (char)(0x80 | (cp & 0x3F));
                put(&b, u, 3);
            }
            continue;
        }
        ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch;
        if (!ch) break;
        put(&b, &ch, 1);
    }
    *p = *c ? c + 1 : c;
    return b.s;
}

static void skip_ws(const char **p) {
    while (**p && isspace((unsigned char)**p)) (*p)++;
}

/* Points past "key": in the request, or NULL. */
static const char *find_value(const char *json, const char *key) {
    size_t n = strlen(key);
    for (const char *c = json; (c = strchr(c, '"')) != NULL; c++) {
        if (c > json && c[-1] == '\\') continue;
        if (strncmp(c + 1, key, n) != 0 || c[n + 1] != '"') continue;
        const char *v = c + n + 2;
        skip_ws(&v);
        if (*v != ':') continue;
        v++;
        skip_ws(&v);
        return v;
    }
    return NULL;
}

static char *string_value(const char *json, const char *key) {
    const char *v = find_value(json, key);
    return v ? read_string(&v) : NULL;
}

static void status_ok(Buf *out) { puts_(out, "{\"status\":\"ok\"}"); }

static void products(const char *request, Buf *out) {
    puts_(out, "{\"status\":\"ok\",\"products\":[");
    const char *v = find_value(request, "productIds");
    int first = 1;
    if (v && *v == '[') {
        v++;
        for (;;) {
            skip_ws(&v);
            char *id = read_string(&v);
            if (!id) break;
            const char *price = strrchr(id, '_');
            int valid = price && price[1];
            for (const char *c = price ? price + 1 : ""; *c && valid; c++) valid = isdigit((unsigned char)*c) || *c == '.';
            if (valid) {
                Buf display = {0};
                puts_(&display, "¥");
                puts_(&display, price + 1);
                puts_(out, first ? "{\"id\":" : ",{\"id\":");
                put_json_string(out, id);
                puts_(out, ",\"displayPrice\":");
                put_json_string(out, display.s);
                puts_(out, "}");
                free(display.s);
                first = 0;
            }
            free(id);
            skip_ws(&v);
            if (*v != ',') break;
            v++;
        }
    }
    puts_(out, "]}");
}

static void base64url(Buf *out, const char *data) {
    static const char alphabet[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    const unsigned char *s = (const unsigned char *)data;
    size_t n = strlen(data);
    for (size_t i = 0; i < n; i += 3) {
        unsigned v = (unsigned)s[i] << 16 | (i + 1 < n ? (unsigned)s[i + 1] << 8 : 0) | (i + 2 < n ? s[i + 2] : 0);
        char q[4] = {alphabet[v >> 18 & 63], alphabet[v >> 12 & 63], alphabet[v >> 6 & 63], alphabet[v & 63]};
        put(out, q, i + 2 < n ? 4 : i + 1 < n ? 3 : 2);
    }
}

static const char *user_name(void) {
    struct passwd *pw = getpwuid(getuid());
    return pw && pw->pw_name ? pw->pw_name : "user";
}

static void apple_login(Buf *out) {
    Buf claims = {0};
    char times[64];
    long now = (long)time(NULL);
    puts_(&claims, "{\"iss\":\"https://appleid.apple.com\",\"aud\":\"com.ixlatia.txgj\",\"sub\":");
    Buf sub = {0};
    puts_(&sub, "stand-in.");
    puts_(&sub, user_name());
    put_json_string(&claims, sub.s);
    snprintf(times, sizeof times, ",\"iat\":%ld,\"exp\":%ld}", now, now + 600);
    puts_(&claims, times);
    puts_(out, "{\"status\":\"ok\",\"identityToken\":\"");
    base64url(out, "{\"alg\":\"none\",\"typ\":\"JWT\"}");
    puts_(out, ".");
    base64url(out, claims.s);
    puts_(out, ".\"}");
    free(claims.s);
    free(sub.s);
}

static char *answer(const char *request) {
    Buf out = {0};
    char *action = string_value(request, "action");
    const char *a = action ? action : "";
    if (strcmp(a, "products") == 0) {
        products(request, &out);
    } else if (strcmp(a, "purchase") == 0) {
        puts_(&out, "{\"status\":\"pending\",\"message\":\"购买待确认：替身商店不会完成付款。\"}");
    } else if (strcmp(a, "pending") == 0 || strcmp(a, "restore") == 0) {
        puts_(&out, "{\"status\":\"ok\",\"transactions\":[]}");
    } else if (strcmp(a, "finish") == 0 || strcmp(a, "restore-scopes") == 0 || strcmp(a, "retain-scopes") == 0) {
        status_ok(&out);
    } else if (strcmp(a, "apple-login") == 0) {
        apple_login(&out);
    } else {
        puts_(&out, "{\"status\":\"error\",\"message\":\"不支持的商店操作\"}");
    }
    free(action);
    return out.s;
}

typedef struct Operation {
    char id[32];
    char *result;
    struct Operation *next;
} Operation;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Operation *operations;
static unsigned long next_id = 1;

/* Unlinks and returns the operation with this id, or NULL. Call with the lock held. */
static Operation *take(const char *id) {
    for (Operation **link = &operations; *link; link = &(*link)->next) {
        if (strcmp((*link)->id, id) == 0) {
            Operation *found = *link;
            *link = found->next;
            return found;
        }
    }
    return NULL;
}

char *txgj_store_begin(const char *request) {
    Operation *op = calloc(1, sizeof(Operation));
    op->result = answer(request ? request : "");
    pthread_mutex_lock(&lock);
    snprintf(op->id, sizeof op->id, "op-%lu", next_id++);
    char *id = strdup(op->id);
    op->next = operations;
    operations = op;
    pthread_mutex_unlock(&lock);
    return id;
}

char *txgj_store_result(const char *operation) {
    pthread_mutex_lock(&lock);
    Operation *op = take(operation);
    pthread_mutex_unlock(&lock);
    if (!op) return strdup("{\"status\":\"error\",\"message\":\"商店操作不存在\"}");
    char *result = op->result;
    free(op);
    return result;
}

void txgj_store_abandon(const char *operation) {
    pthread_mutex_lock(&lock);
    Operation *op = take(operation);
    pthread_mutex_unlock(&lock);
    if (op) free(op->result);
    free(op);
}

void txgj_store_free(void *pointer) { free(pointer); }

char *txgj_store_home(void) {
    const char *home = getenv("HOME");
    if (!home || !*home) {
        struct passwd *pw = getpwuid(getuid());
        home = pw ? pw->pw_dir : NULL;
    }
    return home ? strdup(home) : NULL;
}
