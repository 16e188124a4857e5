/*
 * Plain stand-in for the txgj layered-editor engine: a minimal PSD / PSB writer and reader.
 * Writes 8-bit RGB documents with one raw RGBA layer record per layer (blend mode, clipping,
 * Unicode names in 'luni', locks in 'lspf'), plus the merged image; reads those back, and plain
 * 8-bit RGB files with raw or RLE channels (group dividers are flattened away). Not the product's
 * engine.
 */
#include "txgj_editor.h"

#include <stdlib.h>
#include <string.h>

/* ---- writing ---- */

static void w8(Buf *b, unsigned v) { char c = (char)v; buf_put(b, &c, 1); }
static void w16(Buf *b, unsigned v) { w8(b, v >> 8 & 0xFF); w8(b, v & 0xFF); }
static void w32(Buf *b, uint32_t v) { w16(b, v >> 16); w16(b, v & 0xFFFF); }
static void w64(Buf *b, uint64_t v) { w32(b, (uint32_t)(v >> 32)); w32(b, (uint32_t)v); }
static void wlen(Buf *b, uint64_t v, int psb) { if (psb) w64(b, v); else w32(b, (uint32_t)v); }
static void patch32(Buf *b, size_t at, uint32_t v) {
    for (int i = 0; i < 4; i++) b->s[at + (size_t)i] = (char)(v >> (24 - 8 * i));
}
static void patchlen(Buf *b, size_t at, uint64_t v, int psb) {
    if (psb) { patch32(b, at, (uint32_t)(v >> 32)); patch32(b, at + 4, (uint32_t)v); }
    else patch32(b, at, (uint32_t)v);
}

/* UTF-8 to UTF-16 code units; returns the count written into out (room for 2 * strlen). */
static int utf16(const char *s, uint16_t *out) {
    const unsigned char *c = (const unsigned char *)s;
    int n = 0;
    while (*c) {
        unsigned cp;
        if (*c < 0x80) cp = *c++;
        else if ((*c & 0xE0) == 0xC0 && c[1]) { cp = (unsigned)(*c & 0x1F) << 6 | (c[1] & 0x3F); c += 2; }
        else if ((*c & 0xF0) == 0xE0 && c[1] && c[2]) { cp = (unsigned)(*c & 0x0F) << 12 | (unsigned)(c[1] & 0x3F) << 6 | (c[2] & 0x3F); c += 3; }
        else if ((*c & 0xF8) == 0xF0 && c[1] && c[2] && c[3]) { cp = (unsigned)(*c & 0x07) << 18 | (unsigned)(c[1] & 0x3F) << 12 | (unsigned)(c[2] & 0x3F) << 6 | (c[3] & 0x3F); c += 4; }
        else { cp = '?'; c++; }
        if (cp >= 0x10000) { cp -= 0x10000; out[n++] = (uint16_t)(0xD800 + (cp >> 10)); out[n++] = (uint16_t)(0xDC00 + (cp & 0x3FF)); }
        else out[n++] = (uint16_t)cp;
    }
    return n;
}

uint8_t *psd_write(const State *st, const uint8_t *merged, int psb, int64_t *size) {
    Buf b = {0};
    buf_put(&b, "8BPS", 4);
    w16(&b, psb ? 2 : 1);
    buf_put(&b, "\0\0\0\0\0\0", 6);
    w16(&b, 4);
    w32(&b, (uint32_t)st->h);
    w32(&b, (uint32_t)st->w);
    w16(&b, 8);
    w16(&b, 3);
    w32(&b, 0); /* colour mode data */
    w32(&b, 0); /* image resources */

    size_t mask_section = b.len;
    wlen(&b, 0, psb);
    size_t layer_info = b.len;
    wlen(&b, 0, psb);
    w16(&b, (unsigned)st->n);
    for (int i = 0; i < st->n; i++) {
        const Layer *l = &st->layers[i];
        int top = (int)(l->y < 0 ? l->y - 0.5 : l->y + 0.5), left = (int)(l->x < 0 ? l->x - 0.5 : l->x + 0.5);
        w32(&b, (uint32_t)top);
        w32(&b, (uint32_t)left);
        w32(&b, (uint32_t)(top + l->h));
        w32(&b, (uint32_t)(left + l->w));
        w16(&b, 4);
        static const int ids[4] = {-1, 0, 1, 2};
        for (int c = 0; c < 4; c++) {
            w16(&b, (unsigned)(ids[c] & 0xFFFF));
            wlen(&b, 2 + (uint64_t)l->w * (uint64_t)l->h, psb);
        }
        buf_put(&b, "8BIM", 4);
        buf_put(&b, BLEND_KEYS[l->blend], 4);
        w8(&b, (unsigned)(l->opacity * 255 + 0.5));
        w8(&b, l->clipping ? 1 : 0);
        w8(&b, l->visible ? 0 : 2);
        w8(&b, 0);
        size_t extra = b.len;
        w32(&b, 0);
        w32(&b, 0); /* layer mask data */
        w32(&b, 0); /* blending ranges */
        char ascii[32];
        int an = 0;
        for (const unsigned char *c = (const unsigned char *)l->name; *c && an < 31; c++)
            if (*c < 0x80) ascii[an++] = (char)*c;
        w8(&b, (unsigned)an);
        buf_put(&b, ascii, (size_t)an);
        for (int pad = (1 + an) % 4; pad && pad < 4; pad++) w8(&b, 0);
        uint16_t *units = malloc(sizeof(uint16_t) * (strlen(l->name) * 2 + 1));
        int un = utf16(l->name, units);
        uint32_t data = 4 + 2 * (uint32_t)un;
        uint32_t padded = (data + 3) / 4 * 4;
        buf_put(&b, "8BIMluni", 8);
        w32(&b, padded);
        w32(&b, (uint32_t)un);
        for (int u = 0; u < un; u++) w16(&b, units[u]);
        for (uint32_t pad = data; pad < padded; pad++) w8(&b, 0);
        free(units);
        buf_put(&b, "8BIMlspf", 8); /* protection flags: bit 31 locks all */
        w32(&b, 4);
        w32(&b, l->locked ? 0x80000000u : 0);
        patch32(&b, extra, (uint32_t)(b.len - extra - 4));
    }
    for (int i = 0; i < st->n; i++) {
        const Layer *l = &st->layers[i];
        static const int offsets[4] = {3, 0, 1, 2};
        size_t pixels = (size_t)l->w * (size_t)l->h;
        for (int c = 0; c < 4; c++) {
            w16(&b, 0);
            char *plane = malloc(pixels ? pixels : 1);
            for (size_t p = 0; p < pixels; p++) plane[p] = (char)l->px[p * 4 + (size_t)offsets[c]];
            buf_put(&b, plane, pixels);
            free(plane);
        }
    }
    if ((b.len - layer_info) % 2) w8(&b, 0);
    patchlen(&b, layer_info, b.len - layer_info - (psb ? 8 : 4), psb);
    w32(&b, 0); /* global layer mask info */
    patchlen(&b, mask_section, b.len - mask_section - (psb ? 8 : 4), psb);

    w16(&b, 0);
    size_t pixels = (size_t)st->w * (size_t)st->h;
    char *plane = malloc(pixels);
    for (int c = 0; c < 4; c++) {
        for (size_t p = 0; p < pixels; p++) plane[p] = (char)merged[p * 4 + (size_t)c];
        buf_put(&b, plane, pixels);
    }
    free(plane);
    *size = (int64_t)b.len;
    return (uint8_t *)b.s;
}

/* ---- reading ---- */

typedef struct {
    const uint8_t *p;
    int64_t n, pos;
    int err;
} R;

static const uint8_t *take(R *r, int64_t n) {
    if (n < 0 || r->pos + n > r->n) { r->err = 1; return NULL; }
    const uint8_t *at = r->p + r->pos;
    r->pos += n;
    return at;
}
static unsigned r8(R *r) { const uint8_t *p = take(r, 1); return p ? p[0] : 0; }
static unsigned r16(R *r) { const uint8_t *p = take(r, 2); return p ? (unsigned)p[0] << 8 | p[1] : 0; }
static uint32_t r32(R *r) { uint32_t hi = r16(r); return hi << 16 | r16(r); }
static uint64_t r64(R *r) { uint64_t hi = r32(r); return hi << 32 | r32(r); }
static uint64_t rlen(R *r, int psb) { return psb ? r64(r) : r32(r); }

/* Reads one channel plane of w*h bytes (raw or PackBits) into plane. */
static void read_plane(R *r, int compression, int psb, int w, int h, uint8_t *plane) {
    int64_t pixels = (int64_t)w * h;
    if (compression == 0) {
        const uint8_t *p = take(r, pixels);
        if (p && plane) memcpy(plane, p, (size_t)pixels);
        return;
    }
    if (compression != 1) { r->err = 1; return; }
    int64_t total = 0;
    for (int y = 0; y < h; y++) total += psb ? r32(r) : r16(r);
    const uint8_t *in = take(r, total);
    if (!in || !plane) return;
    int64_t i = 0, o = 0;
    while (i < total && o < pixels) {
        int c = (int8_t)in[i++];
        if (c >= 0) {
            for (int k = 0; k <= c && i < total && o < pixels; k++) plane[o++] = in[i++];
        } else if (c != -128) {
            uint8_t v = i < total ? in[i++] : 0;
            for (int k = 0; k <= -c && o < pixels; k++) plane[o++] = v;
        }
    }
}

static char *utf8_from_utf16(R *r, uint32_t count) {
    Buf b = {0};
    for (uint32_t i = 0; i < count && !r->err; i++) {
        unsigned cp = r16(r);
        if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < count) { cp = 0x10000 + ((cp - 0xD800) << 10) + (r16(r) - 0xDC00); i++; }
        if (cp == 0) break;
        char c[4];
        size_t n;
        if (cp < 0x80) { c[0] = (char)cp; n = 1; }
        else if (cp < 0x800) { c[0] = (char)(0xC0 | cp >> 6); c[1] = (char)(0x80 | (cp & 0x3F)); n = 2; }
        else if (cp < 0x10000) { c[0] = (char)(0xE0 | cp >> 12); c[1] = (char)(0x80 | (cp >> 6 & 0x3F)); c[2] = (char)(0x80 | (cp & 0x3F)); n = 3; }
        else { c[0] = (char)(0xF0 | cp >> 18); c[1] = (char)(0x80 | (cp >> 12 & 0x3F)); c[2] = (char)(0x80 | (cp >> 6 & 0x3F)); c[3] = (char)(0x80 | (cp & 0x3F)); n = 4; }
        buf_put(&b, c, n);
    }
    buf_put(&b, "", 1);
    return b.s;
}

typedef struct {
    int top, left, bottom, right, nch, skip, visible, locked, clipping, blend;
    int ids[16];
    uint64_t lens[16];
    double opacity;
    char *name;
} Rec;

int psd_read(const uint8_t *bytes, int64_t n, State *out) {
    R r = {bytes, n, 0, 0};
    memset(out, 0, sizeof *out);
    const uint8_t *sig = take(&r, 4);
    if (!sig || memcmp(sig, "8BPS", 4)) { set_error("不是 PSD / PSB 文件。"); return -1; }
    unsigned version = r16(&r);
    int psb = version == 2;
    take(&r, 6);
    unsigned channels = r16(&r);
    int h = (int)r32(&r), w = (int)r32(&r);
    unsigned depth = r16(&r), mode = r16(&r);
    if (r.err || (version != 1 && version != 2)) { set_error("PSD 文件头无效。"); return -1; }
    if (depth != 8 || mode != 3) { set_error("仅支持 8 位 RGB 的 PSD。"); return -1; }
    if (w <= 0 || h <= 0 || (int64_t)w * h > 64000000) { set_error("PSD 尺寸无效或过大。"); return -1; }
    take(&r, r32(&r));
    take(&r, r32(&r));
    out->w = w;
    out->h = h;
    uint64_t mask_len = rlen(&r, psb);
    int64_t mask_end = r.pos + (int64_t)mask_len;
    if (mask_len > 0 && !r.err) {
        uint64_t info_len = rlen(&r, psb);
        if (info_len > 0 && !r.err) {
            int count = (int16_t)r16(&r);
            if (count < 0) count = -count;
            Rec *recs = calloc((size_t)count + 1, sizeof(Rec));
            for (int i = 0; i < count && !r.err; i++) {
                Rec *c = &recs[i];
                c->top = (int32_t)r32(&r); c->left = (int32_t)r32(&r);
                c->bottom = (int32_t)r32(&r); c->right = (int32_t)r32(&r);
                c->nch = (int)r16(&r);
                if (c->nch > 16) { r.err = 1; break; }
                for (int k = 0; k < c->nch; k++) { c->ids[k] = (int16_t)r16(&r); c->lens[k] = rlen(&r, psb); }
                take(&r, 4);
                const uint8_t *key = take(&r, 4);
                for (int m = 0; key && m < BLEND_COUNT; m++)
                    if (!memcmp(key, BLEND_KEYS[m], 4)) c->blend = m;
                c->opacity = r8(&r) / 255.0;
                c->clipping = r8(&r) == 1;
                c->visible = !(r8(&r) & 2);
                r8(&r);
                uint32_t extra = r32(&r);
                int64_t extra_end = r.pos + extra;
                take(&r, r32(&r));
                take(&r, r32(&r));
                unsigned name_len = r8(&r);
                const uint8_t *name = take(&r, name_len);
                take(&r, (4 - (1 + name_len) % 4) % 4);
                c->name = calloc(name_len + 1, 1);
                if (name) memcpy(c->name, name, name_len);
                while (!r.err && r.pos + 12 <= extra_end) {
                    take(&r, 4);
                    const uint8_t *key = take(&r, 4);
                    if (!key) break;
                    int wide = psb && (!memcmp(key, "LMsk", 4) || !memcmp(key, "Lr16", 4) || !memcmp(key, "Lr32", 4) || !memcmp(key, "Layr", 4) || !memcmp(key, "Mt16", 4) || !memcmp(key, "Mt32", 4) || !memcmp(key, "Mtrn", 4) || !memcmp(key, "Alph", 4) || !memcmp(key, "FMsk", 4) || !memcmp(key, "lnk2", 4) || !memcmp(key, "FEid", 4) || !memcmp(key, "FXid", 4) || !memcmp(key, "PxSD", 4));
                    uint64_t len = wide ? r64(&r) : r32(&r);
                    int64_t data_end = r.pos + (int64_t)len;
                    if (!memcmp(key, "luni", 4)) {
                        uint32_t count16 = r32(&r);
                        free(c->name);
                        c->name = utf8_from_utf16(&r, count16);
                    } else if (!memcmp(key, "lspf", 4)) {
                        c->locked = (r32(&r) & 0x80000000u) != 0;
                    } else if (!memcmp(key, "lsct", 4)) {
                        uint32_t type = r32(&r);
                        if (type >= 1 && type <= 3) c->skip = 1;
                    }
                    r.pos = data_end;
                }
                r.pos = extra_end;
            }
            for (int i = 0; i < count && !r.err; i++) {
                Rec *c = &recs[i];
                int lw = c->right - c->left, lh = c->bottom - c->top;
                int keep = !c->skip && lw > 0 && lh > 0 && (int64_t)lw * lh <= 64000000;
                Layer *l = keep ? state_add_layer(out, out->n, c->name, lw, lh) : NULL;
                if (l) {
                    l->x = c->left;
                    l->y = c->top;
                    l->visible = c->visible;
                    l->opacity = c->opacity;
                    l->locked = c->locked;
                    l->clipping = c->clipping;
                    l->blend = c->blend == B_PASS ? B_NORMAL : c->blend;
                    for (int64_t p = 0; p < (int64_t)lw * lh; p++) l->px[p * 4 + 3] = 255;
                }
                uint8_t *plane = l ? malloc((size_t)lw * (size_t)lh) : NULL;
                for (int k = 0; k < c->nch && !r.err; k++) {
                    int64_t start = r.pos;
                    int compression = (int)r16(&r);
                    int slot = c->ids[k] == -1 ? 3 : (c->ids[k] >= 0 && c->ids[k] <= 2 ? c->ids[k] : -1);
                    if (l && slot >= 0 && c->lens[k] > 2) {
                        read_plane(&r, compression, psb, lw, lh, plane);
                        for (int64_t p = 0; p < (int64_t)lw * lh; p++) l->px[p * 4 + slot] = plane[p];
                    }
                    r.pos = start + (int64_t)c->lens[k];
                }
                free(plane);
            }
            for (int i = 0; i < count; i++) free(recs[i].name);
            free(recs);
        }
    }
    if (r.err || r.pos > n) { state_free(out); set_error("PSD 图层数据损坏。"); return -1; }
    if (out->n == 0) {
        /* No layers: the merged image becomes the only layer. */
        r.pos = mask_end;
        int compression = (int)r16(&r);
        Layer *l = state_add_layer(out, 0, "背景", w, h);
        uint8_t *plane = malloc((size_t)w * (size_t)h);
        int64_t pixels = (int64_t)w * h;
        for (int64_t p = 0; p < pixels; p++) l->px[p * 4 + 3] = 255;
        if (compression == 1) {
            /* RLE: all row counts for every channel come first. */
            int64_t counts_at = r.pos;
            int64_t total = 0;
            for (unsigned c = 0; c < channels * (unsigned)h; c++) total += psb ? r32(&r) : r16(&r);
            (void)total;
            int64_t data_at = r.pos;
            for (unsigned c = 0; c < channels && c < 4 && !r.err; c++) {
                R row = {bytes, n, counts_at + (int64_t)c * h * (psb ? 4 : 2), 0};
                int64_t len = 0;
                for (int y = 0; y < h; y++) len += psb ? r32(&row) : r16(&row);
                Buf fake = {0};
                /* Rebuild a single-channel stream: counts then data. */
                for (int y = 0; y < h; y++) {
                    R cnt = {bytes, n, counts_at + ((int64_t)c * h + y) * (psb ? 4 : 2), 0};
                    uint32_t v = psb ? r32(&cnt) : r16(&cnt);
                    if (psb) { w32(&fake, v); } else { w16(&fake, v); }
                }
                if (data_at + len > n) { free(fake.s); r.err = 1; break; }
                buf_put(&fake, (const char *)bytes + data_at, (size_t)len);
                R one = {(const uint8_t *)fake.s, (int64_t)fake.len, 0, 0};
                read_plane(&one, 1, psb, w, h, plane);
                for (int64_t p = 0; p < pixels; p++) l->px[p * 4 + c] = plane[p];
                free(fake.s);
                data_at += len;
            }
        } else {
            for (unsigned c = 0; c < channels && c < 4 && !r.err; c++) {
                read_plane(&r, compression, psb, w, h, plane);
                for (int64_t p = 0; p < pixels; p++) l->px[p * 4 + c] = plane[p];
            }
        }
        free(plane);
        if (r.err) { state_free(out); set_error("PSD 图像数据损坏。"); return -1; }
        if (channels < 3) {
            for (int64_t p = 0; p < pixels; p++) l->px[p * 4 + 1] = l->px[p * 4 + 2] = l->px[p * 4];
        }
    }
    out->active = out->n ? out->layers[out->n - 1].id : 0;
    return 0;
}
