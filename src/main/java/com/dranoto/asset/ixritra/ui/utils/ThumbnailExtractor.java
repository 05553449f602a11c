package com.dranoto.asset.ixritra.ui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes small thumbnails of image files one at a time off the main thread and hands each to its
 * listener on the main thread. A file that can't be decoded gives a null thumbnail.
 */
public class ThumbnailExtractor {
    /**
     * The shorter side of a thumbnail is at least this many pixels, where the file is that large.
     */
    public static final int THUMBNAIL_SIZE = 128;

    private static final ThumbnailExtractor INSTANCE = new ThumbnailExtractor();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ThumbnailExtractor getInstance() {
        return INSTANCE;
    }

    public void asyncLoadThumbnail(final Context context, final String path, final ThumbnailExtractedListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap thumbnail = extractThumbnail(path);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onThumbnailExtracted(path, thumbnail);
                    }
                });
            }
        });
    }

    /**
     * Halves the decoded size while both sides stay at or above THUMBNAIL_SIZE.
     */
    public static Bitmap extractThumbnail(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= THUMBNAIL_SIZE
                && options.outHeight / (options.inSampleSize * 2) >= THUMBNAIL_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
