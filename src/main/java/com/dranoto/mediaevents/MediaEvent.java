/*
 * Mutable record of one media event: its type, its start and end time in milliseconds, the
 * MediaCluster entries it covers, and the state of a vs creation job for it. That state is held as
 * created and failed flags, a creation date, style, rating, retry count, progress text, job file
 * path and output file path. The class only stores fields, except that setting the output path
 * writes a debug log line. Two setters return the event for chaining, while the rest return
 * nothing.
 */
package com.dranoto.mediaevents;

import android.util.Log;

import com.dranoto.mediaclustering.MediaCluster;

import java.util.List;

public class MediaEvent {

    private String eventType;
    private long eventStartTimeMs;
    private long eventEndTimeMs;
    private List<MediaCluster> mediaClusterList;
    private boolean vsCreated;
    private long vsCreationDate;
    private String vsStyle;
    private int vsRating;
    private int vsCreationRetryCount;
    private String vsCreationProgress;
    private String vsCreationJobFilePath;
    private boolean vsCreationFailed;
    private String vsOutputFilePath;

    /**
     * The canonical name gives the fully qualified class name as the log tag, unlike the simple
     * names used by the other classes.
     */
    private static final String TAG = MediaEvent.class.getCanonicalName();

    public MediaEvent() {

    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public long getEventStartTimeMs() {
        return eventStartTimeMs;
    }

    public void setEventStartTimeMs(long eventStartTimeMs) {
        this.eventStartTimeMs = eventStartTimeMs;
    }

    public long getEventEndTimeMs() {
        return eventEndTimeMs;
    }

    public void setEventEndTimeMs(long eventEndTimeMs) {
        this.eventEndTimeMs = eventEndTimeMs;
    }

    public List<MediaCluster> getMediaClusterList() {
        return mediaClusterList;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setMediaClusterList(List<MediaCluster> mediaClusterList) {
        this.mediaClusterList = mediaClusterList;
    }

    public boolean isVsCreated() {
        return vsCreated;
    }

    public void setVsCreated(boolean vsCreated) {
        this.vsCreated = vsCreated;
    }

    public long getVsCreationDate() {
        return vsCreationDate;
    }

    public void setVsCreationDate(long vsCreationDate) {
        this.vsCreationDate = vsCreationDate;
    }

    public String getVsStyle() {
        return vsStyle;
    }

    public void setVsStyle(String vsStyle) {
        this.vsStyle = vsStyle;
    }

    public int getVsRating() {
        return vsRating;
    }

    public void setVsRating(int vsRating) {
        this.vsRating = vsRating;
    }

    public int getVsCreationRetryCount() {
        return vsCreationRetryCount;
    }

    /**
     * Returns this so calls can be chained, as in
     * event.setVsCreationRetryCount(n).setVsCreationProgress(p). The void setters can only end
     * such a chain.
     */
    public MediaEvent setVsCreationRetryCount(int vsCreationRetryCount) {
        this.vsCreationRetryCount = vsCreationRetryCount;
        return this;
    }

    public String getVsCreationProgress() {
        return vsCreationProgress;
    }

    public MediaEvent setVsCreationProgress(String vsCreationProgress) {
        this.vsCreationProgress = vsCreationProgress;
        return this;
    }

    public String getVsCreationJobFilePath() {
        return vsCreationJobFilePath;
    }

    public void setVsCreationJobFilePath(String vsCreationJobFilePath) {
        this.vsCreationJobFilePath = vsCreationJobFilePath;
    }

    public boolean isVsCreationFailed() {
        return vsCreationFailed;
    }

    public void setVsCreationFailed(boolean vsCreationFailed) {
        this.vsCreationFailed = vsCreationFailed;
    }

    public String getVsOutputFilePath() {
        return vsOutputFilePath;
    }

    public void setVsOutputFilePath(String vsOutputFilePath) {
        // The path is logged before it is stored, even when it is null.
        Log.d(TAG,"setVsOutputFilePath: " + vsOutputFilePath);
        this.vsOutputFilePath = vsOutputFilePath;
    }
}
