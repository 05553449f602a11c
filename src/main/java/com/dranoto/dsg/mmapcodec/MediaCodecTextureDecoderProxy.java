package com.dranoto.dsg.mmapcodec;

/* Stand-in for the video engine (the native mmap_jni_vs engine and its Java half are not part of this app). */
public class MediaCodecTextureDecoderProxy {
    public static void clearCache() {
    }

    public static void closeAll() {
    }
}
