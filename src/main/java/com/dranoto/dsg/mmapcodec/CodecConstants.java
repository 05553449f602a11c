package com.dranoto.dsg.mmapcodec;

/* Stand-in for the video engine (the native mmap_jni_vs engine and its Java half are not part of this app). */
public interface CodecConstants {
    enum EMvCodecStatus {
        MV_CS_OK, MV_CS_FAIL, MV_CS_BUSY, MV_CS_EOF, MV_CS_EXCEPTION
    }

    enum EMvCodecSeekMode {
        MV_CSM_NONE, MV_CSM_PREVIOUS, MV_CSM_NEXT
    }

    enum EMvMediaCodecType {
        MV_MEDIA_CODEC_H264, MV_MEDIA_CODEC_MPEG
    }

    enum EMvBufferDataType {
        MV_BDT_QCOMNV12
    }
}
