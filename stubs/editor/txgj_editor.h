/*
 * Plain stand-in for the txgj layered-editor engine (libtxgj_editor), shared declarations.
 * The real engine is a renderer; this stand-in keeps documents and a layer tree in memory, runs
 * the commands it can do plainly, composites visible layers (opacity, offset, a few blend modes,
 * masks, clipping, groups) and writes and reads back a minimal PSD / PSB. Not the product's engine.
 */
#ifndef TXGJ_EDITOR_STUB_H
#define TXGJ_EDITOR_STUB_H

#include <stdint.h>
#include <stddef.h>

/* ---- minimal JSON ---- */
enum { J_NULL, J_BOOL, J_NUM, J_STR, J_ARR, J_OBJ };

typedef struct J {
    int type;
    double num;
    char *str;
    int n;
    char **keys;
    struct J **items;
} J;

J *j_parse(const char *text);
void j_free(J *j);
J *j_get(const J *obj, const char *key);
double j_num(const J *obj, const char *key, double def);
int j_bool(const J *obj, const char *key, int def);
const char *j_str(const J *obj, const char *key);
int64_t j_id(const J *obj, const char *key);

typedef struct {
    char *s;
    size_t len, cap;
} Buf;

void buf_put(Buf *b, const char *text, size_t n);
void buf_printf(Buf *b, const char *fmt, ...);
void buf_json_string(Buf *b, const char *text);

/* ---- documents ---- */
enum { K_PIXEL, K_TEXT, K_SMART, K_GROUP };
enum { B_NORMAL, B_PASS, B_MULTIPLY, B_SCREEN, B_OVERLAY, B_DARKEN, B_LIGHTEN, B_DIFFERENCE, BLEND_COUNT };
extern const char *const BLEND_NAMES[BLEND_COUNT];
extern const char *const BLEND_KEYS[BLEND_COUNT];

typedef struct {
    int64_t id, parent; /* parent 0 = root; a group's children lie just below it, bottom first */
    char *name;
    int kind;
    int visible, locked, clipping, blend;
    double opacity;
    double x, y;
    int w, h;           /* a group's box is the canvas it was made on */
    uint8_t *px;        /* RGBA8888 unpremultiplied, w*h*4; NULL for a group */
    uint8_t *mask;      /* w*h, 0 hides and 255 shows; NULL without a mask */
    int mask_enabled;
    uint8_t *src;       /* a smart object's source pixels */
    int src_w, src_h;
    char *text, *font_family, *text_color;
    double font_size;
} Layer;

typedef struct {
    int w, h;
    Layer *layers; /* bottom first */
    int n;
    int64_t active;
    int has_sel, sx, sy, sw, sh; /* bounds of the selection */
    uint8_t *sel;                /* w*h selection mask, 0 or 255 */
    int sel_shape;               /* 0 rectangle, 1 ellipse, 2 traced outline */
} State;

void set_error(const char *fmt, ...);
int64_t new_layer_id(void);
Layer *state_add_layer(State *st, int index, const char *name, int w, int h);
void state_free(State *st);
uint8_t *composite(const State *st);
uint8_t *composite_subtree(const State *st, int64_t parent);
uint8_t *scale_plane(const uint8_t *src, int sw, int sh, int dw, int dh, int bpp);
int find_layer(const State *st, int64_t id);
float sel_at(const State *st, int x, int y);
float *stroke_mask(const Layer *l, const J *points, double radius, double softness);

/* ---- selection and pixel effects (pixels.c) ---- */
int sel_command(State *st, const J *cmd, const char *op);
void sel_finish(State *st, int shape);
void sel_outline(Buf *b, const State *st);
int retouch(State *st, Layer *l, const J *cmd, int heal);
int adjust_layer(State *st, Layer *l, const J *cmd, int filter);

/* ---- PSD ---- */
uint8_t *psd_write(const State *st, const uint8_t *merged, int psb, int64_t *size);
int psd_read(const uint8_t *bytes, int64_t n, State *out);

#endif
