/*
 * Marks an image's Media record with memo-pic state 0 once the image decodes in FAST mode. Both
 * constructors read the application's "documents.model.version" manifest meta-data to set
 * modelArchitecture to "v1" or "v2". scan() creates the static MVImageAnalyser shared by all
 * instances if it does not exist yet, creates the Media if none was supplied, and inserts or
 * updates the record. needToRun() first asks a QualityScanner for the same path and skips the file
 * whenever that scanner would not run.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.ma.AnalysisMode;
import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;
import com.dranoto.mddb.MediaDescriptorDatabase.MediaType;
import com.dranoto.mvimageanalyser.MVImageAnalyser;

public class FastLabelScanner extends SingleFileScanner {
    private static final String TAG = FastLabelScanner.class.getSimpleName();

    public static final String ANALYZER_NAME = "label.scanner";
    private static final String ANALYZER_VERSION = "1.0.1";
    private static final String ANALYZER_EXTRA = "label_list";
    public static final String THREAD_NAME = "thread.name.label.scanner";

    private static MVImageAnalyser imageAnalyser;
    private Media media;
    private String modelArchitecture;

    public FastLabelScanner(Context context, String imageFilePath) {
        super(context, imageFilePath);
        media = null;
        try {
            // "v1" is set before the lookup, so a failure such as a missing package or missing
            // meta-data leaves it in place.
            modelArchitecture = "v1";
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo app = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = app.metaData;
            if (metaData != null) {
                String archVersion = metaData.getString("documents.model.version", "v1");
                // Only "v2", in any letter case, switches the value; any other value, or a missing
                // key, keeps "v1".
                if (archVersion.equalsIgnoreCase("v2")) {
                    modelArchitecture = "v2";
                }
            } else {
                Log.i(TAG,  "FastLabelScanner: metaData is null");
            }
            Log.i(TAG, "FastLabelScanner: modelArchitecture: " + modelArchitecture);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the same meta-data lookup as the path constructor, but keeps the caller's Media so that
     * object is the one updated and saved.
     */
    public FastLabelScanner(Context context, Media media) {
        super(context, media.getFilePath());
        this.media = media;
        try {
            modelArchitecture = "v1";
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo app = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = app.metaData;
            if (metaData != null) {
                String archVersion = metaData.getString("documents.model.version", "v1");
                if (archVersion.equalsIgnoreCase("v2")) {
                    modelArchitecture = "v2";
                }
            } else {
                Log.i(TAG,  "FastLabelScanner: metaData is null");
            }
            Log.i(TAG, "FastLabelScanner: modelArchitecture: " + modelArchitecture);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setAnalyzerInfo(MediaAnalyzer.Status status) {
        status.setAnalyzerName(ANALYZER_NAME);
        status.setAnalyzerVersion(ANALYZER_VERSION);
        status.setAnalyzerExtra(ANALYZER_EXTRA);
    }

    @Override
    protected void scan() {
        Log.d(TAG, "scan: + " + Process.getThreadPriority(Process.myTid()));
        Bitmap bitmap = MediaUtils.getImage(getContext(), getFilePath(), AnalysisMode.FAST);

        // If the image cannot be decoded, nothing is stored and the database record stays as it
        // was.
        if(bitmap != null) {
            Log.d(TAG, "scan: " + imageAnalyser);
            if (imageAnalyser == null) {
                imageAnalyser = new MVImageAnalyser(getContext());
            }
            if(media == null){
                media = Media.createFromFile(getFilePath(), MediaType.IMAGE);
            }

            // Every successful scan writes 0 and overwrites any earlier memo-pic state.
            media.setMemoPicState(0);
            MediaDescriptorDatabase.Medias.insertOrUpdate(getContext(), media);
        }
    }

    @Override
    public boolean isSupported(MediaType mediaType) {
        return mediaType == MediaType.IMAGE;
    }

    @Override
    protected String getThreadName() {
        return THREAD_NAME;
    }

    @Override
    public boolean needToRun() {
        // The QualityScanner is created only for this check. The base class's own check runs only
        // when a quality scan would run for this path.
        if (!new QualityScanner(getContext(), getFilePath()).needToRun()) {
            return false;
        }

        return super.needToRun();
    }
}
