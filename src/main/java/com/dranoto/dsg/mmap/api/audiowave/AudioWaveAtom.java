package com.dranoto.dsg.mmap.api.audiowave;

/** One point of an audio wave form: a time and the level there. */
public class AudioWaveAtom {
    public final long time;
    public final long level;

    public AudioWaveAtom(long time, long level) {
        this.time = time;
        this.level = level;
    }
}
