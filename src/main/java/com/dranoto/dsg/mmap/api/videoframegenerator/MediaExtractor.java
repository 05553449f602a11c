/*
 * Wraps the platform media extractor so that seeks land on key frames taken from a per-track list
 * of sync sample times, not on the platform's own sync lookup. Key frame lists live in calculators
 * held in a static map shared by all instances, keyed by a string built from the track index, file
 * metadata and path, so wrappers opened on the same file and track reuse one list. Callers set the
 * data source, then select a track, which creates the calculator and starts its background load,
 * and then seek. seekTo asks the calculator for a target time and advances the platform extractor
 * up to it. Platform calls are serialized by locking on the wrapped extractor.
 */
package com.dranoto.dsg.mmap.api.videoframegenerator;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dranoto.dsg.mmap.api.mediareader.MediaReader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * MediaExtractor wrapper with key frame calculator
 * */
public class MediaExtractor {

    /**
     * Seek modes read by getToSeekUsAbs when it chooses between the two key frames around a
     * requested time.
     */
    public static final int SEEK_TO_PREVIOUS_SYNC = 0;
    public static final int SEEK_TO_NEXT_SYNC = 1;
    public static final int SEEK_TO_CLOSEST_SYNC = 2;


    private static final String TAG = MediaExtractor.class.getSimpleName();

    public static final int SAMPLE_FLAG_SYNC = 1;
    public static final int SAMPLE_FLAG_ENCRYPTED = 2;

    /**
     * Wrapped platform extractor; it is also the lock object for every delegated call.
     */
    private android.media.MediaExtractor mediaExtractor = new android.media.MediaExtractor();
    /**
     * Stays 0 until selectTrack is called.
     */
    private int selectedTrackIndex;
    private String path;

    /**
     * Key into the shared calculator map; it is set in selectTrack, or on the first seek if still
     * null.
     */
    private String id;

    /**
     * Shared by every wrapper instance; access goes through the static synchronized
     * getKeyFrameCalculator, so lookups and insertions are serialized.
     */
    private static final Map<String, KeyFrameCalculator> KEY_FRAME_CALCULATOR_MAP = new HashMap<>();

    /**
     * Holds key frame times in microseconds for one file track; subclasses fill keyFrames and then
     * delegate to getToSeekUsAbs.
     */
    private abstract static class KeyFrameCalculator {
        protected List<Long> keyFrames = new ArrayList<>();
        protected int trackIndex;
        protected String path;

        protected KeyFrameCalculator(String path, int trackIndex) {
            super();

            this.path = path;
            this.trackIndex = trackIndex;
        }

        public abstract long getToSeekUs(long usMax, int seekMode);

        /**
         * Maps a time to a key frame and needs keyFrames to be non-empty and ascending. Times
         * before the first key frame give the first; times at or after the last give the last.
         * Otherwise the loop finds the pair with previous <= usMax < next. Example with key frames
         * 0, 2000000 and 4000000 and usMax 2500000: previous mode gives 2000000, next mode gives
         * 4000000, and closest compares 500000 with 1500000 and gives 2000000. A tie picks the
         * previous frame.
         */
        protected synchronized long getToSeekUsAbs(long usMax,int seekMode){
            long toSeekUs;
            if (usMax < keyFrames.get(0)) {
                //return key_frames[0] if time < time[0]
                toSeekUs = keyFrames.get(0);
            } else if (usMax < keyFrames.get(keyFrames.size() - 1)) {
                // This default is kept only if seekMode matches none of the three modes.
                toSeekUs = usMax;
                for (int i = 1; i < keyFrames.size(); i++) {
                    Long previousKeyFrame = keyFrames.get(i - 1);
                    Long nextKeyFrame = keyFrames.get(i);
                    if (usMax >= previousKeyFrame && usMax < nextKeyFrame) {
                        if (seekMode == SEEK_TO_PREVIOUS_SYNC) {
                            toSeekUs = previousKeyFrame;
                        } else if (seekMode == SEEK_TO_NEXT_SYNC) {
                            toSeekUs = nextKeyFrame;
                        } else if (seekMode == SEEK_TO_CLOSEST_SYNC) {
                            toSeekUs = usMax - previousKeyFrame <= nextKeyFrame - usMax ? previousKeyFrame : nextKeyFrame;
                        }
                        break;
                    } else {
                        // Set for each pair passed before the bracketing pair, then overwritten
                        // once that pair is found.
                        toSeekUs = previousKeyFrame;
                    }
                }
            } else {
                toSeekUs = keyFrames.get(keyFrames.size() - 1);
            }
            return toSeekUs;
        }

    }
    /**
     * Loads the whole sync table in one go through MediaReader on first use.
     */
    private static class MvKeyFrameCalculator extends KeyFrameCalculator{
        private boolean loadCompleted;

        protected MvKeyFrameCalculator(String path, int trackIndex) {
            super(path, trackIndex);
            // The name includes the hash code, so each calculator gets its own thread. The posted
            // warm-up call loads the table in the background, and the thread quits afterwards.
            final HandlerThread handlerThread = new HandlerThread(MvKeyFrameCalculator.class.getSimpleName() + "_" + hashCode());
            handlerThread.start();
            final Handler handler = new Handler(handlerThread.getLooper());
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            getToSeekUs(0, SEEK_TO_CLOSEST_SYNC);
                            handlerThread.quit();
                        }
                    }
            );
        }

        @Override
        public synchronized long getToSeekUs(long usMax, int seekMode) {
            if(!loadCompleted)
            {
                long start = System.currentTimeMillis();
                MediaReader mediaReader = new MediaReader();
                long table[]= mediaReader.getVideoSyncTable(path);
                for (int i=0; i<table.length; i++) {
                    Log.d(TAG, "getToSeekUs: "+table[i]);
                    keyFrames.add(table[i]);
                }
                // Set after loading, so later calls go straight to the lookup.
                loadCompleted = true;
                Log.d(TAG, "getToSeekUs: " + (System.currentTimeMillis()-start) + " "+ keyFrames);
            }
            return getToSeekUsAbs(usMax, seekMode);
        }
    }

    /**
     * Builds the key frame list step by step by scanning sync samples with its own platform
     * extractor. It caches the finished list in a file next to the media, written as longs and
     * ended by -1.
     */
    private static class AOSKeyFrameCalculator extends KeyFrameCalculator{
        private android.media.MediaExtractor mediaExtractorForKeyFrame = null;
        private long lastMaxRequest = 0;
        private boolean completed = false;
        private final File file;

        private AOSKeyFrameCalculator(final String path, int trackIndex) {
            super(path, trackIndex);
            this.file = new File(path+".key_frame.01");

            final HandlerThread handlerThread = new HandlerThread(AOSKeyFrameCalculator.class.getSimpleName() + "_" + hashCode());
            handlerThread.start();
            final Handler handler = new Handler(handlerThread.getLooper());
            handler.post(new Runnable() {
                public void run() {
                    // Each pass scans about one second (1000000 us) past the furthest time
                    // requested so far. getToSeekUs raises lastMaxRequest to that target, so
                    // successive passes move forward. The runnable reposts itself until the scan
                    // reaches end of stream, then writes the cache and quits the thread.
                    getToSeekUs(lastMaxRequest + 1000000, SEEK_TO_CLOSEST_SYNC);
                    if (completed) {
                        try {
                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            DataOutputStream dataOutputStream = new DataOutputStream(fileOutputStream);
                            for (int i = 0; i < keyFrames.size(); i++) {
                                dataOutputStream.writeLong(keyFrames.get(i));
                            }
                            // The negative sentinel marks the end of the list; the reader stops at
                            // the first negative value.
                            dataOutputStream.writeLong(-1);
                            fileOutputStream.close();
                            dataOutputStream.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        handlerThread.quit();
                    } else {
                        handler.post(this);
                    }
                }
            });
        }

        @Override
        public synchronized long getToSeekUs(long usMax, int seekMode) {
            // Without a cache file, the list is scanned a step at a time; with one, it is loaded
            // from the file.
            if (!file.exists()) {
                if(lastMaxRequest < usMax) lastMaxRequest = usMax;
                // The scanning extractor is opened once and kept between calls, so each call
                // resumes where the last one stopped.
                if (!completed && mediaExtractorForKeyFrame == null) {
                    try {
                        mediaExtractorForKeyFrame = new android.media.MediaExtractor();
                        mediaExtractorForKeyFrame.setDataSource(path);
                        mediaExtractorForKeyFrame.selectTrack(trackIndex);
                        mediaExtractorForKeyFrame.seekTo(0, android.media.MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                long sampleTime = -1;
                // Records each new sync sample time and stops at the first sync sample later than
                // usMax, leaving the extractor on it. The next call resumes on that same sample,
                // which the contains check keeps from being added twice.
                while (!completed && (sampleTime = mediaExtractorForKeyFrame.getSampleTime()) >= 0) {
                    if ((mediaExtractorForKeyFrame.getSampleFlags() & android.media.MediaExtractor.SAMPLE_FLAG_SYNC) ==
                            android.media.MediaExtractor.SAMPLE_FLAG_SYNC) {
                        if (!keyFrames.contains(sampleTime)) {
                            keyFrames.add(sampleTime);
                        }
                        if (sampleTime > usMax) break;
                    }
                    mediaExtractorForKeyFrame.advance();
                }
                // A negative sample time means end of stream, so the list is complete and the
                // scanning extractor is released.
                if (!completed && sampleTime < 0) {
                    mediaExtractorForKeyFrame.release();
                    mediaExtractorForKeyFrame = null;
                    completed = true;
                }
            } else {
                try {
                    DataInputStream dataInputStream = new DataInputStream(new FileInputStream(file));
                    long ms = -1;
                    // The readLong loop ends at the -1 sentinel.
                    while ((ms = dataInputStream.readLong())>=0) {
                        keyFrames.add(ms);
                    }
                    dataInputStream.close();
                    completed = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "getToSeekUs: " + completed + " " + keyFrames + " " + this);
            return getToSeekUsAbs(usMax, seekMode);

        }
    }

    /**
     * Builds the cache key from the track index, file modification time, file length and absolute
     * path.
     */
    private static String getId(String path, int trackIndex){
            File file = new File(path);
            return trackIndex + file.lastModified() + file.length() + file.getAbsolutePath();
        }

    /**
     * Returns the shared calculator for id, creating an MvKeyFrameCalculator on the first request;
     * creating it starts its background load.
     */
    private static synchronized KeyFrameCalculator getKeyFrameCalculator(String path, int trackIndex, String id){
        KeyFrameCalculator keyFrameCalculator = KEY_FRAME_CALCULATOR_MAP.get(id);
        if (keyFrameCalculator == null) {
            keyFrameCalculator = new MvKeyFrameCalculator(path, trackIndex);
            KEY_FRAME_CALCULATOR_MAP.put(id, keyFrameCalculator);
        }
        return keyFrameCalculator;
    }

    public boolean advance() {
        synchronized (mediaExtractor) {
            return mediaExtractor.advance();
        }
    }

    /**
     * Records the path that the calculator id and key frame lookups use.
     */
    public void setDataSource(String path) throws IOException {
        synchronized (mediaExtractor) {
            mediaExtractor.setDataSource(path);
            this.path = path;
        }
    }

    /**
     * Locks both this object and the wrapped extractor, so it excludes other seeks as well as the
     * other platform calls.
     */
    public synchronized void seekTo(long usMax, int seekMode) {
        synchronized (mediaExtractor) {
            // If no track was selected yet, the id is built from the default track index 0.
            if(id == null){
                id = getId(path, selectedTrackIndex);
            }

            long seekToKeyFrame = getKeyFrameCalculator(path, selectedTrackIndex, id).getToSeekUs(usMax, seekMode);

            // If the platform seek lands before the computed time, the loop advances sample by
            // sample until the time reaches it. For example, with a target of 4000000 and a
            // landing at 2000000, it advances until 4000000 or later. A negative time means end of
            // stream and stops the loop.
            mediaExtractor.seekTo(seekToKeyFrame, android.media.MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            long sampleTime = mediaExtractor.getSampleTime();
            while (sampleTime >= 0 && sampleTime < seekToKeyFrame) {
                mediaExtractor.advance();
                sampleTime = mediaExtractor.getSampleTime();
            }
            Log.d(TAG, "seekTo: " + "toSeekUs = = " + seekToKeyFrame + " " + usMax + " " + seekMode + " " + sampleTime);
        }
    }

    /**
     * Returns the key frame time that seekTo would target, without moving the extractor.
     */
    public long getSampleTimeAfterSeekTo(long usMax, int seekMode) {
        if(id == null){
            id = getId(path, selectedTrackIndex);
        }
        long seekToKeyFrame = getKeyFrameCalculator(path,selectedTrackIndex, id).getToSeekUs(usMax, seekMode);
        return seekToKeyFrame;
    }

    public long getSampleTime() {
        synchronized (mediaExtractor) {
            return mediaExtractor.getSampleTime();
        }
    }

    public int getSampleFlags() {
        synchronized (mediaExtractor) {
            return mediaExtractor.getSampleFlags();
        }
    }

    public int getTrackCount() {
        synchronized (mediaExtractor) {
            return mediaExtractor.getTrackCount();
        }
    }

    public MediaFormat getTrackFormat(int trackIndex) {
        synchronized (mediaExtractor) {
            return mediaExtractor.getTrackFormat(trackIndex);
        }
    }

    /**
     * Must follow setDataSource, since the id is built from path. Fetching the calculator here
     * starts its background key frame load before the first seek.
     */
    public void selectTrack(int trackIndex) {
        synchronized (mediaExtractor) {
            mediaExtractor.selectTrack(trackIndex);
            selectedTrackIndex = trackIndex;
            id=getId(path, selectedTrackIndex);
            getKeyFrameCalculator(path,selectedTrackIndex, id);
        }
    }


    /**
     * Releases only the wrapped extractor; the shared calculator for this file stays in the map
     * for other instances.
     */
    public void release() {
        synchronized (mediaExtractor) {
            mediaExtractor.release();
        }
    }


    public int readSampleData(ByteBuffer encodedBuffer, int i) {
        synchronized (mediaExtractor) {
            return mediaExtractor.readSampleData(encodedBuffer, i);

        }
    }
}
