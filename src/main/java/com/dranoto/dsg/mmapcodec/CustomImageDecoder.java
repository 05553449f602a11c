package com.dranoto.dsg.mmapcodec;

/* Stand-in for the video engine (the native mmap_jni_vs engine and its Java half are not part of this app). */
/** The decoder the native engine asks for by the name "TwoJPEG"; it decodes nothing. */
public class CustomImageDecoder extends Codec {
    @Override
    public CodecInitParams init(CodecInitParams params) {
        params.mCodecStatus = EMvCodecStatus.MV_CS_FAIL;
        return params;
    }

    @Override
    public CodecFrameParams getNextFrame(CodecFrameParams params) {
        params.mDecodeStatus = EMvCodecStatus.MV_CS_FAIL;
        return params;
    }

    @Override
    public void closeCodec() {
    }
}
