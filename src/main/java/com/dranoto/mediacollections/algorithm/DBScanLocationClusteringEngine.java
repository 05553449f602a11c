/*
 * Groups clusters in the DBSCAN manner, by the distance between their average coordinates. Each
 * unvisited cluster that has at least minPoints clusters within eps meters seeds a group; it
 * counts itself, at distance 0. The group then grows by appending the neighbours of each member
 * that also meets minPoints. Clusters that never seed or join a group are left out of the result.
 * Set the list before applyLocationClustering; the result and the visited list are fields reset at
 * each run.
 */
package com.dranoto.mediacollections.algorithm;

import android.util.Log;

import com.dranoto.mediacollections.MediaCollectionsUtilities;
import com.dranoto.mediacollections.data.MediaCluster;

import java.util.ArrayList;
import java.util.List;

public class DBScanLocationClusteringEngine {

    private static final String TAG = DBScanLocationClusteringEngine.class.getSimpleName();

    private double eps = 5000;
    private int minPoints = 2;

    private List<List<MediaCluster>> clusteredList = new ArrayList<>();
    private List<MediaCluster> mediaClusterList = null;
    private List<MediaCluster> visitedList = new ArrayList<>();

    public DBScanLocationClusteringEngine() {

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

    public void setMediaClusterList(List<MediaCluster> mediaClusterList) {
        this.mediaClusterList = mediaClusterList;
    }

    public List<List<MediaCluster>> applyLocationClustering() {

        if (mediaClusterList == null || mediaClusterList.size() == 0) {
            Log.i(TAG, "applyLocationClustering: MediaClusterList not set or size 0");
            return null;
        }


        clusteredList.clear();
        visitedList.clear();
        // getNeighbours still returns already-visited clusters, so a cluster first reached as a
        // non-seeding neighbour can also appear in a later group.
        for (MediaCluster currMediaCluster : mediaClusterList) {
            if (isVisited(currMediaCluster)) continue;

            setVisited(currMediaCluster);
            List<MediaCluster> neighbours = getNeighbours(currMediaCluster);
            if (neighbours.size() >= minPoints) {
                // expandCluster
                for (int i = 0; neighbours.size() > i; i++) {

                    // Indexing against the live size lets the loop visit clusters that merge
                    // appends during the pass; a for-each loop would throw
                    // ConcurrentModificationException.
                    MediaCluster neighbourTemp = neighbours.get(i);
                    if (!isVisited(neighbourTemp)) {
                        setVisited(neighbourTemp);
                        List<MediaCluster> neighbourNeighbours
                                = getNeighbours(neighbourTemp);

                        if (neighbourNeighbours.size() >= minPoints) {
                            // merge arrays a and b and assign to a
                            neighbours = merge(neighbours, neighbourNeighbours);
                        }

                    }
                }

                clusteredList.add(neighbours);
            }

        }

        Log.i(TAG, "applyLocationClustering: clusteredList Size: " + clusteredList.size());

        return clusteredList;
    }

    private double getDistance(MediaCluster p, MediaCluster q) {
        return MediaCollectionsUtilities.getDistanceBetweenLocations(p.getAverageLatitude(), p.getAverageLongitude(), q.getAverageLatitude(), q.getAverageLongitude());
    }


    private List<MediaCluster> getNeighbours(MediaCluster mediaClusterP) {

        List<MediaCluster> mediaNeighbourClusters = new ArrayList<>();

        for (MediaCluster currMediaCluster : mediaClusterList) {
            // The comparison is inclusive, so with eps 0 only clusters at identical coordinates
            // are neighbours.
            if (getDistance(mediaClusterP, currMediaCluster) <= eps) {
                mediaNeighbourClusters.add(currMediaCluster);
            }
        }

        return mediaNeighbourClusters;
    }

    private void setVisited(MediaCluster c) {
        visitedList.add(c);
    }

    /**
     * List.contains scans linearly and compares with MediaCluster.equals.
     */
    private boolean isVisited(MediaCluster c) {
        if (visitedList.contains(c)) return true;
        else return false;
    }

    /**
     * Appends to a in place and returns it, skipping elements already present, so the growing
     * neighbour list holds no duplicates.
     */
    private List<MediaCluster> merge(List<MediaCluster> a, List<MediaCluster> b) {
        for (MediaCluster e : b) {
            if (!a.contains(e)) {
                a.add(e);
            }
        }

        return a;
    }
}
