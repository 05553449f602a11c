package com.dranoto.dsg.mmap.api.videoeditor;

/* Stand-in for the video engine's Java API (the native mmap_jni_vs engine is not part of this app): data type only. */
public class EffectParam {
    public int paramId;
    public int numSeg;
    public AnimSeg[] seg;

    public EffectParam() {
    }

    public EffectParam(int paramId, int numSeg, AnimSeg[] seg) {
        this.paramId = paramId;
        this.numSeg = numSeg;
        this.seg = seg;
    }
}
