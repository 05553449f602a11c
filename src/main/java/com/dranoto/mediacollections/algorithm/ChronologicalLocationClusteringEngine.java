/*
 * Groups clusters by both place and time in one pass over the list in its given order. A group
 * keeps growing while the next cluster lies within eps meters of the group's current centroid and
 * starts less than maxTimeGapMs after the previous member ends; otherwise the group closes and a
 * new one begins. Closed groups with fewer than minPoints members are dropped. Set the list before
 * applyLocationClustering; the returned list is the engine's own field, cleared and refilled on
 * the next run.
 */
package com.dranoto.mediacollections.algorithm;

import android.util.Log;

import com.dranoto.mediacollections.MediaCollectionsUtilities;
import com.dranoto.mediacollections.data.MediaCluster;

import java.util.ArrayList;
import java.util.List;

public class ChronologicalLocationClusteringEngine {

    private static final String TAG = ChronologicalLocationClusteringEngine.class.getSimpleName();

    /**
     * Meters, matching Location.distanceBetween.
     */
    private double eps = 5000;
    private int minPoints = 3;
    private long maxTimeGapMs = 6 * 60 * 60 * 1000; // 6 hours

    private List<List<MediaCluster>> clusteredList = new ArrayList<>();
    private List<MediaCluster> mediaClusterList = null;

    public ChronologicalLocationClusteringEngine() {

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

        // Returns null, not an empty list, for missing or empty input.
        if (mediaClusterList == null || mediaClusterList.size() == 0) {
            Log.i(TAG, "applyLocationClustering: MediaClusterList not set or size 0");
            return null;
        }


        clusteredList.clear();

        List<MediaCluster> currMediaClusterGroup = new ArrayList<>();

        for (MediaCluster currMediaCluster : mediaClusterList) {

            if (currMediaClusterGroup.size() == 0) {
                currMediaClusterGroup.add(currMediaCluster);
                continue;
            }

            // The centroid is recomputed from all members at every step, so the group follows its
            // members instead of staying anchored to the first one. The gap is measured from the
            // last member's end; a negative gap from out-of-order input always passes.
            if (getDistance(getCentroidOfClusters(currMediaClusterGroup), currMediaCluster) <= getEps()
                    && ((currMediaCluster.getStartTimestampMs() - currMediaClusterGroup.get(currMediaClusterGroup.size() - 1).getEndTimestampMs())
                    < (getMaxTimeGapMs()))) {
                currMediaClusterGroup.add(currMediaCluster);

            } else {

                // inner cluster is over, check size for minPoints
                if (currMediaClusterGroup.size() >= getMinPoints()) {
                    clusteredList.add(currMediaClusterGroup);
                }

                // With minPoints 3, if clusters A, B and C are close and D is 10 km away, [A, B,
                // C] is kept and D opens a new group. That group is dropped at the end if nothing
                // joins it.
                currMediaClusterGroup = new ArrayList<>();
                currMediaClusterGroup.add(currMediaCluster);
            }

        }

        // check for last group
        if (currMediaClusterGroup.size() >= getMinPoints()) {
            clusteredList.add(currMediaClusterGroup);
        }

        Log.i(TAG, "applyLocationClustering: clusteredList Size: " + clusteredList.size());

        for (List<MediaCluster> currClusteredGroup : clusteredList) {
            Log.i(TAG, "applyLocationClustering: Start: " + currClusteredGroup.get(0).getStartTimestampMs()
                    + ", End: " + currClusteredGroup.get(currClusteredGroup.size() - 1).getEndTimestampMs());

            // Logs the first member's coordinates, not the group centroid.
            Log.i(TAG, "applyLocationClustering: Latitude: " + currClusteredGroup.get(0).getAverageLatitude()
                    + ", Longitude: " + currClusteredGroup.get(0).getAverageLongitude());
        }

        return clusteredList;
    }

    private double getDistance(MediaCluster p, MediaCluster q) {
        return MediaCollectionsUtilities.getDistanceBetweenLocations(p.getAverageLatitude(), p.getAverageLongitude(), q.getAverageLatitude(), q.getAverageLongitude());
    }

    /**
     * Returns a bare MediaCluster holding only the mean latitude and longitude, used solely as the
     * origin for the distance check.
     */
    private MediaCluster getCentroidOfClusters(List<MediaCluster> clusterList) {

        double latCenterSum = 0;
        double longCenterSum = 0;

        for (MediaCluster mediaCluster : clusterList) {
            latCenterSum += mediaCluster.getAverageLatitude();
            longCenterSum += mediaCluster.getAverageLongitude();
        }

        double centerLatitude = latCenterSum / clusterList.size();
        double centerLongitude = longCenterSum / clusterList.size();

        MediaCluster center = new MediaCluster();
        center.setAverageLatitude(centerLatitude);
        center.setAverageLongitude(centerLongitude);

        return center;
    }

}
