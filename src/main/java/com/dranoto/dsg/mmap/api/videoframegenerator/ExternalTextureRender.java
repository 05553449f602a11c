package com.dranoto.dsg.mmap.api.videoframegenerator;

import android.graphics.SurfaceTexture;

/* Stand-in for the video engine (the native mmap_jni_vs engine and its Java half are not part of this app). */
/** Draws a decoded video frame; this stand-in draws nothing. */
public class ExternalTextureRender {

    public void changeTriangleVerticesData(float[] triangleVerticesData) {
    }

    public void surfaceCreated(SurfaceTexture surfaceTexture, String fragmentShader) {
    }
}
