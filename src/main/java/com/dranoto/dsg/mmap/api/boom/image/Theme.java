package com.dranoto.dsg.mmap.api.boom.image;

/* Stand-in for the video engine (the native mmap_jni_vs engine and its Java half are not part of this app). */
public abstract class Theme {
}
