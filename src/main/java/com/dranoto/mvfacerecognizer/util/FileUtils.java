/*
 * Static file helpers. They copy a raw resource into app-private storage, list MediaStore image
 * paths that contain a keyword, and check image extensions. They also dump a bitmap or byte buffer
 * into a fixed folder and convert a float array to and from comma-separated text.
 */
package com.dranoto.mvfacerecognizer.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class FileUtils {

    public static final void copyFileFromRawToOthers(final Context context, final int id, final String targetFileName) {
        InputStream in = context.getResources().openRawResource(id);
        FileOutputStream out = null;
        try {
            // MODE_PRIVATE overwrites any existing file of that name.
            out = context.openFileOutput(targetFileName, Context.MODE_PRIVATE);
            byte[] buff = new byte[1024];
            int read = 0;
            // Copies in 1 KB chunks until read returns -1; errors are printed, not thrown, so the
            // caller gets no signal of failure.
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static ArrayList<String> getAllImagesPathInDevice(Context context, String keyword){
        long timeStart = System.currentTimeMillis();

        ArrayList<String> arrayList = new ArrayList<>();

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

        ContentResolver contentResolver = context.getContentResolver();

        // No selection or sort order: every external image row is returned, and the keyword filter
        // runs in Java below.
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);

        int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        while (cursor.moveToNext()) {
            String absoluteFilePath = cursor.getString(column_index_data);
            // Case-insensitive substring test on the full path; an empty keyword keeps every
            // image.
            if(absoluteFilePath.toLowerCase().contains(keyword.toLowerCase())) {
                arrayList.add(absoluteFilePath);
            }
        }
        cursor.close();
        Log.i("FileUtils", "getAllImagesPathInDevice: taken time: " + (System.currentTimeMillis() - timeStart) + "ms");
        return arrayList;
    }

    public static boolean hasImageFileExtension(final String fileName) {
        if (fileName == null) {
            return false;
        }
        String lowerCaseName = fileName.toLowerCase();
        // Only .jpg, .jpeg and .png count, in any letter case; .gif does not.
        return lowerCaseName.endsWith(".jpg") || lowerCaseName.endsWith(".jpeg") || lowerCaseName.endsWith(".png");
    }

    public static void saveBitmapToFile(final Bitmap bitmap, final String originalPath, final int index) {
        // Keeps the name after the last '/' and replaces each ".jpg" with "_index.jpg", e.g.
        // "face.jpg" with index 2 becomes "face_2.jpg"; names without ".jpg" keep their name
        // unchanged.
        final String saveFilePath = "/sdcard/test/FR_java/" + originalPath.substring(originalPath.lastIndexOf("/") + 1).replace(".jpg", "_" + index + ".jpg");
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(saveFilePath);
            // JPEG quality 90; the stream is closed in finally whether or not compress succeeds.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void saveBufferToFile(final byte[] buffer, final String originalPath, final int index) {
        // Same naming as saveBitmapToFile but with a .raw suffix: "face.jpg" with index 2 becomes
        // "face_2.raw".
        final String saveFilePath = "/sdcard/test/FR_java/" + originalPath.substring(originalPath.lastIndexOf("/") + 1).replace(".jpg", "_" + index + ".raw");
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(saveFilePath);
            fileOutputStream.write(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String convertArrayToString(float[] array){
        String str = "";
        for (int i = 0; i < array.length; i++) {
            // Joins each float's text form with the separator, e.g. {1.5f, 2f} gives "1.5,2.0"; an
            // empty array gives "".
            str = str + array[i];
            if (i < array.length - 1) {
                str = str + strSeparator;
            }
        }
        return str;
    }
    public static String[] convertStringToArray(String str) {
        // split treats the separator as a regex and drops trailing empty pieces; "1.5,2.0" gives
        // {"1.5", "2.0"}, and the pieces still need parsing back to floats.
        String[] arr = str.split(strSeparator);
        return arr;
    }
    private static String strSeparator = ",";
}
