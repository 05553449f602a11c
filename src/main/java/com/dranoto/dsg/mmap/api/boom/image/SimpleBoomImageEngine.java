/*
 * Turns a list of 3 to 12 images into a video. On the export thread it builds a layout plan,
 * decodes each image at reduced size and attaches enter and exit animators per 3-second segment. A
 * GL thread then creates the EGL context and texture renderer, and the VideoRecorder's prepared
 * hook queues one render task per 34 ms frame on that thread. Each frame draws every image that
 * has an animator in the current segment, through a matrix built from its animated rect plus a
 * texture matrix that crops to aspect ratio and pans toward the interest area. The eglSetup and
 * textureRender fields are written by the GL setup task and read by every render task.
 */
package com.dranoto.dsg.mmap.api.boom.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.dranoto.dsg.mmap.api.boom.image.config.Config;
import com.dranoto.dsg.mmap.api.boom.image.config.SimpleConfigBuilderV2;

import java.util.ArrayList;
import java.util.List;

public class SimpleBoomImageEngine {

    private static final String TAG = SimpleBoomImageEngine.class.getSimpleName();

    private static final String VERSION = "SimpleBoomImageEngine_VERSION_20170518_1100AM";

    /**
     * Output frame size in pixels; layout bounds are requested against it and the EGL surface is
     * created with it.
     */
    private static final int DEFAULT_WIDTH = 1080;
    private static final int DEFAULT_HEIGHT = 1920;

    /**
     * Scratch matrices rebuilt at the start of every draw callback, so no value carries over from
     * one image to the next.
     */
    private float[] projectionMatrix = new float[16];
    private float[] viewMatrix = new float[16];

    private static final String GL_THREAD = "gl.thread";
    private static final String EXPORT_THREAD = "export.thread";

    private TextureRender textureRender;
    private EGLSetup eglSetup;

    public SimpleBoomImageEngine() {

    }

    /**
     * Called when an export finishes, and also straight away when the image count is rejected.
     */
    public static interface CallBack {
        void onComplete();
    }

    /**
     * Returns at once; all planning runs as a task on EXPORT_THREAD and hands off to startExport.
     */
    public void exportVideo(final List<ImageDetail> imageDetailList,
                            final CallBack callBack, final String outputFilePath) {
        Log.d(TAG, "exportVideo: " + VERSION);
        LooperThread.post(EXPORT_THREAD, new Runnable() {
            @Override
            public void run() {
                // Outside 3 to 12 images the caller is notified and nothing is decoded or
                // recorded.
                if (imageDetailList.size() < 3 || imageDetailList.size() > 12) {
                    if (callBack != null) {
                        callBack.onComplete();
                    }
                    return;
                }
                SimpleConfigBuilderV2 simpleConfigBuilderV2 = new SimpleConfigBuilderV2(imageDetailList);
                final Config config = simpleConfigBuilderV2.build();
                if (config == null) {
                    return;
                }

                // Each layout step lasts 3000 ms, so four steps give 12000 ms;
                // renderFrameForExport uses the same 3-second step when picking a segment.
                final int duration = 3000;
                // The animator for step i is stored under segments[i], and an image's exit
                // animation under segments[i + 1].
                BoomImageEngine.Segment[] segments = new BoomImageEngine.Segment[]{
                        new BoomImageEngine.Segment(null, null, null),
                        new BoomImageEngine.Segment(null, null, null),
                        new BoomImageEngine.Segment(null, null, null),
                        new BoomImageEngine.Segment(null, null, null),
                };

                // indexList[i] holds positions in imageDetailList shown in step i, matched by
                // position j to layoutList[i].childern.
                int[][] indexList = config.getIndexList();
                Layout[] layoutList = config.getLayoutList();

                for (int i = 0; i < indexList.length; ++i) {
                    // After the first step, entry animations come from the first transition out of
                    // the previous layout into this one that has an add animation for every image
                    // here.
                    LayoutChange lastLayoutChange = null;
                    if (i - 1 >= 0) {
                        lastLayoutChange = filterOnly(true,
                                layoutList[i - 1].nextPossibleLayouts.get(layoutList[i].id).getNextPossibleChanges(),
                                indexList[i].length).get(0);
                    }

                    // Exit animations likewise come from the first transition into the next layout
                    // with a remove animation per image; get(0) throws if no candidate qualifies.
                    LayoutChange nextLayoutChange = null;
                    if (i + 1 < indexList.length) {
                        nextLayoutChange = filterOnly(false,
                                layoutList[i].nextPossibleLayouts.get(layoutList[i + 1].id).getNextPossibleChanges(),
                                indexList[i].length).get(0);
                    }

                    for (int j = 0; j < indexList[i].length; ++j) {
                        ImageDetail imageDetail = imageDetailList.get(indexList[i][j]);
                        // First pass reads only the dimensions, which calculateInSampleSize turns
                        // into a power-of-two reduction before the real decode.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imageDetail.path, options);
                        options.inSampleSize = calculateInSampleSize(options, 720, 720);
                        options.inJustDecodeBounds = false;
                        Bitmap decodedImage = BitmapFactory.decodeFile(imageDetail.path, options);
                        imageDetail.setDecodedImage(decodedImage);

                        // The render step multiplies these bounds by the surface size, so they are
                        // treated as fractions of the frame.
                        imageDetail.setBoundsRectF(layoutList[i].childern.get(j).getBoundsRectF(
                                DEFAULT_WIDTH, DEFAULT_HEIGHT));

                        Animation.AnimParam animParam = new Animation.AnimParam(
                                layoutList[i].childern.get(j).getBoundsRectF(
                                        DEFAULT_WIDTH, DEFAULT_HEIGHT),
                                imageDetail.currentOpacity,
                                DEFAULT_WIDTH, DEFAULT_HEIGHT, 0);

                        // The first step has no incoming transition, so each layout child's own
                        // start animation is used.
                        if (lastLayoutChange == null) {
                            Animation currentLayoutStartAnimation = layoutList[i].childern.get(j).startAnimation;
                            imageDetail.setCurrentAnimator(
                                    currentLayoutStartAnimation.prepare(imageDetail, animParam),
                                    segments[i]
                            );
                        } else {
                            imageDetail.setCurrentAnimator(
                                    lastLayoutChange.addAnimations.get(j).prepare(imageDetail, animParam),
                                    segments[i]
                            );
                        }

                        // Registered against the next segment, so this image's exit plays during
                        // the first part of the following step.
                        if (nextLayoutChange != null) {
                            imageDetail.setCurrentAnimator(
                                    nextLayoutChange.removeAnimations.get(j).prepare(imageDetail, animParam),
                                    segments[i + 1]);
                        }
                    }
                }

                startExport(outputFilePath, imageDetailList, segments, duration * indexList.length, callBack);
            }
        });
    }

    /**
     * Keeps, in order, the candidates whose add (or remove) animation list is non-null at each of
     * positions 0 to count-1; the result may be empty.
     */
    private List<LayoutChange> filterOnly(boolean filterOnAddAnimations,
                                          List<LayoutChange> candidates, int count) {
        List<LayoutChange> res = new ArrayList<>();
        for (LayoutChange lc : candidates) {
            boolean hasAnimationForAll = true;
            for (int i = 0; i < count; ++i) {
                Animation addAnimation = filterOnAddAnimations ?
                        lc.addAnimations.get(i) :
                        lc.removeAnimations.get(i);
                if (addAnimation == null) {
                    hasAnimationForAll = false;
                    break;
                }
            }
            if (hasAnimationForAll) {
                res.add(lc);
            }
        }
        return res;
    }

    public void startExport(final String outputFilePath, final List<ImageDetail> imageDetailList,
                            final BoomImageEngine.Segment[] segments, final long durationMs, final CallBack callBack) {
        // EGL and the texture renderer must be created on the GL thread; until this task runs
        // eglSetup stays null and render tasks bail out.
        LooperThread.post(GL_THREAD, new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, String.format("::prepare: LCTEST run %s", "+"));

                // setup egl
                eglSetup = new EGLSetup(DEFAULT_WIDTH, DEFAULT_HEIGHT);

                // setup rendering resources
                textureRender = new TextureRender(TextureRender.TextureType.NORMAL);
                textureRender.validate();

                Log.i(TAG, String.format("::prepare: LCTEST run %s", "-"));
            }
        });

        // The adaptor's getEglSetup returns the field as it is when called, not a copy taken here.
        final VideoRecorder videoRecorder = new VideoRecorder();
        videoRecorder.prepare(outputFilePath, new VideoRecorder.Adaptor() {
                    @Override
                    public EGLSetup getEglSetup() {
                        return eglSetup;
                    }

                    @Override
                    public void prepared() {
                        // Queues every frame task from the export thread; frame times run from 0
                        // in 34 ms steps while they do not exceed the duration, e.g. 12000 ms
                        // yields 353 frames, the last at 11.968 s.
                        LooperThread.post(EXPORT_THREAD, new Runnable() {
                            @Override
                            public void run() {
                                long timeNs = 0;
                                final long frameTimeNs = 34000000L;
                                // Multiplying by 1000000 converts milliseconds to nanoseconds in
                                // long arithmetic.
                                while (timeNs <= durationMs * 1000000) {
                                    // A fresh final copy per iteration lets each render task keep
                                    // its own frame time.
                                    final long frameTimeNsCopy = timeNs;
                                    Runnable callBackRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.i(TAG, String.format("::callBack.render LCTEST %s", "+"));
                                            try {
                                                renderFrameForExport(imageDetailList, videoRecorder,
                                                        frameTimeNsCopy, segments);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            Log.i(TAG, String.format("::callBack.render LCTEST %s", "-"));
                                        }
                                    };
                                    // All frames go to the GL handler in time order, so the
                                    // end-of-stream task posted next runs after the last frame.
                                    LooperThread.getHandler(GL_THREAD).post(callBackRunnable);
                                    timeNs += frameTimeNs;
                                }
                                LooperThread.getHandler(GL_THREAD).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i(TAG, String.format("::run:signalEndOfInputStream LCTEST %s", "+"));
                                        videoRecorder.signalEndOfInputStream();
                                        Log.i(TAG, String.format("::run:signalEndOfInputStream LCTEST %s", "-"));
                                    }
                                });
                            }
                        });
                        LooperThread.quit(EXPORT_THREAD);
                    }

                    @Override
                    public String getGlThread() {
                        return GL_THREAD;
                    }
                },
                new ExportCallBack() {
                    @Override
                    public void onStart() {
                        Log.d(TAG, "onStart: ");
                    }

                    @Override
                    public void onComplete() {
                        Log.d(TAG, "onComplete: ");
                        // Frees image data here, frees EGL on the GL thread where it was created,
                        // then tells the caller.
                        for (ImageDetail imageDetail : imageDetailList) {
                            imageDetail.release();
                        }
                        LooperThread.getHandler(GL_THREAD).post(new Runnable() {
                            @Override
                            public void run() {
                                eglSetup.release();
                            }
                        });
                        if (callBack != null) {
                            callBack.onComplete();
                        }
                    }

                    @Override
                    public void onProgress(long progress) {
                        Log.d(TAG, "onProgress: ");
                    }
                },
                new VideoRecorder.InitParams());
    }

    private void renderFrameForExport(List<ImageDetail> imageDetailList,
                                      VideoRecorder videoRecorder, long timeNs, BoomImageEngine.Segment[] segments) {

        // Frame tasks that arrive before EGL setup are dropped.
        if (eglSetup == null) {
            // egl not set up yet
            return;
        }

        Log.d(TAG, "renderFrameForExport: " + timeNs);
        List<ImageDetail> toRender = new ArrayList<>();
        for (ImageDetail imageDetail : imageDetailList) {
            // Splits the time into a 3-second step index and the offset within it, e.g. 7.5 s
            // gives step 2 and local time 1.5 s.
            int startTime = (int) (timeNs / 3000000000L);
            Animation.Animator currentAnimator = imageDetail.getCurrentAnimator(segments[startTime]);
            // Images with no animator in this segment are not drawn this frame.
            if (currentAnimator != null) {
                currentAnimator.apply(timeNs - startTime * 3000000000L);
                toRender.add(imageDetail);
            }
        }
        // The presentation time must be set before drawing; without an encoder surface the frame
        // is skipped after animators have already advanced.
        if (videoRecorder != null && videoRecorder.getEncoderSurface() != null) {
            eglSetup.setPresentationTime(timeNs, videoRecorder.getEncoderSurface());
        } else {
            return;
        }
        render(toRender, videoRecorder.getEncoderSurface(),
                videoRecorder.getEncoderSurfaceRect());
    }

    /**
     * Binds the target, clears it, draws each image with its current opacity, then swaps and
     * rebinds the default context.
     */
    private void render(List<ImageDetail> toRender, Object glTarget, final Rect surfaceFrame) {
        if (glTarget != null) {
            eglSetup.makeCurrent(glTarget);
        }
        GLES20.glViewport(0, 0, surfaceFrame.width(), surfaceFrame.height());
        TextureRender.clearFrame();
        for (final ImageDetail imageDetail : toRender) {
            imageDetail.releaseOthers();
            final BitmapImageTexture bitmapImageTexture = imageDetail.getBiggerBitmap();
            // The GL texture is created lazily from the bitmap on first draw and kept on
            // bitmapImageTexture; images without a bitmap are skipped.
            if (bitmapImageTexture.getImageTexture() == null) {
                if (bitmapImageTexture.getBitmap() == null) {
                    continue;
                }
                bitmapImageTexture.setImageTexture(new ImageTexture());
                bitmapImageTexture.getImageTexture().create(bitmapImageTexture.getBitmap());
            }
            if (bitmapImageTexture.getImageTexture() == null) {
                continue;
            }
            textureRender.drawFrame(TextureRender.TextureType.NORMAL,
                    bitmapImageTexture.getImageTexture().getTextureId(),
                    new TextureRender.DrawFrameHandler() {
                        @Override
                        public void onBeforeSetVPMatrix(float[] vpMatrix, float[] textureMatrix) {
                            RectF currentRect = imageDetail.getCurrentTrargetRectf();

                            // Projection and view are rebuilt for every image, and the model
                            // transforms below are appended to vpMatrix in place.
                            Matrix.frustumM(projectionMatrix, 0, 1, -1, 1, -1, 2, 10);
                            Matrix.setLookAtM(viewMatrix, 0, 0, 0, -2, 0f, 0f, 0f, 0f, 1f, 0f);
                            Matrix.multiplyMM(vpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

                            // Maps a 0..1 rect centre into -1..1: left 0.25 and width 0.5 give 0.5
                            // + 0.5 - 1 = 0, the screen centre.
                            float translateX = currentRect.left * 2
                                    + currentRect.width() - 1;
                            float translateY = currentRect.top * 2
                                    + currentRect.height() - 1;

                            Matrix.translateM(vpMatrix, 0, translateX, translateY, 0);

                            // Translate, rotate, translate back makes the Y rotation pivot at
                            // flipAt widths from the rect centre; flipAt 0 spins about the centre.
                            Matrix.translateM(vpMatrix, 0, imageDetail.flipAt * currentRect.width(), 0, 0);
                            Matrix.rotateM(vpMatrix, 0, imageDetail.currentYAngle, 0, 1, 0);
                            Matrix.translateM(vpMatrix, 0, -imageDetail.flipAt * currentRect.width(), 0, 0);

                            // Same pivot trick for the X rotation, offset by flipAt heights.
                            Matrix.translateM(vpMatrix, 0, 0, imageDetail.flipAt * currentRect.height(), 0);
                            Matrix.rotateM(vpMatrix, 0, imageDetail.currentXAngle, 1, 0, 0);
                            Matrix.translateM(vpMatrix, 0, 0, -imageDetail.flipAt * currentRect.height(), 0);

                            Matrix.scaleM(vpMatrix, 0, currentRect.width(), currentRect.height(), 1);

                            // Crops the texture so the bitmap keeps its aspect ratio inside the
                            // box: a 540x960 box (0.5625) showing a 4:3 bitmap gives scaleX =
                            // 0.5625 / 1.333 = 0.42, the middle 42% of the width.
                            Matrix.setIdentityM(textureMatrix, 0);
                            RectF boxRect = imageDetail.getBoundsRectF();
                            float width = boxRect.width() * surfaceFrame.width();
                            float height = boxRect.height() * surfaceFrame.height();
                            float ar = width / height;
                            float arOriginal = bitmapImageTexture.getAspecRatio();
                            float scaleX = 1.0f;
                            float scaleY = 1.0f;
                            if (ar <= arOriginal) {
                                scaleX = ar / arOriginal;
                            } else {
                                scaleY = arOriginal / ar;
                            }
                            Matrix.translateM(textureMatrix, 0, 0.5f, 0.5f, 0);
                            Matrix.scaleM(textureMatrix, 0, scaleX, scaleY, 1f);
                            Matrix.translateM(textureMatrix, 0, -0.5f, -0.5f, 0);

                            // The interest area is in the same 0..1 texture space as displayRect;
                            // if it sticks out of the visible window, the window is shifted by the
                            // overhang.
                            RectF faceRect = imageDetail.interestArea;
                            if (faceRect != null) {
                                RectF displayRect = new RectF(0f, 0f, 1f, 1f);
                                android.graphics.Matrix displayMatrix = new android.graphics.Matrix();
                                displayMatrix.setScale(scaleX, scaleY, 0.5f, 0.5f);
                                displayMatrix.mapRect(displayRect);

                                if (!displayRect.contains(faceRect)) {
                                    float x = 0;
                                    float y = 0;
                                    if (faceRect.left < displayRect.left) {
                                        x = faceRect.left - displayRect.left;
                                    }
                                    // A right or bottom overhang overrides a left or top one when
                                    // the area is larger than the window.
                                    if (faceRect.right > displayRect.right) {
                                        x = faceRect.right - displayRect.right;
                                    }
                                    if (faceRect.top < displayRect.top) {
                                        y = faceRect.top - displayRect.top;
                                    }
                                    if (faceRect.bottom > displayRect.bottom) {
                                        y = faceRect.bottom - displayRect.bottom;
                                    }
                                    // Dividing by scale undoes the crop scale already applied, so
                                    // the shift comes out as x and y in texture units.
                                    Matrix.translateM(textureMatrix, 0, x / scaleX, y / scaleY, 0f);
                                }
                            }

                            // While animating, currentRect may be smaller than the box; scaling by
                            // their ratio shows a matching part of the image instead of squeezing
                            // all of it in.
                            Matrix.scaleM(textureMatrix, 0,
                                    currentRect.width() / boxRect.width(),
                                    currentRect.height() / boxRect.height(), 1f);

                            // With ratio r the window is [0, r]; this shift works out to 1 - r in
                            // texture units, moving it to [1 - r, 1], so r = 0.5 shows the right
                            // half instead of the left.
                            if (currentRect.centerX() < boxRect.centerX()) {
                                Matrix.translateM(textureMatrix, 0,
                                        (1 - currentRect.width() / boxRect.width())
                                                * boxRect.width() / currentRect.width(),
                                        0, 0);
                            }
                            if (currentRect.centerY() < boxRect.centerY()) {
                                Matrix.translateM(textureMatrix, 0, 0,
                                        (1 - currentRect.height() / boxRect.height())
                                                * boxRect.height() / currentRect.height(),
                                        0);
                            }
                        }
                    }, imageDetail.currentOpacity);
        }
        if (glTarget != null) {
            // Swap and context failures are only printed, so later queued frames still run.
            try {
                eglSetup.swapBuffers(glTarget);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            eglSetup.makeCurrent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the largest power of two that keeps the halved dimensions within the requested area;
     * for 4000x3000 against 720x720 (518400), sizes 2000x1500 and 1000x750 are too big and 500x375
     * fits, so the result is 4.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Images no larger than the request on both sides, including zero bounds from a failed
        // bounds decode, keep a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) * (halfWidth / inSampleSize) > reqWidth * reqHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
