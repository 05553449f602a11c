package com.dranoto.ee.cm;

/**
 * A media row of the media descriptor database as the cluster builder clusters it: path, time
 * taken and duration (ms), and place.
 */
public class MVMediaItem {
    private String filePath;
    private double timestamp;
    private double duration;
    private double latitude;
    private double longitude;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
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
