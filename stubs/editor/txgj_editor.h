/*
 * Plain stand-in for the txgj layered-editor engine (libtxgj_editor), shared declarations.
 * The real engine is a renderer; this stand-in keeps documents and layers in memory, runs the
 * commands it can do plainly, composites visible layers (visibility, opacity, offset) and writes
 * and reads back a minimal PSD / PSB. Not the product's engine.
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
typedef struct {
    int64_t id;
    char *name;
    int is_text;
    int visible, locked;
    double opacity;
    double x, y;
    int w, h;
    uint8_t *px; /* RGBA8888 unpremultiplied, w*h*4 */
    char *text, *font_family, *text_color;
    double font_size;
} Layer;

typedef struct {
    int w, h;
    Layer *layers; /* bottom first */
    int n;
    int64_t active;
    int has_sel, sx, sy, sw, sh;
} State;

void set_error(const char *fmt, ...);
int64_t new_layer_id(void);
Layer *state_add_layer(State *st, int index, const char *name, int w, int h);
void state_free(State *st);
uint8_t *composite(const State *st);

/* ---- PSD ---- */
uint8_t *psd_write(const State *st, int psb, int64_t *size);
int psd_read(const uint8_t *bytes, int64_t n, State *out);

#endif
