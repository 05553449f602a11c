package com.dranoto.dsg.mmap.api.videoframegenerator;

import android.graphics.SurfaceTexture;

/* Stand-in for the video engine (the native mmap_jni_vs engine and its Java half are not part of this app). */
/** Draws a decoded video frame; this stand-in keeps the quad and shader it is set up with. */
public class ExternalTextureRender {
    private float[] triangleVerticesData;
    private String fragmentShader;

    public void changeTriangleVerticesData(float[] triangleVerticesData) {
        this.triangleVerticesData = triangleVerticesData;
    }

    public void surfaceCreated(SurfaceTexture surfaceTexture, String fragmentShader) {
        this.fragmentShader = fragmentShader;
    }
}
