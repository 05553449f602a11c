package com.dranoto.dsg.mmapcodec.booster;

import com.dranoto.dsg.mmapcodec.CodecInitParams;

/* Stand-in for the video engine (the native mmap_jni_vs engine and its Java half are not part of this app). */
public class DecoderBoosterEngine {
    private static final DecoderBoosterEngine ENGINE = new DecoderBoosterEngine();

    public static DecoderBoosterEngine getEngine() {
        return ENGINE;
    }

    public boolean isSupport() {
        return false;
    }

    public boolean useBooster(long timeUs, CodecInitParams params) {
        return false;
    }
}
