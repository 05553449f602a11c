/* Stand-in for the Visage face tracker's JNI side (libVisageWrapper, loaded with libVisageVision by
 * com.dranoto.mvfacerecognizer.facescore.FaceScoreEngine). The tracker is an outside engine that is
 * not rebuilt: it starts only when its configuration and licence files exist, tracks nothing, and
 * answers a gaze of 0, 0, 0 (no face turned away). */
#include <jni.h>
#include <stdio.h>

static int started;

static int exists(JNIEnv *env, jstring path) {
    const char *p;
    FILE *f;
    if (!path) return 0;
    p = (*env)->GetStringUTFChars(env, path, NULL);
    f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f) fclose(f);
    return f != NULL;
}

JNIEXPORT void JNICALL Java_com_dranoto_mvfacerecognizer_facescore_FaceScoreEngine_TrackerInit(JNIEnv *env, jobject o, jstring cfg, jstring licence) {
    started = exists(env, cfg) && exists(env, licence);
}

JNIEXPORT void JNICALL Java_com_dranoto_mvfacerecognizer_facescore_FaceScoreEngine_TrackFromImage(JNIEnv *env, jobject o, jint w, jint h) { }

JNIEXPORT jintArray JNICALL Java_com_dranoto_mvfacerecognizer_facescore_FaceScoreEngine_GetGazeDegrees(JNIEnv *env, jobject o, jint w, jint h) {
    return (*env)->NewIntArray(env, 3);
}

JNIEXPORT void JNICALL Java_com_dranoto_mvfacerecognizer_facescore_FaceScoreEngine_PauseTracker(JNIEnv *env, jobject o) { }

JNIEXPORT void JNICALL Java_com_dranoto_mvfacerecognizer_facescore_FaceScoreEngine_TrackerStop(JNIEnv *env, jobject o) {
    started = 0;
}

JNIEXPORT void JNICALL Java_com_dranoto_mvfacerecognizer_facescore_FaceScoreEngine_WriteFrameImage(JNIEnv *env, jclass c, jbyteArray image, jint w, jint h) { }
