/* Part of the native stand-ins (stubs/native): a small JSON reader and writer shared by the
 * libraries that take and give JSON (page_builder, layout_builder, json_builder). Header-only:
 * each library includes it once. */
#ifndef STUBS_JSON_H
#define STUBS_JSON_H

#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { J_NULL, J_BOOL, J_NUM, J_STR, J_ARR, J_OBJ };

typedef struct jv {
    int t;
    double n;       /* J_NUM, J_BOOL (0/1) */
    char *s;        /* J_STR */
    int len, cap;   /* J_ARR, J_OBJ: item count */
    struct jv **items;
    char **keys;    /* J_OBJ */
} jv;

static __attribute__((unused)) jv *jnew(int t) {
    jv *v = (jv *) calloc(1, sizeof(jv));
    v->t = t;
    return v;
}

static __attribute__((unused)) void jfree(jv *v) {
    int i;
    if (!v) return;
    for (i = 0; i < v->len; i++) {
        jfree(v->items[i]);
        if (v->keys) free(v->keys[i]);
    }
    free(v->items);
    free(v->keys);
    free(v->s);
    free(v);
}

/* Appends an item (with a key for objects). */
static __attribute__((unused)) jv *jadd(jv *parent, const char *key, jv *item) {
    if (parent->len == parent->cap) {
        parent->cap = parent->cap ? parent->cap * 2 : 8;
        parent->items = (jv **) realloc(parent->items, parent->cap * sizeof(jv *));
        if (parent->t == J_OBJ) parent->keys = (char **) realloc(parent->keys, parent->cap * sizeof(char *));
    }
    if (parent->t == J_OBJ) parent->keys[parent->len] = strdup(key ? key : "");
    parent->items[parent->len++] = item;
    return item;
}

static __attribute__((unused)) jv *jget(const jv *o, const char *key) {
    int i;
    if (!o || o->t != J_OBJ) return NULL;
    for (i = 0; i < o->len; i++) if (strcmp(o->keys[i], key) == 0) return o->items[i];
    return NULL;
}

/* Replaces (or adds) a member of an object. */
static __attribute__((unused)) jv *jset(jv *o, const char *key, jv *item) {
    int i;
    for (i = 0; i < o->len; i++) {
        if (strcmp(o->keys[i], key) == 0) {
            jfree(o->items[i]);
            o->items[i] = item;
            return item;
        }
    }
    return jadd(o, key, item);
}

static __attribute__((unused)) jv *jnum(double n) { jv *v = jnew(J_NUM); v->n = n; return v; }
static __attribute__((unused)) jv *jbool(int b) { jv *v = jnew(J_BOOL); v->n = b ? 1 : 0; return v; }
static __attribute__((unused)) jv *jstr(const char *s) { jv *v = jnew(J_STR); v->s = strdup(s ? s : ""); return v; }

static __attribute__((unused)) double jgetn(const jv *o, const char *key, double def) {
    jv *v = jget(o, key);
    return v && (v->t == J_NUM || v->t == J_BOOL) ? v->n : def;
}

static __attribute__((unused)) const char *jgets(const jv *o, const char *key, const char *def) {
    jv *v = jget(o, key);
    return v && v->t == J_STR ? v->s : def;
}

/* ---- reader ---- */

typedef struct { const char *p; int err; } jp;

static __attribute__((unused)) void jws(jp *r) { while (*r->p == ' ' || *r->p == '\t' || *r->p == '\n' || *r->p == '\r') r->p++; }

static __attribute__((unused)) void jput_utf8(char **b, int *n, unsigned cp) {
    char *o = *b + *n;
    if (cp < 0x80) { o[0] = (char) cp; *n += 1; }
    else if (cp < 0x800) { o[0] = (char) (0xC0 | (cp >> 6)); o[1] = (char) (0x80 | (cp & 0x3F)); *n += 2; }
    else { o[0] = (char) (0xE0 | (cp >> 12)); o[1] = (char) (0x80 | ((cp >> 6) & 0x3F)); o[2] = (char) (0x80 | (cp & 0x3F)); *n += 3; }
}

static __attribute__((unused)) char *jparse_str(jp *r) {
    const char *p = r->p + 1;
    size_t max = strlen(p) + 1;
    char *b = (char *) malloc(max + 4);
    int n = 0;
    while (*p && *p != '"') {
        if (*p == '\\') {
            p++;
            switch (*p) {
                case 'n': b[n++] = '\n'; break;
                case 't': b[n++] = '\t'; break;
                case 'r': b[n++] = '\r'; break;
                case 'b': b[n++] = '\b'; break;
                case 'f': b[n++] = '\f'; break;
                case 'u': {
                    unsigned cp = 0;
                    int i;
                    for (i = 1; i <= 4 && p[i]; i++) {
                        char c = p[i];
                        cp = cp * 16 + (c >= 'a' ? c - 'a' + 10 : c >= 'A' ? c - 'A' + 10 : c - '0');
                    }
                    p += 4;
                    jput_utf8(&b, &n, cp);
                    break;
                }
                default: b[n++] = *p;
            }
            if (*p) p++;
        } else {
            b[n++] = *p++;
        }
    }
    if (*p != '"') r->err = 1; else p++;
    b[n] = 0;
    r->p = p;
    return b;
}

static __attribute__((unused)) jv *jparse_value(jp *r) {
    jv *v;
    jws(r);
    if (*r->p == '{' || *r->p == '[') {
        int obj = *r->p == '{';
        v = jnew(obj ? J_OBJ : J_ARR);
        r->p++;
        jws(r);
        if (*r->p == (obj ? '}' : ']')) { r->p++; return v; }
        while (!r->err) {
            char *key = NULL;
            jws(r);
            if (obj) {
                if (*r->p != '"') { r->err = 1; break; }
                key = jparse_str(r);
                jws(r);
                if (*r->p != ':') { free(key); r->err = 1; break; }
                r->p++;
            }
            jadd(v, key, jparse_value(r));
            free(key);
            jws(r);
            if (*r->p == ',') { r->p++; continue; }
            if (*r->p == (obj ? '}' : ']')) { r->p++; break; }
            r->err = 1;
        }
        return v;
    }
    if (*r->p == '"') { v = jnew(J_STR); v->s = jparse_str(r); return v; }
    if (strncmp(r->p, "true", 4) == 0) { r->p += 4; return jbool(1); }
    if (strncmp(r->p, "false", 5) == 0) { r->p += 5; return jbool(0); }
    if (strncmp(r->p, "null", 4) == 0) { r->p += 4; return jnew(J_NULL); }
    {
        char *end;
        double d = strtod(r->p, &end);
        if (end == r->p) { r->err = 1; return jnew(J_NULL); }
        r->p = end;
        return jnum(d);
    }
}

/* Parses a document; NULL when it is not valid JSON. */
static __attribute__((unused)) jv *jparse(const char *s) {
    jp r;
    jv *v;
    r.p = s ? s : "";
    r.err = 0;
    v = jparse_value(&r);
    jws(&r);
    if (r.err || *r.p) { jfree(v); return NULL; }
    return v;
}

/* ---- writer ---- */

typedef struct { char *b; size_t n, cap; } sb;

static __attribute__((unused)) void sb_put(sb *o, const char *s, size_t len) {
    if (o->n + len + 1 > o->cap) {
        o->cap = (o->n + len + 1) * 2;
        o->b = (char *) realloc(o->b, o->cap);
    }
    memcpy(o->b + o->n, s, len);
    o->n += len;
    o->b[o->n] = 0;
}

static __attribute__((unused)) void sb_puts(sb *o, const char *s) { sb_put(o, s, strlen(s)); }

static __attribute__((unused)) void sb_printf(sb *o, const char *fmt, ...) {
    char buf[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    sb_puts(o, buf);
}

static __attribute__((unused)) void sb_str(sb *o, const char *s) {
    sb_put(o, "\"", 1);
    for (; *s; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"') sb_puts(o, "\\\"");
        else if (c == '\\') sb_puts(o, "\\\\");
        else if (c == '\n') sb_puts(o, "\\n");
        else if (c < 0x20) sb_printf(o, "\\u%04x", c);
        else sb_put(o, (const char *) &c, 1);
    }
    sb_put(o, "\"", 1);
}

static __attribute__((unused)) void jwrite(sb *o, const jv *v) {
    int i;
    switch (v ? v->t : J_NULL) {
        case J_NULL: sb_puts(o, "null"); break;
        case J_BOOL: sb_puts(o, v->n ? "true" : "false"); break;
        case J_NUM:
            if (v->n == (double) (long long) v->n && v->n < 9e15 && v->n > -9e15) sb_printf(o, "%lld", (long long) v->n);
            else sb_printf(o, "%.9g", v->n);
            break;
        case J_STR: sb_str(o, v->s); break;
        default:
            sb_puts(o, v->t == J_OBJ ? "{" : "[");
            for (i = 0; i < v->len; i++) {
                if (i) sb_puts(o, ",");
                if (v->t == J_OBJ) { sb_str(o, v->keys[i]); sb_puts(o, ":"); }
                jwrite(o, v->items[i]);
            }
            sb_puts(o, v->t == J_OBJ ? "}" : "]");
    }
}

#endif
