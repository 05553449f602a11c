/* Stand-in for the native photo auto-correct (libathena, loaded by com.dranoto.athena.AutoCorrect).
 * Both methods correct in the plainest way: exposure stretches each channel so that its darkest and
 * brightest 0.5 % of pixels reach 0 and 255; vibrancy raises colour saturation by a quarter; NV21
 * frames are corrected on their luma plane and mirrored when asked. The buffer is changed in place. */
#include <jni.h>
#include <string.h>

static void stretch_lut(const unsigned *hist, long total, unsigned char lut[256]) {
    long clip = total / 200, n = 0;
    int lo = 0, hi = 255, v;
    while (lo < 255 && (n += hist[lo]) <= clip) lo++;
    n = 0;
    while (hi > 0 && (n += hist[hi]) <= clip) hi--;
    for (v = 0; v < 256; v++) {
        int o = hi <= lo ? v : (v - lo) * 255 / (hi - lo);
        lut[v] = (unsigned char) (o < 0 ? 0 : o > 255 ? 255 : o);
    }
}

static jboolean argb(JNIEnv *env, jint w, jint h, jobject buf, jboolean vibrancy, jboolean exposure) {
    unsigned char *p = (unsigned char *) (*env)->GetDirectBufferAddress(env, buf);
    long n = (long) w * h, i;
    int c;
    if (!p || w <= 0 || h <= 0 || (*env)->GetDirectBufferCapacity(env, buf) < n * 4) return JNI_FALSE;
    if (exposure) {
        for (c = 1; c <= 3; c++) { /* bytes A, R, G, B */
            unsigned hist[256];
            unsigned char lut[256];
            memset(hist, 0, sizeof hist);
            for (i = 0; i < n; i++) hist[p[i * 4 + c]]++;
            stretch_lut(hist, n, lut);
            for (i = 0; i < n; i++) p[i * 4 + c] = lut[p[i * 4 + c]];
        }
    }
    if (vibrancy) {
        for (i = 0; i < n; i++) {
            unsigned char *q = p + i * 4;
            int grey = (q[1] * 77 + q[2] * 150 + q[3] * 29) >> 8;
            for (c = 1; c <= 3; c++) {
                int v = grey + (q[c] - grey) * 5 / 4;
                q[c] = (unsigned char) (v < 0 ? 0 : v > 255 ? 255 : v);
            }
        }
    }
    return JNI_TRUE;
}

static void mirror_rows(unsigned char *p, int rows, int width, int unit) {
    int r, x, k;
    for (r = 0; r < rows; r++) {
        unsigned char *row = p + (long) r * width;
        for (x = 0; x < width / 2; x += unit) {
            for (k = 0; k < unit; k++) {
                unsigned char t = row[x + k];
                row[x + k] = row[width - unit - x + k];
                row[width - unit - x + k] = t;
            }
        }
    }
}

static jboolean nv21(JNIEnv *env, jint w, jint h, jobject buf, jboolean mirror, jboolean vibrancy, jboolean exposure) {
    unsigned char *p = (unsigned char *) (*env)->GetDirectBufferAddress(env, buf);
    long n = (long) w * h, i;
    if (!p || w <= 0 || h <= 0 || (*env)->GetDirectBufferCapacity(env, buf) < n * 3 / 2) return JNI_FALSE;
    if (exposure) {
        unsigned hist[256];
        unsigned char lut[256];
        memset(hist, 0, sizeof hist);
        for (i = 0; i < n; i++) hist[p[i]]++;
        stretch_lut(hist, n, lut);
        for (i = 0; i < n; i++) p[i] = lut[p[i]];
    }
    if (vibrancy) {
        for (i = n; i < n * 3 / 2; i++) {
            int v = 128 + (p[i] - 128) * 5 / 4;
            p[i] = (unsigned char) (v < 0 ? 0 : v > 255 ? 255 : v);
        }
    }
    if (mirror) {
        mirror_rows(p, h, w, 1);
        mirror_rows(p + n, h / 2, w, 2);
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dranoto_athena_AutoCorrect_auto_1correct_1argb(JNIEnv *env, jclass c, jint w, jint h, jobject buf, jboolean vib, jboolean exp) {
    return argb(env, w, h, buf, vib, exp);
}

JNIEXPORT jboolean JNICALL Java_com_dranoto_athena_AutoCorrect_athentech_1auto_1correct_1argb(JNIEnv *env, jclass c, jint w, jint h, jobject buf, jboolean vib, jboolean exp) {
    return argb(env, w, h, buf, vib, exp);
}

JNIEXPORT jboolean JNICALL Java_com_dranoto_athena_AutoCorrect_auto_1correct_1nv21(JNIEnv *env, jclass c, jint w, jint h, jobject buf, jboolean mirror, jboolean vib, jboolean exp) {
    return nv21(env, w, h, buf, mirror, vib, exp);
}

JNIEXPORT jboolean JNICALL Java_com_dranoto_athena_AutoCorrect_athentech_1auto_1correct_1nv21(JNIEnv *env, jclass c, jint w, jint h, jobject buf, jboolean mirror, jboolean vib, jboolean exp) {
    return nv21(env, w, h, buf, mirror, vib, exp);
}
