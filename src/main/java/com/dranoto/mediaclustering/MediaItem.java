package com.dranoto.mediaclustering;

/**
 * One photo or video for clustering: its path, when it was taken (ms), how long it plays (ms, 0
 * for a photo) and where it was taken.
 */
public class MediaItem {
    private String filePath;
    private long timestamp;
    private long duration;
    private double latitude;
    private double longitude;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
