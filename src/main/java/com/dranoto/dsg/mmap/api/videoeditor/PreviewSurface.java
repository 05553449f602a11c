package com.dranoto.dsg.mmap.api.videoeditor;

/* Stand-in for the video engine's Java API (the native mmap_jni_vs engine is not part of this app): data type only. */
/** The GL surface a preview is drawn on, driven from the engine's render thread. */
public interface PreviewSurface {
    void setUpEgl();

    void swap();

    void closeEgl();
}
