package com.dranoto.mediacollections.data;

/**
 * A run of media close in time, as the media clustering engine's cluster (time span, mean
 * location, radius, file paths), plus the number of media it holds.
 */
public class MediaCluster extends com.dranoto.mediaclustering.MediaCluster {
    private int mediaCount;

    public int getMediaCount() {
        return mediaCount;
    }

    public void setMediaCount(int mediaCount) {
        this.mediaCount = mediaCount;
    }
}
