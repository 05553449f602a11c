/*
 * Pairs an I-frame time in microseconds with that frame's hue histogram Mat, which KMeans reads
 * for distances and sums into centroids. It also records the index of the cluster it was last
 * assigned to, 0 until KMeans sets it.
 */
package com.dranoto.mvvideoanalyser.utils;

import org.opencv.core.Mat;

public class KMeansPoint {

    private int cluster_number = 0;
    private Mat hueHistogram = null;
    private long iFrameTimeUs = 0;

    public KMeansPoint(long time_in_us, Mat hueHistogram) {

        setiFrameTimeUs(time_in_us);
        setHueHistogram(hueHistogram);

    }

    public long getiFrameTimeUs() {
        return iFrameTimeUs;
    }

    public void setiFrameTimeUs(long iFrameTimeUs) {
        this.iFrameTimeUs = iFrameTimeUs;
    }

    public Mat getHueHistogram() {
        return hueHistogram;
    }

    public void setHueHistogram(Mat hueHistogram) {
        this.hueHistogram = hueHistogram;
    }

    public void setCluster(int n) {
        cluster_number = n;
    }

    public int getCluster() {
        return cluster_number;
    }

}
