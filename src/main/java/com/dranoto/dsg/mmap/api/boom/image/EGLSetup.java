package com.dranoto.dsg.mmap.api.boom.image;

import android.view.SurfaceHolder;

/* Stand-in for the boom image engine's GL and encoder parts (the video engine is not part of this app). */
public class EGLSetup {

    public EGLSetup(int width, int height) {
    }

    public void createSurface(SurfaceHolder holder) {
    }

    public void destroySurface(SurfaceHolder holder) {
    }

    public void makeCurrent() {
    }

    public void makeCurrent(Object target) {
    }

    public void swapBuffers(Object target) {
    }

    public void setPresentationTime(long presentationTimeNs, Object target) {
    }

    public void release() {
    }
}
