package com.dranoto.studio.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceView;

/* Stand-in for the video engine (the native mmap_jni_vs engine and its Java half are not part of this app). */
/** The preview view of the video engine: a plain SurfaceView with no decoder output slots. */
public class MmsaGLSurfaceView extends SurfaceView {
    private static final int SLOTS = 16;

    public final int[] mSurfaceFrameCount = new int[SLOTS];
    private int nextIndex;
    private Thread thread = Thread.currentThread();

    public MmsaGLSurfaceView(Context context) {
        super(context);
    }

    public MmsaGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized int getNextIndex() {
        int index = nextIndex;
        nextIndex = (nextIndex + 1) % SLOTS;
        return index;
    }

    public void setUpEGL(int index) {
        thread = Thread.currentThread();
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
