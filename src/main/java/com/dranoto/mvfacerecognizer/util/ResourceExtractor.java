package com.dranoto.mvfacerecognizer.util;

import android.content.Context;

import com.dranoto.common.utils.StorageUtils;
import com.dranoto.mvfacerecognizer.BuildConfig;

import java.io.File;
import java.io.IOException;

/**
 * Copies the face recognizer's asset files into the internal cache folder.
 */
public class ResourceExtractor extends com.dranoto.common.resource.utils.ResourceExtractor {

    private static final String MODELS = "models/";

    /**
     * Copies the models of BuildConfig.MODELS_RESOURCE_LIST to the top of the internal cache
     * folder, where FaceRecognizerEngine and FaceClusterEngine look for them.
     */
    public static void copyModelsResourcesSync(Context context, CancelHandler cancelHandler, OnProgressUpdateListener listener) {
        copyResourcesSync(context, BuildConfig.MODELS_RESOURCE_LIST, MODELS, listener);
    }

    /**
     * Copies each asset that is not in the internal cache folder yet, under its path less
     * dropPrefix. Callbacks come as in copyStyleResourcesSync: onStart, onProgress per file,
     * onSuccess or onError, then onComplete.
     */
    static void copyResourcesSync(Context context, String[] assets, String dropPrefix, OnProgressUpdateListener listener) {
        File folder = StorageUtils.getInternalCacheFolder(context);
        File[] targets = new File[assets.length];
        boolean needToExtract = false;
        for (int i = 0; i < assets.length; i++) {
            targets[i] = new File(folder, assets[i].startsWith(dropPrefix) ? assets[i].substring(dropPrefix.length()) : assets[i]);
            needToExtract |= !targets[i].exists();
        }
        try {
            if (listener != null) {
                listener.onStart(needToExtract);
            }
            for (int i = 0; i < assets.length; i++) {
                if (!targets[i].exists()) {
                    copyAssetToFile(context, assets[i], targets[i]);
                }
                if (listener != null) {
                    listener.onProgress((i + 1) * 1f / assets.length);
                }
            }
            if (listener != null) {
                listener.onSuccess();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError();
            }
        } finally {
            if (listener != null) {
                listener.onComplete();
            }
        }
    }
}
