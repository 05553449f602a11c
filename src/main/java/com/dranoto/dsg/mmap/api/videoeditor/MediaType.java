package com.dranoto.dsg.mmap.api.videoeditor;

/* Stand-in for the video engine's Java API (the native mmap_jni_vs engine is not part of this app): data type only. */
public enum MediaType {
    MV_MVVE_MEDIA_IMAGE, MV_MVVE_MEDIA_VIDEO
}
