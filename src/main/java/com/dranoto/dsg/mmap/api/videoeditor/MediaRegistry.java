/*
 * Process-wide singleton that stores the media descriptors and preview parameters handed to it.
 * From them it computes how long a frame lasts at a given time in a media item, stretched by any
 * speed motion effect. The register methods and getIntervalAt share the instance monitor.
 */
package com.dranoto.dsg.mmap.api.videoeditor;

import android.util.Log;

public class MediaRegistry {
    private final static String TAG = MediaRegistry.class.getName();
    private static final long US = 1000000;
    private final static MediaRegistry INSTANCE = new MediaRegistry();

    private MediaDescriptor[] mediaDescriptors;
    private PreviewParam previewParam;

    private MediaRegistry() {}

    public static MediaRegistry getInstance() {
        return INSTANCE;
    }

    public void register(MediaDescriptor[] mediaDescriptors) {
        synchronized (this) {
            this.mediaDescriptors = mediaDescriptors;
        }
    }

    /**
     * Returns microseconds per frame for a time in microseconds; a positive preview frame rate
     * overrides the argument, and the first effect whose interval contains time wins. At 25 fps:
     * 1000000/25 = 40000 normally, 200*1000000/100/25 = 80000 with speed 200. mediaDescriptors
     * must be registered and index valid; a rate of 0 throws ArithmeticException.
     */
    public long getIntervalAt(int index, long time, int frameRate) {

        synchronized (this) {
            if (null != previewParam && previewParam.frameRate > 0)
                frameRate = previewParam.frameRate;
            MotionEffectsDescriptor[] motionEffects = mediaDescriptors[index].motionEffects;
            if (null != motionEffects) {
                for (MotionEffectsDescriptor motionEffectsDescriptor : motionEffects) {
                    Interval effectInterval = motionEffectsDescriptor.effectInterval;
                    if (time >= effectInterval.startTimeMSec * 1000L && time <= effectInterval.endTimeMSec * 1000L) {
                        int speedValue = getSpeedValue(motionEffectsDescriptor);
                        Log.i(TAG, String.format("::getIntervalAt: speedValue=%d", speedValue));
                        return speedValue * US / 100 / frameRate;
                    }
                }
            }
        }
        return US / frameRate;
    }

    /**
     * Takes the first segment value of the speed parameter; the default 100 leaves the interval
     * unchanged.
     */
    private int getSpeedValue(MotionEffectsDescriptor motionEffectsDescriptor) {
        if(null != motionEffectsDescriptor.paramList) {
            for (EffectParam param : motionEffectsDescriptor.paramList)
                if (param.paramId == ParamIds.MVVEMotionEffects_Uniform.EUniform_Speed.ordinal()) {
                    return param.seg[0].value;
                }
        }
        return 100;
    }

    public void register(PreviewParam previewParam) {
        synchronized (this) {
            this.previewParam = previewParam;
        }
    }
}
