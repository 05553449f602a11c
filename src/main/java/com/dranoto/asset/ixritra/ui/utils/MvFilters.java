/*
 * Returns grayscale or sepia copies of a bitmap as new ARGB_8888 bitmaps of the same size and logs
 * the elapsed time. Both methods recycle the input bitmap, so callers must not use it again.
 */
package com.dranoto.asset.ixritra.ui.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;

public class MvFilters {

    private static final String TAG = MvFilters.class.getSimpleName();

    public static Bitmap toGrayscale(Bitmap src) {
        Log.i(TAG, "toGrayscale: ++");
        long startTime = System.currentTimeMillis();
        // Each of R, G and B becomes 0.213R + 0.715G + 0.072B, and alpha is kept. For example,
        // pure red 255 becomes about 54 in every channel.
        ColorMatrix cm = new ColorMatrix(new float[]{
                .213f, .715f, .072f, 0, 0,
                .213f, .715f, .072f, 0, 0,
                .213f, .715f, .072f, 0, 0,
                0, 0, 0, 1, 0
        }); // Use Luma coefficients

        Bitmap alteredBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(alteredBitmap);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(src, 0, 0, paint);

        // This must follow drawBitmap, because the pixels are read during the draw.
        src.recycle();

        Log.i(TAG, "grayscale: timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
        return alteredBitmap;
    }

    public static Bitmap toSepia(Bitmap bitmap) {
        Log.i(TAG, "toSepia: ++");
        long startTime = System.currentTimeMillis();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap bmpSepia = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < pixels.length; i++) {

            // Input alpha is dropped; r and g are masked in place and shifted down below.
            int r = pixels[i] & 0x00FF0000;
            int g = pixels[i] & 0x0000FF00;
            int b = pixels[i] & 0x000000FF;

            // This is the plain channel average with integer division. For example, (120, 60, 30)
            // gives 70, so the output is r=120, g=95 and b=70.
            int gry = ((r >> 16) + (g >> 8) + b) / 3;

            r = Math.min(gry + 50, 255);
            g = Math.min(gry + 25, 255);

            // Output is always fully opaque
            gry = 0xFF000000 | r << 16 | g << 8 | gry;

            pixels[i] = gry;
        }
        bmpSepia.setPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();

        Log.i(TAG, "toSepia: timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
        return bmpSepia;

    }
}
