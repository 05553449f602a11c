/*
 * Drives an OpenGL ES slideshow in which images from ImageLoader are placed into Layouts, and each
 * move from one layout to the next is a Segment with add and remove animations. Work is split
 * across named LooperThread queues. The GL thread owns EGL, textures and every draw. The render
 * thread re-queues a preview draw about every 30 ms. The boom image thread runs layout changes,
 * and the export thread queues video frames. The usual order is prepare(), prepareImageLoader(),
 * setPreviewSurface(), then repeated changeLayout() calls, with release() last. renderImages is
 * the shared list of images to draw, and it is guarded by its own monitor.
 */
package com.dranoto.dsg.mmap.api.boom.image;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;

import com.dranoto.dsg.mmap.api.image.decode.ImageLoader;
import com.dranoto.dsg.mmap.api.util.DisplayMetricsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoomImageEngine {
    private static final String TAG = BoomImageEngine.class.getCanonicalName();

    /**
     * Upper bound on how many images one layout is offered; callers take the smaller of this and
     * the loader's image count.
     */
    private static final int MAX_IMAGE_COUNT = 10;
    /**
     * Size of the EGL setup and of the offscreen frame used by image export; exported JPEGs are
     * always 1080x1920.
     */
    private static final int DEFAULT_WIDTH = 1080;
    private static final int DEFAULT_HEIGHT = 1920;
    /**
     * Keys that LooperThread uses to select a thread; the same name always reaches the same queue.
     */
    private static final String EXPORT_THREAD = "export.thread";
    private static final String GL_THREAD = "gl.thread";
    private static final String RENDER_THREAD = "render.thread";
    private static final String BOOM_IMAGE_THREAD = "boom.image.thread";

    /**
     * The segment now playing. Its endLayout is the layout the next change starts from, and
     * changeLayoutRunnable replaces it.
     */
    private Segment currentSegment;

    /**
     * Images drawn each frame. Readers on other threads copy it under its monitor so a draw does
     * not hold the lock for long.
     */
    private List<ImageDetail> renderImages = new ArrayList<>();

    private SurfaceHolder previewSurfaceHolder;

    /**
     * Wall-clock start of the preview, in ms; renderFrame uses it only to log the average time per
     * frame.
     */
    private long startTime;

    /**
     * Stores the params that prepareImageLoader and later steps read, so this must run first. It
     * then builds the EGL setup and texture renderer as a task on the GL thread, not on the
     * caller's thread.
     */
    public void prepare(final PrepareParams prepareParams) {
        System.gc();
        Log.i(TAG, String.format("::prepare: LCTEST %s", "+"));

        this.prepareParams = prepareParams;

        LooperThread.post(GL_THREAD, new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, String.format("::prepare: LCTEST run %s", "+"));
                // Created on the GL thread because an EGL context is bound to the thread that
                // makes it current, and every later GL call is posted to this same thread.
                eglSetup = new EGLSetup(DEFAULT_WIDTH, DEFAULT_HEIGHT);
                textureRender = new TextureRender(TextureRender.TextureType.NORMAL);
                textureRender.validate();
                Log.i(TAG, String.format("::prepare: LCTEST run %s", "-"));
            }
        });

        LooperThread.post(RENDER_THREAD, new Runnable() {
            @Override
            public void run() {

            }
        });
        Log.i(TAG, String.format("::prepare: LCTEST %s", "-"));
    }

    /**
     * Reports only failure; success shows up as images appearing in renderImages.
     */
    public interface PrepareCallBack {

        void onPrepareError();
    }

    /**
     * Maps each child index of the first layout to the image placed there;
     * LayoutLoader.getRandomLayoutFor fills it.
     */
    private Map<Integer, ImageDetail> startArrangement = new HashMap<>();

    // images picked for a layout that did not fit into it; they are handed to the next layout
    List<ImageDetail> balance = new ArrayList<>();

    /**
     * Builds the loader and its callbacks. onPrepared picks the first layout, starts loading its
     * bitmaps, sets the first duration and prepares the following layout. Each bitmap that arrives
     * goes to onNewBitmapReady, then to prepareInitialImages, which shows the start images once
     * all of them have bitmaps.
     */
    public void prepareImageLoader(final PrepareCallBack prepareCallBack) {
        Log.i(TAG, String.format("::prepareImageLoader: LCTEST %s", "+"));
        imageLoader = new ImageLoader();
        ImageLoader.SimpleCallBack simpleCallBack = new ImageLoader.SimpleCallBack() {
            @Override
            public void onBitmap(ImageDetail imageDetail, Bitmap bitmap, ImageLoader.CallBack.Type type) {
                BoomImageEngine.this.onNewBitmapReady(imageDetail, bitmap, type);
                prepareInitialImages();
            }

            @Override
            public void onPrepared() {
                synchronized (renderImages) {
                    long startTimeMs = System.currentTimeMillis();
                    Log.i(TAG, String.format("renderImages %s", "+" + 1));
                    while (imageLoader.getNumberOfImages() < MAX_IMAGE_COUNT - MAX_IMAGE_COUNT) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException pE) {
                            pE.printStackTrace();
                        }
                    }
                    // With 4 images known this asks for 4; with 25 it asks for 10.
                    int what = Math.min(imageLoader.getNumberOfImages(), MAX_IMAGE_COUNT);
                    List<ImageDetail> imageDetails = imageLoader.getNextImageDetails(what, balance);

                    DisplayMetrics displayMetrics = DisplayMetricsUtil.getDisplayMetrics(prepareParams.context);
                    // The first segment has no start layout and no change; only its endLayout is
                    // set below.
                    currentSegment = new Segment(null, null, null);
                    Layout randomLayoutFor = LayoutLoader.getInstance().getRandomLayoutFor(imageDetails, displayMetrics.widthPixels, displayMetrics.heightPixels, startArrangement, balance);
                    // When no layout fits, the error callback fires and nothing else is prepared,
                    // so currentSegment keeps a null endLayout.
                    if (randomLayoutFor == null) {
                        if (prepareCallBack != null) {
                            prepareCallBack.onPrepareError();
                        }
                        return;
                    }
                    currentSegment.endLayout = randomLayoutFor;
                    // The arrangement is passed as a new HashMap, so later edits to
                    // startArrangement do not reach the loader.
                    imageLoader.loadNextImageBatch(this, new HashMap<>(startArrangement), 7, false);
                    // The first segment lasts the longest of the layout's start animation, the
                    // still time and 5000 ms. For example, an 1200 ms animation with a 3000 ms
                    // still gives 5000, and an 8000 ms still gives 8000.
                    currentSegment.durationMs = Math.max(currentSegment.endLayout.getStartAnimationDuration(), prepareParams.stillDuration);
                    currentSegment.durationMs = Math.max(currentSegment.durationMs, 5 * 1000L);
                    // Called here so that nextLayoutChange is ready, or on its way, before the
                    // first changeLayout; changeLayoutRunnable waits for it.
                    prepareNext(ChangeMode.BEST_FIT, false);
                    Log.i(TAG, String.format("renderImages %s TT=%d", "-" + 1, System.currentTimeMillis() - startTimeMs));
                }
            }

            @Override
            public void onError() {
                if (prepareCallBack != null) {
                    prepareCallBack.onPrepareError();
                }
            }
        };
        imageLoader.prepare(prepareParams.context, prepareParams.bucketIds, prepareParams.startImageUri, simpleCallBack);
        Log.i(TAG, String.format("::prepareImageLoader: LCTEST %s", "-"));
    }

    /**
     * Output of prepareNext, read by changeLayoutRunnable. nextLayoutChange stays null until some
     * following layout has been found.
     */
    private LayoutChange nextLayoutChange;
    private Layout next;
    private Map<Integer, ImageDetail> nextArrangement = new HashMap<>();

    /**
     * Requests only as many new images as the leftover balance leaves room for, then adds the
     * leftovers and clears balance, because the layout call refills balance with whatever does not
     * fit. For example, with 12 images loaded and 3 left over, what is 7, and the layout is
     * offered 7 new images plus 3 old ones.
     */
    private void prepareNext(ChangeMode changeMode, boolean isPreview) {

        int what = Math.min(imageLoader.getNumberOfImages(), MAX_IMAGE_COUNT) - balance.size();
        List<ImageDetail> imageDetails = imageLoader.getNextImageDetails(what, balance);
        imageDetails.addAll(balance);
        balance.clear();
        DisplayMetrics displayMetrics = DisplayMetricsUtil.getDisplayMetrics(prepareParams.context);

        // The call fills nextArrangement and balance and returns a pair: element 0 is a
        // Layout.REGISTRY key and element 1 is the LayoutChange. A null result leaves next and
        // nextLayoutChange as they were.
        Object[] nextRandomLayoutAndLayoutChange = currentSegment.endLayout.getNextRandomLayoutAndLayoutChange(imageDetails, displayMetrics.widthPixels, displayMetrics.heightPixels, nextArrangement, balance, changeMode);
        if (nextRandomLayoutAndLayoutChange != null) {
            next = Layout.REGISTRY.get(nextRandomLayoutAndLayoutChange[0]);
            nextLayoutChange = (LayoutChange) nextRandomLayoutAndLayoutChange[1];
            // These bitmaps only update their ImageDetail; changeLayoutRunnable polls
            // nextArrangement until every bigger bitmap is present.
            imageLoader.loadNextImageBatch(new ImageLoader.SimpleCallBack() {
                @Override
                public void onBitmap(ImageDetail imageDetail, Bitmap bitmap, ImageLoader.CallBack.Type type) {
                    BoomImageEngine.this.onNewBitmapReady(imageDetail, bitmap, type);
                }
            }, new HashMap<>(nextArrangement), 4, isPreview);
        }
    }


    /**
     * Stops pending layout changes and cancels queued export frames. It then queues one GL-thread
     * task that releases every image, texture and the EGL setup and quits that thread. The loader
     * and render thread are shut down on the calling thread without waiting for that task.
     */
    public void release() {
        Log.i(TAG, String.format("::release: LCTEST %s", "+"));
        // The pending change is removed before the thread quits, so a queued layout change cannot
        // start during teardown.
        LooperThread.getHandler(BOOM_IMAGE_THREAD).removeCallbacks(changeLayoutRunnable);
        LooperThread.quit(BOOM_IMAGE_THREAD);

        synchronized (exportRenderRunnables) {
            for (Runnable runnable : exportRenderRunnables) {
                LooperThread.getHandler(GL_THREAD).removeCallbacks(runnable);
            }
        }

        LooperThread.post(GL_THREAD, new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, String.format("::release: LCTEST run %s", "+"));

                // ImageDetail holds ImageTextures created on the GL thread, so they are released here.
                synchronized (renderImages) {
                    long startTimeMs = System.currentTimeMillis();
                    Log.i(TAG, String.format("renderImages %s", "+" + 2));
                    for (ImageDetail value : startArrangement.values()) {
                            value.release();
                    }
                    if (startArrangement != null) {
                        startArrangement.clear();
                    }
                    for (ImageDetail value : nextArrangement.values()) {
                            value.release();
                    }
                    if (nextArrangement != null) {
                        nextArrangement.clear();
                    }
                    for (ImageDetail value : balance) {
                            value.release();
                    }
                    if (balance != null) {
                        balance.clear();
                    }
                    for (ImageDetail value : nextArrangement.values()) {
                            value.release();
                    }
                    if (nextArrangement != null) {
                        nextArrangement.clear();
                    }
                    // Frees images that the segment still held in toRemove and had not yet
                    // dropped.
                    if (currentSegment != null) {
                        currentSegment.release();
                    }
                    if (textureRender != null) {
                        textureRender.release();
                    }
                    for (ImageDetail renderImage : renderImages) {
                        renderImage.release();
                    }
                    if (renderImages != null) {
                        renderImages.clear();
                    }
                    Log.i(TAG, String.format("renderImages %s TT=%d", "-" + 2, System.currentTimeMillis() - startTimeMs));
                }

                // Textures are freed before eglSetup.release so that the context they belong to
                // still exists.
                ImageTexture.releaseAll();

                eglSetup.release();
                eglSetup = null;

                // The GL thread quits itself as the last step of its own final task.
                LooperThread.quit(GL_THREAD);

                Log.i(TAG, String.format("::release: LCTEST run %s", "-"));
            }
        });

        if (imageLoader != null) {
            imageLoader.release();
        }

        LooperThread.quit(RENDER_THREAD);
        Log.i(TAG, String.format("::release: LCTEST %s", "-"));
    }

    private EGLSetup eglSetup;
    private PrepareParams prepareParams;

    /**
     * Draws one preview frame on the GL thread. It works on a copy of renderImages taken under the
     * lock, timed from the first preview frame. Exceptions are logged so the GL thread keeps
     * running.
     */
    private Runnable runnableRender = new Runnable() {
        @Override
        public void run() {
            final List<ImageDetail> renderImages = new ArrayList<>();
            synchronized (BoomImageEngine.this.renderImages) {
                renderImages.addAll(BoomImageEngine.this.renderImages);
            }
            long startTimeMs = System.currentTimeMillis();
            Log.i(TAG, String.format("renderImages %s", "+" + 5));
            try {
                renderFrame(renderImages, currentSegment, previewSurfaceHolder, calculatePresentationTimeNsForPreview());
            } catch (Exception pE) {
                pE.printStackTrace();
            }
            Log.i(TAG, String.format("renderImages %s TT=%d", "-" + 5, System.currentTimeMillis() - startTimeMs));
        }
    };
    /**
     * One tick of the preview loop, run on the render thread. It schedules the next tick 30 ms
     * later, then drops any draw still waiting on the GL thread before queuing a new one, so draws
     * do not pile up when GL work is slow.
     */
    private Runnable runnableStartRender = new Runnable() {
        @Override
        public void run() {
            startRenderThread();
            LooperThread.getHandler(GL_THREAD).removeCallbacks(runnableRender);
            LooperThread.post(GL_THREAD, runnableRender);
        }
    };

    /**
     * On the GL thread, makes a window surface for the holder, binds it, and resets the
     * presentation clock so animations restart at 0. It then starts the tick loop and draws a
     * first frame at once. Unlike runnableRender, this draw holds the renderImages lock for its
     * whole length.
     */
    public void setPreviewSurface(final SurfaceHolder holder) {
        LooperThread.post(GL_THREAD, new Runnable() {
            @Override
            public void run() {
                try {
                    startTime = System.currentTimeMillis();
                    eglSetup.createSurface(holder);
                    previewSurfaceHolder = holder;
                    eglSetup.makeCurrent(holder);
                    // With -1, the next calculatePresentationTimeNsForPreview call takes that
                    // moment as time zero.
                    startPresentationTimeNs = -1;
                    startRenderThread();

                    synchronized (renderImages) {
                        long startTimeMs = System.currentTimeMillis();
                        Log.i(TAG, String.format("renderImages %s", "+" + 3));
                        try {
                            renderFrame(BoomImageEngine.this.renderImages, currentSegment, holder, calculatePresentationTimeNsForPreview());
                        } catch (Exception pE) {
                            pE.printStackTrace();
                        }
                        Log.i(TAG, String.format("renderImages %s TT=%d", "-" + 3, System.currentTimeMillis() - startTimeMs));
                    }
                } catch (Exception pE) {
                    pE.printStackTrace();
                }
            }
        });
    }

    /**
     * Zero point of the preview clock in System.nanoTime units; -1 means not yet set.
     */
    private long startPresentationTimeNs = -1;

    private long frameCount = 0;

    /**
     * The first call after a reset stores the current time and returns 0; later calls return the
     * time elapsed since then. For example, an origin of 1,000,000,000 and a current time of
     * 1,040,000,000 give 40,000,000 ns, which is 40 ms.
     */
    private long calculatePresentationTimeNsForPreview() {
        long currentTimeNs = System.nanoTime();
        if (startPresentationTimeNs < 0) {
            startPresentationTimeNs = currentTimeNs;
        }
        return currentTimeNs - startPresentationTimeNs;
    }

    /**
     * Scratch matrices reused for every image drawn; they are only touched on the GL thread.
     */
    private float[] projectionMatrix = new float[16];
    private float[] viewMatrix = new float[16];

    /**
     * Returns without drawing while there is no EGL setup, no preview holder, or an invalid
     * surface. It then moves every image's animator for this segment to the given time and draws,
     * and it logs timing when a frame takes more than 20 ms.
     */
    private void renderFrame(final List<ImageDetail> renderImages, final Segment segment, SurfaceHolder holder, long presentationTimeNs) {
        if (eglSetup == null) {
            return;
        }
        SurfaceHolder previewSurfaceHolder = this.previewSurfaceHolder;
        if (previewSurfaceHolder == null) {
            return;
        }
        if (!previewSurfaceHolder.getSurface().isValid()) {
            return;
        }

        long startTimeMs = System.currentTimeMillis();
        for (ImageDetail imageDetail : renderImages) {
            // Animators belong to a segment, so images with no animator in this segment keep their
            // last state.
            if (imageDetail.getCurrentAnimator(segment) != null) {
                imageDetail.getCurrentAnimator(segment).apply(presentationTimeNs);
            }
        }

        render(renderImages, holder, holder.getSurfaceFrame());

        frameCount++;
        long timeTaken = System.currentTimeMillis() - startTime;
        startTimeMs = System.currentTimeMillis() - startTimeMs;
        if (startTimeMs > 20) {
            // frameCount was just incremented, so it is at least 1 when the elapsed time is
            // divided by it to give the average ms per frame.
            Log.i(TAG, String.format("::renderFrame: TimeTaken=%d , %d,%d , %d", startTimeMs, frameCount, timeTaken / frameCount, ObjectAnimator.getFrameDelay()));
        }
    }

    /**
     * Draws one offscreen frame at 1080x1920 with no window surface, reads its pixels into a
     * Bitmap, flips it vertically and writes a JPEG at quality 80. An IOException is rethrown as a
     * RuntimeException, and the bitmap and reader are freed in finally either way.
     */
    private void renderFrameForExportImage(final List<ImageDetail> renderImages, final Segment segment, long presentationTimeNs, String destFile) {
        if (eglSetup == null) {
            return;
        }
        for (final ImageDetail imageDetail : renderImages) {
            if (imageDetail.getCurrentAnimator(segment) != null) {
                imageDetail.getCurrentAnimator(segment).apply(presentationTimeNs);
            }
        }

        eglSetup.makeCurrent();
        render(renderImages, null, new Rect(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT));

        FrameReader frameReader = new FrameReader(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        ByteBuffer byteBuffer = frameReader.readFrame();
        Bitmap src = Bitmap.createBitmap(DEFAULT_WIDTH, DEFAULT_HEIGHT, Bitmap.Config.ARGB_8888);
        src.copyPixelsFromBuffer(byteBuffer);

        Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        Matrix matrix = new Matrix();
        // A y-scale of -1 about the centre mirrors the rows, so row 0 lands at 1920. This turns
        // the bottom-up rows of a GL framebuffer into Bitmap's top-down order.
        matrix.setScale(1, -1, src.getWidth() / 2, src.getHeight() / 2);
        canvas.drawBitmap(src, matrix, new Paint());
        src.recycle();

        try (FileOutputStream outputStream = new FileOutputStream(destFile)) {
            dest.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
        } catch (IOException pE) {
            pE.printStackTrace();
            throw new RuntimeException(pE);
        } finally {
            dest.recycle();
            frameReader.release();
        }
    }

    /**
     * Frame tasks queued on the GL thread that have not run yet; cancelExport and release remove
     * them from the handler. The list is static, so all engine instances share it, and it is
     * guarded by its own monitor.
     */
    private static List<Runnable> exportRenderRunnables = new ArrayList<Runnable>();

    /**
     * Moves animators to the frame time and draws into the encoder's surface. Nothing is drawn
     * until the recorder has an encoder surface.
     */
    private void renderFrameForExport(final List<ImageDetail> renderImages, final Segment segment, VideoRecorder videoRecorder, long presentationTimeNs) {
        if (eglSetup == null) {
            return;
        }
        long startTimeMs = System.currentTimeMillis();
        for (final ImageDetail imageDetail : renderImages) {
            if (imageDetail.getCurrentAnimator(segment) != null) {
                // Time 0, the first export frame, is replaced by 5,000,000,000 ns, so that frame
                // shows the animators as they are at 5 s. A frame at 34,000,000 ns is used
                // unchanged.
                imageDetail.getCurrentAnimator(segment).apply(presentationTimeNs > 0 ? presentationTimeNs : 5 * 1000 * 1000 * 1000L);
            }
        }

        if (videoRecorder != null && videoRecorder.getEncoderSurface() != null) {
            // The frame time is stamped on the encoder surface before drawing, so the encoder gets
            // each frame's timing.
            eglSetup.setPresentationTime(presentationTimeNs, videoRecorder.getEncoderSurface());
            render(renderImages, videoRecorder.getEncoderSurface(), videoRecorder.getEncoderSurfaceRect());
        }
        startTimeMs = System.currentTimeMillis() - startTimeMs;
        if (startTimeMs > 20) {
            Log.i(TAG, String.format("::renderFrameForExport: TimeTaken=%d", startTimeMs));
        }
    }

    /**
     * Binds the target surface if one is given, sizes the viewport to the rect and clears it. Each
     * image's largest bitmap is drawn as a textured quad placed by its current target rect. A
     * given surface is then swapped, and makeCurrent() with no surface is called again at the end.
     */
    private void render(final List<ImageDetail> renderImages, Object previewSurfaceHolder, Rect viewportRect) {
        if (previewSurfaceHolder != null) {
            eglSetup.makeCurrent(previewSurfaceHolder);
        }
        GLES20.glViewport(0, 0, viewportRect.width(), viewportRect.height());
        TextureRender.clearFrame();

        for (final ImageDetail imageDetail : renderImages) {
            imageDetail.releaseOthers();
            BitmapImageTexture bitmapImage = imageDetail.getBiggerBitmap();
            // Textures are created on first draw, which always runs on the GL thread; an image
            // with no bitmap yet is skipped for this frame.
            if (bitmapImage.getImageTexture() == null) {
                if (bitmapImage.getBitmap() == null) {
                    continue;
                }
                bitmapImage.setImageTexture(new ImageTexture());
                bitmapImage.getImageTexture().create(bitmapImage.getBitmap());
            }
            if (bitmapImage.getImageTexture() == null) {
                continue;
            }

            textureRender.drawFrame(TextureRender.TextureType.NORMAL,
                    bitmapImage.getImageTexture().getTextureId(), new TextureRender.DrawFrameHandler() {
                        @Override
                        public void onBeforeSetVPMatrix(final float[] mvpMatrix, float[] texMatrix) {
                            RectF currentTrargetRectf = imageDetail.getCurrentTrargetRectf();
                            // matrix in gl is column major
                            android.opengl.Matrix.frustumM(projectionMatrix, 0, 1, -1, 1, -1, 2, 10f);
                            android.opengl.Matrix.setLookAtM(viewMatrix, 0, 0, 0, -2, 0, 0, 0f, 0f, 1.0f, 0.0f);
                            android.opengl.Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
                            // Treating the target rect as fractions of the viewport, this moves
                            // the quad's centre to 2*left + width - 1. For example, left 0.5 with
                            // width 0.5 gives 0.5, the middle of the right half of the -1..1
                            // range.
                            android.opengl.Matrix.translateM(mvpMatrix, 0, 1 * currentTrargetRectf.left * 2 + currentTrargetRectf.width() - 1, 1 * currentTrargetRectf.top * 2 + currentTrargetRectf.height() - 1, 0);
                            // flipAt moves the pivot: translate by flipAt times the width, rotate
                            // about Y, then translate back. With flipAt 0 the image turns about
                            // its centre; the X rotation below does the same with the height.
                            android.opengl.Matrix.translateM(mvpMatrix, 0, imageDetail.flipAt * currentTrargetRectf.width(), 0, 0);
                            android.opengl.Matrix.rotateM(mvpMatrix, 0, imageDetail.currentYAngle, 0, 1f, 0);
                            android.opengl.Matrix.translateM(mvpMatrix, 0, imageDetail.flipAt * -currentTrargetRectf.width(), 0, 0);
                            android.opengl.Matrix.translateM(mvpMatrix, 0, 0, imageDetail.flipAt * currentTrargetRectf.height(), 0);
                            android.opengl.Matrix.rotateM(mvpMatrix, 0, imageDetail.currentXAngle, 1, 0f, 0);
                            android.opengl.Matrix.translateM(mvpMatrix, 0, 0, imageDetail.flipAt * -currentTrargetRectf.height(), 0);
                            // Applied last, so it acts first on the quad's vertices, scaling it to
                            // the rect's size before the rotations and moves above.
                            android.opengl.Matrix.scaleM(mvpMatrix, 0, currentTrargetRectf.width(), currentTrargetRectf.height(), 1);

                            android.opengl.Matrix.setIdentityM(texMatrix, 0);
                            RectF boundsRectF = imageDetail.getBoundsRectF();
                            // Multiplying the bounds fractions by the viewport pixels gives the
                            // real on-screen aspect. For example, bounds of 0.5x0.25 on 1080x1920
                            // give 540/480 = 1.125.
                            float targetAspectRatio = (boundsRectF.width() * viewportRect.width()) / (boundsRectF.height() * viewportRect.height());
                            float bitmapRatio = bitmapImage.getAspecRatio();
                            float actualScaleX;
                            float actualScaleY;
                            // For a bitmap with ratio 1.5 in that 1.125 target, actualScaleX is
                            // 0.75, so only 75% of the texture width is sampled. The translate of
                            // 0.5*(1/0.75-1) in scaled units equals 0.125, which centres that
                            // window at 0.125..0.875.
                            if (targetAspectRatio <= bitmapRatio) {
                                actualScaleX = targetAspectRatio / bitmapRatio;
                                actualScaleY = 1;
                            } else {
                                actualScaleX = 1;
                                actualScaleY = bitmapRatio / targetAspectRatio;
                            }
                            // crop the texture so the bitmap keeps its aspect ratio inside the target bounds
                            android.opengl.Matrix.scaleM(texMatrix, 0, actualScaleX, actualScaleY, 1);
                            android.opengl.Matrix.translateM(texMatrix, 0, 0.5f * (1 / actualScaleX - 1), 0, 0);

                            // While an animation holds the current rect smaller than its bounds,
                            // only that share of the texture is sampled. For example, a width
                            // ratio of 0.4 samples 0..0.4.
                            android.opengl.Matrix.scaleM(texMatrix, 0, (currentTrargetRectf.width() / boundsRectF.width()), (currentTrargetRectf.height() / boundsRectF.height()), 1);
                            // When the rect sits left of its bounds' centre, the sampled window
                            // moves to the right end, so a ratio of 0.4 samples 0.6..1.0; the Y
                            // case below works the same way.
                            if (currentTrargetRectf.centerX() < boundsRectF.centerX()) {
                                android.opengl.Matrix.translateM(texMatrix, 0, (1 - (currentTrargetRectf.width() / boundsRectF.width())) * boundsRectF.width() / currentTrargetRectf.width(), 0, 0);
                            }
                            if (currentTrargetRectf.centerY() < boundsRectF.centerY()) {
                                android.opengl.Matrix.translateM(texMatrix, 0, 0, (1 - (currentTrargetRectf.height() / boundsRectF.height())) * boundsRectF.height() / currentTrargetRectf.height(), 0);
                            }
                        }
                    }, imageDetail.currentOpacity);
        }
        if (previewSurfaceHolder != null) {
            try {
                // Swap failures are only logged, so a lost surface does not stop the GL thread.
                eglSetup.swapBuffers(previewSurfaceHolder);
            } catch (Exception pE) {
                pE.printStackTrace();
            }
        }
        try {
            // Rebinds through the no-surface makeCurrent(), the same call made before offscreen
            // export draws, so later GL work is not left on a window surface.
            eglSetup.makeCurrent();
        } catch (Exception pE) {
            pE.printStackTrace();
        }
    }

    private TextureRender textureRender;

    private ImageLoader imageLoader;

    /**
     * Called after every bitmap that arrives for the start arrangement. It returns unless every
     * start image has its bigger bitmap. Each image is added once, thanks to the contains check,
     * with bounds and a start animation taken from the matching child of endLayout. An index past
     * the child count falls back to child 0: with 3 children, index 5 uses child 0. An empty
     * startArrangement makes both loops do nothing.
     */
    private void prepareInitialImages() {
        synchronized (renderImages) {
            long startTimeMs = System.currentTimeMillis();
            Log.i(TAG, String.format("renderImages %s", "+" + 4));
            for (Integer integer : startArrangement.keySet()) {
                if (startArrangement.get(integer).getBiggerBitmap().getBitmap() == null) {
                    return;
                }
            }

            for (Integer integer : startArrangement.keySet()) {
                ImageDetail imageDetail = startArrangement.get(integer);
                imageDetail.childIndex = integer;
                if (!renderImages.contains(imageDetail)) {
                    renderImages.add(imageDetail);

                    List<Layout> endImageDetailTypes = currentSegment.endLayout.childern;
                    Layout nextLayout = endImageDetailTypes.get((imageDetail.childIndex < endImageDetailTypes.size() ? imageDetail.childIndex : 0));

                    DisplayMetrics displayMetrics = DisplayMetricsUtil.getDisplayMetrics(prepareParams.context);
                    imageDetail.setBoundsRectF(nextLayout.getBoundsRectF(displayMetrics.widthPixels, displayMetrics.heightPixels));
                    imageDetail.setCurrentAnimator(nextLayout.getStartAnimation(imageDetail, displayMetrics.widthPixels, displayMetrics.heightPixels, displayMetrics), currentSegment);
                }
            }
            Log.i(TAG, String.format("renderImages %s TT=%d", "-" + 4, System.currentTimeMillis() - startTimeMs));
        }
    }

    /**
     * Removes any pending tick before posting one 30 ms ahead, so at most one tick is ever
     * waiting.
     */
    private void startRenderThread() {
        LooperThread.getHandler(RENDER_THREAD).removeCallbacks(runnableStartRender);
        LooperThread.getHandler(RENDER_THREAD).postDelayed(runnableStartRender, 30);
    }

    /**
     * Stores the bitmap by quality level. MINI and DECODED also call releaseOthers, and MICRO does
     * not. The decoded image's texture is built as a task on the GL thread, where all GL calls
     * must run.
     */
    private void onNewBitmapReady(final ImageDetail imageDetail, Bitmap bitmap, ImageLoader.CallBack.Type type) {
        Log.i(TAG, String.format("::onNewBitmapReady: %s", Thread.currentThread().getStackTrace()[3]));
        switch (type) {
            case MICRO:
                imageDetail.setMicroImage(bitmap);
                break;
            case MINI:
                imageDetail.setMiniImage(bitmap);
                imageDetail.releaseOthers();
                break;
            case DECODED:
                imageDetail.setDecodedImage(bitmap);
                LooperThread.post(GL_THREAD, new Runnable() {
                    @Override
                    public void run() {
                        imageDetail.createDecodedImageIexture();
                    }
                });
                imageDetail.releaseOthers();
                break;
            default:
                break;
        }
    }

    public void removePreviewSurface(final SurfaceHolder holder) {
        // Put at the front of the queue so the surface is destroyed before any draw already
        // waiting. With previewSurfaceHolder set to null, later renderFrame calls return early.
        LooperThread.getHandler(GL_THREAD).postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                if (eglSetup != null) {
                    eglSetup.destroySurface(holder);
                    previewSurfaceHolder = null;
                }
            }
        });
    }

    /**
     * Cancels any pending change and render tick, then posts one of each, so repeated calls queue
     * only a single change and restart the tick loop.
     */
    public void changeLayout() {
        LooperThread.getHandler(BOOM_IMAGE_THREAD).removeCallbacks(changeLayoutRunnable);
        LooperThread.getHandler(RENDER_THREAD).removeCallbacks(runnableStartRender);

        LooperThread.getHandler(BOOM_IMAGE_THREAD).post(changeLayoutRunnable);
        LooperThread.getHandler(RENDER_THREAD).post(runnableStartRender);
    }

    /**
     * Runs on the boom image thread and blocks, polling every 10 ms, until prepareNext has set
     * nextLayoutChange and every image in nextArrangement has its bigger bitmap. It then resets
     * the clock and builds the new segment. Shown images get remove animations and new images get
     * add animations, and the layout after that is prepared in preview mode.
     */
    private Runnable changeLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            long startTimeMs = System.currentTimeMillis();
            long nowTime = calculatePresentationTimeNsForPreview();
            while (nextLayoutChange == null) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException pE) {
                    pE.printStackTrace();
                }
            }
            // Each pass sleeps 10 ms, even the last one; an empty nextArrangement ends the wait
            // after one pass.
            boolean cont = true;
            while (cont) {
                cont = false;
                for (Integer integer : nextArrangement.keySet()) {
                    Bitmap bigger = nextArrangement.get(integer).getBiggerBitmap().getBitmap();
                    if (bigger == null) {
                        cont = true;
                        break;
                    } else {
                        Log.i(TAG, String.format("::run: getBiggerBitmap=%s", bigger));
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException pE) {
                    pE.printStackTrace();
                }
            }
            // The clock is reset after the wait, so the new segment's animators start at 0 and the
            // time spent waiting is not counted.
            startPresentationTimeNs = -1;
            long nowTime2 = calculatePresentationTimeNsForPreview();
            Log.i(TAG, String.format("::run: changeLayoutRunnable %d %d", nowTime / 1000000, nowTime2 / 1000000));
            // This drops the images that the previous segment marked for removal, before that
            // segment is replaced, and queues their release on the GL thread.
            final Segment completedSegment = currentSegment;
            // Images the finished segment marked for removal leave the draw list at once, and the
            // GL task then releases them.
            synchronized (renderImages) {
                renderImages.removeAll(completedSegment.toRemove);
            }
            LooperThread.post(GL_THREAD, new Runnable() {
                @Override
                public void run() {
                    synchronized (renderImages) {
                        completedSegment.previewCompleted(renderImages, eglSetup);
                    }
                }
            });
            currentSegment = new Segment(currentSegment.endLayout, next, nextLayoutChange);
            currentSegment.nextArrangement.putAll(nextArrangement);
            nextArrangement.clear();
            // For example, an add delay of 500, add duration of 1500, remove duration of 1000 and
            // still time of 3000 give 500 + max(1500, 4000) = 4500, raised to the 5000 ms floor.
            currentSegment.durationMs = nextLayoutChange.getAddAnimationDelay() + Math.max(nextLayoutChange.getAddAnimationDuration(), nextLayoutChange.getRemoveAnimationDuration() + prepareParams.stillDuration);
            currentSegment.durationMs = Math.max(currentSegment.durationMs, 5 * 1000L);

            synchronized (renderImages) {

                for (ImageDetail imageDetail : renderImages) {
                    Log.i(TAG, String.format("::run: imageDetail=%s", imageDetail));
                    if (imageDetail != null) {
                        // Images in the old layout's removed slots get a remove animation that
                        // starts from their current rect, opacity and old child padding. They are
                        // also recorded in toRemove, so the next change or release drops them.
                        if (currentSegment.layoutChange.removeAnimations.keySet().contains(imageDetail.childIndex)) {

                            DisplayMetrics displayMetrics = DisplayMetricsUtil.getDisplayMetrics(prepareParams.context);
                            Layout nextLayout = currentSegment.startLayout.childern.get(imageDetail.childIndex);

                            Animation.AnimParam animParam = new Animation.AnimParam(
                                    imageDetail.getCurrentTrargetRectf(),
                                    imageDetail.currentOpacity,
                                    displayMetrics.widthPixels,
                                    displayMetrics.heightPixels, nextLayout.getPaddingPx(displayMetrics)
                            );
                            imageDetail.setCurrentAnimator(
                                    currentSegment.layoutChange.removeAnimations.get(imageDetail.childIndex).prepare(imageDetail, animParam),
                                    currentSegment
                            );
                            currentSegment.toRemove(imageDetail);
                        }
                    }
                }

                // Each added slot takes its image from the arrangement just copied. That image is
                // added to renderImages once, and it gets the bounds of its child in next and an
                // add animation that ends at those bounds.
                for (Integer integer : currentSegment.layoutChange.addAnimations.keySet()) {
                    ImageDetail imageDetail = currentSegment.nextArrangement.get(integer);
                    if (imageDetail != null && !renderImages.contains(imageDetail)) {
                        renderImages.add(imageDetail);

                        if (imageDetail != null) {
                            imageDetail.childIndex = integer;
                            Layout nextLayout = next.childern.get(imageDetail.childIndex);
                            DisplayMetrics displayMetrics = prepareParams.context.getResources().getDisplayMetrics();
                            imageDetail.setBoundsRectF(nextLayout.getBoundsRectF(displayMetrics.widthPixels, displayMetrics.heightPixels));
                            imageDetail.setCurrentAnimator(
                                    currentSegment.layoutChange.addAnimations.get(imageDetail.childIndex).prepare(imageDetail,
                                            new Animation.AnimParam(nextLayout.getBoundsRectF(displayMetrics.widthPixels, displayMetrics.heightPixels),
                                                    imageDetail.currentOpacity, displayMetrics.widthPixels, displayMetrics.heightPixels,
                                                    nextLayout.getPaddingPx(displayMetrics))
                                    ),
                                    currentSegment
                            );
                        }

                    }
                }
            }
            // The true flag passes preview mode to the loader for the following layout's bitmaps.
            prepareNext(ChangeMode.BEST_FIT, true);
            Log.i(TAG, String.format("renderImages %s TT=%d", "-" + 6, System.currentTimeMillis() - startTimeMs));
        }
    };

    /**
     * Removes only pending tasks: a layout change already running and a draw already queued on the
     * GL thread still complete.
     */
    public void pause() {
        Log.i(TAG, String.format("::pause: %s", ""));
        LooperThread.getHandler(BOOM_IMAGE_THREAD).removeCallbacks(changeLayoutRunnable);
        LooperThread.getHandler(RENDER_THREAD).removeCallbacks(runnableStartRender);
    }

    /**
     * Reports the start, creates parent folders and drops a queued preview draw. It then hands the
     * current segment to startExport, whose frame callback draws a copy of renderImages into the
     * recorder on the GL thread.
     */
    public void export(String filePath, ExportCallBack exportCallBack) {

        if (exportCallBack != null) {
            exportCallBack.onStart();
        }

        File destFile = new File(filePath);
        destFile.getParentFile().mkdirs();

        LooperThread.getHandler(GL_THREAD).removeCallbacks(runnableRender);
        currentSegment.startExport(filePath, exportCallBack, new VideoRecorder.Adaptor() {
            @Override
            public EGLSetup getEglSetup() {
                return eglSetup;
            }

            @Override
            public String getGlThread() {
                return GL_THREAD;
            }

            @Override
            public void prepared() {

            }
        }, new ToRenderCallBack() {

            @Override
            public void render(Segment segment, VideoRecorder videoRecorder, long presentationTimeNs) {
                final List<ImageDetail> renderImages = new ArrayList<>();
                synchronized (BoomImageEngine.this.renderImages) {
                    renderImages.addAll(BoomImageEngine.this.renderImages);
                }
                long startTimeMs = System.currentTimeMillis();
                Log.i(TAG, String.format("renderImages %s", "+" + 7));
                renderFrameForExport(renderImages, segment, videoRecorder, presentationTimeNs);
                Log.i(TAG, String.format("renderImages %s TT=%d", "-" + 7, System.currentTimeMillis() - startTimeMs));
            }
        });
    }

    public interface ToRenderCallBack {
        void render(Segment segment, VideoRecorder videoRecorder, long presentationTimeNs);
    }

    /**
     * Removes only frame tasks that have not run yet; the end-of-stream task is never in the list,
     * so it stays queued.
     */
    public void cancelExport() {
        Log.i(TAG, String.format("::cancelExport LCTEST %s", "+"));
        synchronized (exportRenderRunnables) {
            for (Runnable runnable : exportRenderRunnables) {
                LooperThread.getHandler(GL_THREAD).removeCallbacks(runnable);
            }
        }
        Log.i(TAG, String.format("::cancelExport LCTEST %s", "-"));
    }

    /**
     * Returns 0 until the first segment exists.
     */
    public long getCurrentSegmentDurationMs() {
        return currentSegment != null ? currentSegment.durationMs : 0;
    }


    /**
     * One transition from startLayout to endLayout through layoutChange, holding its duration, the
     * images it brings in (nextArrangement) and the images to drop when it ends (toRemove).
     */
    public static class Segment {
        private Layout startLayout;
        private Layout endLayout;
        private LayoutChange layoutChange;
        protected long durationMs;
        private Map<Integer, ImageDetail> nextArrangement = new HashMap<>();

        public Segment(Layout startLayout, Layout endLayout, LayoutChange layoutChange) {
            this.startLayout = startLayout;
            this.endLayout = endLayout;
            this.layoutChange = layoutChange;
        }

        private List<ImageDetail> toRemove = new ArrayList<>();

        /**
         * Run on the GL thread when the segment is replaced. It takes each image in toRemove out
         * of renderImages, releases it, and then empties toRemove.
         */
        public void previewCompleted(List<ImageDetail> renderImages, EGLSetup eglSetup) {
            Log.i(TAG, String.format("::previewCompleted: %s", "+"));
            long startTimeMs = System.currentTimeMillis();
            for (ImageDetail imageDetail : toRemove) {
                renderImages.remove(imageDetail);
                imageDetail.release();
            }
            toRemove.clear();
            Log.i(TAG, String.format("::previewCompleted: %s %d", "-", System.currentTimeMillis() - startTimeMs));
        }

        public void toRemove(ImageDetail imageDetail) {
            this.toRemove.add(imageDetail);
        }

        /**
         * Prepares a VideoRecorder that forwards the adaptor's EGL setup and GL thread name. Once
         * the recorder is prepared, a task on the export thread queues one frame every 34 ms from
         * 0 through durationMs, followed by an end-of-stream task. For example, 5000 ms gives
         * frames at 0, 34, through 4998 ms, which is 148 frames.
         */
        public void startExport(String filePath, ExportCallBack exportCallBack, VideoRecorder.Adaptor adaptor, ToRenderCallBack callBack) {
            final VideoRecorder videoRecorder = new VideoRecorder();
            videoRecorder.prepare(filePath, new VideoRecorder.Adaptor() {
                @Override
                public String getGlThread() {
                    return adaptor.getGlThread();
                }

                @Override
                public EGLSetup getEglSetup() {
                    return adaptor.getEglSetup();
                }

                @Override
                public void prepared() {
                    LooperThread.post(EXPORT_THREAD, new Runnable() {
                        @Override
                        public void run() {
                            synchronized (exportRenderRunnables) {
                                exportRenderRunnables.clear();
                                for (long presentationTimeNs = 0; presentationTimeNs <= durationMs * 1000 * 1000; presentationTimeNs += 34 * 1000 * 1000) {
                                    final long tNs = presentationTimeNs;
                                    class R implements Runnable {
                                        @Override
                                        public void run() {
                                            Log.i(TAG, String.format("::callBack.render LCTEST %s", "+"));
                                            synchronized (exportRenderRunnables) {
                                                // Each frame removes itself before drawing, so the
                                                // list holds only pending frames. The remove must
                                                // wait for this lock, which the queuing loop holds,
                                                // so a frame cannot run its remove before it has
                                                // been added.
                                                exportRenderRunnables.remove(this);
                                            }
                                            try {
                                                callBack.render(Segment.this, videoRecorder, tNs);
                                            } catch (Exception pE) {
                                                pE.printStackTrace();
                                            }
                                            Log.i(TAG, String.format("::callBack.render LCTEST %s", "-"));
                                        }
                                    }

                                    final R r = new R();


                                    LooperThread.getHandler(GL_THREAD).post(r);
                                    exportRenderRunnables.add(r);

                                }
                            }

                            // Posted to the same handler after every frame, so encoding ends only
                            // once all queued frames have been drawn.
                            LooperThread.getHandler(GL_THREAD).post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i(TAG, String.format("::run:signalEndOfInputStream LCTEST %s", "+"));
                                    synchronized (exportRenderRunnables) {
                                        exportRenderRunnables.clear();
                                    }
                                    videoRecorder.signalEndOfInputStream();
                                    Log.i(TAG, String.format("::run:signalEndOfInputStream LCTEST %s", "-"));
                                }
                            });

                        }
                    });
                    LooperThread.quit(EXPORT_THREAD);
                }
            }, exportCallBack, new VideoRecorder.InitParams());
        }

        /**
         * Frees images still waiting in toRemove.
         */
        public void release() {
            for (final ImageDetail imageDetail : toRemove) {
                imageDetail.release();
            }
            toRemove.clear();
        }
    }

    /**
     * Draws the current images at the 5 s animation time into a JPEG on the GL thread. onComplete
     * fires only if that succeeds; a failure is only logged.
     */
    public void exportImage(final String filePath, ExportCallBack exportCallBack) {
        exportCallBack.onStart();
        LooperThread.post(GL_THREAD, new Runnable() {
            @Override
            public void run() {
                try {
                    final List<ImageDetail> images = new ArrayList<>();
                    synchronized (BoomImageEngine.this.renderImages) {
                        images.addAll(BoomImageEngine.this.renderImages);
                    }
                    renderFrameForExportImage(images, currentSegment, 5 * 1000 * 1000 * 1000L, filePath);
                    exportCallBack.onComplete();
                } catch (Exception pE) {
                    pE.printStackTrace();
                }
            }
        });
    }
}
