package com.dranoto.uhd2hd;

/* Stand-in for the video engine (the native mmap_jni_vs engine and its Java half are not part of this app). */
public enum ETranscoderErrors {
    FAILED, DEVICE_UNSUPPORTED, INPUT_FILE_ERROR, VIDEO_CODEC_UNSUPPORTED, AUDIO_JOIN_FAILED,
    FILE_RENAME_FAILED, OPERATION_CANCELLED
}
