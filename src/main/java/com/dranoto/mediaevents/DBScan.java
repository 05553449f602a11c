/*
 * Groups MediaCluster entries by the distance between their average coordinates, in DBSCAN
 * fashion. An entry with at least minPoints entries within eps seeds a group. The group then grows
 * by adding the neighbours of each member that also has enough neighbours. Callers set the input
 * with setMediaClusterList and then call applyLocationClustering. The result and visited lists are
 * fields cleared at the start of each run, so a returned result is emptied by the next run.
 */
package com.dranoto.mediaevents;

import android.util.Log;

import com.dranoto.MVClusteringUtils;
import com.dranoto.mediaclustering.MediaCluster;

import java.util.ArrayList;
import java.util.List;

public class DBScan {
    private static final String TAG = DBScan.class.getSimpleName();

    //need to adjust eps to decide it a point is a neighbor or not.
    private double eps = 5000;
    private int minPoints = 2;

    private List<List<MediaCluster>> clusteredList = new ArrayList<>();
    private List<MediaCluster> mediaClusterList = null;
    private List<MediaCluster> visitedList = new ArrayList<>();

    public DBScan() {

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
        // Returns null, not an empty list, when there is no input.
        if (mediaClusterList == null || mediaClusterList.size() == 0) {
            Log.i(TAG, "applyLocationClustering: MediaClusterList not set or size 0");
            return null;
        }
        clusteredList.clear();
        visitedList.clear();

        for (MediaCluster p : mediaClusterList) {
            if (!isVisited(p)) {
                setVisited(p);
                List<MediaCluster> neighbours = getNeighbours(p);

                if (neighbours.size() >= minPoints) {
                    int x = 0;
                    // The size is read again on each pass because merge appends to neighbours
                    // while it is being walked. An index loop is used because appending inside a
                    // for-each would throw ConcurrentModificationException.
                    while (neighbours.size() > x) {
                        MediaCluster neighbourMediaCluster = neighbours.get(x);
                        if (!isVisited(neighbourMediaCluster)) {
                            setVisited(neighbourMediaCluster);
                            List<MediaCluster> neighbourNeighbours = getNeighbours(neighbourMediaCluster);
                            if (neighbourNeighbours.size() >= minPoints) {
                                neighbours = merge(neighbours, neighbourNeighbours);
                            }
                        }
                        x = x + 1;
                    }

                    clusteredList.add(neighbours);
                }
            }
        }

        Log.i(TAG, "applyLocationClustering: clusteredList Size: " + clusteredList.size());
        return clusteredList;
    }

    private double getDistance(MediaCluster p, MediaCluster q) {
        return MVClusteringUtils.getDistanceBetweenLocations(p.getAverageLatitude(), p.getAverageLongitude(), q.getAverageLatitude(), q.getAverageLongitude());
    }

    private List<MediaCluster> getNeighbours(MediaCluster a) {
        List<MediaCluster> neighbours = new ArrayList<>();
        // The scan includes a itself, so a counts among its own neighbours whenever its distance
        // to itself is within eps.
        for (MediaCluster b : mediaClusterList) {
            if (getDistance(a, b) <= eps) {
                neighbours.add(b);
            }
        }
        return neighbours;
    }

    private void setVisited(MediaCluster mediaCluster) {
        visitedList.add(mediaCluster);

    }

    private boolean isVisited(MediaCluster mediaCluster) {
        if(visitedList.contains(mediaCluster))
            return true;
        else
            return false;
    }

    /**
     * Appends each entry of two that one lacks to one in place and returns that same list.
     * Equality is decided by equals.
     */
    private List<MediaCluster> merge(List<MediaCluster> one, List<MediaCluster> two) {
        for (MediaCluster b : two) {
            if (!one.contains(b)) {
                one.add(b);
            }
        }
        return one;
    }

}
