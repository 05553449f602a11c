/*
 * Classifies one image with an on-device model and stores the resulting labels in the media
 * descriptor database. The constructors pick the model generation from the app's manifest
 * meta-data. scan decodes the bitmap and classifies it with MobileNet v1 or v2. It turns each
 * result into a stored label with a generation-specific confidence floor, flags the media as a
 * memo picture if any label says so, and writes it back with insertOrUpdate.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mvimageanalyser.MVImageAnalyser;
import com.dranoto.mvimageanalyser.tensorflow.TFClassifiedObject;
import com.dranoto.v2.ixritra.Log;

import java.util.ArrayList;
import java.util.List;

public class AccurateLabelScanner extends SingleFileScanner {

    private static final String TAG = AccurateLabelScanner.class.getSimpleName();

    private static final String THREAD_NAME = "thread.name.accurate.label.scanner";

    public static final String ANALYZER_NAME = "accurate.label.scanner";
    private static final String ANALYZER_VERSION = "1.0.1";
    private static final String ANALYZER_EXTRA = "label_list";

    /**
     * One classifier is shared by all instances of this class. It is created lazily on the first
     * decoded image and kept for the life of the process; its creation here is not guarded by a
     * lock.
     */
    private static MVImageAnalyser imageAnalyser;

    /**
     * This is null when the scanner is built from a path alone; scan then creates a fresh IMAGE
     * record from the file path.
     */
    private MediaDescriptorDatabase.Media media = null;

    /**
     * Holds either v1 or v2; it selects both the classification model and the confidence floor in
     * scan.
     */
    private String modelArchitecture;

    public AccurateLabelScanner(Context context, MediaDescriptorDatabase.Media media, boolean isThreadMode) {
        super(context, media.getFilePath(), isThreadMode);
        this.media = media;
        try {
            // The default is set before the lookup, so a failed manifest read still leaves v1.
            // Only a meta-data value of v2, in any letter case, switches to v2; a missing key or
            // any other value keeps v1.
            modelArchitecture = "v1";
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                String flavor = appInfo.metaData.getString("documents.model.version", "v1");
                if (flavor.equalsIgnoreCase("v2")) {
                    modelArchitecture = "v2";
                }
            } else {
                Log.i(TAG, "AccurateLabelScanner: metaData is null");
            }
            Log.i(TAG, "AccurateLabelScanner: modelArchitecture: " + modelArchitecture);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Chooses the model the same way as the constructor above, but without a preloaded record and
     * through the two-argument superclass constructor.
     */
    public AccurateLabelScanner(Context context, String filePath) {
        super(context, filePath);
        try {
            modelArchitecture = "v1";
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                String flavor = appInfo.metaData.getString("documents.model.version", "v1");
                if (flavor.equalsIgnoreCase("v2")) {
                    modelArchitecture = "v2";
                }
            } else {
                Log.i(TAG, "AccurateLabelScanner: metaData is null");
            }
            Log.i(TAG, "AccurateLabelScanner: modelArchitecture: " + modelArchitecture);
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
        Log.d(TAG, "scan: + "+ android.os.Process.getThreadPriority(android.os.Process.myTid()));
        long timeBegin = System.currentTimeMillis();
        Bitmap bitmap = MediaUtils.getImage(getContext(), getFilePath());

        // log for performance test
        try {
            long timeDiff = System.currentTimeMillis() - timeBegin;
            String msg = String.format("scan: SPEEDTEST label bitmap, getFilePath(): %s, timeTaken: %s ms", getFilePath(), timeDiff);
            android.util.Log.i(TAG, msg);
            // The timer restarts here so the next measurement covers classification only, not
            // image decoding.
            timeBegin = System.currentTimeMillis();
        } catch (Throwable th) {
            th.printStackTrace();
        }

        // A file that cannot be decoded leaves the database untouched.
        if (bitmap != null) {
            Log.d(TAG, "scan: " + imageAnalyser);
            if (imageAnalyser == null) {
                imageAnalyser = new MVImageAnalyser(getContext());
            }

            if (media == null) {
                media = MediaDescriptorDatabase.Media.createFromFile(getFilePath(), MediaDescriptorDatabase.MediaType.IMAGE);
            }

            List<TFClassifiedObject> labels;
            if (modelArchitecture.equalsIgnoreCase("v2")) {
                labels = imageAnalyser.getImageClassificationLabels(bitmap, MVImageAnalyser.ModelArchitecture.MOBILENET_V2);
            } else {
                labels = imageAnalyser.getImageClassificationLabels(bitmap, MVImageAnalyser.ModelArchitecture.MOBILENET_V1);
            }
            // Replacing the list drops any earlier labels, so rescanning never accumulates stale
            // ones.
            media.setLabelList(new ArrayList<MediaDescriptorDatabase.Media.Label>());
            int memoPicState = 0;
            for (TFClassifiedObject label : labels) {
                MediaDescriptorDatabase.Media.Label label1 = new MediaDescriptorDatabase.Media.Label()
                        .setLabel(label.getLabel())
                        .setConfidence(label.getConfidence())
                        .setFeatures(label.getFeatures());
                // Example: a v2 label gets a floor of 0.8 and a v1 label gets 0.6; the floor is
                // stored with the label alongside its confidence.
                if (modelArchitecture.equalsIgnoreCase("v2")) {
                    label1.setConfidenceLevelLowerLimit(0.8);
                }
                else {
                    label1.setConfidenceLevelLowerLimit(0.6);
                }
                media.getLabelList().add(label1);
                // memoPicState ends at 1 if at least one label reports isMemoPic, and 0 otherwise.
                if (label1.isMemoPic()) {
                    memoPicState = 1;
                }
            }
            media.setMemoPicState(memoPicState);

            // log for performance test
            try {
                long timeDiff = System.currentTimeMillis() - timeBegin;
                String msg = String.format("scan: SPEEDTEST label ImageClassification, getFilePath(): %s, timeTaken: %s ms", getFilePath(), timeDiff);
                android.util.Log.i(TAG, msg);
            } catch (Throwable th) {
                th.printStackTrace();
            }

            MediaDescriptorDatabase.Medias.insertOrUpdate(getContext(), media);
            // This figure spans classification and the database write, since timeBegin was last
            // reset before classification.
            Log.d(TAG, "scan: " + "TimeTaken 02 = " + (System.currentTimeMillis() - timeBegin));
        }
    }

    @Override
    public boolean isSupported(MediaDescriptorDatabase.MediaType type) {
        return type == MediaDescriptorDatabase.MediaType.IMAGE;
    }

    @Override
    protected String getThreadName() {
        return THREAD_NAME;
    }
}
