/*
 * Computes a quality score for one image and saves it with the image's record. It first runs
 * AccurateSalientScanner synchronously on the same record and reads the saved salient face regions
 * back from the database. It converts those regions to rectangles for the decoded bitmap and
 * passes bitmap and rectangles to the shared analyser's accurate quality scoring. Finally it
 * writes the record.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.graphics.Bitmap;

import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mvimageanalyser.MVImageAnalyser;
import com.dranoto.v2.ixritra.Log;

public class AccurateQualityScanner extends SingleFileScanner {

    private static final String TAG = AccurateQualityScanner.class.getSimpleName();

    private static final String THREAD_NAME = "thread.name.accurate.quality.scanner";

    public static final String ANALYZER_NAME = "accurate.quality.scanner";
    private static final String ANALYZER_VERSION = "1.0.1";
    private static final String ANALYZER_EXTRA = "quality";

    /**
     * This class keeps its own analyser instance; creating it and scoring with it are both
     * serialized on AccurateQualityScanner.class.
     */
    private static MVImageAnalyser imageAnalyser;

    private MediaDescriptorDatabase.Media media = null;

    public AccurateQualityScanner(Context context, MediaDescriptorDatabase.Media media, boolean isThreadMode) {
        super(context, media.getFilePath(), isThreadMode);
        this.media = media;
    }

    public AccurateQualityScanner(Context context, String filePath) {
        super(context, filePath);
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
        // Without a bitmap there is no salient scan and no write.
        if (bitmap != null) {
            Log.d(TAG, "scan: " + imageAnalyser);
            synchronized (AccurateQualityScanner.class) {
                if (imageAnalyser == null) {
                    imageAnalyser = new MVImageAnalyser(getContext());
                }
            }

            if (media == null) {
                media = MediaDescriptorDatabase.Media.createFromFile(getFilePath(), MediaDescriptorDatabase.MediaType.IMAGE);
            }

            // 先同步运行显著区域扫描，其结果用于质量评分
            AccurateSalientScanner salientScanner = new AccurateSalientScanner(getContext(), media, false);
            salientScanner.run();
            // The regions used for scoring come from the stored record, not from the in-memory
            // media object.
            MediaDescriptorDatabase.Media media0 = MediaDescriptorDatabase.Medias.query(getContext(), media.getFilePath());
            android.util.Log.d(TAG, "scan: " + media0.getSalientFaceRegionList());

            synchronized (AccurateQualityScanner.class) {
                media.setQuality(imageAnalyser.getAccurateQualityScore(
                        bitmap,
                        MediaDescriptorDatabase.Media.Rect.createToRectList(media0.getSalientFaceRegionList(), bitmap)
                ));
            }
            MediaDescriptorDatabase.Medias.insertOrUpdate(getContext(), media);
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
