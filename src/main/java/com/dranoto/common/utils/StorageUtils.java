/*
 * Returns the app-private directory that Context.getDir creates or reuses under the name cache,
 * and logs its absolute path; this directory is separate from Context.getCacheDir.
 */
package com.dranoto.common.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class StorageUtils {

    private static final String TAG = StorageUtils.class.getSimpleName();


    public static File getInternalCacheFolder(Context context) {

        File cacheDir = context.getDir("cache", Context.MODE_PRIVATE);

        Log.i(TAG, "::getInternalCacheFolder: path -> " + cacheDir.getAbsolutePath());

        return cacheDir;
    }


}
