/*
 * Copies the bundled style assets listed in BuildConfig.STYLE_RESOURCE_LIST into the internal
 * cache folder, and skips the work when the cached version.txt matches the one in assets. The sync
 * method checks the versions, wipes the folder, copies each asset with "styles" stripped from its
 * path, and writes version.txt last as the marker of a complete copy. The async method runs the
 * same work on a named ThreadFactory thread. Progress and outcome go to an optional
 * OnProgressUpdateListener, and an optional CancelHandler can stop the copy between files.
 */
package com.dranoto.common.resource.utils;

import android.content.Context;
import android.util.Log;

import com.dranoto.common.utils.StorageUtils;
import com.dranoto.demo.videostory.BuildConfig;
import com.dranoto.os.ThreadFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class ResourceExtractor {

    public static final int BYTE_BUFFER_SIZE = 8192;

    private static String TAG = "ResourceExtractor";

    private static final String STYLES = "styles";

    private static final String VERSION_TXT = "version.txt";

    /**
     * Wall-clock start of the latest extraction, shared by all callers; within this class only the
     * timing log lines read it.
     */
    public static long timeStart = -1;

    /**
     * Runs the synchronous copy on the thread ThreadFactory keeps under the name
     * "ResourceExtractor", then calls ThreadFactory.quit with that same name once the copy and all
     * listener callbacks have returned.
     */
    public static void copyStyleResourcesAsync(final Context context, final CancelHandler cancelHandler, final OnProgressUpdateListener listener) {
        ThreadFactory.post("ResourceExtractor", new Runnable() {
            @Override
            public void run() {
                copyStyleResourcesSync(context, cancelHandler, listener);
                ThreadFactory.quit("ResourceExtractor");
            }
        });
    }

    /**
     * Callback order: onStart(needToExtract), then onProgress per file when extracting, then
     * onSuccess or onError (neither when canceled), and onComplete always last.
     */
    public static void copyStyleResourcesSync(Context context, CancelHandler cancelHandler, OnProgressUpdateListener listener) {
        try {
            final File internalCacheFolder = StorageUtils.getInternalCacheFolder(context);

            if (isNeedToExtract(context, internalCacheFolder)) {

                if (listener != null) {
                    listener.onStart(true);
                }

                timeStart = System.currentTimeMillis();

                // Clears any earlier, possibly partial, extraction first; deleteDir also removes
                // the folder itself, and copyAssetToFile recreates it through mkdirs on the first
                // file.
                if(internalCacheFolder.exists() && internalCacheFolder.list().length > 0){
                    Log.i(TAG, "::copyStyleResourcesSync: DELETE internalCacheFolder!! length: " + internalCacheFolder.list().length);
                    deleteDir(internalCacheFolder);
                    Log.i(TAG, "::copyStyleResourcesSync: DELETE timeTaken -> " + (System.currentTimeMillis() - timeStart) + " Ms");
                }


                for (int i = 0; i < BuildConfig.STYLE_RESOURCE_LIST.length; i++) {

                    // Cancellation is checked only between files. Returning here skips onSuccess,
                    // but the finally block still calls onComplete; since version.txt was deleted
                    // and not yet rewritten, the next run extracts again.
                    if (cancelHandler != null && cancelHandler.isCanceled()) {
                        return;
                    }

                    // replaceFirst removes the first match of "styles" wherever it occurs, so an
                    // asset "styles/fonts/a.ttf" lands at "/fonts/a.ttf" resolved under the cache
                    // folder.
                    File file = new File(internalCacheFolder, BuildConfig.STYLE_RESOURCE_LIST[i].replaceFirst(STYLES, ""));

                    copyAssetToFile(context, BuildConfig.STYLE_RESOURCE_LIST[i], file);

                    if (listener != null) {
                        // Reports a fraction rather than a percentage: with 4 assets the values
                        // are 0.25, 0.5, 0.75 and 1.0.
                        listener.onProgress((i + 1) * 1f / BuildConfig.STYLE_RESOURCE_LIST.length);
                    }

                }
                // Writing version.txt only after every asset means a crash or cancel before this
                // point leaves the versions unequal and forces a full redo.
                copyVersionFile(context, internalCacheFolder);

                Log.i(TAG, "::copyStyleResourcesSync: COPY timeTaken -> " + (System.currentTimeMillis() - timeStart) + " Ms");
            } else {
                if (listener != null) {
                    listener.onStart(false);
                }
            }

            if (listener != null) {
                listener.onSuccess();
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
            if (listener != null) {
                listener.onError();
            }
        } finally {
            if (listener != null) {
                listener.onComplete();
            }
        }
    }

    /**
     * Returns false only when both version files were read and their full text is equal; a missing
     * cache file, a difference, or any IOException such as a missing asset version.txt all mean
     * extract.
     */
    public static boolean isNeedToExtract(Context application, File internalCacheFolder) {
        try {
            InputStream inputStream = application.getAssets().open(VERSION_TXT);
            final String assetVersion = readVersion(new InputStreamReader(inputStream));
            inputStream.close();

            File cacheVersionFile = new File(internalCacheFolder, VERSION_TXT);

            if (cacheVersionFile.exists()) {
                FileInputStream fileInputStream = new FileInputStream(cacheVersionFile);
                final String cacheVersion = readVersion(new InputStreamReader(fileInputStream));
                fileInputStream.close();

                if (assetVersion.equals(cacheVersion)) {
                    return false;
                }
            }
        } catch (IOException e) {
            // unreadable version: extract again
        }

        return true;
    }

    /**
     * Walks the asset tree depth first and appends every leaf path. An entry whose listing is
     * empty is taken as a file, so an empty directory is added too; e.g. "styles" holding
     * "a/x.png" adds "styles/a/x.png".
     */
    public static void getListOfFiles(Context application, String path, List<String> list) throws IOException {
        String[] resources = application.getAssets().list(path);
        if (resources == null || resources.length <= 0) {
            list.add(path);
        } else {

            int length = resources.length;
            for (int i = 0; i < length; ++i) {
                getListOfFiles(application, path + '/' + resources[i], list);
            }
        }
    }

    /**
     * Returns the whole stream as untrimmed text, so a trailing newline in only one copy of
     * version.txt makes the versions differ; the reader is left for the caller to close.
     */
    public static String readVersion(InputStreamReader inputStreamReader) throws IOException {
        final char[] buffer = new char[64];
        StringBuilder sb = new StringBuilder();

        int readCount;
        while ((readCount = inputStreamReader.read(buffer)) > 0) {
            sb.append(buffer, 0, readCount);
        }

        return sb.toString();
    }

    public static void copyVersionFile(Context application, File internalCacheFolder) throws IOException {
        copyAssetToFile(application, VERSION_TXT, new File(internalCacheFolder, VERSION_TXT));
    }

    /**
     * Overwrites target with the asset's bytes in BYTE_BUFFER_SIZE chunks, creating missing parent
     * folders first; the streams are closed in the finally block even when a read fails.
     */
    public static void copyAssetToFile(Context application, String assetPath, File target) throws IOException {

        Log.i(TAG, "::copyAssetToFile: COPY -> name: " + assetPath);

        InputStream inputStream = null;

        FileOutputStream outputStream = null;

        try {

            inputStream = application.getAssets().open(assetPath);

            if (!target.getParentFile().exists()) {
                target.getParentFile().mkdirs();
            }

            outputStream = new FileOutputStream(target);

            byte buf[] = new byte[BYTE_BUFFER_SIZE];

            int readCount;

            while ((readCount = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, readCount);
            }

        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Deletes depth first and stops at the first child that cannot be removed, returning false
     * with the rest left in place; a plain file skips the loop and is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        Log.i(TAG, "::deleteDir: DELETE -> name: " + dir.getName());
        return dir.delete();
    }

    /**
     * Both accessors synchronize on the handler, so a cancel set from another thread is seen by
     * the copy loop on its next check.
     */
    public static class CancelHandler {

        private boolean canceled = false;

        void cancel() {
            synchronized (this) {
                canceled = true;
            }
        }

        private boolean isCanceled() {
            synchronized (this) {
                return canceled;
            }
        }
    }

    public interface OnProgressUpdateListener {
        void onStart(boolean needToExtract);

        void onProgress(float percentage);

        void onSuccess();

        void onError();

        void onComplete();
    }

}
