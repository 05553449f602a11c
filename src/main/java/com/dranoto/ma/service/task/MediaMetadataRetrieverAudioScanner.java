/*
 * Fills an audio Media record from the metadata of one file and stores it. scan opens a
 * MediaMetadataRetriever on the path and copies the MIME type, duration, date, location, bit rate
 * and capture frame rate onto the record. It writes the record with insertOrUpdate and releases
 * the retriever in every case. The date is parsed with the shared format defined by the video
 * metadata scanner.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.text.ParseException;

public class MediaMetadataRetrieverAudioScanner extends SingleFileScanner {

    private static final String THREAD_NAME = "thread.name.media.metadata.retriever.audio";
    public static final String ANALYZER_NAME = "media.metadata.retriever.audio.scanner";
    private static final String ANALYZER_VERSION = "1.0.0";
    private static final String ANALYZER_EXTRA = "widthheight";

    public MediaMetadataRetrieverAudioScanner(Context context, String filePath) {
        super(context, filePath);
    }

    /**
     * One outer catch covers everything. A missing or unparsable duration, or an unparsable bitrate
     * or frame rate, throws, and then no record is written.
     */
    @Override
    protected void scan() {
        // Declared outside the try so the finally block can release it. It stays null if the
        // constructor throws.
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(getFilePath());

            MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Media.createFromFile(getFilePath(), MediaDescriptorDatabase.MediaType.AUDIO);

            media.setMimeType(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
            media.setDuration(Long.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));

            try {
                // A missing date leaves the record's date unset. An unparsable one is only
                // printed, and the scan goes on with the remaining fields.
                String dateTimeStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                if (dateTimeStr != null) {
                    media.setDateTime(MediaMetadataRetrieverScanner.SIMPLE_DATE_FORMAT.parse(dateTimeStr).getTime());
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Stored as the raw text the retriever returns, which may be null.
            media.setLocation(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION));

            // Bit rate and frame rate are optional: a null value skips the setter.
            String bitRateStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (bitRateStr != null) {
                media.setBitRate(Float.valueOf(bitRateStr));
            }
            String frameRateStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
            if (frameRateStr != null) {
                media.setFrameRate(Float.valueOf(frameRateStr));
            }

            // Reached only when every earlier step has succeeded.
            MediaDescriptorDatabase.Medias.insertOrUpdate(getContext(), media);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (mediaMetadataRetriever != null) {
                // Caught separately so a release failure is only printed and cannot escape from
                // the finally block.
                try {
                    mediaMetadataRetriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean isSupported(MediaDescriptorDatabase.MediaType mediaType) {
        if (mediaType == MediaDescriptorDatabase.MediaType.AUDIO) {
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
