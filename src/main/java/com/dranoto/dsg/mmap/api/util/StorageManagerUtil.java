/*
 * Maps Android storage volumes to their root directories and turns document and MediaStore content
 * URIs into File paths. getExternalStroages reads the volume list through reflection, with
 * invokeGetMethod and invokeBooleanGetMethod calling each volume's no-argument getters and turning
 * reflection failures into null or false. getFileForDocumentUri uses that map for external-storage
 * documents, keyed by the volume id before the colon. For media documents and video content URIs
 * it uses the cursor helpers.
 */
package com.dranoto.dsg.mmap.api.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"ValidFragments", "SameParameterValue"})
public class StorageManagerUtil {
    private static final String TAG = "com.dranoto.samc.util.StorageManagerUtil";

    // Built-in emulated primary storage is stored under the key "primary" and other volumes under
    // their UUID, the same keys that getFileForDocumentUri parses from document ids. Any exception
    // ends the scan, and the map built so far is returned, possibly empty.
    public static Map<String, File> getExternalStroages(Context context) {
        List<String> sdPaths = new ArrayList<String>();

        Map<String, File> volumeMap = new HashMap<>();
        try {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Class<? extends StorageManager> storageManagerClass = sm.getClass();
            Method getVolumeListMethod = storageManagerClass.getMethod("getVolumeList");
            Object[] volumes = (Object[]) getVolumeListMethod.invoke(sm);
            for (Object volume : volumes) {
                boolean isPrimary = invokeBooleanGetMethod(volume, "isPrimary");
                boolean isEmulated = invokeBooleanGetMethod(volume, "isEmulated");
                // Objects of type android.os.storage.StorageVolume
                File volumePathFile = (File) invokeGetMethod(volume, "getPathFile");
                String uuid = (String) invokeGetMethod(volume, "getUuid");
                // Because sdPaths starts empty, the contains test finds no match here, so a
                // non-primary volume is kept only when its UUID is non-null.
                if (isPrimary && isEmulated) {
                    // Device built-in storage
                    volumeMap.put("primary", volumePathFile);
                } else if (uuid != null || contains(sdPaths, volumePathFile.getAbsolutePath())) {
                    // External storage
                    volumeMap.put(uuid, volumePathFile);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return volumeMap;
    }

    // Appends every line printed by the df command, header included, to sdPaths; an IOException is
    // printed and leaves the lines already read.
    private static void loadDfDetailList(List<String> sdPaths) {
        Process process;
        try {
            process = Runtime.getRuntime().exec("df");

            InputStream is = process.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                sdPaths.add(line);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    // Substring match: true as soon as any entry contains path, false for an empty list.
    private static boolean contains(List<String> allDirs, String path) {
        for (String comp : allDirs) {
            if (comp.contains(path)) return true;
        }

        return false;
    }

    // A failed reflective call yields null, which is reported as false.
    private static boolean invokeBooleanGetMethod(Object object, String methodName) {
        Object invoke = invokeGetMethod(object, methodName);
        return invoke != null ? (boolean) invoke : false;
    }

    // Looks up a public no-argument method by name on the object's runtime class and invokes it;
    // the four caught reflection exceptions are printed and give null.
    private static Object invokeGetMethod(Object object, String methodName) {
        try {
            Class<?> storageVolumeClazz = object.getClass();
            Method method = storageVolumeClazz.getMethod(methodName);
            return method.invoke(object);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }



    // Example: a decoded external-storage URI ending in /document/primary:DCIM/a.mp4 skips the 10
    // characters of "/document/", splits into "primary" and "DCIM/a.mp4", and resolves against the
    // primary volume root. A volume id missing from the map gives a null parent, so the File holds
    // only the relative part.
    public static File getFileForDocumentUri(Context context, Uri uri) {
        String url = Uri.decode(uri.toString());
        if (url.contains("com.android.externalstorage.documents")) {
            int index = url.indexOf("/document/");
            String str = url.substring(index + 10);
            // The -1 limit keeps a trailing empty part, so an id like "primary:" still has
            // strings[1] and resolves to the volume root.
            String[] strings = str.split(":", -1);
            Map<String, File> stroages = getExternalStroages(context);
            return new File(stroages.get(strings[0]), strings[1]);
        } else if(url.contains("com.android.providers.media.documents")){
            int index = url.indexOf("/document/");
            String str = url.substring(index + 10);
            // Media document ids have the form type:rowId; video and image ids become rows of the
            // matching external MediaStore table, other types drop through to the check below.
            String[] strings = str.split(":");
            if(strings[0].equals("video")){
                final Uri videoURI =
                        Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + strings[1]);
                String videoPath = getVideoFilePath(videoURI, context.getContentResolver());
                return videoPath != null ? new File(videoPath) : null;
            } else if(strings[0].equals("image")){
                final Uri imageURI =
                        Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + strings[1]);
                String imagePath = getImageFilePath(imageURI, context.getContentResolver());
                return imagePath != null ? new File(imagePath) : null;
            }
        }
        // Plain MediaStore video URIs, not document URIs, are queried directly.
        if(url.contains(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())){
            String videoPath = getVideoFilePath(uri, context.getContentResolver());
            return videoPath != null ? new File(videoPath) : null;
        }
        return null;
    }

    // Returns the DATA column of the first row, or null when there is no row or any exception is
    // thrown.
    public static String getImageFilePath(Uri uri, ContentResolver cr) {
        Log.i(TAG, "::getImageFilePath:: data: " + uri);

        try {
            Cursor cursor = MediaStore.Images.Media.query(cr, uri, new String[]{MediaStore.Images.ImageColumns.DATA});
            if (cursor.moveToFirst()) {
                String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                cursor.close();
                return filePath;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Same lookup for videos, but without a try block, so query or cursor exceptions reach the
    // caller.
    public static String getVideoFilePath(Uri uri, ContentResolver cr) {

        Cursor cursor = MediaStore.Video.query(cr, uri, new String[]{MediaStore.Video.VideoColumns.DATA});
        if (cursor.moveToFirst()) {
            String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
            cursor.close();
            return filePath;
        }
        cursor.close();
        return null;
    }
}
