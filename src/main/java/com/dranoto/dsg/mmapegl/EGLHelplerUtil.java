package com.dranoto.dsg.mmapegl;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

/* Stand-in for the video engine (the native mmap_jni_vs engine and its Java half are not part of this app). */
/** Numbered decoder output slots on the engine's GL thread; this stand-in has no GL surfaces. */
public class EGLHelplerUtil {
    private static final int SLOTS = 16;
    private static final EGLHelplerUtil INSTANCE = new EGLHelplerUtil();

    public final int[] mSurfaceFrameCount = new int[SLOTS];
    private int nextIndex;
    private Thread thread = Thread.currentThread();

    public static EGLHelplerUtil getInstance() {
        return INSTANCE;
    }

    public synchronized int getNextIndex() {
        int index = nextIndex;
        nextIndex = (nextIndex + 1) % SLOTS;
        return index;
    }

    public void setUpEGL() {
        thread = Thread.currentThread();
    }

    public void createSurface(SurfaceHolder holder) {
    }

    public void swap() {
    }

    public void closeEGL() {
    }

    public Thread getCurrentThread() {
        return thread;
    }

    public Surface getSurface(int index) {
        return null;
    }

    public SurfaceTexture getSurfaceTexture(int index) {
        return null;
    }

    public int getTextureId(int index) {
        return 0;
    }

    public void onCloseDecoder(int index) {
        mSurfaceFrameCount[index] = 0;
    }
}
