/*
 * Finds salient face regions in an image and stores them on the image's Media record. scan()
 * decodes the bitmap in FAST mode and creates the shared static MVImageAnalyser and the Media if
 * they are missing. It asks the analyser for OpenCV rectangles, converts them into database
 * rectangles together with the bitmap, and inserts or updates the record. needToRun() skips the
 * file whenever a QualityScanner for the same path would not run.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Process;
import android.util.Log;

import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.ma.AnalysisMode;
import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;
import com.dranoto.mddb.MediaDescriptorDatabase.MediaType;
import com.dranoto.mvimageanalyser.MVImageAnalyser;

import java.util.List;

import org.opencv.core.Rect;

public class FastSalientScanner extends SingleFileScanner {
    private static final String TAG = FastSalientScanner.class.getSimpleName();

    public static final String ANALYZER_NAME = "fast.salient.scanner";
    private static final String ANALYZER_VERSION = "1.0.1";
    private static final String ANALYZER_EXTRA = "salient_face_region_listsalient_object_region_list";
    private static final String THREAD_NAME = "thread.name.fast.salient.scanner";

    /**
     * Shared by all instances and created on the first scan that decodes an image.
     */
    private static MVImageAnalyser imageAnalyser;
    private Media media;

    public FastSalientScanner(Context context, String imageFilePath) {
        super(context, imageFilePath);
        media = null;
    }

    public FastSalientScanner(Context context, Media media) {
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
        // An image that fails to decode leaves the database record untouched.
        if(bitmap != null) {
            Log.d(TAG, "scan: " + imageAnalyser);
            if (imageAnalyser == null) {
                imageAnalyser = new MVImageAnalyser(getContext());
            }
            if(media == null){
                media = Media.createFromFile(getFilePath(), MediaType.IMAGE);
            }

            List<Rect> salientFaceRegionList = imageAnalyser.getSalientFaceRegionList(bitmap);

            // A null result leaves the existing region list unchanged, but the record is still
            // saved below; an empty list replaces the stored regions.
            if(salientFaceRegionList != null){
                List<Media.Rect> rectList = Media.Rect.createFromRectList(salientFaceRegionList, bitmap);
                media.setSalientFaceRegionList(rectList);
            }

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
        // The QualityScanner for this path decides first; the base class check runs only when that
        // scanner would run.
        if (!new QualityScanner(getContext(), getFilePath()).needToRun()) {
            return false;
        }

        return super.needToRun();
    }
}
