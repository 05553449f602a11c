/*
 * Holds one image's data: path, timestamp, segmented histograms, face rectangles and a chain
 * index. Every field is set and read through accessors, and the face-rect setter also writes the
 * list to the debug log.
 */
package com.dranoto.v3.ma.task;

import android.graphics.RectF;
import android.util.Log;

import java.util.List;

import org.opencv.core.Mat;

public class DebugObject {
    private static final String TAG = DebugObject.class.getName();

    private String filePath;
    private long timestamp;
    /**
     * Stored as given; nothing in this class releases these Mat objects.
     */
    private List<Mat> segmentedHSHistogramList;
    /**
     * Starts at 0 until set.
     */
    private int closerIndex = 0;

    private List<RectF> normalizedFaceRects;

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

    public List<Mat> getSegmentedHSHistogramList() {
        return segmentedHSHistogramList;
    }

    public void setSegmentedHSHistogramList(List<Mat> segmentedHSHistogramList) {
        this.segmentedHSHistogramList = segmentedHSHistogramList;
    }

    public List<RectF> getNormalizedFaceRects() {
        return normalizedFaceRects;
    }

    public void setNormalizedFaceRects(List<RectF> normalizedFaceRects) {
        this.normalizedFaceRects = normalizedFaceRects;

        Log.d(TAG, "setNormalizedFaceRects: " + normalizedFaceRects);
    }

    public int getCloserIndex() {
        return closerIndex;
    }

    public void setCloserIndex(int closerIndex) {
        this.closerIndex = closerIndex;
    }
}
