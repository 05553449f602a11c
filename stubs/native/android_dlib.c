/* Stand-in for dlib's face detection and clustering JNI side (libandroid_dlib, loaded by
 * com.dranoto.dlib.FaceDetJNI). Face recognition is an outside engine that is not rebuilt: it
 * initialises, finds no faces and forms no clusters. */
#include <jni.h>

static jobjectArray no_faces(JNIEnv *env) {
    jclass face = (*env)->FindClass(env, "com/dranoto/dlib/FaceObject");
    if (!face) return NULL;
    return (*env)->NewObjectArray(env, 0, face, NULL);
}

#define F(name) Java_com_dranoto_dlib_FaceDetJNI_##name
JNIEXPORT void JNICALL F(jniNativeClassInit)(JNIEnv *env, jclass c) { }
JNIEXPORT jint JNICALL F(jniInit)(JNIEnv *env, jobject o, jstring landmarks) { return 0; }
JNIEXPORT jobjectArray JNICALL F(jniDetect)(JNIEnv *env, jobject o, jstring path) { return no_faces(env); }
JNIEXPORT jobjectArray JNICALL F(jniBitmapDetect)(JNIEnv *env, jobject o, jobject bitmap) { return no_faces(env); }
JNIEXPORT jobjectArray JNICALL F(jniDBSCANCluster)(JNIEnv *env, jobject o, jfloat eps, jint min, jint sel) { return no_faces(env); }
JNIEXPORT jint JNICALL F(jniFaceRecogTFInit)(JNIEnv *env, jobject o) { return 0; }
JNIEXPORT jint JNICALL F(jniFaceRecogAddFaceDescriptor)(JNIEnv *env, jobject o, jfloatArray d) { return 0; }
JNIEXPORT jint JNICALL F(jniDeInit)(JNIEnv *env, jobject o) { return 0; }
JNIEXPORT jint JNICALL F(jniExtractFaces)(JNIEnv *env, jobject o, jstring path) { return 0; }
JNIEXPORT jint JNICALL F(jniGetFaceData)(JNIEnv *env, jobject o, jobject face, jint index) { return -1; }
JNIEXPORT jint JNICALL F(jniGetNonClusters)(JNIEnv *env, jobject o) { return 0; }
JNIEXPORT jint JNICALL F(jniGetClustersCount)(JNIEnv *env, jobject o) { return 0; }
JNIEXPORT jint JNICALL F(jniVisionInitAddFaceRects)(JNIEnv *env, jobject o) { return 0; }
JNIEXPORT jint JNICALL F(jniVisionAddFaceRects)(JNIEnv *env, jobject o, jint l, jint t, jint r, jint b) { return 0; }
JNIEXPORT jint JNICALL F(jniVisionExtractFaces)(JNIEnv *env, jobject o, jstring path) { return 0; }
JNIEXPORT jint JNICALL F(jniVisionExtractFacesBitmap)(JNIEnv *env, jobject o, jobject face, jint w, jint h, jint rot) { return 0; }
JNIEXPORT jint JNICALL F(jniVisionGetFaceData)(JNIEnv *env, jobject o, jobject face, jint index) { return -1; }
