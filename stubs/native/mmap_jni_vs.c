/* Stand-in for the video engine's native side (libmmap_jni_vs, loaded by com.dranoto.engine.RenderEngine,
 * director.MediaEventDirector and DirectorV3). The video engine is a renderer that is not rebuilt:
 * it reports its version, accepts the log level, and answers -1 (not supported) to the audio
 * mixer, encoder, wave-form and transcoder calls. */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_dranoto_dsg_mmap_api_Version_nativeVersion(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "stand-in 0.0");
}

JNIEXPORT void JNICALL Java_com_dranoto_util_JNIUtil_nativeSetLogPriorityLevel(JNIEnv *env, jclass c, jint level) { }

#define UNSUPPORTED(cls, name, ...) \
    JNIEXPORT jint JNICALL Java_com_dranoto_##cls##_##name(JNIEnv *env, jobject o, ##__VA_ARGS__) { return -1; }

UNSUPPORTED(dsg_mmap_api_audiomixer_AudioMixerApp, nativeInit, jstring d)
UNSUPPORTED(dsg_mmap_api_audiomixer_AudioMixerApp, nativeUninit)
UNSUPPORTED(dsg_mmap_api_audiomixer_AudioMixerApp, nativeCancel)
UNSUPPORTED(dsg_mmap_api_audiomixer_AudioMixerApp, nativeSetAudioSourceList, jobjectArray l, jobject t)
UNSUPPORTED(dsg_mmap_api_audiomixer_AudioMixerApp, nativeSave, jobject l)
UNSUPPORTED(dsg_mmap_api_audioencorder_AudioEncoder, createDecoder)
UNSUPPORTED(dsg_mmap_api_audioencorder_AudioEncoder, nativeInit, jlong p)
UNSUPPORTED(dsg_mmap_api_audioencorder_AudioEncoder, nativeClose, jlong p)
UNSUPPORTED(dsg_mmap_api_audioencorder_AudioEncoder, nativeSetNoOfChannels, jlong p, jint v)
UNSUPPORTED(dsg_mmap_api_audioencorder_AudioEncoder, nativeSetSampleRate, jlong p, jint v)
UNSUPPORTED(dsg_mmap_api_audioencorder_AudioEncoder, nativeSetSampleSizeBytes, jlong p, jint v)
UNSUPPORTED(dsg_mmap_api_audioencorder_AudioEncoder, nativeSetBitRate, jlong p, jint v)
UNSUPPORTED(dsg_mmap_api_audioencorder_AudioEncoder, nativeGetInputSamples, jlong p)
UNSUPPORTED(dsg_mmap_api_audioencorder_AudioEncoder, nativeSetInputSamples, jlong p, jint v)
UNSUPPORTED(dsg_mmap_api_audioencorder_AudioEncoder, nativeGetMaxOutBufferSize, jlong p)
UNSUPPORTED(dsg_mmap_api_audioencorder_AudioEncoder, nativeEncodeFrame, jlong p, jobject v)
UNSUPPORTED(dsg_mmap_api_audioencorder_AudioEncoder, nativeGetFrame, jlong p, jobject v)
UNSUPPORTED(dsg_mmap_api_audioencorder_AudioEncoder, nativeAddADTSFlag, jlong p, jboolean v)
UNSUPPORTED(dsg_mmap_api_audiowave_AudioWaveFormGenerator, init, jstring f, jint s, jint e, jint d)
UNSUPPORTED(dsg_mmap_api_audiowave_AudioWaveFormGenerator, unInit)
UNSUPPORTED(dsg_mmap_api_audiowave_AudioWaveFormGenerator, nativeCancel)
UNSUPPORTED(dsg_mmap_api_audiowave_AudioWaveFormGenerator, nativeUpdateCBFn, jobject l)
UNSUPPORTED(uhd2hd_Transcoder, nativeSetProgUpdateFn, jobject l)
UNSUPPORTED(uhd2hd_Transcoder, nativeCancel)
UNSUPPORTED(uhd2hd_Transcoder, nativeInit)
UNSUPPORTED(uhd2hd_Transcoder, nativeJoin, jstring a, jstring v, jstring out)

JNIEXPORT jlongArray JNICALL Java_com_dranoto_dsg_mmap_api_audiowave_AudioWaveFormGenerator_generate(JNIEnv *env, jobject o) {
    return (*env)->NewLongArray(env, 0);
}
