package com.dranoto.dsg.mmap.api.videoeditor;

/* Stand-in for the video engine's Java API (the native mmap_jni_vs engine is not part of this app): data type only. */
public class MusicDescriptor {
    public String mediaPath;
    public String mediaAnalysisDataPath;
    public Interval mediaInterval;
    public Interval edlInterval;
    public int volumeLevel;
    public int fadeInDuration;
    public int fadeOutDuration;

    public MusicDescriptor() {
    }

    public MusicDescriptor(String mediaPath, Interval mediaInterval, Interval edlInterval, int volumeLevel,
                           int fadeInDuration, int fadeOutDuration) {
        this.mediaPath = mediaPath;
        this.mediaInterval = mediaInterval;
        this.edlInterval = edlInterval;
        this.volumeLevel = volumeLevel;
        this.fadeInDuration = fadeInDuration;
        this.fadeOutDuration = fadeOutDuration;
    }
}
