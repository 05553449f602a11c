/*
 * Analyzes one video into quality segments and stores them on its MediaDescriptorDatabase record.
 * scan first collects the timestamps of the sync samples in the first video track. MVVideoAnalyser
 * then picks which of those frames to decode, and each picked frame is decoded with
 * MediaMetadataRetriever, analyzed, and saved as a thumbnail under external storage. After that,
 * the thumbnails are renamed with the segment they fall in, the analyser's segments replace the
 * record's segment list, and the record is written back even if the scan failed. An optional
 * progress listener receives start, per-frame and end calls.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.util.Log;

import com.dranoto.engine.OnAnalysisFileProgress;
import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mvvideoanalyser.MVVideoAnalyser;
import com.dranoto.mvvideoanalyser.MVVideoAnalyserSegment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class VideoSegmentScanner extends SingleFileScanner {
    /**
     * While true, every analyzed frame is written as a thumbnail, which gives
     * renameFileWithSegmentInfo files to rename.
     */
    private static final boolean DEBUG_SAVE_FRAME = true;
    private static final String TAG = VideoSegmentScanner.class.getName();
    /**
     * These three values are stamped on each status through setAnalyzerInfo.
     */
    public static final String ANALYZER_NAME = "video.segment.scanner";
    private static final String ANALYZER_EXTRA = "sharpnessexposurequality";
    private static final String ANALYZER_VERSION = "1.0.0";
    private static final String THREAD_NAME = "thread.name.video.segment.scanner";
    private Context context;
    private int minSegments = 0;
    private MediaDescriptorDatabase.Media media;
    private OnAnalysisFileProgress progress;

    public VideoSegmentScanner(Context context, String filePath) {
        super(context, filePath);
        this.context = context;
        // Builds a VIDEO record from the path; the other constructor reuses the record it is
        // given.
        this.media = MediaDescriptorDatabase.Media.createFromFile(filePath, MediaDescriptorDatabase.MediaType.VIDEO);
    }

    public VideoSegmentScanner(Context context, MediaDescriptorDatabase.Media media) {
        super(context, media.getFilePath());
        this.context = context;
        this.media = media;
    }

    @Override
    public void scan() {
        if (progress != null) {
            Log.d(TAG, "scan: start");
            // The listener gets stage "start" with 0, "progress" with a fraction per frame, and
            // "end" with 0.
            progress.onProgress(getFilePath(), "start", 0);
        }

        try {
            //Get sync frames
            ArrayList<Long> syncTimesArray = new ArrayList<Long>();
            MediaExtractor extractor = new MediaExtractor();
            try {
            extractor.setDataSource(media.getFilePath());
            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Selects the first track whose mime type contains "video" and stops looking.
                if (mime.contains("video")) {
                    extractor.selectTrack(i);
                    break;
                }
            }

            while (true) {
                long sampleTimeUs = extractor.getSampleTime();
                int sampleFlags = extractor.getSampleFlags();
                // Only samples with the sync flag set are kept, and only when their time is not
                // negative.
                if ((sampleFlags & MediaExtractor.SAMPLE_FLAG_SYNC) == MediaExtractor.SAMPLE_FLAG_SYNC) {
                    if (sampleTimeUs >= 0) {
                        syncTimesArray.add(sampleTimeUs);
                    }
                }
                // Stops when no sample is left, where the sample flags are -1.
                if (sampleFlags == -1) {
                    break;
                }
                if (sampleTimeUs < 0) {
                    break;  // no more samples
                }
                extractor.advance();
            }
            } finally {
            // Released in finally, so the extractor is freed even when setDataSource or a track
            // read throws.
            extractor.release();
            }

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
            retriever.setDataSource(media.getFilePath());
            MVVideoAnalyser analyser = new MVVideoAnalyser(context);
            analyser.setMinimumSimilarityIndex(75);

            // The analyser picks the subset of sync times to decode; only those frames are fetched
            // below.
            ArrayList<Long> requiredFrameTimesArray = analyser.getRequiredIFramesArrayList(syncTimesArray);
            for (int i = 0; i < requiredFrameTimesArray.size(); i++) {
                long frameTimeUs = requiredFrameTimesArray.get(i);
                // The default option of getFrameAtTime seeks to a sync frame near the given time,
                // and these times are already sync times.
                Bitmap bitmap = retriever.getFrameAtTime(frameTimeUs);
                if (bitmap != null) {
                    analyser.analyzeFrame(bitmap);
                    if (DEBUG_SAVE_FRAME) {
                        saveVideoFrame(getFilePath(), frameTimeUs, bitmap);
                    }
                    // Recycled only after both analyzing and saving, since saveVideoFrame scales
                    // into a separate bitmap.
                    bitmap.recycle();
                }
                if (progress != null) {
                    // Uses the index before the frame counts, so 4 frames give 0, 0.25, 0.5 and
                    // 0.75; the value never reaches 1.0, and the "end" call follows instead. The
                    // 1.0f keeps the division from being integer division.
                    float progressPercentage = 1.0f * i / requiredFrameTimesArray.size();
                    Log.d(TAG, "scan: progress " + progressPercentage);
                    progress.onProgress(getFilePath(), "progress", progressPercentage);
                }
            }

            ArrayList<MVVideoAnalyserSegment> avs = analyser.getSegmentArray();
            // Thumbnails are renamed before the segments are copied onto the record.
            renameFileWithSegmentInfo(getFilePath(), avs);

            // A new list replaces any earlier segments, so the record holds only this scan's
            // result.
            media.setSegmentList(new ArrayList<MediaDescriptorDatabase.Media.Segment>());

            for (MVVideoAnalyserSegment avas : avs) {
                MediaDescriptorDatabase.Media.Segment segment =
                        new MediaDescriptorDatabase.Media.Segment(avas.getStartTimeUs(), avas.getEndTimeUs())
                        .setAverageQuality(avas.getAverageQuality())
                        .setAverageSimilarityIndex(avas.getAverageSimilarityIndex())
                        .setFaceDensityIndex(avas.getFaceDensityIndex());
                media.getSegmentList().add(segment);
            }
            } finally {
            retriever.release();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Runs even on failure; if the scan failed before the list was replaced, the record
            // keeps whatever segments it had.
            MediaDescriptorDatabase.Medias.insertOrUpdate(context, media);
        }

        if (progress != null) {
            Log.d(TAG, "scan: end");
            progress.onProgress(getFilePath(), "end", 0);
        }
    }

    /**
     * Looks in videostory/<video file name> for files named Frame-<time>.jpg and moves each into
     * the segment where start <= time < end. For example, Frame-2000000.jpg in segment 1 becomes
     * Frame-(Time-2000000)-Seg-01(F-..,Q-..,S-..).jpg. Frames outside every segment keep their
     * name.
     */
    private static void renameFileWithSegmentInfo(String filePath, ArrayList<MVVideoAnalyserSegment> avs) {
        File fileFolder = new File(Environment.getExternalStorageDirectory(), "videostory");
        fileFolder = new File(fileFolder, new File(filePath).getName());

        File[] files = fileFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("Frame-") && name.endsWith(".jpg");
            }
        });

        // listFiles returns null when the folder does not exist, for instance when no frame was
        // saved.
        if (files != null) {
            for (File file : files) {
                Long frameTimeUs;
                try {
                    frameTimeUs = Long.valueOf(file.getName().replace(".jpg", "").replace("Frame-", ""));
                } catch (NumberFormatException e) {
                    // already renamed or not a saved frame
                    continue;
                }

                for (int j = 0; j < avs.size(); j++) {
                    MVVideoAnalyserSegment value = avs.get(j);

                    if (frameTimeUs >= value.getStartTimeUs() &&
                            frameTimeUs < value.getEndTimeUs()) {

                        file.renameTo(new File(fileFolder, String.format("Frame-(Time-%d)-Seg-%02d(F-%.2f,Q-%.2f,S-%.2f).jpg", frameTimeUs, j, value.getFaceDensityIndex(), value.getAverageQuality(), value.getAverageSimilarityIndex())));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Scales the frame so that its longer side is 256 px and keeps the aspect ratio, using integer
     * division. For example, 1920x1080 gives a height of 1080*256/1920 = 144, so the result is
     * 256x144; 1080x1920 gives 144x256.
     */
    private static void saveVideoFrame(String filePath, Long frameTimeUs, Bitmap bitmap) {
        try {
            File fileFolder = new File(Environment.getExternalStorageDirectory(), "videostory");
            fileFolder = new File(fileFolder, new File(filePath).getName());
            fileFolder.mkdirs();
            File file = new File(fileFolder, "Frame-" + frameTimeUs + ".jpg");

            int resizedWidth = 256;
            int actualWidth = bitmap.getWidth();
            int actualHeight = bitmap.getHeight();
            int resizedHeigth = 256;
            if (actualWidth >= actualHeight) {
                // follow actualWidth
                resizedHeigth = (actualHeight * resizedWidth) / actualWidth;
            } else {
                // follow actualHeight
                resizedWidth = (actualWidth * resizedHeigth) / actualHeight;
            }
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeigth, true);

            // The stream is closed in finally, so a failed JPEG compress at quality 80 still
            // releases the file.
            FileOutputStream out = new FileOutputStream(file);
            try {
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } finally {
                out.close();
            }
            resizedBitmap.recycle();
        } catch (Throwable e) {
            // Errors are swallowed here, so a thumbnail that cannot be written does not stop the
            // analysis.
            e.printStackTrace();
        }
    }


    @Override
    public boolean isSupported(MediaDescriptorDatabase.MediaType type) {
        return type == MediaDescriptorDatabase.MediaType.VIDEO;
    }

    @Override
    protected String getThreadName() {
        // Base name only; SingleFileScanner appends the current time to it for each run.
        return THREAD_NAME;
    }

    @Override
    protected void setAnalyzerInfo(MediaAnalyzer.Status status) {
        status.setAnalyzerName(ANALYZER_NAME);
        status.setAnalyzerVersion(ANALYZER_VERSION);
        status.setAnalyzerExtra(ANALYZER_EXTRA);
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public VideoSegmentScanner setMinSegments(int value) {
        this.minSegments = value;
        return this;
    }

    /**
     * Read only inside scan; a null listener skips all progress calls.
     */
    public void setProgress(OnAnalysisFileProgress onAnalysisFileProgress) {
        this.progress = onAnalysisFileProgress;
    }
}
