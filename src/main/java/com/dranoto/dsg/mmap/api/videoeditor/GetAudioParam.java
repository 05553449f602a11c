package com.dranoto.dsg.mmap.api.videoeditor;

import java.nio.ByteBuffer;

/* Stand-in for the video engine's Java API (the native mmap_jni_vs engine is not part of this app): data type only. */
public class GetAudioParam {
    public ByteBuffer buffer;
    public int bufferSizeBytes;
    public long timeStampMsec;
}
