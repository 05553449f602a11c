package com.dranoto.dsg.sdk;

import com.dranoto.studio.view.MmsaGLSurfaceView;

/* Stand-in for the video engine (the native mmap_jni_vs engine and its Java half are not part of this app). */
/** The video engine's modes and its preview surface. */
public class Engine {
    private static final Engine INSTANCE = new Engine();

    private boolean preview;
    private boolean advancedMode;
    private boolean singleVideoMode;
    private boolean supportFastMotion;
    private MmsaGLSurfaceView mmsaGLSurfaceView;

    public static Engine getInstance() {
        return INSTANCE;
    }

    public boolean isPreview() {
        return preview;
    }

    public boolean isAdvancedMode() {
        return advancedMode;
    }

    public void setAdvancedMode(boolean advancedMode) {
        this.advancedMode = advancedMode;
    }

    public boolean isSingleVideoMode() {
        return singleVideoMode;
    }

    public void setSingleVideoMode(boolean singleVideoMode) {
        this.singleVideoMode = singleVideoMode;
    }

    public boolean isSupportFastMotion() {
        return supportFastMotion;
    }

    public void setSupportFastMotion(boolean supportFastMotion) {
        this.supportFastMotion = supportFastMotion;
    }

    public MmsaGLSurfaceView getMmsaGLSurfaceView() {
        return mmsaGLSurfaceView;
    }

    /** Setting a preview surface puts the engine in preview mode; null ends it. */
    public void setMmsaGLSurfaceView(MmsaGLSurfaceView mmsaGLSurfaceView) {
        this.mmsaGLSurfaceView = mmsaGLSurfaceView;
        preview = mmsaGLSurfaceView != null;
    }
}
