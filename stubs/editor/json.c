/*
 * Plain stand-in for the txgj layered-editor engine: a minimal JSON reader and writer, enough for
 * the command objects the editor sends and the snapshot it reads back. Not the product's engine.
 */
#include "txgj_editor.h"

#include <ctype.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    const char *p;
    int err;
} P;

static void ws(P *p) {
    while (*p->p && isspace((unsigned char)*p->p)) p->p++;
}

static J *node(int type) {
    J *j = calloc(1, sizeof(J));
    j->type = type;
    return j;
}

static void put_utf8(Buf *b, unsigned cp) {
    char c[4];
    size_t n;
    if (cp < 0x80) { c[0] = (char)cp; n = 1; }
    else if (cp < 0x800) { c[0] = (char)(0xC0 | cp >> 6); c[1] = (char)(0x80 | (cp & 0x3F)); n = 2; }
    else if (cp < 0x10000) { c[0] = (char)(0xE0 | cp >> 12); c[1] = (char)(0x80 | (cp >> 6 & 0x3F)); c[2] = (char)(0x80 | (cp & 0x3F)); n = 3; }
    else { c[0] = (char)(0xF0 | cp >> 18); c[1] = (char)(0x80 | (cp >> 12 & 0x3F)); c[2] = (char)(0x80 | (cp >> 6 & 0x3F)); c[3] = (char)(0x80 | (cp & 0x3F)); n = 4; }
    buf_put(b, c, n);
}

static unsigned hex4(P *p) {
    unsigned v = 0;
    for (int i = 0; i < 4; i++) {
        char c = *p->p;
        if (!isxdigit((unsigned char)c)) { p->err = 1; return 0; }
        v = v * 16 + (unsigned)(isdigit((unsigned char)c) ? c - '0' : (tolower((unsigned char)c) - 'a' + 10));
        p->p++;
    }
    return v;
}

static char *parse_string(P *p) {
    Buf b = {0};
    p->p++; /* opening quote */
    while (*p->p && *p->p != '"') {
        char c = *p->p++;
        if (c != '\\') { buf_put(&b, &c, 1); continue; }
        c = *p->p++;
        switch (c) {
        case 'n': buf_put(&b, "\n", 1); break;
        case 't': buf_put(&b, "\t", 1); break;
        case 'r': buf_put(&b, "\r", 1); break;
        case 'b': buf_put(&b, "\b", 1); break;
        case 'f': buf_put(&b, "\f", 1); break;
        case 'u': {
            unsigned cp = hex4(p);
            if (cp >= 0xD800 && cp < 0xDC00 && p->p[0] == '\\' && p->p[1] == 'u') {
                p->p += 2;
                unsigned low = hex4(p);
                cp = 0x10000 + ((cp - 0xD800) << 10) + (low - 0xDC00);
            }
            put_utf8(&b, cp);
            break;
        }
        case 0: p->err = 1; break;
        default: buf_put(&b, &c, 1);
        }
    }
    if (*p->p != '"') p->err = 1; else p->p++;
    buf_put(&b, "", 1);
    return b.s;
}

static J *value(P *p, int depth) {
    ws(p);
    if (depth > 64) { p->err = 1; return NULL; }
    char c = *p->p;
    if (c == '{' || c == '[') {
        int obj = c == '{';
        J *j = node(obj ? J_OBJ : J_ARR);
        p->p++;
        ws(p);
        if (*p->p == (obj ? '}' : ']')) { p->p++; return j; }
        for (;;) {
            char *key = NULL;
            if (obj) {
                ws(p);
                if (*p->p != '"') { p->err = 1; return j; }
                key = parse_string(p);
                ws(p);
                if (*p->p != ':') { free(key); p->err = 1; return j; }
                p->p++;
            }
            J *item = value(p, depth + 1);
            j->items = realloc(j->items, sizeof(J *) * (size_t)(j->n + 1));
            j->keys = realloc(j->keys, sizeof(char *) * (size_t)(j->n + 1));
            j->items[j->n] = item;
            j->keys[j->n] = key;
            j->n++;
            if (p->err) return j;
            ws(p);
            if (*p->p == ',') { p->p++; continue; }
            if (*p->p == (obj ? '}' : ']')) { p->p++; return j; }
            p->err = 1;
            return j;
        }
    }
    if (c == '"') {
        J *j = node(J_STR);
        j->str = parse_string(p);
        return j;
    }
    if (!strncmp(p->p, "true", 4)) { p->p += 4; J *j = node(J_BOOL); j->num = 1; return j; }
    if (!strncmp(p->p, "false", 5)) { p->p += 5; return node(J_BOOL); }
    if (!strncmp(p->p, "null", 4)) { p->p += 4; return node(J_NULL); }
    char *end;
    double v = strtod(p->p, &end);
    if (end == p->p) { p->err = 1; return NULL; }
    p->p = end;
    J *j = node(J_NUM);
    j->num = v;
    return j;
}

J *j_parse(const char *text) {
    if (!text) return NULL;
    P p = {text, 0};
    J *j = value(&p, 0);
    ws(&p);
    if (p.err || *p.p) { j_free(j); return NULL; }
    return j;
}

void j_free(J *j) {
    if (!j) return;
    for (int i = 0; i < j->n; i++) {
        j_free(j->items[i]);
        if (j->keys) free(j->keys[i]);
    }
    free(j->items);
    free(j->keys);
    free(j->str);
    free(j);
}

J *j_get(const J *obj, const char *key) {
    if (!obj || obj->type != J_OBJ) return NULL;
    for (int i = 0; i < obj->n; i++)
        if (!strcmp(obj->keys[i], key)) return obj->items[i];
    return NULL;
}

double j_num(const J *obj, const char *key, double def) {
    J *v = j_get(obj, key);
    if (!v) return def;
    if (v->type == J_NUM || v->type == J_BOOL) return v->num;
    if (v->type == J_STR) return strtod(v->str, NULL);
    return def;
}

int j_bool(const J *obj, const char *key, int def) {
    J *v = j_get(obj, key);
    return v && (v->type == J_BOOL || v->type == J_NUM) ? v->num != 0 : def;
}

const char *j_str(const J *obj, const char *key) {
    J *v = j_get(obj, key);
    return v && v->type == J_STR ? v->str : NULL;
}

/* Layer ids travel as strings or numbers; 0 means none. */
int64_t j_id(const J *obj, const char *key) {
    J *v = j_get(obj, key);
    if (!v) return 0;
    if (v->type == J_NUM) return (int64_t)v->num;
    if (v->type == J_STR) return strtoll(v->str, NULL, 10);
    return 0;
}

void buf_put(Buf *b, const char *text, size_t n) {
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2 + 64;
        b->s = realloc(b->s, b->cap);
    }
    memcpy(b->s + b->len, text, n);
    b->len += n;
    b->s[b->len] = 0;
}

void buf_printf(Buf *b, const char *fmt, ...) {
    char small[256];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(small, sizeof small, fmt, ap);
    va_end(ap);
    if (n < (int)sizeof small) { buf_put(b, small, (size_t)n); return; }
    char *big = malloc((size_t)n + 1);
    va_start(ap, fmt);
    vsnprintf(big, (size_t)n + 1, fmt, ap);
    va_end(ap);
    buf_put(b, big, (size_t)n);
    free(big);
}

void buf_json_string(Buf *b, const char *text) {
    buf_put(b, "\"", 1);
    for (const unsigned char *c = (const unsigned char *)(text ? text : ""); *c; c++) {
        if (*c == '"' || *c == '\\') { buf_put(b, "\\", 1); buf_put(b, (const char *)c, 1); }
        else if (*c < 0x20) buf_printf(b, "\\u%04x", *c);
        else buf_put(b, (const char *)c, 1);
    }
    buf_put(b, "\"", 1);
}
