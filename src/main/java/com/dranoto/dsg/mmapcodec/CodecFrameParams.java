package com.dranoto.dsg.mmapcodec;

import java.nio.ByteBuffer;

/* Stand-in for the video engine (the native mmap_jni_vs engine and its Java half are not part of this app). */
public class CodecFrameParams implements CodecConstants {
    public long mInTimeStamp;
    public EMvCodecSeekMode mSeekMode;
    public ByteBuffer mInBufferData;
    public int mInBufferSize;
    public int mBufferAllocation;
    public ByteBuffer mOutBufferData;
    public int mOutBufferSize;
    public EMvBufferDataType mBufferDataType;
    public long mOutTimeStamp;
    public int mOutTextureId;
    public int mLastFrame;
    public EMvCodecStatus mDecodeStatus;
    public EMvCodecStatus mCodecStatus;
}
