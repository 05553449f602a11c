package com.dranoto.v3.effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Photo filters of the book pages and prints: NONE, AUTOFIX (an automatic levels stretch per
 * channel), GRAYSCALE and SEPIA. Filters are drawn on the CPU into a new bitmap; the source
 * bitmap is left as it is. Filter names, as stored on pages, are the lower-case type names.
 */
public class MvEffects {

    /**
     * The largest side the filters take; callers scale larger photos down before filtering.
     */
    private static final int MAX_SURFACE_WIDTH = 4096;
    /**
     * Share of the darkest and of the brightest pixels of each channel that AUTOFIX clips.
     */
    private static final float AUTOFIX_CLIP = 0.005f;

    public enum Type {
        NONE("none"),
        AUTOFIX("autofix"),
        GRAYSCALE("grayscale"),
        SEPIA("sepia");

        private final String name;

        Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private boolean initialized;

    public void init() {
        initialized = true;
    }

    public void unInit() {
        initialized = false;
    }

    public Bitmap applyFilterForRendering(Bitmap bitmap, Type type) {
        if (!initialized) {
            init();
        }
        return applyFilter(bitmap, type);
    }

    public int getMaxSurfaceWidthSupportedForRendering() {
        return getMaxSurfaceWidthSupported();
    }

    public static int getMaxSurfaceWidthSupported() {
        return MAX_SURFACE_WIDTH;
    }

    /**
     * Returns the filtered copy of bitmap, or bitmap itself for NONE, a null type or a null
     * bitmap.
     */
    public static Bitmap applyFilter(Bitmap bitmap, Type type) {
        if (bitmap == null || type == null || type == Type.NONE) {
            return bitmap;
        }
        ColorMatrix matrix = new ColorMatrix();
        switch (type) {
            case GRAYSCALE:
                matrix.setSaturation(0f);
                break;
            case SEPIA:
                matrix.setSaturation(0f);
                ColorMatrix tone = new ColorMatrix();
                tone.setScale(1.0f, 0.89f, 0.71f, 1f);
                matrix.postConcat(tone);
                break;
            case AUTOFIX:
                matrix = levels(bitmap);
                break;
            default:
                break;
        }
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /**
     * Stretches each colour channel so that its darkest and brightest values, less the clipped
     * share, span 0..255.
     */
    private static ColorMatrix levels(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] row = new int[width];
        int[][] histogram = new int[3][256];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int pixel : row) {
                histogram[0][(pixel >> 16) & 0xff]++;
                histogram[1][(pixel >> 8) & 0xff]++;
                histogram[2][pixel & 0xff]++;
            }
        }
        long clip = (long) (AUTOFIX_CLIP * width * height);
        float[] m = new float[20];
        for (int c = 0; c < 3; c++) {
            int low = 0, high = 255;
            long count = 0;
            while (low < 255 && (count += histogram[c][low]) <= clip) {
                low++;
            }
            count = 0;
            while (high > 0 && (count += histogram[c][high]) <= clip) {
                high--;
            }
            float scale = high > low ? 255f / (high - low) : 1f;
            m[c * 5 + c] = scale;
            m[c * 5 + 4] = high > low ? -low * scale : 0f;
        }
        m[18] = 1f;
        return new ColorMatrix(m);
    }
}
