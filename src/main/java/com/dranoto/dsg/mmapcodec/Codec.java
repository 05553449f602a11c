package com.dranoto.dsg.mmapcodec;

/* Stand-in for the video engine (the native mmap_jni_vs engine and its Java half are not part of this app). */
/** A decoder the native engine drives: init once, then one frame per call, then close. */
public abstract class Codec implements CodecConstants {
    public abstract CodecInitParams init(CodecInitParams params);

    public abstract CodecFrameParams getNextFrame(CodecFrameParams params);

    public abstract void closeCodec();
}
