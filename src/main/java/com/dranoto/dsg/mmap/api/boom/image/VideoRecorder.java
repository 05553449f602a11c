package com.dranoto.dsg.mmap.api.boom.image;

import android.graphics.Rect;
import android.view.Surface;

/* Stand-in for the boom image engine's GL and encoder parts (the video engine is not part of this app). */
/** The encoder of an export; this stand-in has no encoder surface, so nothing is recorded. */
public class VideoRecorder {

    /** What the recorder needs from the engine that renders into it. */
    public interface Adaptor {
        EGLSetup getEglSetup();

        String getGlThread();

        void prepared();
    }

    public static class InitParams {
    }

    public void prepare(String filePath, Adaptor adaptor, ExportCallBack exportCallBack, InitParams initParams) {
    }

    public Surface getEncoderSurface() {
        return null;
    }

    public Rect getEncoderSurfaceRect() {
        return new Rect();
    }

    public void signalEndOfInputStream() {
    }
}
