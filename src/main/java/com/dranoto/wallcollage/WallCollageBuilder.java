/*
 * Builds a collage bitmap from a story's or collection's media on a shared background thread. Each
 * startWallCollage overload samples the media evenly, runs the label and quality scanners on each
 * sampled file, and keeps up to MAX_SIZE files that pass a quality check. It then hands their
 * paths to build. build gets a layout from NativeLayoutBuilder, scales it to the requested size,
 * draws each image into its rectangle and outlines the tiles with white strokes. Progress reaches
 * the callback in two halves, up to 50 while sampling and from 50 while drawing, followed by 100
 * and the finished bitmap.
 */
package com.dranoto.wallcollage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dranoto.albumstory.utils.AlbumStoryUtils;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.lb.NativeLayoutBuilder;
import com.dranoto.ma.service.task.FastLabelScanner;
import com.dranoto.ma.service.task.FastQualityScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.story.StoryMediaDescriptorDatabase;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.List;

public class WallCollageBuilder {

    /**
     * Cap on how many paths the sampling loops collect; sampling progress is measured against it.
     */
    public static final int MAX_SIZE = 7;
    private static final String TAG = WallCollageBuilder.class.getName();

    /**
     * Returns null for an empty list. Otherwise the longer side of the bitmap equals size and the
     * shorter side follows the layout's aspect ratio, truncated to an int. Each path is read
     * twice, first for its dimensions and later in full for drawing, and is matched to the layout
     * by index.
     */
    public static Bitmap build(Context context, int size, List<String> list, WallCollageBuilderCallBack callBack) {
        Log.d(TAG, "build: " + list.size());
        if (list.isEmpty()) return null;

        NativeLayoutBuilder.BuildParams params = new NativeLayoutBuilder.BuildParams();
        NativeLayoutBuilder.Image[] images = new NativeLayoutBuilder.Image[list.size()];
        for (int i = 0; i < list.size(); i++) {
            images[i] = new NativeLayoutBuilder.Image();
            RectF rect = MediaUtils.decodeImageFileForSize(context, list.get(i));
            images[i].setSize(new NativeLayoutBuilder.Size().setWidth(rect.width()).setHeight(rect.height()));
            Log.d(TAG, "build: " + String.format("images[%d].size.width = %d;", i, (int) rect.width()));
            Log.d(TAG, "build: " + String.format("images[%d].size.height = %d;", i, (int) rect.height()));
        }
        params.setImages(images);

        // The layout is computed in a 4000 by 3000 space and scaled down below; the size used
        // afterwards is read back from params after build.
        params.getTargetSize().setWidth(4000).setHeight(3000);
        params.setBuilderMode(NativeLayoutBuilder.BuilderMode.COLLAGE_BRIC_BOX);

        NativeLayoutBuilder.build(params);

        NativeLayoutBuilder.Size resultSize = params.getTargetSize();

        // Example: size 1000 with a 4000 by 3000 layout gives 1000 by 750, and a 3000 by 4000
        // layout gives 750 by 1000.
        int height = size, width = size;
        if (resultSize.getWidth() >= resultSize.getHeight()) {
            height = (int) (height * resultSize.getHeight() / resultSize.getWidth());
        } else {
            width = (int) (width * resultSize.getWidth() / resultSize.getHeight());
        }

        Log.d(TAG, "build: " + size + " " + width + " " + height + " " + resultSize.getWidth() + " " + resultSize.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        paint.setColor(Color.WHITE);

        for (int i = 0; i < params.getImages().length; i++) {
            NativeLayoutBuilder.Image image = params.getImages()[i];
            // One factor for both axes, taken from the width ratio: size 1000 over a layout 4000
            // wide gives 0.25.
            float scale = width * 1f / resultSize.getWidth();
            image.getTargetRect().scale(scale, scale);
            Bitmap img = MediaUtils.getImage(context, list.get(i));
            Log.d(TAG, "build: " + image.getTargetRect());
            canvas.drawBitmap(img, null, NativeLayoutBuilder.getRect(image.getTargetRect()), null);

            if (callBack != null) {
                // Drawing progress starts at 50 and stays below 100; with 7 images the last report
                // is about 92.9, and the 100 comes from the caller.
                callBack.onProgressUpdate(50 + 50f * i / params.getImages().length);
            }
        }

        // Push the frame outside the canvas on edges touching the border
        for (int i = 0; i < params.getImages().length; i++) {
            Rect rect = NativeLayoutBuilder.getRect(params.getImages()[i].getTargetRect());

            // The stroke is centered on the edge, so pushing a border edge out by the full 10
            // pixel width moves that side's stroke entirely off the canvas.
            if (rect.left <= 0) {
                rect.left -= paint.getStrokeWidth();
            }
            if (rect.top <= 0) {
                rect.top -= paint.getStrokeWidth();
            }
            if (rect.right >= canvas.getWidth()) {
                rect.right += paint.getStrokeWidth();
            }
            if (rect.bottom >= canvas.getHeight()) {
                rect.bottom += paint.getStrokeWidth();
            }
            canvas.drawRect(rect, paint);
        }

        return bitmap;
    }

    /**
     * Shared by both startWallCollage overloads and created on first use: one background looper
     * thread that is never stopped, so collage jobs run one after another in posting order.
     */
    private static Handler handler;
    private static HandlerThread handlerThread;

    /**
     * Returns at once; sampling, scanning, drawing, every callback call and putLatestWallCollage
     * run on the handler thread.
     */
    public static void startWallCollage(final Context context, final int imageSize, final StoryMediaDescriptorDatabase.Story item, final WallCollageBuilderCallBack callBack) {
        if (handlerThread == null) {
            handlerThread = new HandlerThread(WallCollageBuilder.class.getSimpleName());
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        handler.post(new Runnable() {
            @Override
            public void run() {

                List<StoryMediaDescriptorDatabase.Media> medias = StoryMediaDescriptorDatabase.Medias.queryAll(context, item.getStoryId());
                List<String> pathList = new ArrayList<>();

                // Spaces the samples so about nine steps span the list. With 91 media rate is 10:
                // step k starts at index 10k, and a rejection tries 10k+1, 10k+2 and so on until
                // the offset reaches 10. An empty list breaks at once and build returns null.
                float rate = medias.size() / 9.1f;
                int lastPointer = -1;
                int step = 0;
                int startIndex = 0;
                do {
                    // Sample evenly across the list, moving forward within a step while media is rejected
                    int pointer = Math.max(lastPointer + 1, Math.round(step * rate + startIndex));
                    if (pointer >= medias.size()) break;
                    lastPointer = pointer;

                    StoryMediaDescriptorDatabase.Media media = medias.get(pointer);

                    MediaDescriptorDatabase.Media data = MediaDescriptorDatabase.Medias.query(context, media.getMedia().getFilePath());

                    // Both scanners run synchronously on this thread, before the checks below read
                    // the descriptor.
                    new FastLabelScanner(context, data).run();
                    new FastQualityScanner(context, data).run();

                    media.setMedia(data);
                    StoryMediaDescriptorDatabase.Medias.insertOrUpdate(context, media);

                    Log.d(TAG, "run: " + media.getSmallQuality() + " " + data.getQuality() + " " + data.getMemoPicState());
                    // A media is accepted only with a non-negative small quality, a quality above
                    // 40 and getMemoPicState other than 1; anything else is a rejection within the
                    // current step.
                    if (media.getSmallQuality() >= 0 && data.getQuality() > 40 && data.getMemoPicState() != 1) {
                        pathList.add(data.getFilePath());

                        if (callBack != null) {
                            // With 3 of 7 paths collected this reports 50 * 3 / 7, about 21.4.
                            callBack.onProgressUpdate(50f * pathList.size() / MAX_SIZE);
                        }
                    } else {
                        startIndex++;
                        if (startIndex < rate) {
                            continue;
                        }
                    }
                    step++;
                    startIndex = 0;

                } while (pathList.size() < MAX_SIZE);

                Bitmap bitmap = build(context, imageSize, pathList, callBack);

                if (callBack != null) {
                    callBack.onProgressUpdate(100);
                    callBack.onCompleted(bitmap);
                }

                AlbumStoryUtils.putLatestWallCollage(context, item);
            }
        });
    }

    /**
     * Same flow as the story overload, but the media come from the collection and no small quality
     * check applies: a quality above 40 and getMemoPicState other than 1 are enough.
     */
    public static void startWallCollage(final Context context, final int imageSize, final CollectionMediaDescriptorDatabase.Collection item, final WallCollageBuilderCallBack callBack) {
        if (handlerThread == null) {
            handlerThread = new HandlerThread(WallCollageBuilder.class.getSimpleName());
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        handler.post(new Runnable() {
            @Override
            public void run() {

                List<CollectionMediaDescriptorDatabase.Media> medias = CollectionMediaDescriptorDatabase.Medias.queryAll(context, item.getCollectionId());
                List<String> pathList = new ArrayList<>();

                float rate = medias.size() / 9.1f;
                int lastPointer = -1;
                int step = 0;
                int startIndex = 0;
                do {
                    // Sample evenly across the list, moving forward within a step while media is rejected
                    int pointer = Math.max(lastPointer + 1, Math.round(step * rate + startIndex));
                    if (pointer >= medias.size()) break;
                    lastPointer = pointer;

                    CollectionMediaDescriptorDatabase.Media media = medias.get(pointer);

                    MediaDescriptorDatabase.Media data = MediaDescriptorDatabase.Medias.query(context, media.getMedia(context).getFilePath());

                    new FastLabelScanner(context, data).run();
                    new FastQualityScanner(context, data).run();

                    CollectionMediaDescriptorDatabase.Medias.insertOrUpdate(context, media);

                    Log.d(TAG, "run: " + data.getQuality() + " " + data.getMemoPicState());
                    if (data.getQuality() > 40 && data.getMemoPicState() != 1) {
                        pathList.add(data.getFilePath());

                        if (callBack != null) {
                            callBack.onProgressUpdate(50f * pathList.size() / MAX_SIZE);
                        }
                    } else {
                        startIndex++;
                        if (startIndex < rate) {
                            continue;
                        }
                    }
                    step++;
                    startIndex = 0;

                } while (pathList.size() < MAX_SIZE);

                Bitmap bitmap = build(context, imageSize, pathList, callBack);

                if (callBack != null) {
                    callBack.onProgressUpdate(100);
                    callBack.onCompleted(bitmap);
                }

                AlbumStoryUtils.putLatestWallCollage(context, item);
            }
        });
    }

    /**
     * Both methods are called on the collage background thread; onCompleted gets null when no
     * media passed.
     */
    public interface WallCollageBuilderCallBack {
        void onProgressUpdate(float percent);

        void onCompleted(Bitmap bitmap);
    }
}
