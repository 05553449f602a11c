package com.dranoto.dsg.mmapcodec;

/* Stand-in for the video engine (the native mmap_jni_vs engine and its Java half are not part of this app). */
public class CodecInitParams implements CodecConstants {
    public String mFileName;
    public int mWidth;
    public int mHeight;
    public EMvMediaCodecType mCodecType;
    public int mMakeUsable;
    public long mStartSeek;
    public EMvCodecStatus mCodecStatus;
}
