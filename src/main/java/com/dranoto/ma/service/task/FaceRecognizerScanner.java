/*
 * Runs face recognition on JPEG images through a FaceRecognizerEngine held in a static field.
 * Every instance shares that engine, which is created and initialized on the first scan. scan()
 * makes sure a Media record exists and passes the file path to the engine for .jpg and .jpeg
 * files. It adds the elapsed time and a count to the JobLogger counters, then inserts or updates
 * the record whatever the extension. close() releases the shared engine, so the next scan builds
 * and initializes a new one.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;
import com.dranoto.mddb.MediaDescriptorDatabase.MediaType;
import com.dranoto.mvfacerecognizer.FaceRecognizerEngine;

import java.io.File;

public class FaceRecognizerScanner extends SingleFileScanner {
    private static final String TAG = FaceRecognizerScanner.class.getCanonicalName();

    private static final String ANALYZER_NAME = "face.recognizer.scanner";
    private static final String ANALYZER_VERSION = "1.0.0";
    private static final String ANALYZER_EXTRA = "";
    private static final String THREAD_NAME = "thread.name.face.recognizer.scanner";

    private Media media;
    /**
     * Shared by all instances; it is created in scan() and set back to null by close().
     */
    private static FaceRecognizerEngine faceRecognizerEngine;

    public FaceRecognizerScanner(Context context, String imageFilePath) {
        super(context, imageFilePath);
    }

    public FaceRecognizerScanner(Context context, String imageFilePath, boolean runOnService) {
        super(context, imageFilePath, runOnService);
    }

    public FaceRecognizerScanner(Context context, Media media) {
        super(context, media.getFilePath());
        this.media = media;
    }

    public FaceRecognizerScanner(Context context, boolean runOnService, Media media) {
        super(context, media.getFilePath(), runOnService);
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
        Log.d(TAG, "scan: +");
        long startTime = System.currentTimeMillis();

        if (media == null) {
            media = Media.createFromFile(getFilePath(), MediaType.IMAGE);
        }

        // Only the first scan after startup, or after close(), pays the cost of creating and
        // initializing the engine.
        if (faceRecognizerEngine == null) {
            faceRecognizerEngine = new FaceRecognizerEngine();
            faceRecognizerEngine.init(getContext());
        }

        try {
            Uri fileUri = Uri.fromFile(new File(getFilePath()));
            // The extension comes back without its dot and keeps its case; for example "photo.JPG"
            // gives "JPG", which the check below matches case-insensitively.
            final String extension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());

            Log.i(TAG, "::scan: extension -> " + extension);

            // Only JPEG files are passed to the recognizer
            if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")) {
                // The timer restarts here so that JobLogger counts only processImage, not engine
                // setup or the extension lookup.
                startTime = System.currentTimeMillis();
                faceRecognizerEngine.processImage(getContext(), getFilePath());

                Log.i(TAG, "scan: System.currentTimeMillis(): "+  System.currentTimeMillis() + ", startTime: " +
                    startTime + ", numOfFaceRecognitionScan: " + JobLogger.numOfFaceRecognitionScan);
                JobLogger.faceRecognitionScanTime+= System.currentTimeMillis() - startTime;
                JobLogger.numOfFaceRecognitionScan++ ;

            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        MediaDescriptorDatabase.Medias.insertOrUpdate(getContext(), media);

        Log.d(TAG, "scan: - ");
    }

    /**
     * Does nothing when no engine exists. If the engine's close throws, the exception is printed
     * and the field keeps the engine.
     */
    public static void close() {
        try {
            if (faceRecognizerEngine != null) {
                faceRecognizerEngine.close();
                faceRecognizerEngine = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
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
}
