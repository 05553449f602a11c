package com.dranoto.dsg.mmap.api.videoeditor;

/* Stand-in for the video engine's Java API (the native mmap_jni_vs engine is not part of this app): data type only. */
public class MotionEffectsDescriptor {
    public Interval effectInterval;
    public EffectParam[] paramList;
}
