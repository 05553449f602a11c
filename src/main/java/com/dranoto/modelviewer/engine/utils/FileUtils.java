package com.dranoto.modelviewer.engine.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtils {
    private FileUtils() {
    }

    /**
     * Writes the bitmap to folder/name plus the extension of sampleName (".png" gives PNG,
     * anything else JPEG) and returns the file's path, or null when it can't be written.
     */
    public static String saveBitmapToFile(Bitmap bitmap, String sampleName, String folder, String name) {
        boolean png = sampleName.toLowerCase().endsWith(".png");
        File dir = new File(folder);
        dir.mkdirs();
        File file = new File(dir, name + (png ? ".png" : ".jpg"));
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out)) {
                return null;
            }
        } catch (IOException e) {
            Log.w("FileUtils", e);
            return null;
        }
        return file.getAbsolutePath();
    }
}
