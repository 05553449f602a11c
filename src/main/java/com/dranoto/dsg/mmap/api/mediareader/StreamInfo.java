package com.dranoto.dsg.mmap.api.mediareader;

/** Size and length of a video file, as MediaReader reads them. */
public class StreamInfo {
    public int videoFrameWidth;
    public int videoFrameHeight;
    public long videoDuration;
}
