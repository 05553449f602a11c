package com.dranoto.dsg.mmap.api.musicanalayzer;

import com.dranoto.dsg.mmap.api.videoeditor.MusicDescriptor;

/* Stand-in for the video engine (the native mmap_jni_vs engine and its Java half are not part of this app). */
/** Finds the bar length of a music track; this stand-in has no analyser and finds none (0). */
public class MusicAnalyzer {

    public void setMusic(MusicDescriptor[] music) {
    }

    public void analyseMusic() {
    }

    public float getBarDuration() {
        return 0f;
    }

    public void close() {
    }
}
