package com.dranoto.dsg.mmap.api.audioencorder;

/* Stand-in for the video engine (the native mmap_jni_vs engine and its Java half are not part of this app). */
public class AudioEncoderEncodeFrameParams {
}
