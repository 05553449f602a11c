package com.dranoto.dsg.mmap.api.videoeditor.pregen;

import com.dranoto.dsg.mmapcodec.CodecFrameParams;
import com.dranoto.dsg.mmapcodec.CodecInitParams;

/* Stand-in for the video engine (the native mmap_jni_vs engine and its Java half are not part of this app). */
public class PreGeneratorEngine {
    private static final PreGeneratorEngine ENGINE = new PreGeneratorEngine();

    public static PreGeneratorEngine getEngine() {
        return ENGINE;
    }

    public boolean isSupport() {
        return false;
    }

    public boolean usePreGeneratored(long timeUs, CodecInitParams params) {
        return false;
    }

    public CodecFrameParams getCodecFrameParams(CodecFrameParams params, CodecInitParams initParams) {
        return params;
    }
}
