/*
 * Splits an ordered list of MediaCluster entries into runs of consecutive entries that stay close
 * in place and time, and drops runs shorter than minPoints. An entry joins the current run only if
 * it lies within eps of the run's centroid and starts less than maxTimeGapMs after the last member
 * ends. Otherwise the run is closed and the entry starts a new one. Only neighbours in list order
 * can join, so the result depends on the input order. The returned list is a field that the next
 * run clears.
 */
package com.dranoto.mediaevents;

import android.util.Log;

import com.dranoto.MVClusteringUtils;
import com.dranoto.mediaclustering.MediaCluster;

import java.util.ArrayList;
import java.util.List;

public class LocationClusteringEngine {
    private static final String TAG = LocationClusteringEngine.class.getSimpleName();

    //need to adjust eps to decide it a point is a neighbor or not.
    private double eps = 5000;
    /**
     * A run needs three entries or more to be kept, so one or two nearby entries in a row are
     * dropped.
     */
    private int minPoints = 3;

    //max time gap in milli seconds between two points
    private long maxTimeGapMs = 6 * 60 * 60 * 1000;


    private List<List<MediaCluster>> clusteredList = new ArrayList<>();
    private List<MediaCluster> mediaClusterList = null;


    public LocationClusteringEngine() {

    }

    public double getEps() {
        return eps;
    }

    public void setEps(double eps) {
        this.eps = eps;
    }

    public int getMinPoints() {
        return minPoints;
    }

    public void setMinPoints(int minPoints) {
        this.minPoints = minPoints;
    }

    public long getMaxTimeGapMs() {
        return maxTimeGapMs;
    }

    public void setMaxTimeGapMs(long maxTimeGapMs) {
        this.maxTimeGapMs = maxTimeGapMs;
    }

    public void setMediaClusterList(List<MediaCluster> mediaClusterList) {
        this.mediaClusterList = mediaClusterList;
    }

    public List<List<MediaCluster>> applyLocationClustering() {
        if (mediaClusterList == null || mediaClusterList.size() == 0) {
            Log.i(TAG, "applyLocationClustering: MediaClusterList not set or size 0");
            return null;
        }
        clusteredList.clear();

        List<MediaCluster> tempCluster = new ArrayList<>();

        for (MediaCluster mediaCluster : mediaClusterList) {
            if (tempCluster.size() == 0) {
                tempCluster.add(mediaCluster);
            } else {
                // Example: the last member ends at 10,000,000 ms and the next entry starts at
                // 30,000,000 ms. That gap of 20,000,000 is under the default 21,600,000 (six
                // hours), so the entry joins if it is also within eps. A negative gap from
                // overlapping times also passes.
                if (getDistance(getCentroidOfClusters(tempCluster), mediaCluster) <= getEps() && (mediaCluster.getStartTimestampMs() - tempCluster.get(tempCluster.size() - 1).getEndTimestampMs() <getMaxTimeGapMs())){
                    tempCluster.add(mediaCluster);
                } else {
                    if (tempCluster.size() >= getMinPoints()) {
                        clusteredList.add(tempCluster);
                    }

                    // A new list is made rather than clearing the old one, because the old one may
                    // already be stored in clusteredList.
                    tempCluster = new ArrayList<>();
                    tempCluster.add(mediaCluster);
                }
            }
        }

        // The loop only closes a run when a later entry breaks it, so the final run is checked
        // here.
        if (tempCluster.size() >= getMinPoints()) {
            clusteredList.add(tempCluster);
        }

        Log.i(TAG, "applyLocationClustering: clusteredList Size: " + clusteredList.size());
        for (List<MediaCluster> list: clusteredList) {
            Log.i(TAG, "applyLocationClustering: " + "Start: " + list.get(0).getStartTimestampMs() +", End: "+ list.get(list.size()-1).getEndTimestampMs());
            Log.i(TAG, "applyLocationClustering: " + "Latitude: " + list.get(0).getAverageLatitude() +", Longitude: "+list.get(0).getAverageLongitude());
        }

        return clusteredList;
    }

    private double getDistance(MediaCluster p, MediaCluster q) {
        return MVClusteringUtils.getDistanceBetweenLocations(p.getAverageLatitude(), p.getAverageLongitude(), q.getAverageLatitude(), q.getAverageLongitude());
    }

    /**
     * Averages the members' average latitudes and longitudes as plain numbers and wraps them in a
     * new MediaCluster with only those two fields set, for use in getDistance. It is only called
     * with a non-empty run.
     */
    private MediaCluster getCentroidOfClusters(List<MediaCluster> cluster) {

        double sumLat = 0;
        double sumLong = 0;

        for (MediaCluster mediaCluster : cluster) {
            sumLat = sumLat + mediaCluster.getAverageLatitude();
            sumLong = sumLong + mediaCluster.getAverageLongitude();
        }

        double centroidLat = sumLat / cluster.size();
        double centeroidLong = sumLong / cluster.size();

        MediaCluster centromediaCluster = new MediaCluster();
        centromediaCluster.setAverageLatitude(centroidLat);
        centromediaCluster.setAverageLongitude(centeroidLong);

        return centromediaCluster;
    }
}
