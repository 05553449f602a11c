package com.dranoto.mvfacerecognizer.util;

import android.content.Context;

import com.dranoto.mvfacerecognizer.BuildConfig;

/**
 * Copies the face tracker's data (BuildConfig.TRACKERDATA_RESOURCE_LIST) into the internal cache
 * folder, keeping the trackerdata/ folder, where FaceScoreEngine reads it.
 */
public class TrackerDataResourceExtractor {

    public static void copyResourcesSync(Context context, ResourceExtractor.CancelHandler cancelHandler,
                                         ResourceExtractor.OnProgressUpdateListener listener) {
        ResourceExtractor.copyResourcesSync(context, BuildConfig.TRACKERDATA_RESOURCE_LIST, "", listener);
    }
}
