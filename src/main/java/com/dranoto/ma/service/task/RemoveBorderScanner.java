/*
 * Detects a photo region in one image file with a shared MVImageAnalyser and stores it on the
 * media record. scan decodes a FAST-mode bitmap, asks getPhotoRegion for a rectangle, converts it
 * relative to the bitmap and writes the media with Medias.insertOrUpdate.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Process;
import android.util.Log;

import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.ma.AnalysisMode;
import com.dranoto.ma.MediaAnalyzer.Status;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;
import com.dranoto.mddb.MediaDescriptorDatabase.MediaType;
import com.dranoto.mddb.MediaDescriptorDatabase.Medias;
import com.dranoto.mvimageanalyser.MVImageAnalyser;

import org.opencv.core.Rect;

public class RemoveBorderScanner extends SingleFileScanner {

    private static final String TAG = RemoveBorderScanner.class.getSimpleName();

    public static final String ANALYZER_NAME = "remove.border.scanner";
    private static final String ANALYZER_VERSION = "1.0.0";
    private static final String ANALYZER_EXTRA = "";

    /**
     * Lazily created on the first decoded bitmap and shared by all instances of this class; it is
     * a separate field from QualityScanner's analyser.
     */
    private static MVImageAnalyser imageAnalyser;

    public static final String THREAD_NAME = "thread.name.remove.border.scanner";

    private Media media = null;

    public RemoveBorderScanner(Context context, String filePath) {
        super(context, filePath);
    }

    public RemoveBorderScanner(Context context, Media media) {
        super(context, media.getFilePath());
        this.media = media;
    }

    @Override
    protected void setAnalyzerInfo(Status status) {
        status.setAnalyzerName(ANALYZER_NAME);
        status.setAnalyzerVersion(ANALYZER_VERSION);
        status.setAnalyzerExtra(ANALYZER_EXTRA);
    }

    @Override
    protected void scan() {
        Log.d(TAG, "scan: + " + Process.getThreadPriority(Process.myTid()));
        Bitmap bitmap = MediaUtils.getImage(getContext(), getFilePath(), AnalysisMode.FAST);

        // A null bitmap ends the scan with no database write.
        if(bitmap != null) {
            Log.d(TAG, "scan: " + imageAnalyser);
            if (imageAnalyser == null) {
                imageAnalyser = new MVImageAnalyser(getContext());
            }
            if (media == null) {
                media = Media.createFromFile(getFilePath(), MediaType.IMAGE);
            }
            Rect rect = imageAnalyser.getPhotoRegion(bitmap);
            // When no region is found, the photo rect is left as it was, but the media is still
            // written below.
            if (rect != null) {
                media.setPhotoRect(Media.Rect.createFromRect(rect, bitmap));
            }
            Medias.insertOrUpdate(getContext(), media);
        }
    }

    @Override
    public boolean isSupported(MediaType type) {
        return (type == MediaType.IMAGE);
    }

    @Override
    protected String getThreadName() {
        // A fixed name, so every instance is posted under the same thread name.
        return THREAD_NAME;
    }

}
