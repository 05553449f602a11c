/*
 * Drives a renderer that draws a user photo onto a product model, either onto a preview surface or
 * into a fixed-size bitmap. Callers configure it through chained setters, supply a cropped and
 * optionally flipped image with setImage, then post work: startPreviewRender, renderBitmapToFile
 * and close run under the TAG key, and renderBitmap runs under its own key. Every posted task
 * locks on the engine, so tasks never touch the shared renderer, surface and bitmap at the same
 * time, although the setters do not take that lock. The preview path initializes lazily and reuses
 * its setup, while renderBitmap builds a 1024 by 1024 setup, delivers the result through
 * RenderCallback, and tears everything down afterwards.
 */
package com.dranoto.modelviewer.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.dranoto.modelviewer.engine.render.EffectGLSurfaceView;
import com.dranoto.modelviewer.engine.utils.Log;
import com.dranoto.os.ThreadFactory;

/**
 * Class represent view engine.
 * 
 * 
 */
public class ModelViewerEngine {

    /**
     * Also the ThreadFactory key shared by the preview, render-to-file and close tasks.
     */
    private static final String TAG = ModelViewerEngine.class.getSimpleName();
    /**
     * A separate key, so bitmap rendering is queued apart from the TAG tasks; both sides still
     * lock on the engine.
     */
    private static final String RENDER_BITMAP = "mv.model.engine.render.bitmap.thread";

    /* LOCAL MEMBERS */
    private ModelViewerRenderer mModelViewerRenderer;
    /**
     * Created lazily by initSurface and set to null by close and renderBitmap, which is why every
     * use checks for null.
     */
    private EffectGLSurfaceView mEffectSurface;

    /**
     * The mug face and the three millimetre sizes below are passed unchanged to
     * loadModelForRender2D on every preview and bitmap render.
     */
    private ModelType.MugFace mugFace;
    private LoadingCallback loadingCallback;
    /**
     * A wrapper built once per initialization that forwards to whatever loadingCallback holds when
     * the event fires, so a later setLoadingCallback takes effect without reinitializing; close
     * and renderBitmap set it back to null.
     */
    private LoadingCallback loadingCallbackForRenderer;
    private RenderCallback renderCallback;

    private ModelType modelType;
    private float mugPhotoWidthMM;
    private float mugPhotoHeightMM;
    private float mugDiameterMM;
    private Context context;

    /**
     * A null surface means initSurface creates no window surface.
     */
    private Object surface;
    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * Owned by the engine: it is replaced and recycled by setImage, and recycled by close and
     * renderBitmap.
     */
    private Bitmap croppedBitmap;
    private int croppedBitmapPosX, croppedBitmapPosY;
    /**
     * These may hold the bitmap's dimensions swapped; see setImage.
     */
    private int croppedBitmapWidth, croppedBitmapHeight;

    /**
     * Makes init run the surface and renderer setup once, until close or renderBitmap clears it.
     */
    private boolean bIsInitialized;

    /**
     * The renderer is created once and survives close, so the same instance is reinitialized on
     * later renders.
     */
    public ModelViewerEngine() {
        mModelViewerRenderer = new ModelViewerRenderer();
    }

    public ModelViewerEngine setModelType(ModelType modelType) {
        this.modelType = modelType;
        return this;
    }

    public ModelType.MugFace getModelFace() {
        return mugFace;
    }

    public ModelViewerEngine setMugParams(
            ModelType.MugFace face,
            float photoWidthMM,
            float photoHeightMM,
            float diameterMM
    ) {

        this.mugFace = face;
        this.mugPhotoWidthMM = photoWidthMM;
        this.mugPhotoHeightMM = photoHeightMM;
        this.mugDiameterMM = diameterMM;
        return this;
    }

    public ModelViewerEngine setContext(Context context) {
        this.context = context;
        return this;
    }

    public ModelViewerEngine setLoadingCallback(LoadingCallback loadingCallback) {
        this.loadingCallback = loadingCallback;
        return this;
    }

    public ModelViewerEngine setRenderCallback(RenderCallback callback) {
        renderCallback = callback;
        return this;
    }

    /**
     * These sizes become the renderer's init size and the preview viewport, so set them before
     * startPreviewRender.
     */
    public ModelViewerEngine setPreviewSurface(Object surface, int width, int height) {
        this.surface = surface;
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        return this;
    }

    /**
     * Recycles any previous image and zeroes the geometry first, so a null bitmap leaves the
     * engine with no image and zero sizes. Bitmap.createBitmap throws IllegalArgumentException if
     * the region x, y, width, height falls outside the source. For MUG the scale of -1 on y turns
     * a 600x400 crop upside down, and bilinear filtering is applied.
     */
    public void setImage(Bitmap bitmap, int x, int y, int width, int height, boolean isAdjusted) {
        if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
            croppedBitmap.recycle();
            croppedBitmap = null;
        }
        croppedBitmapPosX = 0;
        croppedBitmapPosY = 0;
        croppedBitmapWidth = 0;
        croppedBitmapHeight = 0;
        boolean isFilpImage = false;
        if (bitmap != null) {
            if (modelType != null) {
                isFilpImage = modelType.isFlipImage();
            }

            Matrix m = new Matrix();
            int flipY = isFilpImage ? -1 : 1;
            m.postScale(1, flipY, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
            croppedBitmap = Bitmap.createBitmap(bitmap, x, y, width, height, m, true);

            if (croppedBitmap != null) {

                croppedBitmapPosX = 0;
                croppedBitmapPosY = 0;
                croppedBitmapWidth = croppedBitmap.getWidth();
                croppedBitmapHeight = croppedBitmap.getHeight();

                // If model requires adjusted images and a corresponding adjusted parameter is set.
                if (isAdjusted &&
                        (ModelType.PHOTO_BLOCK_8x6.equals(modelType) ||
                                ModelType.PHOTO_BLOCK_6x4.equals(modelType) ||
                                ModelType.PHOTO_BLOCK_10x8.equals(modelType))) {
                    croppedBitmapWidth = croppedBitmap.getHeight();
                    croppedBitmapHeight = croppedBitmap.getWidth();
                }
            }
        }
    }

    /**
     * The surface is initialized with size 0 by 0; the renderer gets the preview size through
     * initRenderer.
     */
    private void init() {
        Log.i(TAG, "::init: ");
        if (!bIsInitialized) {
            initSurface(0, 0);
            initRenderer();
            bIsInitialized = true;
        }
    }

    /**
     * GL teardown and the bitmap recycle are posted under the TAG key, after any queued preview.
     * The flag reset below runs at once on the calling thread.
     */
    public void close() {
        Log.i(TAG, "::close: ");
        // Captured now so that, if setImage installs a newer bitmap before the task runs, only
        // this older one is recycled; the identity check below clears the field only if it still
        // holds it.
        final Bitmap bitmapToRecycle = croppedBitmap;
        ThreadFactory.post(TAG, new Runnable() {
            @Override
            public void run() {
                synchronized (ModelViewerEngine.this) {
                    mModelViewerRenderer.close();
                    makeCurrent(surface);
                    if (mEffectSurface != null) {
                        mEffectSurface.close(surface);
                        mEffectSurface.close();
                    }
                    mEffectSurface = null;
                    if (bitmapToRecycle != null && !bitmapToRecycle.isRecycled()) {
                        bitmapToRecycle.recycle();
                    }
                    if (croppedBitmap == bitmapToRecycle) {
                        croppedBitmap = null;
                    }
                    ThreadFactory.quit(TAG);
                }
            }
        });

        bIsInitialized = false;
        loadingCallbackForRenderer = null;
    }

    /**
     * Reuses an existing surface object and only reinitializes it to the new size; a window
     * surface is created whenever a preview surface is set, including during renderBitmap.
     */
    private void initSurface(int width, int height) {
        Log.d(TAG, "::initSurface: " + surface);

        if (mEffectSurface == null) {
            mEffectSurface = new EffectGLSurfaceView();
        }
        mEffectSurface.init(width, height);
        if (surface != null) {
            mEffectSurface.createSurface(surface);
        }
    }

    public void initRenderer() {

        // The wrapper is built only when none exists, so repeated calls before a close reuse it.
        if (loadingCallbackForRenderer == null) {

            loadingCallbackForRenderer = new LoadingCallback() {

                @Override
                public void onLoadModelError(String errMessage) {
                    if (loadingCallback != null) {
                        loadingCallback.onLoadModelError(errMessage);
                    }
                }

                @Override
                public void onLoadModelComplete(String successMessage) {
                    Log.d(TAG, "onLoadModelComplete:: successMsg: " + successMessage);
                    if (loadingCallback != null) {
                        loadingCallback.onLoadModelComplete(successMessage);
                    }
                }

                @Override
                public void onRenderBitmapComplete(String fileName) {
                    Log.d(TAG, "onRenderBitmapComplete:: filename: " + fileName);
                    if (loadingCallback != null) {
                        loadingCallback.onRenderBitmapComplete(fileName);
                    }
                }
            };
        }

        mModelViewerRenderer.init(context, surfaceWidth, surfaceHeight, loadingCallbackForRenderer);
    }

    /**
     * Runs init, load, draw, read-back and teardown as one locked task, so no preview task can
     * interleave. The image is recycled at the end, so a new setImage call is needed before the
     * next render.
     */
    public void renderBitmap() {
        Log.i(TAG, "::renderBitmap: ");
        ThreadFactory.post(RENDER_BITMAP, new Runnable() {
            @Override
            public void run() {
                synchronized (ModelViewerEngine.this) {
                initSurface(ModelViewerConstants.renderWidth, ModelViewerConstants.renderHeight);
                // The renderer is initialized here with a RenderCallback rather than the loading
                // wrapper; the callback forwards to whatever renderCallback holds when rendering
                // completes.
                mModelViewerRenderer.init(
                        context,
                        ModelViewerConstants.renderWidth,
                        ModelViewerConstants.renderHeight,
                        new RenderCallback() {

                            @Override
                            public void onRenderBitmapComplete(Bitmap bitmap) {
                                if (renderCallback != null) {
                                    renderCallback.onRenderBitmapComplete(bitmap);
                                }
                            }
                        }
                );
                mModelViewerRenderer.loadModelForRender2D(
                        modelType, mugFace, mugPhotoWidthMM, mugPhotoHeightMM,
                        mugDiameterMM
                );
                mModelViewerRenderer.loadImageForRender2D(
                        croppedBitmap,
                        croppedBitmapPosX,
                        croppedBitmapPosY,
                        croppedBitmapWidth,
                        croppedBitmapHeight
                );
                // Uses the no-argument surface calls, unlike the preview path, which passes the
                // window surface.
                makeCurrent();
                mModelViewerRenderer.render2D();
                swap();
                // The return value is not used here.
                mModelViewerRenderer.getBitmap();

                // The teardown mirrors close, but it runs in this task and resets the flags here,
                // so the next preview performs a full init again.
                mModelViewerRenderer.close();
                if (mEffectSurface != null) {
                    mEffectSurface.close();
                }
                mEffectSurface = null;
                if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
                    croppedBitmap.recycle();
                }
                bIsInitialized = false;
                loadingCallbackForRenderer = null;
                ThreadFactory.quit(RENDER_BITMAP);
                }
            }
        });
    }

    /**
     * Loads no model or image, so it draws whatever the renderer last loaded; it relies on an
     * earlier preview having initialized the renderer.
     */
    public void renderBitmapToFile() {
        Log.i(TAG, "::renderBitmapToFile: ");
        ThreadFactory.post(TAG, new Runnable() {
            @Override
            public void run() {
                synchronized (ModelViewerEngine.this) {
                    mModelViewerRenderer.setViewport(
                            ModelViewerConstants.renderWidth,
                            ModelViewerConstants.renderHeight
                    );
                    makeCurrent();
                    mModelViewerRenderer.render2D();
                    swap();
                    mModelViewerRenderer.getBitmapToFile();
                }
            }
        });
    }

    /**
     * Each call reloads the model and image, so changes made through setImage or setMugParams show
     * up on the next preview.
     */
    public void startPreviewRender() {
        Log.i(TAG, "::startPreviewRender: ");
        ThreadFactory.post(TAG, new Runnable() {
            @Override
            public void run() {
                synchronized (ModelViewerEngine.this) {
                init();
                // Set on every call because setPreviewSurface may have changed the size since
                // init.
                mModelViewerRenderer.setViewport(surfaceWidth, surfaceHeight);

                mModelViewerRenderer.loadModelForRender2D(
                        modelType, mugFace, mugPhotoWidthMM, mugPhotoHeightMM,
                        mugDiameterMM
                );
                mModelViewerRenderer.loadImageForRender2D(
                        croppedBitmap,
                        croppedBitmapPosX,
                        croppedBitmapPosY,
                        croppedBitmapWidth,
                        croppedBitmapHeight
                );
                makeCurrent(surface);
                mModelViewerRenderer.render2D();
                swap(surface);
                }
            }
        });
    }

    private void makeCurrent(Object surface) {
        Log.d(TAG, "::makeCurrent:: surface: " + surface);
        if (mEffectSurface != null) {
            mEffectSurface.makeCurrent(surface);
        }
    }

    /**
     * Makes the surface current again right before swapping, so the swap targets the given surface
     * even if another one was made current in between.
     */
    private void swap(Object surface) {
        Log.d(TAG, "::swap:: surface: " + surface);
        if (mEffectSurface != null) {
            mEffectSurface.makeCurrent(surface);
            mEffectSurface.swap(surface);
        }
    }

    private void makeCurrent() {
        Log.d(TAG, "::makeCurrent:: ");
        if (mEffectSurface != null) {
            mEffectSurface.makeCurrent();
        }
    }

    private void swap() {
        Log.d(TAG, "::swap::");
        if (mEffectSurface != null) {
            mEffectSurface.makeCurrent();
            mEffectSurface.swap();
        }
    }
}
