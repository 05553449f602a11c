/*
 * Mutable holder for one cluster of media. It stores a time span, a density, average coordinates,
 * a radius, lists of file paths and of durations, and photo, video and effective counts. Every
 * field is set through a setter; only setDensity returns this, so it alone can be chained.
 * toString prints every field.
 */
package com.dranoto.mediaclustering;

import java.util.List;

/**
 * For data definition. Please do NOT have any algorithm inside.
 */

public class MediaCluster {
    /**
     * Nothing ties start to end; the setters accept any pair of values.
     */
    private long startTimestampMs;
    private long endTimestampMs;

    /**
     * Default 0.0 until setDensity is called.
     */
    private double density;

    private double averageLatitude;
    private double averageLongitude;

    private double radius;
    /**
     * The list reference is stored and returned as is, so the caller and this object share it. It
     * is null until set.
     */
    private List<String> mediaFilePathsList;
    /**
     * Nothing checks that this list's size matches mediaFilePathsList.
     */
    private List<Long> mediaDurationsList;
    /**
     * The counts default to 0, and nothing keeps them in step with the list sizes.
     */
    private int photoCount;
    private int videoCount;
    private int effectiveMediaCount;

    public long getStartTimestampMs() {
        return startTimestampMs;
    }

    public void setStartTimestampMs(long startTimestampMs) {
        this.startTimestampMs = startTimestampMs;
    }

    public long getEndTimestampMs() {
        return endTimestampMs;
    }

    public void setEndTimestampMs(long endTimestampMs) {
        this.endTimestampMs = endTimestampMs;
    }

    public double getDensity() {
        return density;
    }

    /**
     * Returns this for chaining; for example, new MediaCluster().setDensity(0.5).getDensity()
     * gives 0.5.
     */
    public MediaCluster setDensity(double density) {
        this.density = density;
        return this;
    }

    public double getAverageLatitude() {
        return averageLatitude;
    }

    public void setAverageLatitude(double averageLatitude) {
        this.averageLatitude = averageLatitude;
    }

    public double getAverageLongitude() {
        return averageLongitude;
    }

    public void setAverageLongitude(double averageLongitude) {
        this.averageLongitude = averageLongitude;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public List<String> getMediaFilePathsList() {
        return mediaFilePathsList;
    }

    public void setMediaFilePathsList(List<String> mediaFilePathsList) {
        this.mediaFilePathsList = mediaFilePathsList;
    }

    public List<Long> getMediaDurationsList() {
        return mediaDurationsList;
    }

    public void setMediaDurationsList(List<Long> mediaDurationsList) {
        this.mediaDurationsList = mediaDurationsList;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    public int getEffectiveMediaCount() {
        return effectiveMediaCount;
    }

    public void setEffectiveMediaCount(int effectiveMediaCount) {
        this.effectiveMediaCount = effectiveMediaCount;
    }

    @Override
    public String toString() {
        // Lists print through their own toString, and an unset list prints as "null".
        return "MediaCluster{" +
                "startTimestampMs=" + startTimestampMs +
                ", endTimestampMs=" + endTimestampMs +
                ", density=" + density +
                ", averageLatitude=" + averageLatitude +
                ", averageLongitude=" + averageLongitude +
                ", radius=" + radius +
                ", mediaFilePathsList=" + mediaFilePathsList +
                ", mediaDurationsList=" + mediaDurationsList +
                ", photoCount=" + photoCount +
                ", videoCount=" + videoCount +
                ", effectiveMediaCount=" + effectiveMediaCount +
                '}';
    }
}
