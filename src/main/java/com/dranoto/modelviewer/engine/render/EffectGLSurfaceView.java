/*
 * Owns one EGL display, config and GLES 2 context, shared by an off-screen pbuffer surface and any
 * number of window surfaces. init sets up the display and context once and recreates the pbuffer
 * on each call. createSurface must follow init, since it needs the chosen config. Drawing code
 * calls makeCurrent for the surface it targets, then swap; close tears everything down so init can
 * start over.
 */
package com.dranoto.modelviewer.engine.render;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import com.dranoto.modelviewer.engine.utils.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * An EGL context for GLES 2 with an off-screen surface of the size given to init, and a window
 * surface for each preview surface (a Surface, SurfaceHolder or SurfaceTexture) given to
 * createSurface. The no-argument makeCurrent and swap use the off-screen surface.
 */
public class EffectGLSurfaceView {
    private static final String TAG = EffectGLSurfaceView.class.getSimpleName();

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLConfig config;
    private EGLSurface pbufferSurface = EGL14.EGL_NO_SURFACE;
    private final Map<Object, EGLSurface> windowSurfaces = new HashMap<>();

    public void init(int width, int height) {
        if (display == EGL14.EGL_NO_DISPLAY || display == null) {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // After a failed first init, config stays null and createSurface, makeCurrent, swap()
            // and close() do nothing.
            if (display == null || !EGL14.eglInitialize(display, version, 0, version, 1)) {
                Log.w(TAG, "init: no EGL display");
                return;
            }
            // One config with 8-bit RGBA, a 16-bit depth buffer and both window and pbuffer
            // support, so the same context can draw to either kind of surface.
            int[] attributes = {
                    EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_DEPTH_SIZE, 16,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0);
            config = configs[0];
            context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        }
        // The old pbuffer is destroyed before a new one is made, so repeated init calls resize it
        // rather than pile up surfaces.
        if (pbufferSurface != EGL14.EGL_NO_SURFACE && pbufferSurface != null) {
            EGL14.eglDestroySurface(display, pbufferSurface);
        }
        // Each side is at least 1 pixel; init(0, 480) makes a 1x480 pbuffer.
        pbufferSurface = EGL14.eglCreatePbufferSurface(display, config, new int[]{
                EGL14.EGL_WIDTH, Math.max(1, width), EGL14.EGL_HEIGHT, Math.max(1, height), EGL14.EGL_NONE}, 0);
    }

    public void createSurface(Object surface) {
        // Only one window surface is made per preview surface object; a second call with the same
        // object does nothing.
        if (config != null && !windowSurfaces.containsKey(surface)) {
            windowSurfaces.put(surface, EGL14.eglCreateWindowSurface(display, config, surface,
                    new int[]{EGL14.EGL_NONE}, 0));
        }
    }

    /**
     * An unknown surface makes nothing current.
     */
    public void makeCurrent(Object surface) {
        makeCurrentOn(windowSurfaces.get(surface));
    }

    public void makeCurrent() {
        makeCurrentOn(pbufferSurface);
    }

    private void makeCurrentOn(EGLSurface eglSurface) {
        if (eglSurface != null && config != null) {
            EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
        }
    }

    public void swap(Object surface) {
        EGLSurface eglSurface = windowSurfaces.get(surface);
        if (eglSurface != null) {
            EGL14.eglSwapBuffers(display, eglSurface);
        }
    }

    public void swap() {
        if (pbufferSurface != null && config != null) {
            EGL14.eglSwapBuffers(display, pbufferSurface);
        }
    }

    /** Destroys the window surface made for this preview surface. */
    public void close(Object surface) {
        // Removed from the map before destroying, so later makeCurrent or swap calls with this
        // surface do nothing.
        EGLSurface eglSurface = windowSurfaces.remove(surface);
        if (eglSurface != null) {
            EGL14.eglDestroySurface(display, eglSurface);
        }
    }

    /** Destroys every surface and the context. */
    public void close() {
        if (config == null) {
            return;
        }
        // Unbinds the context first so the surfaces and context can be destroyed, then resets
        // every field to its unset value.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        for (EGLSurface eglSurface : windowSurfaces.values()) {
            EGL14.eglDestroySurface(display, eglSurface);
        }
        windowSurfaces.clear();
        EGL14.eglDestroySurface(display, pbufferSurface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglTerminate(display);
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        pbufferSurface = EGL14.EGL_NO_SURFACE;
        config = null;
    }
}
