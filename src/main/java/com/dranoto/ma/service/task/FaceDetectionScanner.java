/*
 * Detects faces in an image and stores them as the face list of its Media record. scan() decodes
 * the image and runs a detector that is created for each call and released in a finally block. It
 * then converts each detected face into a database Face and inserts or updates the record. The
 * work can also run on the nested FDRS service: push() sends an intent carrying this class and the
 * file path, createFromIntent rebuilds a scanner from that intent, and afterRunOnService() copies
 * the stored faces back into the caller's Media. The media field comes from a constructor or is
 * created in scan().
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.ma.adaptor.FaceDetectorAdaptor;
import com.dranoto.ma.adaptor.GoogleFaceDetectorAdaptor;
import com.dranoto.ma.service.AbstractTaskRunningService;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.List;

public class FaceDetectionScanner extends SingleFileScanner {
    private static final String TAG = FaceDetectionScanner.class.getCanonicalName();

    private static final boolean SAVE_TEMP = false;

    /**
     * A task-running service for this scanner, registered under its own canonical class name. push
     * is a static synchronized method, so concurrent pushes are serialized on the class.
     */
    public static class FDRS extends AbstractTaskRunningService {
        public FDRS() {
            super(FDRS.class.getCanonicalName());
        }

        public synchronized static void push(Context context, Intent intentForTaskRunningService) {
            push(context, FDRS.class, intentForTaskRunningService);
        }
    }

    private static final String ANALYZER_NAME = "face.scanner";
    private static final String ANALYZER_VERSION = "1.0.0";
    private static final String ANALYZER_EXTRA = "";
    private static final String KEY_FILE_PATH = "file.path";

    private MediaDescriptorDatabase.Media media;
    private static final String THREAD_NAME = "thread.name.face.scanner";

    public FaceDetectionScanner(Context context, String imageFilePath) {
        super(context, imageFilePath);
    }

    public FaceDetectionScanner(Context context, MediaDescriptorDatabase.Media media) {
        super(context, media.getFilePath());
        this.media = media;
    }

    public FaceDetectionScanner(Context context, MediaDescriptorDatabase.Media media,
            boolean runOnService) {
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
    public void scan() {
        Log.i(TAG, "::scan: " + getFilePath());

        Bitmap bitmap = MediaUtils.getImage(getContext(), getFilePath());
        final FaceDetectorAdaptor faceDetector = GoogleFaceDetectorAdaptor.create(getContext());
        final List<FaceDetectorAdaptor.Face> faceList;
        try {
            // The finally block releases the detector even when detection throws; that exception
            // then leaves scan() before any record is written.
            faceList = faceDetector.detectFaceDate(bitmap);
        } finally {
            faceDetector.release();
        }

        // A scanner built from a path alone, including one rebuilt from an intent, gets a fresh
        // image record here.
        if (media == null) {
            media = MediaDescriptorDatabase.Media.createFromFile(getFilePath(), MediaDescriptorDatabase.MediaType.IMAGE);
        }

        List<MediaDescriptorDatabase.Media.Face> faces = new ArrayList<MediaDescriptorDatabase.Media.Face>();
        for(FaceDetectorAdaptor.Face face: faceList){
            faces.add(MediaDescriptorDatabase.Media.Face.createFromAdaptorFace(face));
        }
        // The face list is replaced as a whole, so a scan that finds no faces stores an empty
        // list.
        media.setFaceList(faces);

        Log.d(TAG, "scan: " + faces);

        MediaDescriptorDatabase.Medias.insertOrUpdate(getContext(), media);

        Log.d(TAG, "scan: " + media);
    }

    @Override
    public boolean isSupported(MediaDescriptorDatabase.MediaType mediaType) {
        return mediaType == MediaDescriptorDatabase.MediaType.IMAGE;
    }

    @Override
    protected void afterRunOnService() {
        Log.d(TAG, "afterRunOnService: " + media);
        // This runs only when the caller supplied a Media. Its face list is refreshed from the
        // database record stored under the same path.
        if(media != null){
            // The service wrote its results to the database; copy them back
            MediaDescriptorDatabase.Media m = MediaDescriptorDatabase.Medias.query(getContext(), getFilePath());
            media.setFaceList(m.getFaceList());
        }
        Log.d(TAG, "afterRunOnService: " + media);
        super.afterRunOnService();
    }

    @Override
    protected Intent getIntentForTaskRunningService() {
        // The file path is the only scanner state put in the intent, so createFromIntent rebuilds
        // a scanner without a Media, and that scanner creates its own record in scan().
        return super.getIntentForTaskRunningService()
                .putExtra("runnable.class", FaceDetectionScanner.class)
                .putExtra(KEY_FILE_PATH, getFilePath())
                ;
    }

    public static FaceDetectionScanner createFromIntent(Context context, Intent intent) {
        return new FaceDetectionScanner(context, intent.getStringExtra(KEY_FILE_PATH));
    }

    @Override
    protected void push() {
        FDRS.push(getContext(), getIntentForTaskRunningService());
    }

    @Override
    protected String getThreadName() {
        return THREAD_NAME;
    }
}
