/*
 * Plain stand-in for the txgj layered-editor engine (libtxgj_editor). The real engine is a
 * renderer; this stand-in implements the txgj_editor_* ABI plainly: documents of pixel, text,
 * smart-object and group layers kept in memory, the layer, group, mask, selection, canvas, paint,
 * retouch, adjustment, filter and pending-edit commands listed in its capabilities, undo / redo, a
 * composite of the visible layers (opacity, offset, a few blend modes, masks, clipping, groups)
 * and a minimal PSD / PSB. Buffers it returns are malloc'd and released with
 * txgj_editor_free; last_error is per thread and owned by the library. Not the product's engine.
 */
#include "txgj_editor.h"

#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ABI_VERSION 1
#define MAX_UNDO 32
#define MAX_SIDE 30000
#define MAX_PIXELS 64000000LL

typedef struct {
    State st;
    int64_t revision, saved_revision;
    int forced_dirty;
    State *undo[MAX_UNDO];
    int nundo;
    State *redo[MAX_UNDO];
    int nredo;
    int pending;
    int64_t ptoken, player, pbase_rev;
    int pbase_dirty;
    char pkind[16];
    State pbase;
} Doc;

static const char *CAPABILITIES[] = {
    "select_layer", "add_layer", "delete_layer", "duplicate_layer", "rename_layer", "set_visible",
    "set_opacity", "move_layer", "reorder_layer", "set_locked", "set_selection", "clear_selection",
    "crop", "resize", "rotate", "fill", "stroke", "shape", "transform_layer", "set_text",
    "place_image", "add_image", "undo", "redo", "batch", "begin_edit", "commit_edit", "cancel_edit",
    "set_ellipse_selection", "set_lasso_selection", "wand", "invert_selection", "clone", "heal",
    "flip_layer", "scale_layer", "merge_down", "clear_pixels", "rasterize_layer", "add_group",
    "move_to_group", "ungroup_layer", "convert_smart_object", "replace_smart_object",
    "set_blend_mode", "set_clipping", "add_mask", "remove_mask", "invert_mask", "paint_mask",
    "set_mask_enabled", "adjust", "filter",
};

const char *const BLEND_NAMES[BLEND_COUNT] = {
    "normal", "passThrough", "multiply", "screen", "overlay", "darken", "lighten", "difference",
};
/* The PSD blend-mode keys of the same modes. */
const char *const BLEND_KEYS[BLEND_COUNT] = {"norm", "pass", "mul ", "scrn", "over", "dark", "lite", "diff"};

static __thread char g_error[512];
static int64_t g_next_id = 1;
static int64_t g_next_token = 1;

void set_error(const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(g_error, sizeof g_error, fmt, ap);
    va_end(ap);
}

int64_t new_layer_id(void) { return __atomic_fetch_add(&g_next_id, 1, __ATOMIC_SEQ_CST); }

static char *dup_str(const char *s) { return s ? strdup(s) : NULL; }

/* ---- state ---- */

Layer *state_add_layer(State *st, int index, const char *name, int w, int h) {
    st->layers = realloc(st->layers, sizeof(Layer) * (size_t)(st->n + 1));
    if (index < 0 || index > st->n) index = st->n;
    memmove(&st->layers[index + 1], &st->layers[index], sizeof(Layer) * (size_t)(st->n - index));
    st->n++;
    Layer *l = &st->layers[index];
    memset(l, 0, sizeof *l);
    l->id = new_layer_id();
    l->name = strdup(name && *name ? name : "图层");
    l->visible = 1;
    l->opacity = 1;
    l->mask_enabled = 1;
    l->w = w;
    l->h = h;
    l->px = calloc((size_t)w * (size_t)h, 4);
    return l;
}

static uint8_t *dup_bytes(const uint8_t *p, size_t n) {
    if (!p) return NULL;
    uint8_t *out = malloc(n ? n : 1);
    memcpy(out, p, n);
    return out;
}

static void layer_free(Layer *l) {
    free(l->name);
    free(l->px);
    free(l->mask);
    free(l->src);
    free(l->text);
    free(l->font_family);
    free(l->text_color);
}

static void layer_copy(Layer *dst, const Layer *src) {
    size_t n = (size_t)src->w * (size_t)src->h;
    *dst = *src;
    dst->name = dup_str(src->name);
    dst->px = dup_bytes(src->px, n * 4);
    dst->mask = dup_bytes(src->mask, n);
    dst->src = dup_bytes(src->src, (size_t)src->src_w * (size_t)src->src_h * 4);
    dst->text = dup_str(src->text);
    dst->font_family = dup_str(src->font_family);
    dst->text_color = dup_str(src->text_color);
}

void state_free(State *st) {
    for (int i = 0; i < st->n; i++) layer_free(&st->layers[i]);
    free(st->layers);
    free(st->sel);
    memset(st, 0, sizeof *st);
}

static void state_copy(State *dst, const State *src) {
    *dst = *src;
    dst->layers = malloc(sizeof(Layer) * (size_t)(src->n ? src->n : 1));
    for (int i = 0; i < src->n; i++) layer_copy(&dst->layers[i], &src->layers[i]);
    dst->sel = dup_bytes(src->sel, (size_t)src->w * (size_t)src->h);
}

static State *state_clone(const State *src) {
    State *s = malloc(sizeof(State));
    state_copy(s, src);
    return s;
}

static void sel_clear(State *st) {
    free(st->sel);
    st->sel = NULL;
    st->has_sel = 0;
}

int find_layer(const State *st, int64_t id) {
    for (int i = 0; i < st->n; i++)
        if (st->layers[i].id == id) return i;
    return -1;
}

/* Whether the layer id lies (at any depth) inside the group ancestor. */
static int is_inside(const State *st, int64_t id, int64_t ancestor) {
    int guard = st->n;
    for (int i = find_layer(st, id); i >= 0 && guard-- > 0; i = find_layer(st, st->layers[i].parent))
        if (st->layers[i].parent == ancestor) return 1;
    return 0;
}

/* First index of the block a layer heads: a group's descendants lie just below it. */
static int block_start(const State *st, int i) {
    int j = i;
    while (j > 0 && is_inside(st, st->layers[j - 1].id, st->layers[i].id)) j--;
    return j;
}

/* Moves the n layers at from so that they start at to, an index counted without them. */
static void move_block(State *st, int from, int n, int to) {
    Layer *tmp = malloc(sizeof(Layer) * (size_t)n);
    memcpy(tmp, &st->layers[from], sizeof(Layer) * (size_t)n);
    memmove(&st->layers[from], &st->layers[from + n], sizeof(Layer) * (size_t)(st->n - from - n));
    memmove(&st->layers[to + n], &st->layers[to], sizeof(Layer) * (size_t)(st->n - n - to));
    memcpy(&st->layers[to], tmp, sizeof(Layer) * (size_t)n);
    free(tmp);
}

/* An index before the block at from (n layers) is taken out. */
static int without(int index, int from, int n) { return index >= from + n ? index - n : index; }

static int chain_locked(const State *st, int i) {
    for (int guard = st->n; i >= 0 && guard-- > 0; i = find_layer(st, st->layers[i].parent))
        if (st->layers[i].locked) return 1;
    return 0;
}

static Layer *target_layer(State *st, const J *cmd, int editing) {
    int64_t id = j_id(cmd, "layerId");
    int i = find_layer(st, id ? id : st->active);
    if (i < 0) { set_error("图层不存在。"); return NULL; }
    if (editing && chain_locked(st, i)) { set_error("图层或其父组已锁定，请先解锁。"); return NULL; }
    return &st->layers[i];
}

/* Text and smart objects become plain pixel layers. */
static void rasterize(Layer *l) {
    if (l->kind == K_GROUP) return;
    l->kind = K_PIXEL;
    free(l->src); free(l->text); free(l->font_family); free(l->text_color);
    l->src = NULL; l->text = l->font_family = l->text_color = NULL;
}

/* The layer whose pixels a command edits; text and smart objects are rasterized first. */
static Layer *pixel_layer(State *st, const J *cmd) {
    Layer *l = target_layer(st, cmd, 1);
    if (!l) return NULL;
    if (l->kind == K_GROUP) { set_error("图层组没有像素，请选择组内的图层。"); return NULL; }
    rasterize(l);
    return l;
}

/* A new layer just above the active one, in the active layer's group. */
static Layer *add_above_active(State *st, const char *name, int w, int h) {
    int at = find_layer(st, st->active);
    int64_t parent = at < 0 ? 0 : st->layers[at].parent;
    Layer *l = state_add_layer(st, at < 0 ? st->n : at + 1, name, w, h);
    l->parent = parent;
    return l;
}

static int valid_size(int64_t w, int64_t h) {
    if (w <= 0 || h <= 0 || w > MAX_SIDE || h > MAX_SIDE || w * h > MAX_PIXELS) {
        set_error("尺寸须在 1～30000 像素之间，且总像素不超过 6400 万。");
        return 0;
    }
    return 1;
}

/* Nearest-neighbour scaling of a plane of bpp bytes a pixel; NULL stays NULL. */
uint8_t *scale_plane(const uint8_t *src, int sw, int sh, int dw, int dh, int bpp) {
    if (!src) return NULL;
    uint8_t *out = malloc((size_t)dw * (size_t)dh * (size_t)bpp);
    for (int y = 0; y < dh; y++) {
        int sy = (int)((y + 0.5) * sh / dh);
        if (sy >= sh) sy = sh - 1;
        for (int x = 0; x < dw; x++) {
            int sx = (int)((x + 0.5) * sw / dw);
            if (sx >= sw) sx = sw - 1;
            memcpy(out + ((size_t)y * dw + x) * bpp, src + ((size_t)sy * sw + sx) * bpp, (size_t)bpp);
        }
    }
    return out;
}

static uint8_t *scale_pixels(const uint8_t *src, int sw, int sh, int dw, int dh) { return scale_plane(src, sw, sh, dw, dh, 4); }

/* One clockwise quarter turn of a plane: point (x, y) goes to (h - 1 - y, x). */
static uint8_t *turn_plane(uint8_t *src, int w, int h, int bpp) {
    if (!src) return NULL;
    uint8_t *out = malloc((size_t)w * (size_t)h * (size_t)bpp);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
            memcpy(out + ((size_t)x * h + (h - 1 - y)) * bpp, src + ((size_t)y * w + x) * bpp, (size_t)bpp);
    free(src);
    return out;
}

static void flip_plane(uint8_t *p, int w, int h, int bpp, int horizontal) {
    if (!p) return;
    uint8_t t[4];
    for (int y = 0; y < (horizontal ? h : h / 2); y++) {
        for (int x = 0; x < (horizontal ? w / 2 : w); x++) {
            uint8_t *a = p + ((size_t)y * w + x) * bpp;
            uint8_t *b = horizontal ? p + ((size_t)y * w + (w - 1 - x)) * bpp : p + ((size_t)(h - 1 - y) * w + x) * bpp;
            memcpy(t, a, (size_t)bpp); memcpy(a, b, (size_t)bpp); memcpy(b, t, (size_t)bpp);
        }
    }
}

/* Resizes a layer's pixels and mask; a smart object is drawn again from its source. */
static void resize_layer(Layer *l, int w, int h) {
    uint8_t *px = l->src ? scale_pixels(l->src, l->src_w, l->src_h, w, h) : scale_pixels(l->px, l->w, l->h, w, h);
    uint8_t *mask = scale_plane(l->mask, l->w, l->h, w, h, 1);
    free(l->px);
    free(l->mask);
    l->px = px;
    l->mask = mask;
    l->w = w;
    l->h = h;
}

static void fit_dimension(int w, int h, int max_dim, int *ow, int *oh) {
    *ow = w;
    *oh = h;
    if (max_dim > 0 && (w > max_dim || h > max_dim)) {
        double scale = (double)max_dim / (w > h ? w : h);
        *ow = (int)(w * scale + 0.5);
        *oh = (int)(h * scale + 0.5);
        if (*ow < 1) *ow = 1;
        if (*oh < 1) *oh = 1;
    }
}

/* ---- composite ---- */

static int round_pos(double v) { return (int)floor(v + 0.5); }

static float mask_at(const Layer *l, int lx, int ly) {
    if (!l->mask || !l->mask_enabled) return 1;
    if (lx < 0 || ly < 0 || lx >= l->w || ly >= l->h) return 0;
    return l->mask[(size_t)ly * l->w + lx] / 255.0f;
}

/* A layer's alpha with its mask at a document point: what a clipped layer above shows through. */
static float layer_alpha(const Layer *l, int dx, int dy) {
    int lx = dx - round_pos(l->x), ly = dy - round_pos(l->y);
    if (!l->px || lx < 0 || ly < 0 || lx >= l->w || ly >= l->h) return 0;
    return l->px[((size_t)ly * l->w + lx) * 4 + 3] / 255.0f * mask_at(l, lx, ly);
}

static float blend_channel(int mode, float b, float s) {
    switch (mode) {
    case B_MULTIPLY: return b * s;
    case B_SCREEN: return b + s - b * s;
    case B_OVERLAY: return b <= 0.5f ? 2 * b * s : 1 - 2 * (1 - b) * (1 - s);
    case B_DARKEN: return fminf(b, s);
    case B_LIGHTEN: return fmaxf(b, s);
    case B_DIFFERENCE: return fabsf(b - s);
    default: return s;
    }
}

/* Blends a straight colour s of alpha a over a premultiplied pixel d. */
static void blend_into(float *d, const float s[3], float a, int mode) {
    float ab = d[3];
    for (int c = 0; c < 3; c++) {
        float cb = ab > 0 ? d[c] / ab : 0;
        d[c] = a * (1 - ab) * s[c] + a * ab * blend_channel(mode, cb, s[c]) + (1 - a) * d[c];
    }
    d[3] = a + ab * (1 - a);
}

/* Draws the children of parent, bottom first, into acc (premultiplied, canvas-sized). A group is
 * drawn into a buffer of its own first (unless it plainly passes through); a clipping layer shows
 * only where the nearest unclipped layer below it has alpha. */
static void draw_children(const State *st, int64_t parent, float *acc) {
    size_t pixels = (size_t)st->w * (size_t)st->h;
    const Layer *base = NULL;
    float *base_buf = NULL;
    for (int i = 0; i < st->n; i++) {
        const Layer *l = &st->layers[i];
        if (l->parent != parent) continue;
        if (!l->clipping) { free(base_buf); base_buf = NULL; base = l; }
        if (!l->visible || l->opacity <= 0 || (l->clipping && (!base || !base->visible))) continue;
        if (l->kind == K_GROUP && l->blend == B_PASS && l->opacity >= 1 && !(l->mask && l->mask_enabled) && !l->clipping) {
            /* Pass-through: the children blend straight onto what lies below the group. */
            draw_children(st, l->id, acc);
            continue;
        }
        int ox = round_pos(l->x), oy = round_pos(l->y);
        float *buf = NULL;
        if (l->kind == K_GROUP) {
            buf = calloc(pixels * 4, sizeof(float));
            draw_children(st, l->id, buf);
        }
        int x0 = buf || ox < 0 ? 0 : ox, y0 = buf || oy < 0 ? 0 : oy;
        int x1 = buf || ox + l->w > st->w ? st->w : ox + l->w, y1 = buf || oy + l->h > st->h ? st->h : oy + l->h;
        for (int dy = y0; dy < y1; dy++) {
            for (int dx = x0; dx < x1; dx++) {
                size_t p = (size_t)dy * st->w + dx;
                float s[3], a;
                if (buf) {
                    a = buf[p * 4 + 3];
                    if (a <= 0) continue;
                    for (int c = 0; c < 3; c++) s[c] = buf[p * 4 + c] / a;
                } else {
                    const uint8_t *q = l->px + ((size_t)(dy - oy) * l->w + (dx - ox)) * 4;
                    a = q[3] / 255.0f;
                    for (int c = 0; c < 3; c++) s[c] = q[c] / 255.0f;
                }
                a *= (float)l->opacity * mask_at(l, dx - ox, dy - oy);
                if (l->clipping) a *= base_buf ? base_buf[p * 4 + 3] : layer_alpha(base, dx, dy);
                if (a > 0) blend_into(acc + p * 4, s, a, l->blend);
            }
        }
        if (buf && !l->clipping) base_buf = buf;
        else free(buf);
    }
    free(base_buf);
}

static uint8_t *unpremultiply(float *acc, size_t pixels) {
    uint8_t *out = malloc(pixels ? pixels * 4 : 4);
    for (size_t p = 0; p < pixels; p++) {
        float a = acc[p * 4 + 3];
        for (int c = 0; c < 3; c++) out[p * 4 + c] = a > 0 ? (uint8_t)fminf(255, acc[p * 4 + c] / a * 255 + 0.5f) : 0;
        out[p * 4 + 3] = (uint8_t)(a * 255 + 0.5f);
    }
    free(acc);
    return out;
}

/* The canvas-sized composite of one group's children (parent 0: the whole document). */
uint8_t *composite_subtree(const State *st, int64_t parent) {
    size_t pixels = (size_t)st->w * (size_t)st->h;
    float *acc = calloc(pixels * 4 + 4, sizeof(float));
    draw_children(st, parent, acc);
    return unpremultiply(acc, pixels);
}

uint8_t *composite(const State *st) { return composite_subtree(st, 0); }

/* ---- painting ---- */

static int parse_color(const char *text, uint8_t rgba[4]) {
    if (!text || *text != '#') { set_error("颜色必须是 #RRGGBB 或 #RRGGBBAA。"); return 0; }
    size_t n = strlen(text + 1);
    unsigned v[4] = {0, 0, 0, 255};
    if ((n != 6 && n != 8) || sscanf(text + 1, "%2x%2x%2x", &v[0], &v[1], &v[2]) != 3 || (n == 8 && sscanf(text + 7, "%2x", &v[3]) != 1)) {
        set_error("颜色必须是 #RRGGBB 或 #RRGGBBAA。");
        return 0;
    }
    for (int i = 0; i < 4; i++) rgba[i] = (uint8_t)v[i];
    return 1;
}

/* Applies a coverage mask (layer-sized, 0..1) in a colour, or erases by it, inside the selection. */
static void apply_mask(const State *st, Layer *l, const float *mask, const uint8_t rgba[4], double opacity, int erase) {
    int ox = (int)floor(l->x + 0.5), oy = (int)floor(l->y + 0.5);
    for (int y = 0; y < l->h; y++) {
        for (int x = 0; x < l->w; x++) {
            float m = mask[(size_t)y * l->w + x] * sel_at(st, ox + x, oy + y);
            if (m <= 0) continue;
            uint8_t *d = l->px + ((size_t)y * l->w + x) * 4;
            float a = m * (float)opacity * (erase ? 1.0f : rgba[3] / 255.0f);
            if (erase) { d[3] = (uint8_t)(d[3] * (1 - a) + 0.5f); continue; }
            float da = d[3] / 255.0f;
            float oa = a + da * (1 - a);
            for (int c = 0; c < 3; c++)
                d[c] = oa > 0 ? (uint8_t)((rgba[c] * a + d[c] * da * (1 - a)) / oa + 0.5f) : 0;
            d[3] = (uint8_t)(oa * 255 + 0.5f);
        }
    }
}

/* Paints a layer mask with the colour's grey level (white with the eraser) by the coverage. */
static void paint_mask(const State *st, Layer *l, const float *cover, const uint8_t rgba[4], double opacity, int erase) {
    int ox = (int)floor(l->x + 0.5), oy = (int)floor(l->y + 0.5);
    float v = erase ? 255 : 0.299f * rgba[0] + 0.587f * rgba[1] + 0.114f * rgba[2];
    for (int y = 0; y < l->h; y++) {
        for (int x = 0; x < l->w; x++) {
            size_t p = (size_t)y * l->w + x;
            float a = cover[p] * (float)opacity * (erase ? 1.0f : rgba[3] / 255.0f) * sel_at(st, ox + x, oy + y);
            if (a > 0) l->mask[p] = (uint8_t)(l->mask[p] * (1 - a) + v * a + 0.5f);
        }
    }
}

static void dab(const Layer *l, float *mask, double cx, double cy, double radius, double softness) {
    double hard = radius * (1 - softness / 100.0);
    int x0 = (int)floor(cx - radius), x1 = (int)ceil(cx + radius);
    int y0 = (int)floor(cy - radius), y1 = (int)ceil(cy + radius);
    for (int y = y0 < 0 ? 0 : y0; y <= y1 && y < l->h; y++) {
        for (int x = x0 < 0 ? 0 : x0; x <= x1 && x < l->w; x++) {
            double d = hypot(x + 0.5 - cx, y + 0.5 - cy);
            if (d > radius) continue;
            float v = d <= hard || radius <= hard ? 1.0f : (float)((radius - d) / (radius - hard));
            float *m = &mask[(size_t)y * l->w + x];
            if (v > *m) *m = v;
        }
    }
}

/* Coverage (layer-sized, 0..1) of a brush of radius and softness along points in document units. */
float *stroke_mask(const Layer *l, const J *points, double radius, double softness) {
    float *mask = calloc((size_t)l->w * (size_t)l->h + 1, sizeof(float));
    double px = 0, py = 0;
    for (int i = 0; i < points->n; i++) {
        double x = j_num(points->items[i], "x", 0) - l->x, y = j_num(points->items[i], "y", 0) - l->y;
        if (i == 0) dab(l, mask, x, y, radius, softness);
        else {
            double len = hypot(x - px, y - py), step = radius / 4 < 1 ? 1 : radius / 4;
            for (double t = step; t <= len + 1e-9; t += step) dab(l, mask, px + (x - px) * t / len, py + (y - py) * t / len, radius, softness);
            dab(l, mask, x, y, radius, softness);
        }
        px = x;
        py = y;
    }
    return mask;
}

/* A brush stroke on the pixels, or with target "mask" on the layer mask. */
static int do_stroke(State *st, const J *cmd) {
    const char *target = j_str(cmd, "target");
    int to_mask = target && !strcmp(target, "mask");
    Layer *l = to_mask ? target_layer(st, cmd, 1) : pixel_layer(st, cmd);
    if (!l) return -1;
    if (to_mask && !l->mask) { set_error("图层没有蒙版。"); return -1; }
    uint8_t rgba[4] = {0, 0, 0, 255};
    int erase = j_bool(cmd, "erase", 0);
    if (!erase && !parse_color(j_str(cmd, "color"), rgba)) return -1;
    J *points = j_get(cmd, "points");
    if (!points || points->type != J_ARR || points->n == 0) { set_error("笔画缺少点。"); return -1; }
    double radius = j_num(cmd, "size", 24) / 2;
    if (radius < 0.5) radius = 0.5;
    float *mask = stroke_mask(l, points, radius, j_num(cmd, "softness", 0));
    if (to_mask) paint_mask(st, l, mask, rgba, j_num(cmd, "opacity", 1), erase);
    else apply_mask(st, l, mask, rgba, j_num(cmd, "opacity", 1), erase);
    free(mask);
    return 0;
}

static int do_shape_or_fill(State *st, const J *cmd, int fill) {
    Layer *l = pixel_layer(st, cmd);
    if (!l) return -1;
    uint8_t rgba[4];
    if (!parse_color(j_str(cmd, "color"), rgba)) return -1;
    float *mask = calloc((size_t)l->w * (size_t)l->h, sizeof(float));
    double x0 = j_num(cmd, "x", 0) - l->x, y0 = j_num(cmd, "y", 0) - l->y;
    double w = j_num(cmd, "width", 0), h = j_num(cmd, "height", 0);
    const char *kind = j_str(cmd, "kind");
    int ellipse = kind && !strcmp(kind, "ellipse");
    for (int y = 0; y < l->h; y++) {
        for (int x = 0; x < l->w; x++) {
            int inside = 1;
            if (!fill) {
                double u = (x + 0.5 - x0) / w, v = (y + 0.5 - y0) / h;
                inside = ellipse ? (u - 0.5) * (u - 0.5) + (v - 0.5) * (v - 0.5) <= 0.25 : u >= 0 && u < 1 && v >= 0 && v < 1;
            }
            if (inside) mask[(size_t)y * l->w + x] = 1;
        }
    }
    apply_mask(st, l, mask, rgba, j_num(cmd, "opacity", 1), 0);
    free(mask);
    return 0;
}

/* ---- canvas ---- */

static int do_resize(State *st, int w, int h) {
    if (!valid_size(w, h)) return -1;
    double sx = (double)w / st->w, sy = (double)h / st->h;
    for (int i = 0; i < st->n; i++) {
        Layer *l = &st->layers[i];
        int lw = (int)(l->w * sx + 0.5), lh = (int)(l->h * sy + 0.5);
        if (lw < 1) lw = 1;
        if (lh < 1) lh = 1;
        resize_layer(l, lw, lh);
        l->x *= sx;
        l->y *= sy;
    }
    sel_clear(st);
    st->w = w;
    st->h = h;
    return 0;
}

static int do_rotate(State *st, int degrees) {
    int turns = ((degrees / 90) % 4 + 4) % 4;
    if (degrees % 90) { set_error("只支持 90° 的倍数旋转。"); return -1; }
    for (int t = 0; t < turns; t++) {
        /* One clockwise quarter turn: document point (x, y) goes to (H - y, x). */
        for (int i = 0; i < st->n; i++) {
            Layer *l = &st->layers[i];
            l->px = turn_plane(l->px, l->w, l->h, 4);
            l->mask = turn_plane(l->mask, l->w, l->h, 1);
            l->src = turn_plane(l->src, l->src_w, l->src_h, 4);
            int sw = l->src_w;
            l->src_w = l->src_h;
            l->src_h = sw;
            double nx = st->h - (l->y + l->h), ny = l->x;
            int w = l->w;
            l->w = l->h;
            l->h = w;
            l->x = nx;
            l->y = ny;
        }
        sel_clear(st);
        int w = st->w;
        st->w = st->h;
        st->h = w;
    }
    return 0;
}

/* ---- commands ---- */

static int apply(Doc *doc, const J *cmd, int64_t *placed);

static int set_text(State *st, const J *cmd, const uint8_t *rgba, int w, int h, int64_t *placed) {
    int64_t id = j_id(cmd, "layerId");
    Layer *l;
    if (id) {
        int i = find_layer(st, id);
        if (i < 0) { set_error("文字图层不存在。"); return -1; }
        l = &st->layers[i];
        if (chain_locked(st, i)) { set_error("图层或其父组已锁定，请先解锁。"); return -1; }
        if (l->kind == K_GROUP) { set_error("图层组不能写文字。"); return -1; }
        rasterize(l);
        uint8_t *mask = scale_plane(l->mask, l->w, l->h, w, h, 1);
        free(l->mask);
        l->mask = mask;
        free(l->px);
        l->px = calloc((size_t)w * (size_t)h, 4);
        l->w = w;
        l->h = h;
        free(l->name);
        l->name = strdup(j_str(cmd, "name") ? j_str(cmd, "name") : "文字");
    } else {
        l = add_above_active(st, j_str(cmd, "name"), w, h);
    }
    memcpy(l->px, rgba, (size_t)w * (size_t)h * 4);
    l->kind = K_TEXT;
    free(l->text); free(l->font_family); free(l->text_color);
    l->text = dup_str(j_str(cmd, "text"));
    l->font_family = dup_str(j_str(cmd, "fontFamily"));
    l->text_color = dup_str(j_str(cmd, "color"));
    l->font_size = j_num(cmd, "fontSize", 32);
    /* New text: x, y is the baseline start and the bitmap carries padding around it. Edited text
     * keeps the layer where it stands. */
    if (!id) {
        l->x = j_num(cmd, "x", 0) - j_num(cmd, "padding", 0);
        l->y = j_num(cmd, "y", 0) - j_num(cmd, "baseline", 0);
    }
    st->active = l->id;
    *placed = l->id;
    return 0;
}

static int apply_pixels(Doc *doc, const J *cmd, const uint8_t *rgba, int w, int h, int64_t *placed) {
    State *st = &doc->st;
    const char *op = j_str(cmd, "op");
    if (!op) { set_error("命令缺少 op。"); return -1; }
    if (!strcmp(op, "set_text")) return set_text(st, cmd, rgba, w, h, placed);
    if (!strcmp(op, "replace_smart_object")) {
        /* The new source fills the smart object's current box. */
        Layer *l = target_layer(st, cmd, 1);
        if (!l) return -1;
        if (l->kind != K_SMART) { set_error("只有智能对象可以替换内容。"); return -1; }
        free(l->src);
        l->src = dup_bytes(rgba, (size_t)w * (size_t)h * 4);
        l->src_w = w;
        l->src_h = h;
        resize_layer(l, l->w, l->h);
        return 0;
    }
    if (strcmp(op, "place_image") && strcmp(op, "add_image")) { set_error("不支持的像素命令：%s", op); return -1; }
    int lw = w, lh = h;
    double x = j_num(cmd, "x", 0), y = j_num(cmd, "y", 0);
    if (!strcmp(op, "place_image")) {
        if (j_bool(cmd, "fitToCanvas", 1) && (w > st->w || h > st->h)) {
            double scale = fmin((double)st->w / w, (double)st->h / h);
            lw = (int)(w * scale + 0.5);
            lh = (int)(h * scale + 0.5);
            if (lw < 1) lw = 1;
            if (lh < 1) lh = 1;
        }
        x = (st->w - lw) / 2.0;
        y = (st->h - lh) / 2.0;
    }
    Layer *l = add_above_active(st, j_str(cmd, "name"), lw, lh);
    if (lw == w && lh == h) memcpy(l->px, rgba, (size_t)w * (size_t)h * 4);
    else { free(l->px); l->px = scale_pixels(rgba, w, h, lw, lh); }
    l->x = x;
    l->y = y;
    st->active = l->id;
    *placed = l->id;
    (void)doc;
    return 0;
}

static void remove_layers(State *st, int from, int n) {
    for (int k = from; k < from + n; k++) layer_free(&st->layers[k]);
    memmove(&st->layers[from], &st->layers[from + n], sizeof(Layer) * (size_t)(st->n - from - n));
    st->n -= n;
}

/* Copies a layer (a group with all it holds) just above itself; the copy becomes active. */
static void duplicate_block(State *st, int i) {
    int start = block_start(st, i), n = i - start + 1;
    Layer *copies = malloc(sizeof(Layer) * (size_t)n);
    for (int k = 0; k < n; k++) {
        layer_copy(&copies[k], &st->layers[start + k]);
        copies[k].id = new_layer_id();
    }
    for (int k = 0; k < n; k++)
        for (int m = 0; m < n; m++)
            if (copies[k].parent == st->layers[start + m].id) { copies[k].parent = copies[m].id; break; }
    Layer *top = &copies[n - 1];
    top->locked = 0;
    size_t len = strlen(top->name) + 8;
    char *name = malloc(len);
    snprintf(name, len, "%s 副本", top->name);
    free(top->name);
    top->name = name;
    st->active = top->id;
    st->layers = realloc(st->layers, sizeof(Layer) * (size_t)(st->n + n));
    memmove(&st->layers[i + 1 + n], &st->layers[i + 1], sizeof(Layer) * (size_t)(st->n - i - 1));
    memcpy(&st->layers[i + 1], copies, sizeof(Layer) * (size_t)n);
    st->n += n;
    free(copies);
}

/* Moves a layer (with what it holds) to index to among its siblings, 0 = bottom. */
static int reorder(State *st, int i, int to) {
    int start = block_start(st, i), n = i - start + 1, from = -1, count = 0, target = -1;
    for (int k = 0; k < st->n; k++) {
        if (st->layers[k].parent != st->layers[i].parent) continue;
        if (k == i) from = count;
        if (count == to) target = k;
        count++;
    }
    if (to < 0 || to >= count) { set_error("图层位置无效。"); return -1; }
    if (to == from) return 0;
    move_block(st, start, n, to > from ? without(target, start, n) + 1 : block_start(st, target));
    return 0;
}

/* Moves a layer into a group (as its top child) or, with parent 0, to the root above its group. */
static int move_to_group(State *st, int i, int64_t parent) {
    int start = block_start(st, i), n = i - start + 1;
    Layer *l = &st->layers[i];
    if (!parent) {
        if (!l->parent) return 0;
        int top = i;
        while (st->layers[top].parent) top = find_layer(st, st->layers[top].parent);
        l->parent = 0;
        move_block(st, start, n, without(top, start, n) + 1);
        return 0;
    }
    int g = find_layer(st, parent);
    if (g < 0 || st->layers[g].kind != K_GROUP) { set_error("目标不是图层组。"); return -1; }
    if (parent == l->id || is_inside(st, parent, l->id)) { set_error("不能把图层组移入它自己。"); return -1; }
    if (chain_locked(st, g)) { set_error("目标图层组已锁定。"); return -1; }
    l->parent = parent;
    move_block(st, start, n, without(g, start, n));
    return 0;
}

/* Merges a layer into the sibling below: both drawn as they show, into one plain pixel layer. */
static int merge_down(State *st, int i) {
    Layer *up = &st->layers[i], *low = i > 0 ? &st->layers[i - 1] : NULL;
    if (up->kind == K_GROUP || !low || low->parent != up->parent || low->kind == K_GROUP) { set_error("下方没有可合并的图层。"); return -1; }
    if (low->locked) { set_error("下方图层已锁定。"); return -1; }
    int lx = round_pos(low->x), ly = round_pos(low->y), ux = round_pos(up->x), uy = round_pos(up->y);
    int x0 = lx < ux ? lx : ux, y0 = ly < uy ? ly : uy;
    int x1 = lx + low->w > ux + up->w ? lx + low->w : ux + up->w, y1 = ly + low->h > uy + up->h ? ly + low->h : uy + up->h;
    if (!valid_size(x1 - x0, y1 - y0)) return -1;
    int w = x1 - x0, h = y1 - y0;
    float *acc = calloc((size_t)w * (size_t)h * 4, sizeof(float));
    const Layer *pair[2] = {low, up};
    for (int k = 0; k < 2; k++) {
        const Layer *l = pair[k];
        int ox = round_pos(l->x) - x0, oy = round_pos(l->y) - y0;
        if (!l->visible) continue;
        for (int y = 0; y < l->h; y++) {
            for (int x = 0; x < l->w; x++) {
                const uint8_t *q = l->px + ((size_t)y * l->w + x) * 4;
                float s[3] = {q[0] / 255.0f, q[1] / 255.0f, q[2] / 255.0f};
                float a = q[3] / 255.0f * (float)l->opacity * mask_at(l, x, y);
                if (a > 0) blend_into(acc + ((size_t)(oy + y) * w + ox + x) * 4, s, a, k ? l->blend : B_NORMAL);
            }
        }
    }
    rasterize(low);
    free(low->px);
    free(low->mask);
    low->px = unpremultiply(acc, (size_t)w * (size_t)h);
    low->mask = NULL;
    low->w = w;
    low->h = h;
    low->x = x0;
    low->y = y0;
    low->opacity = 1;
    low->visible = 1;
    st->active = low->id;
    remove_layers(st, i, 1);
    return 0;
}

static int do_select(State *st, const J *cmd, const char *op) {
    if (!strcmp(op, "clear_selection")) { sel_clear(st); return 0; }
    return sel_command(st, cmd, op);
}

static int apply(Doc *doc, const J *cmd, int64_t *placed) {
    State *st = &doc->st;
    const char *op = j_str(cmd, "op");
    if (!op) { set_error("命令缺少 op。"); return -1; }
    if (!strcmp(op, "add_layer") || !strcmp(op, "add_group")) {
        int group = !strcmp(op, "add_group");
        Layer *l = add_above_active(st, j_str(cmd, "name") ? j_str(cmd, "name") : group ? "图层组" : NULL, group ? 0 : st->w, group ? 0 : st->h);
        if (group) {
            free(l->px);
            l->px = NULL;
            l->kind = K_GROUP;
            l->blend = B_PASS;
            l->w = st->w;
            l->h = st->h;
        }
        st->active = l->id;
        return 0;
    }
    if (!strcmp(op, "set_selection") || !strcmp(op, "set_ellipse_selection") || !strcmp(op, "set_lasso_selection") ||
        !strcmp(op, "wand") || !strcmp(op, "invert_selection") || !strcmp(op, "clear_selection"))
        return do_select(st, cmd, op);
    if (!strcmp(op, "crop")) {
        int x = (int)j_num(cmd, "x", 0), y = (int)j_num(cmd, "y", 0);
        int w = (int)j_num(cmd, "width", 0), h = (int)j_num(cmd, "height", 0);
        if (!valid_size(w, h)) return -1;
        for (int i = 0; i < st->n; i++) { st->layers[i].x -= x; st->layers[i].y -= y; }
        sel_clear(st);
        st->w = w;
        st->h = h;
        return 0;
    }
    if (!strcmp(op, "resize")) return do_resize(st, (int)j_num(cmd, "width", 0), (int)j_num(cmd, "height", 0));
    if (!strcmp(op, "rotate")) return do_rotate(st, (int)j_num(cmd, "degrees", 0));
    if (!strcmp(op, "stroke")) return do_stroke(st, cmd);
    if (!strcmp(op, "shape")) return do_shape_or_fill(st, cmd, 0);
    if (!strcmp(op, "fill")) return do_shape_or_fill(st, cmd, 1);
    if (!strcmp(op, "clone") || !strcmp(op, "heal")) {
        Layer *l = pixel_layer(st, cmd);
        return l ? retouch(st, l, cmd, !strcmp(op, "heal")) : -1;
    }
    if (!strcmp(op, "adjust") || !strcmp(op, "filter")) {
        Layer *l = pixel_layer(st, cmd);
        return l ? adjust_layer(st, l, cmd, !strcmp(op, "filter")) : -1;
    }
    if (!strcmp(op, "batch")) {
        J *commands = j_get(cmd, "commands");
        if (!commands || commands->type != J_ARR || commands->n < 1 || commands->n > 64) { set_error("批量命令需要 1 到 64 条。"); return -1; }
        for (int i = 0; i < commands->n; i++) {
            const char *inner = j_str(commands->items[i], "op");
            if (inner && (!strcmp(inner, "batch") || !strcmp(inner, "undo") || !strcmp(inner, "redo"))) { set_error("批量命令中不能包含 %s。", inner); return -1; }
            if (apply(doc, commands->items[i], placed)) return -1;
        }
        return 0;
    }

    /* Everything below names one layer. */
    int editing = strcmp(op, "set_locked") && strcmp(op, "set_visible") && strcmp(op, "duplicate_layer") && strcmp(op, "reorder_layer");
    Layer *l = target_layer(st, cmd, editing);
    if (!l) return -1;
    int i = (int)(l - st->layers);
    if (!strcmp(op, "delete_layer")) {
        int start = block_start(st, i);
        remove_layers(st, start, i - start + 1);
        st->active = st->n ? st->layers[start > 0 ? start - 1 : 0].id : 0;
        return 0;
    }
    if (!strcmp(op, "duplicate_layer")) { duplicate_block(st, i); return 0; }
    if (!strcmp(op, "rename_layer")) {
        const char *name = j_str(cmd, "name");
        if (!name || !*name) { set_error("图层名称不能为空。"); return -1; }
        free(l->name);
        l->name = strdup(name);
        return 0;
    }
    if (!strcmp(op, "set_visible")) { l->visible = j_bool(cmd, "visible", 1); return 0; }
    if (!strcmp(op, "set_locked")) { l->locked = j_bool(cmd, "locked", 0); return 0; }
    if (!strcmp(op, "set_opacity")) {
        double o = j_num(cmd, "opacity", 1);
        if (o < 0 || o > 1) { set_error("不透明度须在 0 到 1 之间。"); return -1; }
        l->opacity = o;
        return 0;
    }
    if (!strcmp(op, "move_layer")) { l->x = j_num(cmd, "x", l->x); l->y = j_num(cmd, "y", l->y); return 0; }
    if (!strcmp(op, "reorder_layer")) return reorder(st, i, (int)j_num(cmd, "index", -1));
    if (!strcmp(op, "move_to_group")) return move_to_group(st, i, j_id(cmd, "parentId"));
    if (!strcmp(op, "ungroup_layer")) {
        if (l->kind != K_GROUP) { set_error("只能解散图层组。"); return -1; }
        for (int k = 0; k < st->n; k++)
            if (st->layers[k].parent == l->id) st->layers[k].parent = l->parent;
        remove_layers(st, i, 1);
        st->active = st->n ? st->layers[i > 0 ? i - 1 : 0].id : 0;
        return 0;
    }
    if (!strcmp(op, "merge_down")) return merge_down(st, i);
    if (!strcmp(op, "set_blend_mode")) {
        const char *mode = j_str(cmd, "blendMode");
        for (int b = 0; mode && b < BLEND_COUNT; b++) {
            if (strcmp(mode, BLEND_NAMES[b])) continue;
            if (b == B_PASS && l->kind != K_GROUP) break;
            l->blend = b;
            return 0;
        }
        set_error("不支持的混合模式：%s", mode ? mode : "");
        return -1;
    }
    if (!strcmp(op, "set_clipping")) { l->clipping = j_bool(cmd, "clipping", 0); return 0; }
    if (!strcmp(op, "add_mask")) {
        /* From the selection when there is one, else showing everything. */
        if (l->mask) { set_error("图层已有蒙版。"); return -1; }
        int ox = round_pos(l->x), oy = round_pos(l->y);
        l->mask = malloc((size_t)l->w * (size_t)l->h + 1);
        for (int y = 0; y < l->h; y++)
            for (int x = 0; x < l->w; x++) l->mask[(size_t)y * l->w + x] = (uint8_t)(sel_at(st, ox + x, oy + y) * 255 + 0.5f);
        l->mask_enabled = 1;
        return 0;
    }
    if (!strcmp(op, "remove_mask") || !strcmp(op, "invert_mask") || !strcmp(op, "set_mask_enabled")) {
        if (!l->mask) { set_error("图层没有蒙版。"); return -1; }
        if (!strcmp(op, "remove_mask")) { free(l->mask); l->mask = NULL; l->mask_enabled = 1; }
        else if (!strcmp(op, "invert_mask")) { for (size_t p = 0; p < (size_t)l->w * (size_t)l->h; p++) l->mask[p] = (uint8_t)(255 - l->mask[p]); }
        else l->mask_enabled = j_bool(cmd, "enabled", 1);
        return 0;
    }

    /* The rest act on one layer's pixels, never on a group. */
    if (l->kind == K_GROUP) { set_error("图层组不能%s。", !strcmp(op, "flip_layer") ? "翻转" : "这样编辑"); return -1; }
    if (!strcmp(op, "flip_layer")) {
        const char *axis = j_str(cmd, "axis");
        int horizontal = !axis || strcmp(axis, "vertical");
        flip_plane(l->px, l->w, l->h, 4, horizontal);
        flip_plane(l->mask, l->w, l->h, 1, horizontal);
        flip_plane(l->src, l->src_w, l->src_h, 4, horizontal);
        return 0;
    }
    if (!strcmp(op, "clear_pixels")) {
        rasterize(l);
        int ox = round_pos(l->x), oy = round_pos(l->y);
        for (int y = 0; y < l->h; y++)
            for (int x = 0; x < l->w; x++) {
                uint8_t *a = &l->px[((size_t)y * l->w + x) * 4 + 3];
                *a = (uint8_t)(*a * (1 - sel_at(st, ox + x, oy + y)) + 0.5f);
            }
        return 0;
    }
    if (!strcmp(op, "rasterize_layer")) { rasterize(l); return 0; }
    if (!strcmp(op, "convert_smart_object")) {
        if (l->kind == K_SMART) return 0;
        rasterize(l);
        l->kind = K_SMART;
        l->src = dup_bytes(l->px, (size_t)l->w * (size_t)l->h * 4);
        l->src_w = l->w;
        l->src_h = l->h;
        return 0;
    }
    if (!strcmp(op, "transform_layer") || !strcmp(op, "scale_layer")) {
        int w = (int)j_num(cmd, "width", l->w), h = (int)j_num(cmd, "height", l->h);
        if (!valid_size(w, h)) return -1;
        double cx = l->x + l->w / 2.0, cy = l->y + l->h / 2.0;
        if (w != l->w || h != l->h) resize_layer(l, w, h);
        /* A transform places the box; scaling keeps the layer's centre. */
        l->x = !strcmp(op, "scale_layer") ? round_pos(cx - w / 2.0) : j_num(cmd, "x", l->x);
        l->y = !strcmp(op, "scale_layer") ? round_pos(cy - h / 2.0) : j_num(cmd, "y", l->y);
        return 0;
    }
    set_error("当前编辑引擎不支持：%s", op);
    return -1;
}

/* ---- history ---- */

static int doc_dirty(const Doc *doc) { return doc->forced_dirty || doc->revision != doc->saved_revision; }

static void clear_stack(State **stack, int *n) {
    for (int i = 0; i < *n; i++) { state_free(stack[i]); free(stack[i]); }
    *n = 0;
}

static void push(State **stack, int *n, State *s) {
    if (*n == MAX_UNDO) {
        state_free(stack[0]);
        free(stack[0]);
        memmove(stack, stack + 1, sizeof(State *) * (MAX_UNDO - 1));
        (*n)--;
    }
    stack[(*n)++] = s;
}

/* Runs one edit with undo: a failed edit leaves the document as it was. */
static int edit(Doc *doc, const J *cmd, const uint8_t *rgba, int w, int h) {
    State before;
    state_copy(&before, &doc->st);
    int64_t placed = 0;
    int rc = rgba ? apply_pixels(doc, cmd, rgba, w, h, &placed) : apply(doc, cmd, &placed);
    if (rc) {
        state_free(&doc->st);
        doc->st = before;
        return -1;
    }
    if (doc->pending) {
        state_free(&before);
        if (placed && !strcmp(doc->pkind, "placement")) doc->player = placed;
    } else {
        push(doc->undo, &doc->nundo, state_clone(&before));
        state_free(&before);
        clear_stack(doc->redo, &doc->nredo);
    }
    doc->revision++;
    return 0;
}

static int restore(Doc *doc, State **from, int *nfrom, State **to, int *nto) {
    if (doc->pending) { set_error("请先确认或取消当前置入 / 变换。"); return -1; }
    if (*nfrom == 0) { set_error("没有可恢复的步骤。"); return -1; }
    push(to, nto, state_clone(&doc->st));
    state_free(&doc->st);
    State *s = from[--*nfrom];
    doc->st = *s;
    free(s);
    doc->revision++;
    return 0;
}

static int dispatch(Doc *doc, const J *cmd) {
    const char *op = j_str(cmd, "op");
    if (!op) { set_error("命令缺少 op。"); return -1; }
    if (!strcmp(op, "undo")) return restore(doc, doc->undo, &doc->nundo, doc->redo, &doc->nredo);
    if (!strcmp(op, "redo")) return restore(doc, doc->redo, &doc->nredo, doc->undo, &doc->nundo);
    if (!strcmp(op, "set_saved")) {
        doc->saved_revision = (int64_t)j_num(cmd, "revision", (double)doc->revision);
        doc->forced_dirty = 0;
        return 0;
    }
    if (!strcmp(op, "mark_dirty")) { doc->forced_dirty = 1; return 0; }
    if (!strcmp(op, "select_layer")) {
        Layer *l = target_layer(&doc->st, cmd, 0);
        if (!l) return -1;
        doc->st.active = l->id;
        return 0;
    }
    if (!strcmp(op, "begin_edit")) {
        if (doc->pending) { set_error("已有待确认的置入 / 变换。"); return -1; }
        const char *kind = j_str(cmd, "kind");
        if (!kind || (strcmp(kind, "transform") && strcmp(kind, "placement"))) { set_error("未知的编辑类型。"); return -1; }
        int64_t layer = 0;
        if (!strcmp(kind, "transform")) {
            Layer *l = target_layer(&doc->st, cmd, 1);
            if (!l) return -1;
            layer = l->id;
        }
        state_copy(&doc->pbase, &doc->st);
        doc->pending = 1;
        doc->ptoken = __atomic_fetch_add(&g_next_token, 1, __ATOMIC_SEQ_CST);
        doc->player = layer;
        doc->pbase_rev = doc->revision;
        doc->pbase_dirty = doc_dirty(doc);
        snprintf(doc->pkind, sizeof doc->pkind, "%s", kind);
        return 0;
    }
    if (!strcmp(op, "commit_edit") || !strcmp(op, "cancel_edit")) {
        if (!doc->pending || (int64_t)j_num(cmd, "token", -1) != doc->ptoken) { set_error("待确认操作已变化，请重试。"); return -1; }
        doc->pending = 0;
        if (!strcmp(op, "cancel_edit")) {
            state_free(&doc->st);
            doc->st = doc->pbase;
            doc->revision = doc->pbase_rev;
            if (doc->pbase_dirty && !doc_dirty(doc)) doc->forced_dirty = 1;
        } else if (doc->revision != doc->pbase_rev) {
            push(doc->undo, &doc->nundo, state_clone(&doc->pbase));
            state_free(&doc->pbase);
            clear_stack(doc->redo, &doc->nredo);
        } else {
            state_free(&doc->pbase);
        }
        memset(&doc->pbase, 0, sizeof doc->pbase);
        return 0;
    }
    return edit(doc, cmd, NULL, 0, 0);
}

/* ---- snapshot ---- */

static char *snapshot_json(const Doc *doc) {
    const State *st = &doc->st;
    Buf b = {0};
    buf_printf(&b, "{\"width\":%d,\"height\":%d,\"revision\":%lld,\"savedRevision\":%lld,\"dirty\":%s,",
        st->w, st->h, (long long)doc->revision, (long long)doc->saved_revision, doc_dirty(doc) ? "true" : "false");
    buf_printf(&b, "\"canUndo\":%s,\"canRedo\":%s,\"activeLayerId\":",
        doc->nundo && !doc->pending ? "true" : "false", doc->nredo && !doc->pending ? "true" : "false");
    if (st->active) buf_printf(&b, "\"%lld\"", (long long)st->active); else buf_printf(&b, "null");
    buf_printf(&b, ",\"layers\":[");
    for (int i = 0; i < st->n; i++) {
        const Layer *l = &st->layers[i];
        buf_printf(&b, "%s{\"id\":\"%lld\",\"name\":", i ? "," : "", (long long)l->id);
        buf_json_string(&b, l->name);
        static const char *const TYPES[] = {"pixel", "text", "smartObject", "group"};
        buf_printf(&b, ",\"type\":\"%s\",\"visible\":%s,\"opacity\":%.4f,\"x\":%.3f,\"y\":%.3f,\"width\":%d,\"height\":%d,\"parentId\":",
            TYPES[l->kind], l->visible ? "true" : "false", l->opacity, l->x, l->y, l->w, l->h);
        if (l->parent) buf_printf(&b, "\"%lld\"", (long long)l->parent); else buf_printf(&b, "null");
        buf_printf(&b, ",\"mask\":%s,\"clipping\":%s,\"blendMode\":\"%s\",\"maskEnabled\":%s,\"locked\":%s",
            l->mask ? "true" : "false", l->clipping ? "true" : "false", BLEND_NAMES[l->blend], l->mask_enabled ? "true" : "false",
            l->locked ? "true" : "false");
        if (l->kind == K_SMART)
            buf_printf(&b, ",\"smartObject\":{\"sourceId\":\"%lld\",\"embedded\":true,\"replaceable\":true,\"lockReason\":null,"
                "\"transformable\":true,\"sourceWidth\":%d,\"sourceHeight\":%d}", (long long)l->id, l->src_w, l->src_h);
        if (l->kind == K_TEXT) {
            buf_printf(&b, ",\"text\":{\"text\":");
            buf_json_string(&b, l->text);
            buf_printf(&b, ",\"fontFamily\":");
            buf_json_string(&b, l->font_family ? l->font_family : "sans-serif");
            buf_printf(&b, ",\"fontSize\":%.2f,\"color\":", l->font_size);
            buf_json_string(&b, l->text_color ? l->text_color : "#000000");
            buf_printf(&b, "}");
        }
        buf_printf(&b, "}");
    }
    buf_printf(&b, "],\"warnings\":[],\"capabilities\":[");
    for (size_t i = 0; i < sizeof CAPABILITIES / sizeof *CAPABILITIES; i++) buf_printf(&b, "%s\"%s\"", i ? "," : "", CAPABILITIES[i]);
    buf_printf(&b, "],\"blendModes\":[");
    for (int i = 0; i < BLEND_COUNT; i++) buf_printf(&b, "%s\"%s\"", i ? "," : "", BLEND_NAMES[i]);
    buf_printf(&b, "],\"selection\":");
    if (st->has_sel) {
        static const char *const SHAPES[] = {"rect", "ellipse", "mask"};
        buf_printf(&b, "{\"x\":%d,\"y\":%d,\"width\":%d,\"height\":%d,\"type\":\"%s\"", st->sx, st->sy, st->sw, st->sh, SHAPES[st->sel_shape]);
        if (st->sel_shape == 2) sel_outline(&b, st);
        buf_printf(&b, "}");
    } else buf_printf(&b, "null");
    buf_printf(&b, ",\"pendingEdit\":");
    if (doc->pending) {
        buf_printf(&b, "{\"token\":%lld,\"kind\":\"%s\",\"layerId\":", (long long)doc->ptoken, doc->pkind);
        if (doc->player) buf_printf(&b, "\"%lld\"", (long long)doc->player); else buf_printf(&b, "null");
        buf_printf(&b, ",\"baseRevision\":%lld,\"baseDirty\":%s,\"changed\":%s}", (long long)doc->pbase_rev,
            doc->pbase_dirty ? "true" : "false", doc->revision != doc->pbase_rev ? "true" : "false");
    } else buf_printf(&b, "null");
    buf_printf(&b, "}");
    return b.s;
}

/* ---- exported ABI ---- */

static uint8_t *give_pixels(uint8_t *px, int w, int h, int max_dim, int32_t *ow, int32_t *oh, int64_t *size) {
    int dw, dh;
    fit_dimension(w, h, max_dim, &dw, &dh);
    if (dw != w || dh != h) {
        uint8_t *scaled = scale_pixels(px, w, h, dw, dh);
        free(px);
        px = scaled;
    }
    *ow = dw;
    *oh = dh;
    *size = (int64_t)dw * dh * 4;
    return px;
}

int32_t txgj_editor_abi_version(void) { return ABI_VERSION; }

const char *txgj_editor_last_error(void) { return g_error; }

void *txgj_editor_create(int32_t w, int32_t h) {
    if (!valid_size(w, h)) return NULL;
    Doc *doc = calloc(1, sizeof(Doc));
    doc->st.w = w;
    doc->st.h = h;
    Layer *l = state_add_layer(&doc->st, 0, "背景", w, h);
    memset(l->px, 255, (size_t)w * (size_t)h * 4);
    doc->st.active = l->id;
    return doc;
}

void *txgj_editor_clone(void *handle) {
    if (!handle) { set_error("文档不存在。"); return NULL; }
    Doc *src = handle, *doc = calloc(1, sizeof(Doc));
    state_copy(&doc->st, &src->st);
    doc->revision = src->revision;
    doc->saved_revision = src->saved_revision;
    doc->forced_dirty = src->forced_dirty;
    return doc;
}

void *txgj_editor_open_psd(const uint8_t *bytes, int64_t n) {
    if (!bytes || n <= 0) { set_error("PSD 文件为空。"); return NULL; }
    Doc *doc = calloc(1, sizeof(Doc));
    if (psd_read(bytes, n, &doc->st)) { free(doc); return NULL; }
    return doc;
}

void txgj_editor_close(void *handle) {
    Doc *doc = handle;
    if (!doc) return;
    state_free(&doc->st);
    if (doc->pending) state_free(&doc->pbase);
    clear_stack(doc->undo, &doc->nundo);
    clear_stack(doc->redo, &doc->nredo);
    free(doc);
}

char *txgj_editor_snapshot(void *handle) {
    if (!handle) { set_error("文档不存在。"); return NULL; }
    return snapshot_json(handle);
}

int32_t txgj_editor_dispatch(void *handle, const char *json) {
    if (!handle) { set_error("文档不存在。"); return -1; }
    J *cmd = j_parse(json);
    if (!cmd || cmd->type != J_OBJ) { j_free(cmd); set_error("命令不是有效的 JSON 对象。"); return -1; }
    int rc = dispatch(handle, cmd);
    j_free(cmd);
    return rc;
}

int32_t txgj_editor_put_pixels(void *handle, const char *json, const uint8_t *rgba, int32_t w, int32_t h, int32_t stride) {
    if (!handle) { set_error("文档不存在。"); return -1; }
    if (!rgba || !valid_size(w, h) || stride < w * 4) { set_error("像素数据无效。"); return -1; }
    J *cmd = j_parse(json);
    if (!cmd || cmd->type != J_OBJ) { j_free(cmd); set_error("命令不是有效的 JSON 对象。"); return -1; }
    uint8_t *packed = malloc((size_t)w * (size_t)h * 4);
    for (int y = 0; y < h; y++) memcpy(packed + (size_t)y * w * 4, rgba + (size_t)y * stride, (size_t)w * 4);
    int rc = edit(handle, cmd, packed, w, h);
    free(packed);
    j_free(cmd);
    return rc;
}

uint8_t *txgj_editor_render(void *handle, int32_t max_dim, int32_t *w, int32_t *h, int64_t *size) {
    if (!handle) { set_error("文档不存在。"); return NULL; }
    Doc *doc = handle;
    return give_pixels(composite(&doc->st), doc->st.w, doc->st.h, max_dim, w, h, size);
}

int64_t txgj_editor_hit_test(void *handle, double x, double y) {
    Doc *doc = handle;
    if (!doc) return 0;
    for (int i = doc->st.n - 1; i >= 0; i--) {
        const Layer *l = &doc->st.layers[i];
        int shown = l->kind != K_GROUP;
        for (int k = i; k >= 0 && shown; k = find_layer(&doc->st, doc->st.layers[k].parent))
            shown = doc->st.layers[k].visible && doc->st.layers[k].opacity > 0;
        if (shown && layer_alpha(l, (int)floor(x), (int)floor(y)) > 0) return l->id;
    }
    return 0;
}

uint8_t *txgj_editor_render_layer(void *handle, const char *layer_id, int32_t max_dim, int32_t *w, int32_t *h, int64_t *size) {
    Doc *doc = handle;
    if (!doc) { set_error("文档不存在。"); return NULL; }
    int i = find_layer(&doc->st, layer_id ? strtoll(layer_id, NULL, 10) : 0);
    if (i < 0) { set_error("图层不存在。"); return NULL; }
    const Layer *l = &doc->st.layers[i];
    if (l->kind == K_GROUP) return give_pixels(composite_subtree(&doc->st, l->id), doc->st.w, doc->st.h, max_dim, w, h, size);
    return give_pixels(dup_bytes(l->px, (size_t)l->w * (size_t)l->h * 4), l->w, l->h, max_dim, w, h, size);
}

/* Runs the command on a throwaway copy, so the document itself never changes. */
uint8_t *txgj_editor_preview(void *handle, const char *json, int32_t max_dim, int32_t *w, int32_t *h, int64_t *size) {
    Doc *copy = txgj_editor_clone(handle);
    if (!copy) return NULL;
    uint8_t *px = NULL;
    if (txgj_editor_dispatch(copy, json) == 0)
        px = give_pixels(composite(&copy->st), copy->st.w, copy->st.h, max_dim, w, h, size);
    txgj_editor_close(copy);
    return px;
}

uint8_t *txgj_editor_write_psd(void *handle, int32_t psb, int64_t *size) {
    Doc *doc = handle;
    if (!doc) { set_error("文档不存在。"); return NULL; }
    if (!psb && (doc->st.w > MAX_SIDE || doc->st.h > MAX_SIDE)) { set_error("PSD 最大边长为 30000 像素，请保存为 PSB。"); return NULL; }
    /* What the minimal PSD keeps: each non-group layer with its groups' visibility and opacity
     * and its mask applied to its alpha, plus blend mode and clipping; the merged image is exact. */
    const State *st = &doc->st;
    State flat = {0};
    flat.w = st->w;
    flat.h = st->h;
    flat.layers = malloc(sizeof(Layer) * (size_t)(st->n ? st->n : 1));
    for (int i = 0; i < st->n; i++) {
        if (st->layers[i].kind == K_GROUP) continue;
        Layer *l = &flat.layers[flat.n++];
        layer_copy(l, &st->layers[i]);
        for (int k = find_layer(st, l->parent); k >= 0; k = find_layer(st, st->layers[k].parent)) {
            l->visible &= st->layers[k].visible;
            l->opacity *= st->layers[k].opacity;
        }
        if (l->mask && l->mask_enabled)
            for (size_t p = 0; p < (size_t)l->w * (size_t)l->h; p++) l->px[p * 4 + 3] = (uint8_t)(l->px[p * 4 + 3] * l->mask[p] / 255);
    }
    uint8_t *merged = composite(st);
    uint8_t *out = psd_write(&flat, merged, psb, size);
    free(merged);
    state_free(&flat);
    return out;
}

void txgj_editor_free(void *memory) { free(memory); }
