package com.dranoto.asset.ixritra.ui.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves what a view shows as an image file in the app's files folder.
 */
public class CaptureUtils {
    private static final String TAG = CaptureUtils.class.getSimpleName();

    /**
     * After delayMillis, draws the view into a bitmap and writes it as
     * files/&lt;folderName&gt;/&lt;fileName&gt;.jpg (.png, .webp by format), replacing an earlier file. A
     * view that is not laid out yet is skipped.
     */
    public static void saveBitmapFromView(final View view, final Bitmap.CompressFormat format, final String folderName, final String fileName, long delayMillis) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view.getWidth() <= 0 || view.getHeight() <= 0) {
                    Log.i(TAG, "saveBitmapFromView: " + fileName + ": view is not laid out");
                    return;
                }
                File file = getCaptureFile(view, format, folderName, fileName);
                try {
                    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                    view.draw(new Canvas(bitmap));
                    file.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        bitmap.compress(format, 90, out);
                    }
                    bitmap.recycle();
                    Log.i(TAG, "saveBitmapFromView: saved " + file);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }, delayMillis);
    }

    private static File getCaptureFile(View view, Bitmap.CompressFormat format, String folderName, String fileName) {
        String extension = format == Bitmap.CompressFormat.JPEG ? ".jpg" : format == Bitmap.CompressFormat.PNG ? ".png" : ".webp";
        return new File(new File(view.getContext().getFilesDir(), folderName), fileName + extension);
    }
}
