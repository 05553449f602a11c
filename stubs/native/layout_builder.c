/* Stand-in for the native layout builder (liblayout_builder, loaded by com.dranoto.lb.NativeLayoutBuilder).
 * - build(json, flip): lays photos out in its plainest form: each page of a spread (a photo's
 *   pageIndex 0 left, 1 right; spread 2 or a single-page target: the whole target; draw mode: one
 *   half) gets a grid whose rows and columns fit its photos' shapes, with the border between
 *   cells; a short last row is widened. The grid shapes of a page, best first, are its
 *   alternatives (alternativeSizeList), and alternativeIndexList picks one per page. A photo's
 *   source rect is the largest crop with its cell's shape, centred on its area of interest; flip
 *   mirrors the layout. Book layouts answer in fractions of the target and of the photo; the
 *   collage modes (packed, box, crop) answer target rects in target pixels.
 * - parseLayout(aspect, ["target string", ...]): the target-string language of the book themes
 *   ("grb2,5,5|L|T|R|B|parent..."), computed as the project's StringToRect does.
 * - getSmallestPossibleRectJson(): the smallest cell build makes, as a fraction of a spread
 *   (it lays at most 4 x 2 photos on one spread). */
#include <jni.h>
#include <math.h>
#include "json.h"

#define GOLDEN_RATIO 1.618f
#define MAX_TERMS 16

/* ---------------------------------------------------------------- target strings */

enum { BOX_PLAIN, BOX_GRID, BOX_GOLDEN };
enum { EXP_DISTANCE, EXP_LENGTH };

typedef struct { int kind, direction; float distance, start, end, factor; } expr;

typedef struct box {
    int kind;
    float size[2];
    expr e[4][MAX_TERMS];
    int ne[4];
    struct box *parent;
} box;

static float factor_of(const char *s) { /* "3/4/2" -> 0.375; "" -> 1 */
    char buf[64], *tok, *save = NULL;
    float v = 1.0f;
    int argc = 0;
    snprintf(buf, sizeof buf, "%s", s);
    for (tok = strtok_r(buf, "/", &save); tok; tok = strtok_r(NULL, "/", &save), argc++) {
        v = argc == 0 ? (float) atof(tok) : v / (float) atof(tok);
    }
    return v;
}

static float box_distance(const box *b, int dir, float distance, float s, float e) {
    if (b->kind == BOX_GOLDEN) {
        int index = (int) b->size[dir], i;
        float a[64], total, dis = 0;
        if (index > 62) index = 62;
        a[0] = 1;
        total = index > 0 ? 1 : 2;
        for (i = 1; i < index; i++) { a[i] = a[i - 1] * GOLDEN_RATIO; total += a[i]; }
        a[index] = index > 0 ? total : 2;
        for (i = 1; i <= fabsf(distance) && i <= index; i++) dis += a[index - i] / a[index];
        return (s + e) / 2 + (distance >= 0 ? 1 : -1) * dis * 0.5f * (e - s);
    }
    return s + distance * (e - s) / b->size[dir];
}

static void box_rect(const box *b, float out[4]);

static float expr_value(const box *b, const expr *x, const float r[4]) {
    float s = x->direction == 0 ? r[0] : r[1], e = x->direction == 0 ? r[2] : r[3];
    if (x->kind == EXP_DISTANCE) return box_distance(b, x->direction, x->distance, s, e);
    return x->factor * (box_distance(b, x->direction, x->end, s, e) - box_distance(b, x->direction, x->start, s, e));
}

static void box_rect(const box *b, float out[4]) {
    float r[4] = {0, 0, 1, 1};
    int side, i;
    if (b->parent) box_rect(b->parent, r);
    for (side = 0; side < 4; side++) {
        out[side] = 0;
        for (i = 0; i < b->ne[side]; i++) out[side] += expr_value(b, &b->e[side][i], r);
    }
}

/* One '+' term of a side: a distance "f", or a length "h,start,end[,factor]" / "w,...". */
static void parse_term(box *b, int side, char *term) {
    char *tok, *save = NULL;
    int step = 0;
    expr *x;
    if (b->ne[side] >= MAX_TERMS) return;
    x = &b->e[side][b->ne[side]];
    memset(x, 0, sizeof *x);
    tok = strtok_r(term, ",", &save);
    if (!tok) return;
    b->ne[side]++;
    if (strcmp(tok, "h") == 0 || strcmp(tok, "w") == 0) {
        x->kind = EXP_LENGTH;
        x->direction = tok[0] == 'h' ? 1 : 0;
        x->factor = 1;
        while ((tok = strtok_r(NULL, ",", &save))) {
            if (step == 0) x->start = factor_of(tok);
            else if (step == 1) x->end = factor_of(tok);
            else if (step == 2) x->factor = factor_of(tok);
            step++;
        }
    } else {
        x->kind = EXP_DISTANCE;
        x->direction = side % 2; /* left/right: 0, top/bottom: 1 */
        x->distance = factor_of(tok);
    }
}

static box *parse_box(char **sections, int count) {
    box *b;
    char header[128], *tok, *save = NULL;
    int i, argc = 0;
    if (count <= 0 || !sections[0][0]) return NULL;
    b = (box *) calloc(1, sizeof(box));
    b->size[0] = b->size[1] = 5;
    snprintf(header, sizeof header, "%s", sections[0]);
    for (tok = strtok_r(header, ",", &save); tok; tok = strtok_r(NULL, ",", &save), argc++) {
        if (argc == 0) {
            if (strcmp(tok, "b2") == 0) { b->kind = BOX_PLAIN; b->size[0] = b->size[1] = 1; }
            else if (strcmp(tok, "gb2") == 0) b->kind = BOX_GRID;
            else b->kind = BOX_GOLDEN;
        } else if (argc <= 2) {
            b->size[argc - 1] = (float) atoi(tok);
        }
    }
    for (i = 1; i <= 4 && i < count; i++) {
        char *sv = NULL, *term, *copy = strdup(sections[i]);
        for (term = strtok_r(copy, "+", &sv); term; term = strtok_r(NULL, "+", &sv)) parse_term(b, i - 1, term);
        free(copy);
    }
    if (count > 5) b->parent = parse_box(sections + 5, count - 5);
    return b;
}

static void free_box(box *b) {
    if (b) { free_box(b->parent); free(b); }
}

/* Parses one target string into a rect (left, top, right, bottom); 0 when it is not one. */
static int parse_target(const char *s, float out[4]) {
    char *copy = strdup(s), *sections[64];
    int count = 0;
    char *p = copy, *bar;
    box *b;
    while (count < 64) {
        sections[count++] = p;
        bar = strchr(p, '|');
        if (!bar) break;
        *bar = 0;
        p = bar + 1;
    }
    b = parse_box(sections, count);
    if (b) box_rect(b, out);
    free_box(b);
    free(copy);
    return b != NULL;
}

static void put_rect(sb *o, double l, double t, double r, double b) {
    sb_printf(o, "{\"left\":%.6f,\"top\":%.6f,\"right\":%.6f,\"bottom\":%.6f}", l, t, r, b);
}

static char *parse_layouts(float aspect, const char *json) {
    jv *a = jparse(json);
    sb o = {0};
    int i, n = 0;
    sb_puts(&o, "[");
    for (i = 0; a && a->t == J_ARR && i < a->len; i++) {
        float r[4];
        if (a->items[i]->t == J_STR && parse_target(a->items[i]->s, r)) {
            if (n++) sb_puts(&o, ",");
            put_rect(&o, r[0], r[1], r[2], r[3]);
        }
    }
    sb_puts(&o, "]");
    jfree(a);
    return o.b;
}

/* ---------------------------------------------------------------- page layout */

typedef struct { double l, t, r, b; } rectd;

static rectd get_rect(const jv *o, rectd def) {
    rectd r = def;
    if (o && o->t == J_OBJ) {
        r.l = jgetn(o, "left", def.l);
        r.t = jgetn(o, "top", def.t);
        r.r = jgetn(o, "right", def.r);
        r.b = jgetn(o, "bottom", def.b);
    }
    return r;
}

static double aspect_of(const jv *img) {
    const jv *size = jget(img, "size");
    double w = jgetn(size, "width", 0), h = jgetn(size, "height", 0);
    return w > 0 && h > 0 ? w / h : 1.0;
}

/* The largest crop of the unit photo whose pixel shape is `aspect`, centred on (cx, cy) as far as it
 * fits; in fractions of the photo. */
static rectd crop(double photoAspect, double aspect, double cx, double cy) {
    double cw = 1, ch = 1;
    rectd r;
    if (photoAspect > aspect) cw = aspect / photoAspect; else ch = photoAspect / aspect;
    r.l = fmin(fmax(cx - cw / 2, 0), 1 - cw);
    r.t = fmin(fmax(cy - ch / 2, 0), 1 - ch);
    r.r = r.l + cw;
    r.b = r.t + ch;
    return r;
}

#define MAX_IMAGES 256
#define ORDER_SCORES 64

typedef struct { int cols; double score; } shape;

static int by_score(const void *a, const void *b) {
    double d = ((const shape *) a)->score - ((const shape *) b)->score;
    return d < 0 ? -1 : d > 0 ? 1 : ((const shape *) a)->cols - ((const shape *) b)->cols;
}

/* Grid shapes for the photos of one region, best first: cells close to the photos' shapes and few
 * empty cells. */
static int shapes(jv **imgs, int n, double w, double h, shape *out) {
    int c, i, count = 0;
    for (c = 1; c <= n && count < ORDER_SCORES; c++) {
        int rows = (n + c - 1) / c;
        double cell = (w / c) / (h / rows), score = (rows * c - n) * 0.7;
        if (rows * c - n >= c) continue; /* a whole empty row */
        for (i = 0; i < n; i++) score += fabs(log(cell / aspect_of(imgs[i])));
        out[count].cols = c;
        out[count].score = score;
        count++;
    }
    qsort(out, count, sizeof(shape), by_score);
    return count;
}

/* Lays the region's photos out in the grid of the chosen shape; rects in target pixels. */
static void lay(jv **imgs, int n, rectd area, int cols, double border, rectd *targets) {
    int rows = (n + cols - 1) / cols, i;
    double half = border / 2, ch = (area.b - area.t) / rows;
    for (i = 0; i < n; i++) {
        int row = i / cols, col = i % cols, inRow = row == rows - 1 ? n - row * cols : cols;
        double cw = (area.r - area.l) / inRow;
        targets[i].l = area.l + col * cw + half;
        targets[i].r = area.l + (col + 1) * cw - half;
        targets[i].t = area.t + row * ch + half;
        targets[i].b = area.t + (row + 1) * ch - half;
    }
}

static char *build_layout(const char *json, int flip) {
    jv *p = jparse(json), *images, *target, *alt, *altIndex;
    jv *region[3][MAX_IMAGES];
    int count[3] = {0, 0, 0}, sizes[2] = {0, 0}, n, i, k, mode, drawMode, spreadTarget, pixels;
    double W, H, border, pageAspect;
    rectd *targets;
    sb o = {0};
    if (!p || p->t != J_OBJ) { jfree(p); return strdup("{}"); }
    images = jget(p, "images");
    n = images && images->t == J_ARR ? images->len : 0;
    if (n > MAX_IMAGES) n = MAX_IMAGES;
    target = jget(p, "targetSize");
    W = jgetn(target, "width", 2160);
    H = jgetn(target, "height", 1080);
    border = jgetn(p, "borderWidth", 10);
    drawMode = (int) jgetn(p, "drawMode", 0);
    mode = (int) jgetn(p, "builderMode", 0);
    pageAspect = jgetn(p, "pageAspectRatio", 1);
    /* Collage modes (packed, box, crop) answer in target pixels; book layouts in 0..1 of the target. */
    pixels = mode >= 1 && mode <= 3;
    /* A target about twice as wide as a page is a spread of a left (0) and a right (1) page. */
    spreadTarget = !pixels && pageAspect > 0 && W / H > 1.5 * pageAspect;
    alt = jget(p, "alternativeSizeList");
    altIndex = jget(p, "alternativeIndexList");
    for (k = 0; k < 2; k++) sizes[k] = alt && alt->t == J_ARR && alt->len > k ? (int) alt->items[k]->n : 0;

    /* Regions: 0 left page, 1 right page, 2 the whole target. */
    for (i = 0; i < n; i++) {
        jv *img = images->items[i];
        int r = 2;
        if (drawMode == 1) r = 1;
        else if (drawMode == 2) r = 0;
        else if (spreadTarget && jgetn(img, "spread", 1) < 2) r = ((int) jgetn(img, "pageIndex", 0)) == 1 ? 1 : 0;
        region[r][count[r]++] = img;
    }
    if (count[2] > 0 && (count[0] > 0 || count[1] > 0)) { /* a spread photo takes the spread with the others */
        for (k = 0; k < 2; k++) {
            for (i = 0; i < count[k]; i++) region[2][count[2]++] = region[k][i];
            count[k] = 0;
        }
    }
    targets = (rectd *) calloc(n ? n : 1, sizeof(rectd));
    for (k = 0; k < 3; k++) {
        rectd area;
        shape cand[ORDER_SCORES];
        int c, side = k == 2 ? 0 : k, chosen, j;
        rectd laid[MAX_IMAGES];
        if (count[k] == 0) continue;
        area.t = 0;
        area.b = H;
        area.l = k == 1 ? W / 2 : 0;
        area.r = k == 0 && (spreadTarget || drawMode == 2) ? W / 2 : W;
        if (k == 1 && !spreadTarget && drawMode != 1) area.l = 0;
        c = shapes(region[k], count[k], area.r - area.l, area.b - area.t, cand);
        chosen = altIndex && altIndex->t == J_ARR && altIndex->len > side ? (int) altIndex->items[side]->n : 0;
        chosen = c > 0 ? ((chosen % c) + c) % c : 0;
        sizes[side] = c;
        lay(region[k], count[k], area, c > 0 ? cand[chosen].cols : 1, border, laid);
        for (j = 0; j < count[k]; j++) {
            for (i = 0; i < n; i++) if (images->items[i] == region[k][j]) targets[i] = laid[j];
        }
    }

    sb_puts(&o, "{\"images\":[");
    for (i = 0; i < n; i++) {
        jv *img = images->items[i];
        rectd t = targets[i], s, aoi;
        double sx = pixels ? 1 : 1 / W, sy = pixels ? 1 : 1 / H;
        if (flip) { double l = W - t.r; t.r = W - t.l; t.l = l; }
        aoi.l = 0; aoi.t = 0; aoi.r = 1; aoi.b = 1;
        aoi = get_rect(jget(img, "aoi"), aoi);
        s = crop(aspect_of(img), (t.r - t.l) / (t.b - t.t), (aoi.l + aoi.r) / 2, (aoi.t + aoi.b) / 2);
        if (i) sb_puts(&o, ",");
        sb_puts(&o, "{\"targetRect\":");
        put_rect(&o, t.l * sx, t.t * sy, t.r * sx, t.b * sy);
        sb_puts(&o, ",\"sourceRect\":");
        put_rect(&o, s.l, s.t, s.r, s.b);
        sb_printf(&o, ",\"pageIndex\":%d}", (int) jgetn(img, "pageIndex", 0));
    }
    sb_printf(&o, "],\"textList\":[],\"targetSize\":{\"width\":%.3f,\"height\":%.3f},\"alternativeSizeList\":[%d,%d]}",
              W, H, sizes[0], sizes[1]);
    free(targets);
    jfree(p);
    return o.b;
}

/* ---------------------------------------------------------------- JNI */

static jstring to_java(JNIEnv *env, char *s) {
    jstring out = (*env)->NewStringUTF(env, s ? s : "");
    free(s);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_dranoto_lb_NativeLayoutBuilder_build(JNIEnv *env, jclass cls, jstring json, jboolean flip) {
    const char *in = json ? (*env)->GetStringUTFChars(env, json, NULL) : "";
    char *res = build_layout(in, flip);
    if (json) (*env)->ReleaseStringUTFChars(env, json, in);
    return to_java(env, res);
}

JNIEXPORT jstring JNICALL Java_com_dranoto_lb_NativeLayoutBuilder_parseLayout(JNIEnv *env, jclass cls, jfloat aspect, jstring json) {
    const char *in = json ? (*env)->GetStringUTFChars(env, json, NULL) : "";
    char *res = parse_layouts(aspect, in);
    if (json) (*env)->ReleaseStringUTFChars(env, json, in);
    return to_java(env, res);
}

JNIEXPORT jstring JNICALL Java_com_dranoto_lb_NativeLayoutBuilder_getSmallestPossibleRectJson(JNIEnv *env, jclass cls) {
    sb o = {0};
    put_rect(&o, 0, 0, 1.0 / 4, 1.0 / 2);
    return to_java(env, o.b);
}
