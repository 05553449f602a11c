/* Stand-in for the native page builder (libpage_builder, loaded by com.dranoto.pb.NativePageBuilder).
 * build(json) takes the BuildParams JSON and answers "<params JSON>|<media array JSON>", doing the
 * work in its plainest form: photos are filtered (documents, low resolution, low quality,
 * duplicates of a similarity group), ordered by time, grouped by time gaps, by place and into
 * sub-collections, spread over a page count within the page limits, and ranked as cover
 * candidates, as the operation bits ask. */
#include <jni.h>
#include <math.h>
#include "json.h"

#define OP_TIME_GROUPING 0x2
#define OP_LOCATION_CORRECTION 0x4
#define OP_LOCATION_GROUPING 0x8
#define OP_SUB_COLLECTION 0x10
#define OP_CALCULATE_MEDIAN 0x20
#define OP_COVER_BY_SUB 0x40
#define OP_COVER_ALL 0x80
#define OP_PAGES_BY_SUB 0x100
#define OP_PAGES_ANY (0x1 | 0x100 | 0x200 | 0x400)

#define TIME_GAP_MS (2.0 * 3600 * 1000)
#define SUB_GAP_MS (12.0 * 3600 * 1000)
#define LOCATION_GAP_KM 20.0
#define CORRECTION_MS (3600.0 * 1000)

typedef struct { jv *o; double t; int selected; } item;

static double km(double la1, double lo1, double la2, double lo2) {
    double r = 3.14159265358979 / 180, dla = (la2 - la1) * r, dlo = (lo2 - lo1) * r;
    double a = sin(dla / 2) * sin(dla / 2) + cos(la1 * r) * cos(la2 * r) * sin(dlo / 2) * sin(dlo / 2);
    return 6371.0 * 2 * atan2(sqrt(a), sqrt(1 - a));
}

static int located(jv *o) { return jgetn(o, "latitude", 0) != 0 || jgetn(o, "longitude", 0) != 0; }

static int by_time(const void *a, const void *b) {
    double d = ((const item *) a)->t - ((const item *) b)->t;
    return d < 0 ? -1 : d > 0 ? 1 : 0;
}

static double cover_score(jv *o, int mode) {
    double s = jgetn(o, "qualityScore", 0);
    if (mode == 1 && jgetn(o, "faceCount", 0) > 0) s += 1000;
    if (mode == 2 && jgetn(o, "isLandscape", 0)) s += 500;
    return s;
}

/* Builds the two-part result for a BuildParams document; NULL when it is not valid. */
static char *page_build(const char *input) {
    jv *p = jparse(input), *media, *sizes, *sorted;
    item *it;
    int n, i, j, op, groups = 0, locGroups = 0, subs = 0, selected = 0, pages, next, *count;
    sb out = {0};
    if (!p || p->t != J_OBJ || !(media = jget(p, "mediaList")) || media->t != J_ARR) { jfree(p); return NULL; }
    n = media->len;
    op = (int) jgetn(p, "operation", 1);
    it = (item *) calloc(n ? n : 1, sizeof(item));
    for (i = 0; i < n; i++) {
        jv *o = media->items[i];
        double q = jgetn(o, "qualityScore", 0);
        it[i].o = o;
        it[i].t = jgetn(o, "dateTimeMs", 0);
        it[i].selected = jgetn(p, "mediaSelectionMode", 0) == 1
                || (!(jgetn(p, "ignoreDocument", 1) && jgetn(o, "isDocument", 0))
                    && !(jgetn(p, "ignoreLowResolution", 1) && !jgetn(o, "isLowResolutionPassed", 1))
                    && !(q > 0 && q < jgetn(p, "qualityScoreLimit", 0)));
        selected += it[i].selected;
    }
    if (selected == 0) for (i = 0; i < n; i++) it[i].selected = 1;
    qsort(it, n, sizeof(item), by_time);

    /* Of photos in one similarity group, only the best one stays. */
    if (jgetn(p, "mediaSelectionMode", 0) != 1) {
        for (i = 0; i < n; i++) {
            int g = (int) jgetn(it[i].o, "similarityGroupIndex", -1);
            if (g < 0 || !it[i].selected) continue;
            for (j = i + 1; j < n; j++) {
                if (it[j].selected && (int) jgetn(it[j].o, "similarityGroupIndex", -1) == g) {
                    int worse = jgetn(it[j].o, "qualityScore", 0) > jgetn(it[i].o, "qualityScore", 0) ? i : j;
                    it[worse].selected = 0;
                    if (worse == i) break;
                }
            }
        }
    }

    if (op & OP_LOCATION_CORRECTION) {
        for (i = 0; i < n; i++) {
            double best = CORRECTION_MS;
            int from = -1;
            if (located(it[i].o)) continue;
            for (j = 0; j < n; j++) {
                if (j != i && located(it[j].o) && fabs(it[j].t - it[i].t) <= best) { best = fabs(it[j].t - it[i].t); from = j; }
            }
            if (from >= 0) {
                jset(it[i].o, "latitude", jnum(jgetn(it[from].o, "latitude", 0)));
                jset(it[i].o, "longitude", jnum(jgetn(it[from].o, "longitude", 0)));
            }
        }
    }

    for (i = 0; i < n; i++) {
        jv *o = it[i].o, *prev = i > 0 ? it[i - 1].o : NULL;
        double gap = i > 0 ? it[i].t - it[i - 1].t : 0;
        int newLoc = 0;
        if (op & OP_TIME_GROUPING) {
            if (i == 0 || gap > TIME_GAP_MS) groups++;
            jset(o, "microTimeGroupIndex", jnum(groups - 1));
        }
        if (op & OP_LOCATION_GROUPING) {
            int k;
            jv *last = NULL;
            for (k = i - 1; k >= 0 && !last; k--) if (located(it[k].o)) last = it[k].o;
            newLoc = i == 0 || (located(o) && last && km(jgetn(o, "latitude", 0), jgetn(o, "longitude", 0),
                                                          jgetn(last, "latitude", 0), jgetn(last, "longitude", 0)) > LOCATION_GAP_KM);
            if (newLoc) locGroups++;
            jset(o, "locationGroupIndex", jnum(locGroups - 1));
        }
        if (op & OP_SUB_COLLECTION) {
            if (i == 0 || gap > SUB_GAP_MS || (newLoc && prev)) subs++;
            jset(o, "subCollectionIndex", jnum(subs - 1));
        }
    }
    jset(p, "totalTimeGroups", jnum(groups));
    jset(p, "totalLocationGroups", jnum(locGroups));
    jset(p, "totalSubCollection", jnum(subs));
    count = (int *) calloc(subs + 1, sizeof(int));
    for (i = 0; i < n; i++) if (subs) count[(int) jgetn(it[i].o, "subCollectionIndex", 0)]++;
    sizes = jnew(J_ARR);
    sorted = jnew(J_ARR);
    for (i = 0; i < subs; i++) jadd(sizes, NULL, jnum(count[i]));
    {
        int *order = (int *) calloc(subs + 1, sizeof(int));
        for (i = 0; i < subs; i++) order[i] = i;
        for (i = 0; i < subs; i++)
            for (j = i + 1; j < subs; j++)
                if (count[order[j]] > count[order[i]]) { int t = order[i]; order[i] = order[j]; order[j] = t; }
        for (i = 0; i < subs; i++) jadd(sorted, NULL, jnum(order[i]));
        if ((op & OP_CALCULATE_MEDIAN) && subs > 0) {
            int a = count[order[subs / 2]], b = count[order[(subs - 1) / 2]];
            jset(p, "medianSubCollection", jnum((a + b) / 2));
        }
        free(order);
    }
    jset(p, "subCollectionSizeList", sizes);
    jset(p, "sortedSubCollectionIndexList", sorted);
    free(count);

    /* Pages: the selected photos (of one sub-collection when asked) in time order, spread evenly. */
    next = (int) jgetn(p, "nextPage", 0);
    if (op & OP_PAGES_ANY) {
        int sub = (int) jgetn(p, "operationSubCollectionIndex", -1), k = 0, m = 0;
        double per = jgetn(p, "targetPhotosPerPage", 0);
        for (i = 0; i < n; i++) {
            int in = it[i].selected && !((op & OP_PAGES_BY_SUB) && sub >= 0 && (int) jgetn(it[i].o, "subCollectionIndex", -1) != sub);
            it[i].selected = in;
            m += in;
        }
        if (per <= 0) per = jgetn(p, "averagePhotosPrePage", -1);
        if (per <= 0) per = (double) m / (jgetn(p, "sweetSpotPages", 40) > 0 ? jgetn(p, "sweetSpotPages", 40) : 40);
        if (per < 1) per = 1;
        pages = (int) ceil(m / per);
        if (pages < (int) jgetn(p, "minimumPages", 1)) pages = (int) jgetn(p, "minimumPages", 1);
        if (pages > (int) jgetn(p, "maximumPages", pages)) pages = (int) jgetn(p, "maximumPages", pages);
        if (pages > m) pages = m;
        for (i = 0; i < n; i++) {
            if (it[i].selected) {
                jset(it[i].o, "pageIndex", jnum(next + (int) ((double) k * pages / m)));
                jset(it[i].o, "spread", jnum(1));
                k++;
            } else {
                jset(it[i].o, "pageIndex", jnum(-1));
            }
        }
        if (pages > 0) jset(p, "averagePhotosPrePage", jnum((m + pages - 1) / pages));
        jset(p, "nextPage", jnum(next + pages));
    }

    /* Cover candidates: the five best selected photos, ranked 1 to 5. */
    if (op & (OP_COVER_ALL | OP_COVER_BY_SUB)) {
        int mode = (int) jgetn(p, "coverCandidateMode", 0), rank;
        for (i = 0; i < n; i++) jset(it[i].o, "coverCandidateRank", jnum(0));
        for (rank = 1; rank <= 5; rank++) {
            int best = -1;
            for (i = 0; i < n; i++) {
                if (!it[i].selected || jgetn(it[i].o, "coverCandidateRank", 0) > 0) continue;
                if (best < 0 || cover_score(it[i].o, mode) > cover_score(it[best].o, mode)) best = i;
            }
            if (best < 0) break;
            jset(it[best].o, "coverCandidateRank", jnum(rank));
        }
    }

    /* NativePageBuilder reads this back; 0 means unset. */
    if (!jget(p, "targetPhotosPerPage")) jadd(p, "targetPhotosPerPage", jnum(0));

    /* The media list goes back in time order. */
    for (i = 0; i < n; i++) media->items[i] = it[i].o;
    jwrite(&out, p);
    sb_puts(&out, "|");
    jwrite(&out, media);
    free(it);
    jfree(p);
    return out.b;
}

JNIEXPORT jstring JNICALL Java_com_dranoto_pb_NativePageBuilder_build(JNIEnv *env, jclass cls, jstring json) {
    const char *in = json ? (*env)->GetStringUTFChars(env, json, NULL) : NULL;
    char *res = page_build(in);
    jstring out;
    if (in) (*env)->ReleaseStringUTFChars(env, json, in);
    out = (*env)->NewStringUTF(env, res ? res : "");
    free(res);
    return out;
}
