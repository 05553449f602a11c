package com.dranoto.dsg.mmap.api.mediareader;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a video file's stream information and the times of its key frames, with the platform's
 * media extractor and metadata retriever.
 */
public class MediaReader {
    private static final String TAG = MediaReader.class.getSimpleName();

    /** Fills in the width, height and duration (ms) of the video; left as they are on failure. */
    public void getStreamInfo(String path, StreamInfo streamInfo) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            streamInfo.videoFrameWidth = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            streamInfo.videoFrameHeight = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            streamInfo.videoDuration = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            Log.w(TAG, "getStreamInfo: " + path, e);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.w(TAG, "getStreamInfo: release", e);
            }
        }
    }

    private static int parseInt(String value) {
        return value == null ? 0 : Integer.parseInt(value);
    }

    /** The presentation times (us) of the video track's key frames, in order; empty on failure. */
    public long[] getVideoSyncTable(String path) {
        List<Long> times = new ArrayList<>();
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    break;
                }
            }
            long last = -1;
            extractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
            while (extractor.getSampleTime() > last) {
                last = extractor.getSampleTime();
                times.add(last);
                extractor.seekTo(last + 1, MediaExtractor.SEEK_TO_NEXT_SYNC);
            }
        } catch (Exception e) {
            Log.w(TAG, "getVideoSyncTable: " + path, e);
        } finally {
            extractor.release();
        }
        long[] table = new long[times.size()];
        for (int i = 0; i < table.length; i++) {
            table[i] = times.get(i);
        }
        return table;
    }
}
