/*
 * Registers one media file in the descriptor database and then starts the per-file scanners for
 * it. run writes a Media built from the path, then posts a second job on its own thread. That job
 * clears stale status rows and builds the scanner list. Each scanner that supports the type and
 * still needs to run is marked NEW and posted to that scanner's thread. The static helpers write
 * status rows under this task's own analyzer name and version.
 */
package com.dranoto.ma.service.task;

import android.content.Context;

import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.ma.MediaAnalyzer.Status;
import com.dranoto.ma.MediaAnalyzer.Statuses;
import com.dranoto.ma.MediaAnalyzer.TaskStatus;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;
import com.dranoto.mddb.MediaDescriptorDatabase.MediaType;
import com.dranoto.mddb.MediaDescriptorDatabase.Medias;
import com.dranoto.os.ThreadFactory;

import java.util.ArrayList;
import java.util.List;

public class ScanMedia implements Runnable {

    private static final String ANALYZER_NAME = "scan.media";
    private static final String ANALYZER_VERSION = "1.0.0";
    private static final String ANALYZER_EXTRA = "";

    private static final String THREAD_NAME = "thread.name.scan.media";

    private Context context;
    private String mediaPath;
    private MediaType mediaType;

    public ScanMedia(Context context, String mediaPath, MediaType mediaType) {
        this.context = context;
        this.mediaPath = mediaPath;
        this.mediaType = mediaType;
    }

    private static void setAnalyzerInfo(Status status) {
        status.setAnalyzerName(ANALYZER_NAME);
        status.setAnalyzerVersion(ANALYZER_VERSION);
        status.setAnalyzerExtra(ANALYZER_EXTRA);
    }

    @Override
    public void run() {
        try {
            // The insert happens on the calling thread before anything is posted, so the record
            // exists before any scanner is queued.
            Media media = Media.createFromFile(mediaPath, mediaType);
            Medias.insertOrUpdate(context, media, true);
            // Scanner setup runs on a separate named thread, so run returns right after the
            // insert.
            ThreadFactory.post(
                    "thread.name.scan.media.scanners",
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Leftover NEW status rows for this path are cleared before any
                                // scanner is checked and given a new status.
                                MediaAnalyzer.Statuses.clearDatabase(context, mediaPath);
                                List<SingleFileScanner> scanners = new ArrayList<>();

                                Context context = ScanMedia.this.context;

                                // Bitmap, EXIF and metadata-retriever scanners are always
                                // candidates; the face scanner is added only when the special-case
                                // processor parameters report face-event support.
                                scanners.add(new BitmapFactoryScanner(context, mediaPath));

                                scanners.add(new ExifScanner(context, mediaPath));

                                scanners.add(new MediaMetadataRetrieverScanner(context, mediaPath));
                                if (EngineUtils.getSpecialCaseProcessorSaveExParams(context).isSupportFaceEvent()) {
                                    scanners.add(new FaceRecognizerScanner(context, mediaPath));
                                }

                                // Only scanners that support the media type and report needToRun() are queued.
                                for (SingleFileScanner scanner : scanners) {
                                    if (scanner.isSupported(mediaType) && scanner.needToRun()) {
                                        // The NEW status is written before posting, so the row
                                        // exists before the scanner's own thread can start.
                                        scanner.updateNewStatus();
                                        ThreadFactory.post(scanner.getThreadName(), scanner);
                                    }
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    }
            );
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public String getThreadName() {
        return THREAD_NAME;
    }

    /**
     * Writes a NEW status row for this path under scan.media's analyzer name, version and extra.
     */
    public static void  updateNewStatue(Context context, String mediaPath) {
        Status statusObject = getStatusObject(mediaPath);
        statusObject.setTaskStatus(TaskStatus.NEW);
        Statuses.insertOrUpdate(context, statusObject);
    }

    /**
     * Builds a fresh Status for the path and stamps it with this class's analyzer name, version
     * and extra.
     */
    private static Status    getStatusObject(String filePath) {
        Status status = MediaAnalyzer.createFromFile(filePath);
        setAnalyzerInfo(status);
        return status;
    }

    private static void updateOnProgressStatus(Context context, String mediaPath) {
        Status status = getStatusObject(mediaPath);
        status.setTaskStatus(TaskStatus.ON_PROGRESS);
        Statuses.insertOrUpdate(context, status);
    }

    private static void updateCompletedStatus(Context context, String mediaPath) {
        Status status = getStatusObject(mediaPath);
        status.setTaskStatus(TaskStatus.COMPLETED);
        Statuses.insertOrUpdate(context, status);
    }
}
