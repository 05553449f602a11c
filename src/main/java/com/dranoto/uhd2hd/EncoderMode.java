package com.dranoto.uhd2hd;

/* Stand-in for the video engine (the native mmap_jni_vs engine and its Java half are not part of this app). */
public enum EncoderMode {
    UNSUPPORTED, NORMAL_1080P, NORMAL_720P
}
