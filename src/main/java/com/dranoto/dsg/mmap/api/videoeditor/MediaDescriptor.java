package com.dranoto.dsg.mmap.api.videoeditor;

/* Stand-in for the video engine's Java API (the native mmap_jni_vs engine is not part of this app): data type only. */
public class MediaDescriptor {
    public String mediaPath;
    public MediaType type;
    public MediaContentType mediaContentType;
    public MediaAspectRatio outputAspectRatio;
    public Interval mediaInterval;
    public Interval edlInterval;
    public int volumeLevel;
    public MotionEffectsDescriptor[] motionEffects;
    public EffectsDescriptor[] captionText;
    public EffectsDescriptor[] magicMoments;
    public EffectsDescriptor[] multiSource;

    public void setVolumeLevel(int volumeLevel) {
        this.volumeLevel = volumeLevel;
    }
}
