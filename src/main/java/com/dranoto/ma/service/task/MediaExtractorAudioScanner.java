/*
 * Reads audio track parameters from one file and stores them. scan builds an audio Media record
 * from the path and opens a MediaExtractor on the file. It copies the channel count and sample
 * rate from the first track whose MIME type contains "audio", releases the extractor and then
 * writes the record.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.io.IOException;

public class MediaExtractorAudioScanner extends SingleFileScanner {

    private static final String THREAD_NAME = "thread.name.media.extractor.audio";
    public static final String ANALYZER_NAME = "media.extractor.audio.scanner";
    private static final String ANALYZER_VERSION = "1.0.0";
    private static final String ANALYZER_EXTRA = "widthheight";

    public MediaExtractorAudioScanner(Context context, String filePath) {
        super(context, filePath);
    }

    @Override
    protected void scan() {
        try {
            MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Media.createFromFile(getFilePath(), MediaDescriptorDatabase.MediaType.AUDIO);

            MediaExtractor mediaExtractor = new MediaExtractor();
            try {
            // If this throws IOException, the finally block still releases the extractor and the
            // catch skips the database write.
            mediaExtractor.setDataSource(getFilePath());

            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);

                String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                // Only the first matching track is read. A file with no audio track still gets a
                // record, just without channel count or sample rate.
                if (mime.contains("audio")) {
                    media.setChannelCount(mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                    media.setSampleRate(mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));

                    break;
                }
            }

            } finally {
                // Runs before the write, so the extractor is freed even when a format lookup
                // throws.
                mediaExtractor.release();
            }

            MediaDescriptorDatabase.Medias.insertOrUpdate(getContext(), media);
        } catch (IOException e) {
            e.printStackTrace();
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
