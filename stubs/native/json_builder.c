/* Stand-in for the native print-description builder (libjson_builder, loaded by com.dranoto.jb.JsonBuilder).
 * A session (init .. Release) collects the book's cover (flaps, covers, spine, jacket), title and
 * colophon pages and pages with their photos and texts, as the setters give them, and
 * toJsonString writes them as one JSON document. getCoverTitleSize lays out the cover in its
 * plainest form: panels of a square 20 cm book at 300 dpi with a spine that grows with the page
 * count, and the title, subtitle, spine text and photo boxes on them (photo box shaped like the
 * photo). */
#include <jni.h>
#include <math.h>
#include "json.h"

static jv *doc;

static jv *node(jv *parent, const char *key, int type) {
    jv *v = jget(parent, key);
    if (!v) v = jadd(parent, key, jnew(type));
    return v;
}

static jv *root(void) {
    if (!doc) {
        doc = jnew(J_OBJ);
        jadd(doc, "coverType", jstr(""));
        node(doc, "cover", J_OBJ);
        node(doc, "titlePage", J_OBJ);
        node(doc, "colophonPage", J_OBJ);
        node(doc, "pages", J_ARR);
    }
    return doc;
}

/* Path like "cover.frontCover" under the document. */
static jv *at(const char *path) {
    char buf[128], *tok, *save = NULL;
    jv *v = root();
    snprintf(buf, sizeof buf, "%s", path);
    for (tok = strtok_r(buf, ".", &save); tok; tok = strtok_r(NULL, ".", &save)) v = node(v, tok, J_OBJ);
    return v;
}

static char *str(JNIEnv *env, jstring s) {
    const char *c;
    char *copy;
    if (!s) return strdup("");
    c = (*env)->GetStringUTFChars(env, s, NULL);
    copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static void set_str(JNIEnv *env, const char *path, const char *key, jstring value) {
    char *v = str(env, value);
    jset(at(path), key, jstr(v));
    free(v);
}

/* The page object of a page number, created on first use; pages stay in number order. */
static jv *page(int number) {
    jv *pages = node(root(), "pages", J_ARR), *p;
    int i, pos = pages->len;
    for (i = 0; i < pages->len; i++) {
        int n = (int) jgetn(pages->items[i], "page", 0);
        if (n == number) return pages->items[i];
        if (n > number && pos == pages->len) pos = i;
    }
    p = jnew(J_OBJ);
    jadd(p, "page", jnum(number));
    jadd(pages, NULL, p);
    for (i = pages->len - 1; i > pos; i--) pages->items[i] = pages->items[i - 1];
    pages->items[pos] = p;
    return p;
}

static jv *rect4(const char *k0, double v0, const char *k1, double v1, const char *k2, double v2, const char *k3, double v3) {
    jv *r = jnew(J_OBJ);
    jadd(r, k0, jnum(v0)); jadd(r, k1, jnum(v1)); jadd(r, k2, jnum(v2)); jadd(r, k3, jnum(v3));
    return r;
}

/* A text placed as an image (the rendered text) with its colour and box. */
static void add_text(JNIEnv *env, const char *path, const char *list, jstring image, jstring color,
                     float l, float t, float w, float h) {
    jv *o = jnew(J_OBJ);
    char *a = str(env, image), *c = str(env, color);
    jadd(o, "image", jstr(a));
    jadd(o, "color", jstr(c));
    jadd(o, "rect", rect4("left", l, "top", t, "width", w, "height", h));
    jadd(node(at(path), list, J_ARR), NULL, o);
    free(a);
    free(c);
}

#define SETTER(name, path, key) \
    JNIEXPORT void JNICALL Java_com_dranoto_jb_JsonBuilder_##name(JNIEnv *env, jclass c, jstring v) { set_str(env, path, key, v); }
#define TEXT(name, path, list) \
    JNIEXPORT void JNICALL Java_com_dranoto_jb_JsonBuilder_##name(JNIEnv *env, jclass c, jstring p, jstring col, \
            jfloat l, jfloat t, jfloat w, jfloat h) { add_text(env, path, list, p, col, l, t, w, h); }

JNIEXPORT void JNICALL Java_com_dranoto_jb_JsonBuilder_init(JNIEnv *env, jclass c, jstring coverType) {
    jfree(doc);
    doc = NULL;
    set_str(env, "", "coverType", coverType);
}

JNIEXPORT void JNICALL Java_com_dranoto_jb_JsonBuilder_Release(JNIEnv *env, jclass c) {
    jfree(doc);
    doc = NULL;
}

JNIEXPORT jstring JNICALL Java_com_dranoto_jb_JsonBuilder_toJsonString(JNIEnv *env, jclass c) {
    sb o = {0};
    jstring s;
    jwrite(&o, root());
    s = (*env)->NewStringUTF(env, o.b);
    free(o.b);
    return s;
}

static void titled(JNIEnv *env, const char *path, const char *key, jstring text, jstring font) {
    jv *o = jnew(J_OBJ);
    char *t = str(env, text), *f = str(env, font);
    jadd(o, "text", jstr(t));
    jadd(o, "font", jstr(f));
    jset(path[0] ? at(path) : root(), key, o);
    free(t);
    free(f);
}

JNIEXPORT void JNICALL Java_com_dranoto_jb_JsonBuilder_setTitle(JNIEnv *env, jclass c, jstring t, jstring f) { titled(env, "", "title", t, f); }
JNIEXPORT void JNICALL Java_com_dranoto_jb_JsonBuilder_setTitlePageTitle(JNIEnv *env, jclass c, jstring t, jstring f) { titled(env, "titlePage", "title", t, f); }
JNIEXPORT void JNICALL Java_com_dranoto_jb_JsonBuilder_setTitlePageSubTitle(JNIEnv *env, jclass c, jstring t, jstring f) { titled(env, "titlePage", "subTitle", t, f); }
JNIEXPORT void JNICALL Java_com_dranoto_jb_JsonBuilder_setColophonPageTitle(JNIEnv *env, jclass c, jstring t, jstring f) { titled(env, "colophonPage", "title", t, f); }
JNIEXPORT void JNICALL Java_com_dranoto_jb_JsonBuilder_setColophonPageSubTitle(JNIEnv *env, jclass c, jstring t, jstring f) { titled(env, "colophonPage", "subTitle", t, f); }

JNIEXPORT void JNICALL Java_com_dranoto_jb_JsonBuilder_applyCoverTemplate(JNIEnv *env, jclass c, jstring name, jint version) {
    jv *o = jnew(J_OBJ);
    char *n = str(env, name);
    jadd(o, "template", jstr(n));
    jadd(o, "version", jnum(version));
    jset(at("cover"), "template", o);
    free(n);
}

SETTER(setTitlePageBackgroundImagePath, "titlePage", "backgroundImage")
SETTER(setTitlePagePreviewImagePath, "titlePage", "previewImage")
SETTER(setFrontFlapPreviewImagePath, "cover.frontFlap", "previewImage")
SETTER(setFrontCoverBackgroundImagePath, "cover.frontCover", "backgroundImage")
SETTER(setFrontCoverPreviewImagePath, "cover.frontCover", "previewImage")
SETTER(setSpineBackgroundImagePath, "cover.spine", "backgroundImage")
SETTER(setSpinePreviewImagePath, "cover.spine", "previewImage")
SETTER(setBackCoverBackgroundImagePath, "cover.backCover", "backgroundImage")
SETTER(setBackCoverPreviewImagePath, "cover.backCover", "previewImage")
SETTER(setBackFlapBackgroundImagePath, "cover.backFlap", "backgroundImage")
SETTER(setBackFlapPreviewImagePath, "cover.backFlap", "previewImage")
SETTER(setColophonPageBackgroundImagePath, "colophonPage", "backgroundImage")
SETTER(setColophonPagePreviewImagePath, "colophonPage", "previewImage")
SETTER(setJacketPreviewImagePath, "cover.jacket", "previewImage")

TEXT(addTitlePageTitleText, "titlePage", "titleTexts")
TEXT(addTitlePageSubTitleText, "titlePage", "subTitleTexts")
TEXT(addFrontCoverTitleText, "cover.frontCover", "titleTexts")
TEXT(addFrontCoverSubTitleText, "cover.frontCover", "subTitleTexts")
TEXT(addSpineText, "cover.spine", "texts")
TEXT(addColophonPageTitleText, "colophonPage", "titleTexts")
TEXT(addColophonPageSubTitleText, "colophonPage", "subTitleTexts")

JNIEXPORT void JNICALL Java_com_dranoto_jb_JsonBuilder_addFrontCoverPhoto(JNIEnv *env, jclass c, jstring image, jstring file,
        jfloat x, jfloat y, jfloat w, jfloat h, jint width, jint height, jint orientation,
        jfloat sl, jfloat st, jfloat sw, jfloat sh, jint flags) {
    jv *o = jnew(J_OBJ);
    char *a = str(env, image), *f = str(env, file);
    jadd(o, "image", jstr(a));
    jadd(o, "file", jstr(f));
    jadd(o, "rect", rect4("left", x, "top", y, "width", w, "height", h));
    jadd(o, "width", jnum(width));
    jadd(o, "height", jnum(height));
    jadd(o, "orientation", jnum(orientation));
    jadd(o, "source", rect4("left", sl, "top", st, "width", sw, "height", sh));
    jadd(o, "flags", jnum(flags));
    jadd(node(at("cover.frontCover"), "photos", J_ARR), NULL, o);
    free(a);
    free(f);
}

JNIEXPORT void JNICALL Java_com_dranoto_jb_JsonBuilder_setPagePreviewImagePath(JNIEnv *env, jclass c, jint number, jstring path) {
    char *p = str(env, path);
    jset(page(number), "previewImage", jstr(p));
    free(p);
}

JNIEXPORT void JNICALL Java_com_dranoto_jb_JsonBuilder_addPageText(JNIEnv *env, jclass c, jint number, jstring text,
        jstring image, jstring font, jfloat l, jfloat t, jfloat r, jfloat b) {
    jv *o = jnew(J_OBJ);
    char *tx = str(env, text), *a = str(env, image), *f = str(env, font);
    jadd(o, "text", jstr(tx));
    jadd(o, "image", jstr(a));
    jadd(o, "font", jstr(f));
    jadd(o, "rect", rect4("left", l, "top", t, "right", r, "bottom", b));
    jadd(node(page(number), "texts", J_ARR), NULL, o);
    free(tx);
    free(a);
    free(f);
}

JNIEXPORT void JNICALL Java_com_dranoto_jb_JsonBuilder_addPagePhoto(JNIEnv *env, jclass c, jint number, jstring image,
        jstring file, jint position, jfloat l, jfloat t, jfloat r, jfloat b, jint width, jint height, jint orientation,
        jfloat sl, jfloat st, jfloat sr, jfloat sb_) {
    jv *o = jnew(J_OBJ);
    char *a = str(env, image), *f = str(env, file);
    jadd(o, "image", jstr(a));
    jadd(o, "file", jstr(f));
    jadd(o, "position", jnum(position));
    jadd(o, "rect", rect4("left", l, "top", t, "right", r, "bottom", b));
    jadd(o, "width", jnum(width));
    jadd(o, "height", jnum(height));
    jadd(o, "orientation", jnum(orientation));
    jadd(o, "source", rect4("left", sl, "top", st, "right", sr, "bottom", sb_));
    jadd(node(page(number), "photos", J_ARR), NULL, o);
    free(a);
    free(f);
}

/* Nine boxes of five ints (centre x, centre y, width, height, font size): back flap, back cover,
 * spine, front cover, front flap, title, subtitle, spine text, photo. Positions are in each
 * panel's own pixels. Arguments as JsonEngine passes them: template, cover index, pages, photo
 * width, photo height, photo EXIF orientation. */
JNIEXPORT jintArray JNICALL Java_com_dranoto_jb_JsonBuilder_getCoverTitleSize(JNIEnv *env, jclass c, jstring tmpl,
        jint coverIndex, jint pages, jint photoW, jint photoH, jint orientation) {
    const int side = 2362;                     /* 200 mm at 300 dpi */
    int spine = 40 + (pages > 0 ? pages : 20) * 4; /* about 0.34 mm a page */
    int flap = 0, v[45], i = 0;
    double boxW = side * 0.8, boxH = side * 0.6, aspect;
    int pw = photoW, ph = photoH, fw, fh;
    if (orientation == 6 || orientation == 8) { pw = photoH; ph = photoW; }
    aspect = pw > 0 && ph > 0 ? (double) pw / ph : boxW / boxH;
    if (aspect > boxW / boxH) { fw = (int) boxW; fh = (int) (boxW / aspect); }
    else { fh = (int) boxH; fw = (int) (boxH * aspect); }
#define BOX(cx, cy, w, h, f) do { v[i++] = (int) (cx); v[i++] = (int) (cy); v[i++] = (int) (w); v[i++] = (int) (h); v[i++] = (int) (f); } while (0)
    BOX(flap / 2, side / 2, flap, side, -1);
    BOX(side / 2, side / 2, side, side, -1);
    BOX(spine / 2, side / 2, spine, side, -1);
    BOX(side / 2, side / 2, side, side, -1);
    BOX(flap / 2, side / 2, flap, side, -1);
    BOX(side / 2, side * 0.78, side * 0.8, side * 0.08, side * 0.05);
    BOX(side / 2, side * 0.87, side * 0.7, side * 0.05, side * 0.03);
    BOX(spine / 2, side / 2, side * 0.8, spine * 0.8, spine * 0.5);
    BOX(side / 2, side * 0.08 + boxH / 2, fw, fh, 0);
#undef BOX
    {
        jintArray out = (*env)->NewIntArray(env, 45);
        (*env)->SetIntArrayRegion(env, out, 0, 45, v);
        return out;
    }
}
