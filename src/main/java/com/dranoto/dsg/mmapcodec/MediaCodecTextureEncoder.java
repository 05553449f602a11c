package com.dranoto.dsg.mmapcodec;

import com.dranoto.dsg.mmapegl.EGLHelplerUtil;

/* Stand-in for the video engine (the native mmap_jni_vs engine and its Java half are not part of this app). */
/** The encoder side's decoder output slots; the same stand-in as EGLHelplerUtil. */
public class MediaCodecTextureEncoder extends EGLHelplerUtil {
    private static final MediaCodecTextureEncoder INSTANCE = new MediaCodecTextureEncoder();

    public static MediaCodecTextureEncoder getInstance() {
        return INSTANCE;
    }
}
