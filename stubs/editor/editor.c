/*
 * Plain stand-in for the txgj layered-editor engine (libtxgj_editor). The real engine is a
 * renderer; this stand-in implements the txgj_editor_* ABI plainly: documents of pixel layers
 * kept in memory, the layer, selection, canvas, paint and pending-edit commands listed in its
 * capabilities, undo / redo, a composite of the visible layers (visibility, opacity, offset, no
 * blend modes) and a minimal PSD / PSB. Buffers it returns are malloc'd and released with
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
};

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
    l->w = w;
    l->h = h;
    l->px = calloc((size_t)w * (size_t)h, 4);
    return l;
}

static void layer_free(Layer *l) {
    free(l->name);
    free(l->px);
    free(l->text);
    free(l->font_family);
    free(l->text_color);
}

static void layer_copy(Layer *dst, const Layer *src) {
    *dst = *src;
    dst->name = dup_str(src->name);
    dst->px = malloc((size_t)src->w * (size_t)src->h * 4);
    memcpy(dst->px, src->px, (size_t)src->w * (size_t)src->h * 4);
    dst->text = dup_str(src->text);
    dst->font_family = dup_str(src->font_family);
    dst->text_color = dup_str(src->text_color);
}

void state_free(State *st) {
    for (int i = 0; i < st->n; i++) layer_free(&st->layers[i]);
    free(st->layers);
    memset(st, 0, sizeof *st);
}

static void state_copy(State *dst, const State *src) {
    *dst = *src;
    dst->layers = malloc(sizeof(Layer) * (size_t)(src->n ? src->n : 1));
    for (int i = 0; i < src->n; i++) layer_copy(&dst->layers[i], &src->layers[i]);
}

static State *state_clone(const State *src) {
    State *s = malloc(sizeof(State));
    state_copy(s, src);
    return s;
}

static int find_layer(const State *st, int64_t id) {
    for (int i = 0; i < st->n; i++)
        if (st->layers[i].id == id) return i;
    return -1;
}

static Layer *target_layer(State *st, const J *cmd, int editing) {
    int64_t id = j_id(cmd, "layerId");
    int i = find_layer(st, id ? id : st->active);
    if (i < 0) { set_error("图层不存在。"); return NULL; }
    if (editing && st->layers[i].locked) { set_error("图层已锁定，请先解锁。"); return NULL; }
    return &st->layers[i];
}

static int valid_size(int64_t w, int64_t h) {
    if (w <= 0 || h <= 0 || w > MAX_SIDE || h > MAX_SIDE || w * h > MAX_PIXELS) {
        set_error("尺寸须在 1～30000 像素之间，且总像素不超过 6400 万。");
        return 0;
    }
    return 1;
}

/* Nearest-neighbour scaling of an RGBA buffer. */
static uint8_t *scale_pixels(const uint8_t *src, int sw, int sh, int dw, int dh) {
    uint8_t *out = malloc((size_t)dw * (size_t)dh * 4);
    for (int y = 0; y < dh; y++) {
        int sy = (int)((y + 0.5) * sh / dh);
        if (sy >= sh) sy = sh - 1;
        for (int x = 0; x < dw; x++) {
            int sx = (int)((x + 0.5) * sw / dw);
            if (sx >= sw) sx = sw - 1;
            memcpy(out + ((size_t)y * dw + x) * 4, src + ((size_t)sy * sw + sx) * 4, 4);
        }
    }
    return out;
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

/* Visible layers, bottom first, composited over transparency with their opacity and offset. */
uint8_t *composite(const State *st) {
    size_t pixels = (size_t)st->w * (size_t)st->h;
    float *acc = calloc(pixels * 4, sizeof(float));
    for (int i = 0; i < st->n; i++) {
        const Layer *l = &st->layers[i];
        if (!l->visible || l->opacity <= 0) continue;
        int ox = (int)floor(l->x + 0.5), oy = (int)floor(l->y + 0.5);
        for (int y = 0; y < l->h; y++) {
            int dy = oy + y;
            if (dy < 0 || dy >= st->h) continue;
            for (int x = 0; x < l->w; x++) {
                int dx = ox + x;
                if (dx < 0 || dx >= st->w) continue;
                const uint8_t *s = l->px + ((size_t)y * l->w + x) * 4;
                float a = s[3] / 255.0f * (float)l->opacity;
                if (a <= 0) continue;
                float *d = acc + ((size_t)dy * st->w + dx) * 4;
                for (int c = 0; c < 3; c++) d[c] = s[c] / 255.0f * a + d[c] * (1 - a);
                d[3] = a + d[3] * (1 - a);
            }
        }
    }
    uint8_t *out = malloc(pixels ? pixels * 4 : 4);
    for (size_t p = 0; p < pixels; p++) {
        float a = acc[p * 4 + 3];
        for (int c = 0; c < 3; c++) out[p * 4 + c] = a > 0 ? (uint8_t)fminf(255, acc[p * 4 + c] / a * 255 + 0.5f) : 0;
        out[p * 4 + 3] = (uint8_t)(a * 255 + 0.5f);
    }
    free(acc);
    return out;
}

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
            float m = mask[(size_t)y * l->w + x];
            if (m <= 0) continue;
            if (st->has_sel) {
                int dx = ox + x, dy = oy + y;
                if (dx < st->sx || dy < st->sy || dx >= st->sx + st->sw || dy >= st->sy + st->sh) continue;
            }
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

static void dab(Layer *l, float *mask, double cx, double cy, double radius, double softness) {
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

static int do_stroke(State *st, const J *cmd) {
    Layer *l = target_layer(st, cmd, 1);
    if (!l) return -1;
    uint8_t rgba[4] = {0, 0, 0, 255};
    int erase = j_bool(cmd, "erase", 0);
    if (!erase && !parse_color(j_str(cmd, "color"), rgba)) return -1;
    J *points = j_get(cmd, "points");
    if (!points || points->type != J_ARR || points->n == 0) { set_error("笔画缺少点。"); return -1; }
    double radius = j_num(cmd, "size", 24) / 2, softness = j_num(cmd, "softness", 0);
    if (radius < 0.5) radius = 0.5;
    float *mask = calloc((size_t)l->w * (size_t)l->h, sizeof(float));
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
    apply_mask(st, l, mask, rgba, j_num(cmd, "opacity", 1), erase);
    free(mask);
    return 0;
}

static int do_shape_or_fill(State *st, const J *cmd, int fill) {
    Layer *l = target_layer(st, cmd, 1);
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
        uint8_t *px = scale_pixels(l->px, l->w, l->h, lw, lh);
        free(l->px);
        l->px = px;
        l->w = lw;
        l->h = lh;
        l->x *= sx;
        l->y *= sy;
    }
    st->w = w;
    st->h = h;
    st->has_sel = 0;
    return 0;
}

static int do_rotate(State *st, int degrees) {
    int turns = ((degrees / 90) % 4 + 4) % 4;
    if (degrees % 90) { set_error("只支持 90° 的倍数旋转。"); return -1; }
    for (int t = 0; t < turns; t++) {
        /* One clockwise quarter turn: document point (x, y) goes to (H - y, x). */
        for (int i = 0; i < st->n; i++) {
            Layer *l = &st->layers[i];
            uint8_t *px = malloc((size_t)l->w * (size_t)l->h * 4);
            for (int y = 0; y < l->h; y++)
                for (int x = 0; x < l->w; x++)
                    memcpy(px + ((size_t)x * l->h + (l->h - 1 - y)) * 4, l->px + ((size_t)y * l->w + x) * 4, 4);
            free(l->px);
            l->px = px;
            double nx = st->h - (l->y + l->h), ny = l->x;
            int w = l->w;
            l->w = l->h;
            l->h = w;
            l->x = nx;
            l->y = ny;
        }
        int w = st->w;
        st->w = st->h;
        st->h = w;
    }
    st->has_sel = 0;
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
        if (l->locked) { set_error("图层已锁定，请先解锁。"); return -1; }
        free(l->px);
        l->px = calloc((size_t)w * (size_t)h, 4);
        l->w = w;
        l->h = h;
        free(l->name);
        l->name = strdup(j_str(cmd, "name") ? j_str(cmd, "name") : "文字");
    } else {
        int at = find_layer(st, st->active);
        l = state_add_layer(st, at < 0 ? st->n : at + 1, j_str(cmd, "name"), w, h);
    }
    memcpy(l->px, rgba, (size_t)w * (size_t)h * 4);
    l->is_text = 1;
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
    int at = find_layer(st, st->active);
    Layer *l = state_add_layer(st, at < 0 ? st->n : at + 1, j_str(cmd, "name"), lw, lh);
    if (lw == w && lh == h) memcpy(l->px, rgba, (size_t)w * (size_t)h * 4);
    else { free(l->px); l->px = scale_pixels(rgba, w, h, lw, lh); }
    l->x = x;
    l->y = y;
    st->active = l->id;
    *placed = l->id;
    (void)doc;
    return 0;
}

static int apply(Doc *doc, const J *cmd, int64_t *placed) {
    State *st = &doc->st;
    const char *op = j_str(cmd, "op");
    if (!op) { set_error("命令缺少 op。"); return -1; }
    if (!strcmp(op, "add_layer")) {
        int at = find_layer(st, st->active);
        Layer *l = state_add_layer(st, at < 0 ? st->n : at + 1, j_str(cmd, "name"), st->w, st->h);
        st->active = l->id;
        return 0;
    }
    if (!strcmp(op, "set_selection")) {
        int x = (int)j_num(cmd, "x", 0), y = (int)j_num(cmd, "y", 0);
        int w = (int)j_num(cmd, "width", 0), h = (int)j_num(cmd, "height", 0);
        const char *mode = j_str(cmd, "mode");
        if (st->has_sel && mode && (!strcmp(mode, "add") || !strcmp(mode, "intersect"))) {
            int add = !strcmp(mode, "add");
            int l = add ? fmin(x, st->sx) : fmax(x, st->sx), t = add ? fmin(y, st->sy) : fmax(y, st->sy);
            int r = add ? fmax(x + w, st->sx + st->sw) : fmin(x + w, st->sx + st->sw);
            int b = add ? fmax(y + h, st->sy + st->sh) : fmin(y + h, st->sy + st->sh);
            x = l; y = t; w = r - l; h = b - t;
        }
        if (x < 0) { w += x; x = 0; }
        if (y < 0) { h += y; y = 0; }
        if (x + w > st->w) w = st->w - x;
        if (y + h > st->h) h = st->h - y;
        st->has_sel = w > 0 && h > 0;
        st->sx = x; st->sy = y; st->sw = w; st->sh = h;
        return 0;
    }
    if (!strcmp(op, "clear_selection")) { st->has_sel = 0; return 0; }
    if (!strcmp(op, "crop")) {
        int x = (int)j_num(cmd, "x", 0), y = (int)j_num(cmd, "y", 0);
        int w = (int)j_num(cmd, "width", 0), h = (int)j_num(cmd, "height", 0);
        if (!valid_size(w, h)) return -1;
        for (int i = 0; i < st->n; i++) { st->layers[i].x -= x; st->layers[i].y -= y; }
        st->w = w;
        st->h = h;
        st->has_sel = 0;
        return 0;
    }
    if (!strcmp(op, "resize")) return do_resize(st, (int)j_num(cmd, "width", 0), (int)j_num(cmd, "height", 0));
    if (!strcmp(op, "rotate")) return do_rotate(st, (int)j_num(cmd, "degrees", 0));
    if (!strcmp(op, "stroke")) return do_stroke(st, cmd);
    if (!strcmp(op, "shape")) return do_shape_or_fill(st, cmd, 0);
    if (!strcmp(op, "fill")) return do_shape_or_fill(st, cmd, 1);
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
    if (!strcmp(op, "delete_layer")) {
        int i = (int)(l - st->layers);
        layer_free(l);
        memmove(&st->layers[i], &st->layers[i + 1], sizeof(Layer) * (size_t)(st->n - i - 1));
        st->n--;
        st->active = st->n ? st->layers[i > 0 ? i - 1 : 0].id : 0;
        return 0;
    }
    if (!strcmp(op, "duplicate_layer")) {
        int i = (int)(l - st->layers);
        Layer copy;
        layer_copy(&copy, l);
        copy.id = new_layer_id();
        copy.locked = 0;
        size_t n = strlen(copy.name) + 8;
        char *name = malloc(n);
        snprintf(name, n, "%s 副本", copy.name);
        free(copy.name);
        copy.name = name;
        st->layers = realloc(st->layers, sizeof(Layer) * (size_t)(st->n + 1));
        memmove(&st->layers[i + 2], &st->layers[i + 1], sizeof(Layer) * (size_t)(st->n - i - 1));
        st->layers[i + 1] = copy;
        st->n++;
        st->active = copy.id;
        return 0;
    }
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
    if (!strcmp(op, "reorder_layer")) {
        int from = (int)(l - st->layers), to = (int)j_num(cmd, "index", from);
        if (to < 0 || to >= st->n) { set_error("图层位置无效。"); return -1; }
        Layer moved = *l;
        if (to > from) memmove(&st->layers[from], &st->layers[from + 1], sizeof(Layer) * (size_t)(to - from));
        else memmove(&st->layers[to + 1], &st->layers[to], sizeof(Layer) * (size_t)(from - to));
        st->layers[to] = moved;
        return 0;
    }
    if (!strcmp(op, "transform_layer")) {
        int w = (int)j_num(cmd, "width", l->w), h = (int)j_num(cmd, "height", l->h);
        if (!valid_size(w, h)) return -1;
        if (w != l->w || h != l->h) {
            uint8_t *px = scale_pixels(l->px, l->w, l->h, w, h);
            free(l->px);
            l->px = px;
            l->w = w;
            l->h = h;
        }
        l->x = j_num(cmd, "x", l->x);
        l->y = j_num(cmd, "y", l->y);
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
        buf_printf(&b, ",\"type\":\"%s\",\"visible\":%s,\"opacity\":%.4f,\"x\":%.3f,\"y\":%.3f,\"width\":%d,\"height\":%d,"
            "\"parentId\":null,\"mask\":false,\"clipping\":false,\"blendMode\":\"normal\",\"maskEnabled\":true,\"locked\":%s",
            l->is_text ? "text" : "pixel", l->visible ? "true" : "false", l->opacity, l->x, l->y, l->w, l->h, l->locked ? "true" : "false");
        if (l->is_text) {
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
    buf_printf(&b, "],\"blendModes\":[\"normal\"],\"selection\":");
    if (st->has_sel) buf_printf(&b, "{\"x\":%d,\"y\":%d,\"width\":%d,\"height\":%d,\"type\":\"rect\"}", st->sx, st->sy, st->sw, st->sh);
    else buf_printf(&b, "null");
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
        if (!l->visible || l->opacity <= 0) continue;
        int lx = (int)floor(x - l->x), ly = (int)floor(y - l->y);
        if (lx < 0 || ly < 0 || lx >= l->w || ly >= l->h) continue;
        if (l->px[((size_t)ly * l->w + lx) * 4 + 3]) return l->id;
    }
    return 0;
}

uint8_t *txgj_editor_render_layer(void *handle, const char *layer_id, int32_t max_dim, int32_t *w, int32_t *h, int64_t *size) {
    Doc *doc = handle;
    if (!doc) { set_error("文档不存在。"); return NULL; }
    int i = find_layer(&doc->st, layer_id ? strtoll(layer_id, NULL, 10) : 0);
    if (i < 0) { set_error("图层不存在。"); return NULL; }
    const Layer *l = &doc->st.layers[i];
    uint8_t *px = malloc((size_t)l->w * (size_t)l->h * 4);
    memcpy(px, l->px, (size_t)l->w * (size_t)l->h * 4);
    return give_pixels(px, l->w, l->h, max_dim, w, h, size);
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
    return psd_write(&doc->st, psb, size);
}

void txgj_editor_free(void *memory) { free(memory); }
