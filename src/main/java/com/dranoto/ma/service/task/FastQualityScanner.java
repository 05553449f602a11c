/*
 * Computes a fast quality score for an image and stores it on the image's Media record. scan()
 * decodes the bitmap in FAST mode and creates the shared static MVImageAnalyser and the Media if
 * they are missing. It times getFastQualityScore into the JobLogger counters, then inserts or
 * updates the record. needToRun() defers to a QualityScanner for the same path before the base
 * class check.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Process;
import android.util.Log;

import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.ma.AnalysisMode;
import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;
import com.dranoto.mddb.MediaDescriptorDatabase.MediaType;
import com.dranoto.mvimageanalyser.MVImageAnalyser;

public class FastQualityScanner extends SingleFileScanner {
    private static final String TAG = FastQualityScanner.class.getSimpleName();

    public static final String ANALYZER_NAME = "fast.quality.scanner";
    private static final String ANALYZER_VERSION = "1.0.1";
    private static final String ANALYZER_EXTRA = "quality";
    public static final String THREAD_NAME = "thread.name.fast.quality.scanner";

    /**
     * Shared by all instances and created on the first scan that decodes an image.
     */
    private static MVImageAnalyser imageAnalyser;
    private Media media;

    public FastQualityScanner(Context context, String imageFilePath) {
        super(context, imageFilePath);
        media = null;
    }

    public FastQualityScanner(Context context, Media media) {
        super(context, media.getFilePath());
        this.media = media;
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

        // An image that fails to decode gets no score and no database write, and it is not counted
        // in JobLogger.
        if(bitmap != null) {
            Log.d(TAG, "scan: " + imageAnalyser);
            if (imageAnalyser == null) {
                imageAnalyser = new MVImageAnalyser(getContext());
            }
            if(media == null){
                media = Media.createFromFile(getFilePath(), MediaType.IMAGE);
            }
            // Only the scoring call is timed, so fastQualityScanTime / numOfFastQualityScan gives
            // the average scoring time; for example, 3 scans totalling 90 ms average 30 ms.
            long timeTaken = System.currentTimeMillis();
            media.setQuality(imageAnalyser.getFastQualityScore(bitmap));
            JobLogger.fastQualityScanTime += System.currentTimeMillis() - timeTaken;
            JobLogger.numOfFastQualityScan++ ;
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
        // A scanner that would be skipped by QualityScanner for this path is skipped here too,
        // whatever the base class would decide.
        if (!new QualityScanner(getContext(), getFilePath()).needToRun()) {
            return false;
        }

        return super.needToRun();
    }
}
