package com.dranoto.uhd2hd;

import android.view.Surface;

/* Stand-in for the video engine (the native mmap_jni_vs engine and its Java half are not part of this app). */
/** The decoder's output surface of a transcoding; this stand-in has none and gets no frame. */
public class OutputSurface {

    public Surface getSurface() {
        return null;
    }

    public boolean awaitNewImage() {
        return false;
    }

    public void drawImage() {
    }

    public void release() {
    }
}
