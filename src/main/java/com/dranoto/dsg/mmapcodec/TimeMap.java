package com.dranoto.dsg.mmapcodec;

import java.util.HashMap;
import java.util.Map;

/* Stand-in for the video engine (the native mmap_jni_vs engine and its Java half are not part of this app). */
/**
 * Remembers, while enabled, the extractor time of each timestamp queued to a decoder, so that an
 * output timestamp can be mapped back. The timestamps are queued unchanged.
 */
public class TimeMap {
    private final Map<Long, Long> times = new HashMap<>();
    private boolean enable;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void clear() {
        times.clear();
    }

    public long pushTime(long extractorTime) {
        if (enable) {
            times.put(extractorTime, extractorTime);
        }
        return extractorTime;
    }

    public long getTime(long codecTime) {
        Long time = times.get(codecTime);
        return time != null ? time : codecTime;
    }
}
