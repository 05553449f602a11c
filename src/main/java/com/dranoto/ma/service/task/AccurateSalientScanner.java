/*
 * Finds salient face regions in one image and stores them with the image's record. scan decodes
 * the bitmap and lazily creates a class-wide analyser. It asks the analyser for the region list
 * and converts the OpenCV rectangles, relative to the bitmap, into the database's form before
 * writing the record. Both creating and calling the analyser happen under a static lock.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.graphics.Bitmap;

import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mvimageanalyser.MVImageAnalyser;
import com.dranoto.v2.ixritra.Log;

import java.util.List;

import org.opencv.core.Rect;

public class AccurateSalientScanner extends SingleFileScanner {

    private static final String TAG = AccurateSalientScanner.class.getSimpleName();

    private static final String THREAD_NAME = "thread.name.accurate.salient.scanner";

    public static final String ANALYZER_NAME = "accurate.salient.scanner";
    private static final String ANALYZER_VERSION = "1.0.1";
    private static final String ANALYZER_EXTRA = "salient_face_region_list";

    private static MVImageAnalyser imageAnalyser;

    private MediaDescriptorDatabase.Media media = null;

    /**
     * Passing an existing record lets a caller such as AccurateQualityScanner see the regions on
     * its own object after run.
     */
    public AccurateSalientScanner(Context context, MediaDescriptorDatabase.Media media, boolean isThreadMode) {
        super(context, media.getFilePath(), isThreadMode);
        this.media = media;
    }

    public AccurateSalientScanner(Context context, String filePath) {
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
        if (bitmap != null) {
            Log.d(TAG, "scan: " + imageAnalyser);
            // Guarding creation keeps concurrent scans from building two analysers.
            synchronized (lock) {
                if (imageAnalyser == null) {
                    imageAnalyser = new MVImageAnalyser(getContext());
                }
            }

            if (media == null) {
                media = MediaDescriptorDatabase.Media.createFromFile(getFilePath(), MediaDescriptorDatabase.MediaType.IMAGE);
            }

            synchronized (lock) {
                List<Rect> salientRegionList = imageAnalyser.getSalientFaceRegionList(bitmap);
                // A null result keeps whatever salient list the record already had, but the record
                // is still written.
                if (salientRegionList != null) {
                    media.setSalientFaceRegionList(MediaDescriptorDatabase.Media.Rect.createFromRectList(salientRegionList, bitmap));
                }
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

    // 保护共享的imageAnalyser
    private static Object lock = new Object();
}
