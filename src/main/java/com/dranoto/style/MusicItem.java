/*
 * Describes one music track: a factory reads the file's playback length through Android's metadata
 * retriever, derives the path of the track's analysis data file, and asks the music analyzer for
 * the bar length, storing all three on the item. Items not built by the factory have no file path
 * and keep the default bar length of 2 seconds.
 */
package com.dranoto.style;

import android.media.MediaMetadataRetriever;

import com.dranoto.dsg.mmap.api.musicanalayzer.MusicAnalyzer;
import com.dranoto.dsg.mmap.api.videoeditor.Interval;
import com.dranoto.dsg.mmap.api.videoeditor.MusicDescriptor;

import java.io.File;

public class MusicItem {
    private static final String TAG = MusicItem.class.getSimpleName();
    /**
     * Seconds per bar. The factory replaces the default of 2 with the analyzer's value, and
     * getBarDuration narrows it to float.
     */
    private double barDurationSec = 2;
    private String genre, file;
    private int duration;
    private String musicAnalysisDataPath;

    /**
     * Returns null for a null argument or a directory. The duration must be set before the
     * analysis step, because it bounds the analyzed interval. For "/x/song.mp3" the analysis path
     * becomes "/x/song.mmd".
     */
    public static MusicItem createFromFile(File file) {
        if (file == null) return null;

        MusicItem musicItem = new MusicItem();
        if (!file.isDirectory()) {
            musicItem.file = file.getAbsolutePath();
            int duration = readMusicDuration(file.getAbsolutePath());
            musicItem.setDuration(duration);
            // analysis data sits next to the music file, with the extension replaced by "mmd"
            musicItem.setMusicAnalysisDataPath(musicItem.getFile().getAbsolutePath().substring(0,
                    musicItem.getFile().getAbsolutePath().length() - 3) + "mmd");
            float barDuration = readBarDurationFromFile(musicItem.getMusicAnalysisDataPath(), musicItem.getDuration());
            musicItem.setBarDurationSec(barDuration);
            return musicItem;
        } else
            return null;
    }

    /**
     * Returns the length in milliseconds as reported by METADATA_KEY_DURATION. It returns 0 when
     * the key is absent or when any step throws, including a non-numeric value, and the retriever
     * is released in every case.
     */
    private static int readMusicDuration(String path) {
        int musicDuration = 0;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            String durationStr = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationStr != null) {
                musicDuration = Integer.parseInt(durationStr);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        return musicDuration;
    }

    /**
     * Runs the analyzer on a single descriptor whose two intervals both span 0 to duration, with
     * the .mmd path as the analysis data source. The bar length is read only after analyseMusic,
     * and close is called after the value is read.
     */
    private static float readBarDurationFromFile(String path, int duration) {
        MusicAnalyzer musicAnalyzer = new MusicAnalyzer();
        MusicDescriptor[] descriptor = new MusicDescriptor[1];
        descriptor[0] = new MusicDescriptor(path,
                new Interval(0, duration),
                new Interval(0, duration),
                100,
                0,
                0);
        descriptor[0].mediaAnalysisDataPath = path;
        musicAnalyzer.setMusic(descriptor);
        musicAnalyzer.analyseMusic();
        float barDuration = musicAnalyzer.getBarDuration();
        musicAnalyzer.close();
        return barDuration;
    }

    public float getBarDuration() {
        return Double.valueOf(barDurationSec).floatValue();
    }

    public MusicItem setBarDurationSec(float barDurationSec) {
        this.barDurationSec = barDurationSec;
        return this;
    }

    public String getMusicAnalysisDataPath() {
        return musicAnalysisDataPath;
    }

    public MusicItem setMusicAnalysisDataPath(String musicAnalysisDataPath) {
        this.musicAnalysisDataPath = musicAnalysisDataPath;
        return this;
    }

    /**
     * Builds a new File from the stored absolute path on every call.
     */
    public File getFile() {
        return new File(file);
    }


    public String getGenre() {
        return genre;
    }

    public int getDuration() {
        return duration;
    }

    public MusicItem setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    @Override
    public String toString() {
        return "MusicItem{" +
                "barDurationSec=" + barDurationSec +
                ", genre='" + genre + '\'' +
                ", duration=" + duration +
                ", file=" + file +
                ", musicAnalysisDataPath='" + musicAnalysisDataPath + '\'' +
                '}';
    }
}
