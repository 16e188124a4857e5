/*
 * Plain stand-in for the txgj layered-editor engine: selections (rectangle, ellipse, lasso polygon,
 * magic wand by tolerance, combined by mode, inverted) kept as a canvas mask with a traced
 * outline, the clone and heal brushes, and simple per-pixel or small-kernel versions of the
 * adjustments and filters the editor offers. Not the product's engine.
 */
#include "txgj_editor.h"

#include <math.h>
#include <stdlib.h>
#include <string.h>

#define MAX_OUTLINE_POINTS 20000

/* ---- selection ---- */

float sel_at(const State *st, int x, int y) {
    if (!st->has_sel) return 1;
    if (x < 0 || y < 0 || x >= st->w || y >= st->h) return 0;
    return st->sel[(size_t)y * st->w + x] / 255.0f;
}

/* Sets the bounds; an empty mask clears the selection, and a full box reads as a rectangle. */
void sel_finish(State *st, int shape) {
    int x0 = st->w, y0 = st->h, x1 = -1, y1 = -1;
    size_t count = 0;
    for (int y = 0; y < st->h; y++)
        for (int x = 0; x < st->w; x++)
            if (st->sel[(size_t)y * st->w + x]) {
                count++;
                if (x < x0) x0 = x;
                if (x > x1) x1 = x;
                if (y < y0) y0 = y;
                if (y > y1) y1 = y;
            }
    if (!count) {
        free(st->sel);
        st->sel = NULL;
        st->has_sel = 0;
        return;
    }
    st->has_sel = 1;
    st->sx = x0;
    st->sy = y0;
    st->sw = x1 - x0 + 1;
    st->sh = y1 - y0 + 1;
    st->sel_shape = shape != 1 && count == (size_t)st->sw * (size_t)st->sh ? 0 : shape;
}

static int cmp_double(const void *a, const void *b) {
    double d = *(const double *)a - *(const double *)b;
    return d < 0 ? -1 : d > 0;
}

/* Pixels whose centres lie inside the polygon (even-odd rule). */
static int lasso(const State *st, const J *points, uint8_t *shape) {
    if (!points || points->type != J_ARR || points->n < 3) { set_error("套索至少需要三个点。"); return -1; }
    int n = points->n;
    double *xs = malloc(sizeof(double) * (size_t)n);
    for (int y = 0; y < st->h; y++) {
        double yc = y + 0.5;
        int k = 0;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = j_num(points->items[i], "x", 0), yi = j_num(points->items[i], "y", 0);
            double xj = j_num(points->items[j], "x", 0), yj = j_num(points->items[j], "y", 0);
            if ((yi > yc) != (yj > yc)) xs[k++] = xi + (yc - yi) * (xj - xi) / (yj - yi);
        }
        qsort(xs, (size_t)k, sizeof(double), cmp_double);
        for (int i = 0; i + 1 < k; i += 2) {
            int a = (int)ceil(xs[i] - 0.5), b = (int)floor(xs[i + 1] - 0.5);
            if (a < 0) a = 0;
            if (b >= st->w) b = st->w - 1;
            for (int x = a; x <= b; x++) shape[(size_t)y * st->w + x] = 255;
        }
    }
    free(xs);
    return 0;
}

/* Pixels within tolerance of the clicked one, connected to it or anywhere, in the active layer or
 * in the composite. */
static int wand(const State *st, const J *cmd, uint8_t *shape) {
    int sx = (int)floor(j_num(cmd, "x", -1)), sy = (int)floor(j_num(cmd, "y", -1));
    if (sx < 0 || sy < 0 || sx >= st->w || sy >= st->h) { set_error("请在画布内点击。"); return -1; }
    size_t pixels = (size_t)st->w * (size_t)st->h;
    uint8_t *img;
    if (j_bool(cmd, "sampleMerged", 1)) img = composite(st);
    else {
        int64_t id = j_id(cmd, "layerId");
        int i = find_layer(st, id ? id : st->active);
        if (i < 0) { set_error("图层不存在。"); return -1; }
        const Layer *l = &st->layers[i];
        if (l->kind == K_GROUP) img = composite_subtree(st, l->id);
        else {
            img = calloc(pixels * 4 + 4, 1);
            int ox = (int)floor(l->x + 0.5), oy = (int)floor(l->y + 0.5);
            for (int y = 0; y < l->h; y++)
                for (int x = 0; x < l->w; x++)
                    if (ox + x >= 0 && oy + y >= 0 && ox + x < st->w && oy + y < st->h)
                        memcpy(img + ((size_t)(oy + y) * st->w + ox + x) * 4, l->px + ((size_t)y * l->w + x) * 4, 4);
        }
    }
    int tolerance = (int)j_num(cmd, "tolerance", 32);
    uint8_t seed[4];
    memcpy(seed, img + ((size_t)sy * st->w + sx) * 4, 4);
#define MATCHES(p) (abs(img[(p) * 4] - seed[0]) <= tolerance && abs(img[(p) * 4 + 1] - seed[1]) <= tolerance && \
                    abs(img[(p) * 4 + 2] - seed[2]) <= tolerance && abs(img[(p) * 4 + 3] - seed[3]) <= tolerance)
    if (!j_bool(cmd, "contiguous", 1)) {
        for (size_t p = 0; p < pixels; p++)
            if (MATCHES(p)) shape[p] = 255;
    } else {
        size_t *stack = malloc(sizeof(size_t) * pixels), top = 0;
        stack[top++] = (size_t)sy * st->w + sx;
        shape[stack[0]] = 255;
        while (top) {
            size_t p = stack[--top];
            int x = (int)(p % (size_t)st->w), y = (int)(p / (size_t)st->w);
            size_t next[4] = {p - 1, p + 1, p - (size_t)st->w, p + (size_t)st->w};
            int ok[4] = {x > 0, x + 1 < st->w, y > 0, y + 1 < st->h};
            for (int k = 0; k < 4; k++)
                if (ok[k] && !shape[next[k]] && MATCHES(next[k])) { shape[next[k]] = 255; stack[top++] = next[k]; }
        }
        free(stack);
    }
#undef MATCHES
    free(img);
    return 0;
}

/* set_selection, set_ellipse_selection, set_lasso_selection, wand and invert_selection. */
int sel_command(State *st, const J *cmd, const char *op) {
    size_t pixels = (size_t)st->w * (size_t)st->h;
    if (!strcmp(op, "invert_selection")) {
        if (!st->has_sel) st->sel = calloc(pixels + 1, 1);
        for (size_t p = 0; p < pixels; p++) st->sel[p] = (uint8_t)(255 - st->sel[p]);
        sel_finish(st, 2);
        return 0;
    }
    uint8_t *shape = calloc(pixels + 1, 1);
    int kind = 0;
    if (!strcmp(op, "set_lasso_selection")) {
        kind = 2;
        if (lasso(st, j_get(cmd, "points"), shape)) { free(shape); return -1; }
    } else if (!strcmp(op, "wand")) {
        kind = 2;
        if (wand(st, cmd, shape)) { free(shape); return -1; }
    } else {
        double x = j_num(cmd, "x", 0), y = j_num(cmd, "y", 0), w = j_num(cmd, "width", 0), h = j_num(cmd, "height", 0);
        kind = !strcmp(op, "set_ellipse_selection");
        for (int py = 0; py < st->h; py++) {
            for (int px = 0; px < st->w; px++) {
                double u = (px + 0.5 - x) / w, v = (py + 0.5 - y) / h;
                int inside = kind ? (u - 0.5) * (u - 0.5) + (v - 0.5) * (v - 0.5) <= 0.25 : u >= 0 && u < 1 && v >= 0 && v < 1;
                if (inside) shape[(size_t)py * st->w + px] = 255;
            }
        }
    }
    const char *mode = j_str(cmd, "mode");
    if (mode && !strcmp(mode, "subtract") && !st->has_sel) memset(shape, 0, pixels);
    if (st->has_sel && mode && strcmp(mode, "replace")) {
        int add = !strcmp(mode, "add"), subtract = !strcmp(mode, "subtract");
        for (size_t p = 0; p < pixels; p++) {
            uint8_t a = st->sel[p], b = shape[p];
            st->sel[p] = add ? (a > b ? a : b) : subtract ? (b ? 0 : a) : (a < b ? a : b);
        }
        free(shape);
        kind = 2;
    } else {
        free(st->sel);
        st->sel = shape;
    }
    sel_finish(st, kind);
    return 0;
}

/* Appends "outlineLoops" (closed pixel-edge loops around the mask) and "outlineApproximate". */
void sel_outline(Buf *b, const State *st) {
    int w = st->w, h = st->h, vw = w + 1;
    /* Outgoing edges at each grid vertex: 1 right, 2 down, 4 left, 8 up. */
    uint8_t *edges = calloc((size_t)vw * (size_t)(h + 1), 1);
#define IN(x, y) ((x) >= 0 && (y) >= 0 && (x) < w && (y) < h && st->sel[(size_t)(y) * w + (x)])
    for (int y = st->sy; y < st->sy + st->sh; y++) {
        for (int x = st->sx; x < st->sx + st->sw; x++) {
            if (!IN(x, y)) continue;
            if (!IN(x, y - 1)) edges[(size_t)y * vw + x] |= 1;
            if (!IN(x + 1, y)) edges[(size_t)y * vw + x + 1] |= 2;
            if (!IN(x, y + 1)) edges[(size_t)(y + 1) * vw + x + 1] |= 4;
            if (!IN(x - 1, y)) edges[(size_t)(y + 1) * vw + x] |= 8;
        }
    }
#undef IN
    static const int DX[4] = {1, 0, -1, 0}, DY[4] = {0, 1, 0, -1};
    int points = 0, approximate = 0, loops = 0;
    buf_printf(b, ",\"outlineLoops\":[");
    for (size_t v = 0; v < (size_t)vw * (size_t)(h + 1) && !approximate; v++) {
        if (!edges[v]) continue;
        int x = (int)(v % (size_t)vw), y = (int)(v / (size_t)vw), dir = -1, first = 1;
        buf_printf(b, "%s[", loops++ ? "," : "");
        for (;;) {
            int bits = edges[(size_t)y * vw + x], next = -1;
            if (!bits) break;
            /* At a vertex two loops touch, turn right first so they stay apart. */
            if (dir >= 0) {
                int order[3] = {(dir + 1) % 4, dir, (dir + 3) % 4};
                for (int k = 0; k < 3 && next < 0; k++)
                    if (bits & 1 << order[k]) next = order[k];
            }
            for (int k = 0; k < 4 && next < 0; k++)
                if (bits & 1 << k) next = k;
            if (next != dir) {
                buf_printf(b, "%s{\"x\":%d,\"y\":%d}", first ? "" : ",", x, y);
                first = 0;
                if (++points > MAX_OUTLINE_POINTS) { approximate = 1; break; }
            }
            edges[(size_t)y * vw + x] &= (uint8_t)~(1 << next);
            x += DX[next];
            y += DY[next];
            dir = next;
        }
        buf_printf(b, "]");
    }
    buf_printf(b, "],\"outlineApproximate\":%s", approximate ? "true" : "false");
    free(edges);
}

/* ---- clone and heal ---- */

/* Clone copies the layer's own pixels from the source offset (source point less the stroke's first
 * point). Heal does the same and shifts the copy by the colour difference between the rings around
 * the stroke and around its source; without a source it fills the stroke with the ring's mean. */
int retouch(State *st, Layer *l, const J *cmd, int heal) {
    J *points = j_get(cmd, "points");
    if (!points || points->type != J_ARR || points->n == 0) { set_error("笔画缺少点。"); return -1; }
    J *source_x = j_get(cmd, "sourceX");
    int has_source = source_x && source_x->type == J_NUM;
    if (!heal && !has_source) { set_error("请先按住 Alt 点击设置源点。"); return -1; }
    double radius = j_num(cmd, "size", 24) / 2, opacity = j_num(cmd, "opacity", 1);
    if (radius < 0.5) radius = 0.5;
    float *cover = stroke_mask(l, points, radius, j_num(cmd, "softness", 0));
    size_t pixels = (size_t)l->w * (size_t)l->h;
    uint8_t *orig = malloc(pixels * 4 + 4);
    memcpy(orig, l->px, pixels * 4);
    int ox = (int)floor(l->x + 0.5), oy = (int)floor(l->y + 0.5);
    int dx = has_source ? (int)floor(j_num(cmd, "sourceX", 0) - j_num(points->items[0], "x", 0) + 0.5) : 0;
    int dy = has_source ? (int)floor(j_num(cmd, "sourceY", 0) - j_num(points->items[0], "y", 0) + 0.5) : 0;
    /* sum[0]: the ring around the stroke; sum[1]: the same ring moved to the source. */
    double sum[2][4] = {{0}}, weight = 0;
    if (heal) {
        float *ring = stroke_mask(l, points, radius + fmax(2, radius / 2), 0);
        for (int y = 0; y < l->h; y++) {
            for (int x = 0; x < l->w; x++) {
                size_t p = (size_t)y * l->w + x;
                int qx = x + dx, qy = y + dy;
                if (ring[p] <= 0 || cover[p] > 0 || qx < 0 || qy < 0 || qx >= l->w || qy >= l->h) continue;
                for (int c = 0; c < 4; c++) { sum[0][c] += orig[p * 4 + c]; sum[1][c] += orig[((size_t)qy * l->w + qx) * 4 + c]; }
                weight += 1;
            }
        }
        free(ring);
    }
    for (int y = 0; y < l->h; y++) {
        for (int x = 0; x < l->w; x++) {
            size_t p = (size_t)y * l->w + x;
            float m = cover[p] * (float)opacity * sel_at(st, ox + x, oy + y);
            if (m <= 0) continue;
            double s[4];
            if (has_source) {
                int qx = x + dx, qy = y + dy;
                if (qx < 0 || qy < 0 || qx >= l->w || qy >= l->h) continue;
                for (int c = 0; c < 4; c++) {
                    s[c] = orig[((size_t)qy * l->w + qx) * 4 + c];
                    if (heal && weight > 0 && c < 3) s[c] += (sum[0][c] - sum[1][c]) / weight;
                }
            } else {
                if (weight <= 0) continue;
                for (int c = 0; c < 4; c++) s[c] = sum[0][c] / weight;
            }
            for (int c = 0; c < 4; c++) {
                double v = l->px[p * 4 + c] + (fmin(255, fmax(0, s[c])) - l->px[p * 4 + c]) * m;
                l->px[p * 4 + c] = (uint8_t)(v + 0.5);
            }
        }
    }
    free(orig);
    free(cover);
    return 0;
}

/* ---- adjustments and filters ---- */

static float clamp255(double v) { return (float)(v < 0 ? 0 : v > 255 ? 255 : v); }

static double hue_channel(double p, double q, double t) {
    if (t < 0) t += 1;
    if (t > 1) t -= 1;
    if (t < 1.0 / 6) return p + (q - p) * 6 * t;
    if (t < 0.5) return q;
    if (t < 2.0 / 3) return p + (q - p) * (2.0 / 3 - t) * 6;
    return p;
}

/* Hue (degrees), saturation and lightness (-100..100) through HSL. */
static void hue_saturation(float *px, double hue, double saturation, double lightness) {
    double r = px[0] / 255, g = px[1] / 255, b = px[2] / 255;
    double max = fmax(r, fmax(g, b)), min = fmin(r, fmin(g, b));
    double h = 0, s = 0, l = (max + min) / 2, d = max - min;
    if (d > 0) {
        s = l > 0.5 ? d / (2 - max - min) : d / (max + min);
        h = max == r ? (g - b) / d + (g < b ? 6 : 0) : max == g ? (b - r) / d + 2 : (r - g) / d + 4;
        h /= 6;
    }
    h = fmod(h + hue / 360 + 1, 1);
    s = fmin(1, fmax(0, s * (1 + saturation / 100)));
    l = lightness > 0 ? l + (1 - l) * lightness / 100 : l * (1 + lightness / 100);
    double q = l < 0.5 ? l * (1 + s) : l + s - l * s, p = 2 * l - q;
    px[0] = clamp255(hue_channel(p, q, h + 1.0 / 3) * 255);
    px[1] = clamp255(hue_channel(p, q, h) * 255);
    px[2] = clamp255(hue_channel(p, q, h - 1.0 / 3) * 255);
}

/* One box-blur pass along rows or columns of a w*h RGBA float image, edges clamped. */
static void box_pass(float *img, int w, int h, int r, int rows) {
    int n = rows ? w : h, lines = rows ? h : w;
    float *line = malloc(sizeof(float) * (size_t)n * 4);
    for (int k = 0; k < lines; k++) {
        for (int i = 0; i < n; i++) memcpy(line + (size_t)i * 4, img + (rows ? (size_t)k * w + i : (size_t)i * w + k) * 4, sizeof(float) * 4);
        for (int c = 0; c < 4; c++) {
            double sum = 0;
            for (int i = -r; i <= r; i++) sum += line[(size_t)(i < 0 ? 0 : i >= n ? n - 1 : i) * 4 + c];
            for (int i = 0; i < n; i++) {
                img[(rows ? (size_t)k * w + i : (size_t)i * w + k) * 4 + c] = (float)(sum / (2 * r + 1));
                int in = i + r + 1, out = i - r;
                sum += line[(size_t)(in >= n ? n - 1 : in) * 4 + c] - line[(size_t)(out < 0 ? 0 : out) * 4 + c];
            }
        }
    }
    free(line);
}

/* Gaussian blur of radius (sigma) by three box passes on premultiplied colour; straight result. */
static float *blurred(const Layer *l, double radius) {
    size_t pixels = (size_t)l->w * (size_t)l->h;
    float *img = malloc(sizeof(float) * pixels * 4 + 16);
    for (size_t p = 0; p < pixels; p++) {
        float a = l->px[p * 4 + 3] / 255.0f;
        for (int c = 0; c < 3; c++) img[p * 4 + c] = l->px[p * 4 + c] * a;
        img[p * 4 + 3] = l->px[p * 4 + 3];
    }
    int r = (int)floor((sqrt(4 * radius * radius + 1) - 1) / 2 + 0.5);
    if (r < 1) r = 1;
    for (int pass = 0; pass < 3; pass++) {
        box_pass(img, l->w, l->h, r, 1);
        box_pass(img, l->w, l->h, r, 0);
    }
    for (size_t p = 0; p < pixels; p++) {
        float a = img[p * 4 + 3] / 255.0f;
        for (int c = 0; c < 3; c++) img[p * 4 + c] = a > 0 ? clamp255(img[p * 4 + c] / a) : 0;
    }
    return img;
}

static double noise_at(unsigned x, unsigned y, unsigned c) {
    unsigned v = x * 73856093u ^ y * 19349663u ^ c * 83492791u;
    v ^= v >> 13;
    v *= 0x5bd1e995u;
    v ^= v >> 15;
    return (v & 0xFFFF) / 65536.0 - 0.5;
}

/* adjust: brightnessContrast, hueSaturation, exposure; filter: gaussianBlur, sharpen, noise. The
 * result replaces the layer's pixels in the selection (all of them without one). */
int adjust_layer(State *st, Layer *l, const J *cmd, int filter) {
    const char *kind = j_str(cmd, "kind");
    size_t pixels = (size_t)l->w * (size_t)l->h;
    float *out = NULL;
    if (!kind) { set_error("缺少%s类型。", filter ? "滤镜" : "调整"); return -1; }
    if (!filter && (!strcmp(kind, "brightnessContrast") || !strcmp(kind, "hueSaturation") || !strcmp(kind, "exposure"))) {
        out = malloc(sizeof(float) * pixels * 4 + 16);
        double brightness = j_num(cmd, "brightness", 0), contrast = pow(2, j_num(cmd, "contrast", 0) / 50);
        double exposure = pow(2, j_num(cmd, "exposure", 0)), gamma = j_num(cmd, "gamma", 1);
        if (gamma < 0.01) gamma = 0.01;
        for (size_t p = 0; p < pixels; p++) {
            float *q = out + p * 4;
            for (int c = 0; c < 4; c++) q[c] = l->px[p * 4 + c];
            if (!strcmp(kind, "hueSaturation")) hue_saturation(q, j_num(cmd, "hue", 0), j_num(cmd, "saturation", 0), j_num(cmd, "lightness", 0));
            else
                for (int c = 0; c < 3; c++)
                    q[c] = kind[0] == 'b' ? clamp255((q[c] + brightness * 1.275 - 127.5) * contrast + 127.5)
                                          : clamp255(255 * pow(fmin(1, q[c] / 255 * exposure), 1 / gamma));
        }
    } else if (filter && (!strcmp(kind, "gaussianBlur") || !strcmp(kind, "sharpen"))) {
        out = blurred(l, j_num(cmd, "radius", kind[0] == 'g' ? 2 : 1));
        if (kind[0] == 's') {
            double amount = j_num(cmd, "amount", 100) / 100;
            for (size_t p = 0; p < pixels; p++) {
                for (int c = 0; c < 3; c++) out[p * 4 + c] = clamp255(l->px[p * 4 + c] + amount * (l->px[p * 4 + c] - out[p * 4 + c]));
                out[p * 4 + 3] = l->px[p * 4 + 3];
            }
        }
    } else if (filter && !strcmp(kind, "noise")) {
        out = malloc(sizeof(float) * pixels * 4 + 16);
        double amount = j_num(cmd, "amount", 10) * 2.55;
        for (size_t p = 0; p < pixels; p++) {
            unsigned x = (unsigned)(p % (size_t)l->w), y = (unsigned)(p / (size_t)l->w);
            for (int c = 0; c < 3; c++) out[p * 4 + c] = clamp255(l->px[p * 4 + c] + amount * noise_at(x, y, (unsigned)c));
            out[p * 4 + 3] = l->px[p * 4 + 3];
        }
    } else {
        set_error("不支持的%s：%s", filter ? "滤镜" : "调整", kind);
        return -1;
    }
    int ox = (int)floor(l->x + 0.5), oy = (int)floor(l->y + 0.5);
    for (size_t p = 0; p < pixels; p++) {
        float m = sel_at(st, ox + (int)(p % (size_t)l->w), oy + (int)(p / (size_t)l->w));
        for (int c = 0; c < 4; c++) l->px[p * 4 + c] = (uint8_t)(l->px[p * 4 + c] + (out[p * 4 + c] - l->px[p * 4 + c]) * m + 0.5f);
    }
    free(out);
    return 0;
}
