package com.dranoto.uhd2hd;

import android.view.Surface;

/* Stand-in for the video engine (the native mmap_jni_vs engine and its Java half are not part of this app). */
/** The encoder's input surface as the GL target of a transcoding; this stand-in draws nothing. */
public class InputSurface {
    private final Surface surface;

    public InputSurface(Surface surface) {
        this.surface = surface;
    }

    public void makeCurrent() {
    }

    public void setPresentationTime(long nsecs) {
    }

    public void swapBuffers() {
    }

    public void release() {
        if (surface != null) {
            surface.release();
        }
    }
}
