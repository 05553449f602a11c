/*
 * Draws one bitmap onto a flat frame or a cylinder with OpenGL ES 2.0 and reads the drawn pixels
 * back as a bitmap. Callers run init with a context, a viewport size and one of two callback
 * kinds. They then load a model before an image, since loadImageForRender2D uses mFrame and the
 * current modelType. render2D builds the projection and view matrices and draws. getBitmap or
 * getBitmapToFile then read the framebuffer, flip it upright and pass it to the callbacks. Every
 * GLES20 call here needs a GL context that is current on the calling thread.
 */
package com.dranoto.modelviewer.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.Matrix;
import android.os.SystemClock;

import com.dranoto.modelviewer.engine.model.Camera;
import com.dranoto.modelviewer.engine.model.Cylinder2D;
import com.dranoto.modelviewer.engine.model.Frame2D;
import com.dranoto.modelviewer.engine.render.TextureLoader;
import com.dranoto.modelviewer.engine.utils.FileUtils;
import com.dranoto.modelviewer.engine.utils.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ModelViewerRenderer {
    private static final String TAG = ModelViewerRenderer.class.getSimpleName();

    private Context context;
    private LoadingCallback loadingCallback;
    private RenderCallback renderCallback;

    private TextureLoader textureLoader;

    private int viewportWidth, viewportHeight;
    /**
     * Cached between frames and rebuilt only when the camera is flagged as changed.
     */
    private final float[] viewMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];
    private Camera camera;

    /**
     * Until a model is loaded, this default picks the texture slot in loadImageForRender2D and the
     * name prefix in getBitmapToFile.
     */
    private ModelType modelType = ModelType.PHOTO_BLOCK_8x6;
    /**
     * Clip distances for frustumM; each model load and setNear/setFar overwrite them.
     */
    private float frustrumNear = 1.0f, frustrumFar = 100.0f;

    private Frame2D mFrame;

    /**
     * Readback buffer reused across captures; it grows when smaller than width*height*4 bytes and
     * never shrinks.
     */
    private ByteBuffer byteBitmapBuffer;

    /**
     * Set on each model load; render2D reports the time elapsed since then.
     */
    private long startTime;

    private static final int TEXTURE_WIDTH = 4096;
    private static final int TEXTURE_HEIGHT = 4096;
    /**
     * Fallback buffer size when the viewport is not positive: 4096*4096*4 = 67,108,864 bytes.
     */
    private static final int TEXTURE_SIZE = TEXTURE_WIDTH * TEXTURE_HEIGHT * Float.BYTES;

    private Bitmap mBitmap;
    private static final String SAVED_FOLDER_OUTPUT = "/storage/emulated/0/muveeModelViewer/capture/";

    /**
     * Sets only the loading callback, so renderCallback keeps whatever an earlier init set; setup
     * reuses a camera or texture loader that close has not released.
     */
    public void init(Context context, int viewportWidth, int viewportHeight, LoadingCallback callback) {
        Log.d(TAG, "::init: " + context + " viewport: " + viewportWidth + " " + viewportHeight);
        this.context = context;
        this.loadingCallback = callback;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        setup();
    }

    public void init(Context context, int viewportWidth, int viewportHeight, RenderCallback callback) {
        Log.d(TAG, "::init: " + context + " viewport: " + viewportWidth + " " + viewportHeight);
        this.context = context;
        this.renderCallback = callback;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        setup();
    }

    /**
     * After this, init must run again before loading, because the image and model load methods use
     * textureLoader and camera without null checks.
     */
    public void close() {
        Log.d(TAG, "::close:");
        if (null != textureLoader) {
            textureLoader.close();
            textureLoader = null;
        }
        if (null != mFrame) {
            mFrame.delete();
            mFrame = null;
        }
        camera = null;
    }

    private void setup() {
        Log.d(TAG, "::setup:");

        if (null == camera) {
            camera = new Camera();
            // Flagging the new camera makes the first render2D compute the view matrix.
            camera.setChanged(true);
        }

        if (null == textureLoader) {
            textureLoader = new TextureLoader();
            textureLoader.init();
        }
    }

    /**
     * Stores the size only; render2D and the readback methods use it on their next call, while the
     * frame's canvas size changes only in loadImageForRender2D.
     */
    public void setViewport(int width, int height) {
        this.viewportWidth = width;
        this.viewportHeight = height;
    }

    public void loadImageForRender2D(Bitmap src,
                                     int cropX, int cropY,
                                     int cropWidth, int cropHeight) {
        // Cleared first, so a null src leaves render2D with nothing to draw.
        mBitmap = null;
        if (src != null) {
            Log.d(TAG, "::loadImageForRender2D: " + src + " size: " + src.getWidth() + " " + src.getHeight());
            Log.d(TAG, "::loadImageForRender2D:  modelType: " + modelType.getModelName());
            // The texture slot is the current modelType's ordinal, so loadModelForRender2D must
            // run first; it also creates the mFrame used below.
            textureLoader.loadTexture(src, modelType.ordinal());
            mBitmap = src;
            mFrame.setImageSize(cropX, cropY, cropWidth, cropHeight,
                    src.getWidth(), src.getHeight(), 0);
            mFrame.setCanvasSize(viewportWidth, viewportHeight);
        }
    }

    /**
     * The camera and clip planes come from the type's presets; MUG gets a Cylinder2D and every
     * other type a Frame2D, and both receive the mug parameters.
     */
    public void loadModelForRender2D(ModelType type,
                                     ModelType.MugFace mugFace,
                                     float mugWidth, float mugHeight, float mugDiameter) {
        Log.d(TAG, "::loadModelForRender2D: " + type.getModelName()
                + ", " + mugWidth + " " + mugHeight + " " + mugDiameter);
        startTime = SystemClock.uptimeMillis();
        float[] cameraPos = type.getCameraPosition();
        float[] cameraView = type.getCameraView();
        float[] cameraUp = type.getCameraUp();

        camera.setDefault(cameraPos[0], cameraPos[1], cameraPos[2],
                          cameraView[0], cameraView[1], cameraView[2],
                          cameraUp[0], cameraUp[1], cameraUp[2]);
        // Forces the next render2D to rebuild viewMatrix from the new camera.
        camera.setChanged(true);

        frustrumNear = type.getFrustrumNear();
        frustrumFar = type.getFrustrumFar();

        if (null != mFrame) {
            mFrame.delete();
            mFrame = null;
        }

        if (type.equals(ModelType.MUG)) {
            mFrame = new Cylinder2D();
        } else {
            mFrame = new Frame2D();
        }
        mFrame.setMugParams(mugFace, mugWidth, mugHeight, mugDiameter);
        // init runs before createProgram on the fresh frame; any image must be loaded again
        // afterwards to set its sizes.
        mFrame.init();
        mFrame.createProgram();

        // Updated last, so only later image loads and captures use the new type.
        modelType = type;
    }

    public void render2D() {
        Log.d(TAG, "::render2D: " + viewportWidth + " " + viewportHeight);

        // The near plane spans ±ratio by ±1; for 1080x1920, ratio = 0.5625, so left = -0.5625 and
        // right = 0.5625.
        float ratio = (float) viewportWidth / viewportHeight;
        float left = -ratio, right = ratio;
        float bottom = -1.0f, top = 1.0f;
        Log.d(TAG, "projection: [" + left + "," + right + ",-1,1]-near/far[" + frustrumNear + "," + frustrumFar + "]");
        Matrix.frustumM(projectionMatrix, 0, left, right, bottom, top, frustrumNear, frustrumFar);

        // The projection is rebuilt each frame because the viewport or near/far may have changed,
        // but the view only when the camera moved.
        if (camera.hasChanged()) {
            Matrix.setLookAtM(viewMatrix, 0, camera.xPos, camera.yPos, camera.zPos,
                    camera.xView, camera.yView, camera.zView, camera.xUp, camera.yUp, camera.zUp);
            camera.setChanged(false);
        }

        setupView();

        GLES20.glDisable(GLES20.GL_BLEND);

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        // Clears to fully transparent black, which is what readback returns when no texture is
        // drawn.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        if (null != mBitmap) {
            // Draws only when an image is loaded and the loader returns a texture for it.
            Integer userTexture = textureLoader.getUserTexture(mBitmap);
            Log.d(TAG, "::render2D: userTexture: " + userTexture);
            if (userTexture != null) {
                mFrame.draw(viewMatrix, projectionMatrix, userTexture);
            }
        }

        // Measured from the last model load and reported even when nothing was drawn.
        String spentTime = (SystemClock.uptimeMillis() - startTime)  + " ms";
        if (null != loadingCallback) {
            loadingCallback.onLoadModelComplete("Success: " + spentTime);
        }
    }

    /**
     * Viewport and scissor both cover the full viewport, so clears and draws touch the whole
     * surface.
     */
    private void setupView() {
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);

        GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
        GLES20.glScissor(0, 0, viewportWidth, viewportHeight);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Reads the current framebuffer, not a stored image, so it is meant to follow render2D on the
     * same GL thread.
     */
    public void getBitmap() {
        try {
            // For 1080x1920 the buffer needs 1080*1920*4 = 8,294,400 bytes; a larger existing
            // buffer is kept.
            if (byteBitmapBuffer == null || byteBitmapBuffer.capacity() < viewportWidth * viewportHeight * 4) {
                Log.d(TAG, "init:: allocate buffers");
                if (viewportWidth > 0 && viewportHeight > 0)
                    byteBitmapBuffer = ByteBuffer.allocate(viewportWidth * viewportHeight * 4);
                else
                    byteBitmapBuffer = ByteBuffer.allocate(TEXTURE_SIZE);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        // Allocation can fail and is only logged; without a buffer the capture is skipped.
        if (byteBitmapBuffer == null) {
            Log.w(TAG, "getBitmap:: buffer is null");
            return;
        }

        ((Buffer) byteBitmapBuffer).rewind();
        ((Buffer) byteBitmapBuffer).clear();

        int outputWidth = this.viewportWidth;
        int outputHeight = this.viewportHeight;
        Log.d(TAG, "getBitmap: output size: " + outputWidth + " " + outputHeight);
        long startTime = System.currentTimeMillis();

        try {
            // GL returns RGBA bytes with the bottom row first, hence the flip below.
            GLES20.glReadPixels(0, 0, outputWidth, outputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBitmapBuffer);
        } catch (GLException e) {
            Log.w(TAG, e);
        }

        ((Buffer) byteBitmapBuffer).rewind();

        try {
            Bitmap overlay = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
            if (overlay == null)
                return;
            overlay.copyPixelsFromBuffer(byteBitmapBuffer);
            // GL rows start at the bottom, so flip vertically
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            // Scaling y by -1 about the centre maps row 0 to the last row.
            matrix.postScale(1.f, -1.f, overlay.getWidth() / 2f, overlay.getHeight() / 2f);
            Bitmap output = Bitmap.createBitmap(overlay, 0, 0, outputWidth, outputHeight, matrix, true);

            Log.d(TAG, "getBitmap: timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
            Log.d(TAG, "getBitmap: output: " + output);
            // Both bitmaps are recycled once the callback returns, so a callback that keeps the
            // image must copy it.
            if (renderCallback != null) renderCallback.onRenderBitmapComplete(output);
            overlay.recycle();
            output.recycle();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Same readback and flip as getBitmap, then saves the image under SAVED_FOLDER_OUTPUT, named
     * with the model name and a yyyyMMdd_HHmmss timestamp.
     */
    public void getBitmapToFile() {
        try {
            if (byteBitmapBuffer == null || byteBitmapBuffer.capacity() < viewportWidth * viewportHeight * 4) {
                Log.d(TAG, "init:: allocate buffers");
                if (viewportWidth > 0 && viewportHeight > 0)
                    byteBitmapBuffer = ByteBuffer.allocate(viewportWidth * viewportHeight * 4);
                else
                    byteBitmapBuffer = ByteBuffer.allocate(TEXTURE_SIZE);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        if (byteBitmapBuffer == null) {
            Log.w(TAG, "getBitmapToFile:: buffer is null");
            return;
        }

        ((Buffer) byteBitmapBuffer).rewind();
        ((Buffer) byteBitmapBuffer).clear();

        Log.d(TAG, "getBitmapToFile: tex size: " + viewportWidth + " " + viewportHeight);

        int outputWidth = this.viewportWidth;
        int outputHeight = this.viewportHeight;
        Log.d(TAG, "getBitmapToFile: output size: " + outputWidth + " " + outputHeight);
        long startTime = System.currentTimeMillis();

        try {
            GLES20.glReadPixels(0, 0, outputWidth, outputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBitmapBuffer);
        } catch (GLException e) {
            Log.w(TAG, e);
        }

        ((Buffer) byteBitmapBuffer).rewind();

        try {
            Bitmap overlay = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
            if (overlay == null)
                return;
            overlay.copyPixelsFromBuffer(byteBitmapBuffer);
            // GL rows start at the bottom, so flip vertically
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.postScale(1.f, -1.f, overlay.getWidth() / 2f, overlay.getHeight() / 2f);
            Bitmap output = Bitmap.createBitmap(overlay, 0, 0, outputWidth, outputHeight, matrix, true);

            Date date = new Date();
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(date);
            // The returned path goes to the loading callback at the end.
            String path = FileUtils.saveBitmapToFile(output, "data/Image.jpg",
                    SAVED_FOLDER_OUTPUT, modelType.getModelName() + "_" + timestamp);

            Log.d(TAG, "getBitmapToFile: timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
            Log.d(TAG, "getBitmapToFile: output: " + output);

            overlay.recycle();
            // The render callback sees output before it is recycled; the loading callback gets
            // only the saved path.
            if (renderCallback != null) renderCallback.onRenderBitmapComplete(output);
            output.recycle();
            if (loadingCallback != null) loadingCallback.onRenderBitmapComplete(path);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    public float getNear() {
        return frustrumNear;
    }

    public float getFar() {
        return frustrumFar;
    }

    /**
     * Takes effect on the next render2D until the next model load replaces it.
     */
    public void setNear(float near) {
        frustrumNear = near;
    }

    public void setFar(float far) {
        frustrumFar = far;
    }
}
