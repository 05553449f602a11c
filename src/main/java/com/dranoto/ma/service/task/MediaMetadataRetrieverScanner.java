/*
 * Fills a video Media record from the metadata of one file and stores it. scan opens a
 * MediaMetadataRetriever on the path and reads width, height, MIME type, duration, date-time,
 * rotation, location, bit rate and capture frame rate. Each read sits in its own try, so one bad
 * value costs only that field. Once the data source is set, the finally block writes the record
 * whatever happened during extraction, releasing the retriever first. The public date format is
 * also used by the audio metadata scanner.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.dranoto.common.utils.MediaDateTimeUtils;
import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MediaMetadataRetrieverScanner extends SingleFileScanner {
    private static final String TAG = MediaMetadataRetrieverScanner.class.getSimpleName();

    private static final String THREAD_NAME = "thread.name.media.metadata.retriever";
    public static final String ANALYZER_NAME = "media.metadata.retriever.scanner";
    private static final String ANALYZER_VERSION = "1.0.0";
    private static final String ANALYZER_EXTRA = "widthheight";

    /**
     * Shared by the audio scanner. The quoted Z is a literal, not a zone marker, so the text is
     * parsed in the format's time zone, which is set to UTC.
     */
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'"); // ISO 8601

    static {
        SIMPLE_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public MediaMetadataRetrieverScanner(Context context, String filePath) {
        super(context, filePath);
    }

    @Override
    protected void scan() {
        Log.d(TAG, "scan: +");
        // Created before any try, so every exit path below must release it.
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        // Outside the main try. If the data source cannot be set, the retriever is released and
        // scan exits before any record is written.
        try {
            mediaMetadataRetriever.setDataSource(getFilePath());
        } catch (RuntimeException e) {
            releaseRetriever(mediaMetadataRetriever);
            // Rethrown after release so the caller sees the failure. No record exists yet at this
            // point.
            throw e;
        }

        // Built before extraction so the finally block always has a record to write, even one
        // holding only what createFromFile set.
        MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Media.createFromFile(getFilePath(), MediaDescriptorDatabase.MediaType.VIDEO);

        try {
            try {
                // Each key is read twice, once for the null check and once for the value. A
                // present but non-numeric value throws NumberFormatException, which the inner
                // catch absorbs, leaving the field unset.
                if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) != null) {
                    media.setWidth(Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) != null) {
                    media.setHeight(Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) != null) {
                    media.setMimeType(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) != null) {
                    media.setDuration(Long.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // DateTime
            try {
                // Date sources in priority order: a date parsed from the file name wins outright.
                // Otherwise the file's last-modified time is set first and is then replaced by the
                // metadata date when that date is present, non-empty and parses.
                Date dateFromFileName = MediaDateTimeUtils.fileNameToDate(new File(getFilePath()).getName());
                if (dateFromFileName != null) {
                    media.setDateTime(dateFromFileName.getTime());
                } else {
                    // File.lastModified returns 0 when the time cannot be read, so this fallback
                    // can store the epoch.
                    media.setDateTime(new File(getFilePath()).lastModified());

                    String dateTimeStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                    Log.d(TAG, "scan: -->" + dateTimeStr + "<-- " + getFilePath());
                    if (dateTimeStr != null && !dateTimeStr.isEmpty()) {
                        // The parse runs after the last-modified value is stored, so a
                        // ParseException leaves that value in place.
                        media.setDateTime(SIMPLE_DATE_FORMAT.parse(dateTimeStr).getTime());
                    }
                }
            } catch (ParseException e) {
                // Only parse errors are handled here. Any other exception from this block skips
                // the remaining fields and goes to the outer catch, after which the record is
                // still written.
                e.printStackTrace();
            }

            try {
                if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) != null) {
                    // The rotation from the retriever is stored as the orientation without
                    // conversion.
                    media.setOrientation(Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION) != null) {
                    media.setLocation(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE) != null) {
                    media.setBitRate(Float.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE) != null) {
                    media.setFrameRate(Float.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            // Reached only by exceptions the inner blocks do not catch, such as a runtime error
            // from the date block.
            e.printStackTrace();
        } finally {
            // Release comes before the write, and releaseRetriever swallows its own errors so the
            // write still runs. An exception from insertOrUpdate itself propagates out of scan.
            releaseRetriever(mediaMetadataRetriever);
            MediaDescriptorDatabase.Medias.insertOrUpdate(getContext(), media);

            // Logged after the write, showing whichever date source won.
            Log.d(TAG, "scan: " + media.getFilePath() + " " + new Date(media.getDateTime()));
        }

        Log.d(TAG, "scan: -");
    }

    /**
     * Static helper used by both the early failure path and the finally block. It prints and drops
     * any exception from release.
     */
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isSupported(MediaDescriptorDatabase.MediaType mediaType) {
        // Only VIDEO is accepted.
        if (mediaType == MediaDescriptorDatabase.MediaType.VIDEO) {
            return true;
        }

        return false;
    }

    @Override
    protected void setAnalyzerInfo(MediaAnalyzer.Status status) {
        status.setAnalyzerName(ANALYZER_NAME);
        status.setAnalyzerVersion(ANALYZER_VERSION);
        status.setAnalyzerExtra(ANALYZER_EXTRA);
    }

    @Override
    protected String getThreadName() {
        return THREAD_NAME;
    }
}
