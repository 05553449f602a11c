/*
 * Groups media by geographic position. scan visits each unvisited media and collects every media
 * within eps of it. When that list reaches minPoints, scan keeps expanding it with the
 * neighbourhoods of its members and stores the finished list as one group. Media that never reach
 * minPoints and are not pulled into another group's list appear in no group. Results are read
 * through getLocationGroupedMediaList, whose list object is reused and cleared by each scan.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.util.Log;

import com.dranoto.MVClusteringUtils;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Scan for location
 */

public class LocationScanner {
    private static final String TAG = LocationScanner.class.getSimpleName();

    private Context context = null;
    /**
     * Distance limit, in whatever unit MVClusteringUtils returns, within which two media count as
     * neighbours. The comparison in getNeighbours includes the boundary.
     */
    private float eps = 1000;
    /**
     * A neighbour list needs at least this many entries, as returned by getNeighbours, to start or
     * grow a group.
     */
    private int minPoints = 2;

    private List<List<MediaDescriptorDatabase.Media>> locationGroupedMediaList = new ArrayList<>();
    private List<MediaDescriptorDatabase.Media> mediaList = null;

    /**
     * Shared by the outer scan loop and the expansion loop, so a media expanded inside one group
     * never starts a group of its own later.
     */
    private List<MediaDescriptorDatabase.Media> visitedList = new ArrayList<>();

    public LocationScanner(Context context, List<MediaDescriptorDatabase.Media> mediaList) {
        this.context = context;

        this.mediaList = mediaList;
    }

    public float getEps() {
        return eps;
    }

    public void setEps(float eps) {
        this.eps = eps;
    }

    public int getMinPoints() {
        return minPoints;
    }

    public void setMinPoints(int minPoints) {
        this.minPoints = minPoints;
    }

    public List<List<MediaDescriptorDatabase.Media>> getLocationGroupedMediaList() {
        return locationGroupedMediaList;
    }

    /**
     * Groups the media by location using DBSCAN clustering.
     */
    public void scan() {
        Log.i(TAG, "scan: Start");

        try {
            if (this.mediaList == null || this.mediaList.size() == 0) {
                Log.i(TAG, "applyDbscan: MediaClusterList not set or size 0");
                return;
            }

            locationGroupedMediaList.clear();
            visitedList.clear();

            for (MediaDescriptorDatabase.Media media : this.mediaList) {
                if (!isVisited(media)) { // Not visited for this media
                    setVisited(media);
                    List<MediaDescriptorDatabase.Media> neighbourMediaList = getNeighbours(media);

                    if (neighbourMediaList.size() >= minPoints) {
                        // The size is re-read on every pass, so entries appended by merge during
                        // this loop are themselves visited and expanded. This lets a group spread
                        // along chains of close media.
                        for (int i = 0; neighbourMediaList.size() > i; i++) {
                            MediaDescriptorDatabase.Media neighbourMedia = neighbourMediaList.get(i);
                            if (!isVisited(neighbourMedia)) {
                                setVisited(neighbourMedia);
                                // Neighbours are drawn from the whole list regardless of visited
                                // state, so a media already placed in an earlier group can also be
                                // added to this one.
                                List<MediaDescriptorDatabase.Media> neighbourMediaNeighbours = getNeighbours(neighbourMedia);

                                if (neighbourMediaNeighbours.size() >= minPoints) {
                                    // Grow the cluster with the neighbour's neighbours
                                    neighbourMediaList = merge(neighbourMediaList, neighbourMediaNeighbours);
                                }
                            }
                        }

                        Log.i(TAG, "applyDbscan: Neighbours Size: " + neighbourMediaList.size());

                        // The stored list is the same object that merge grew in place.
                        locationGroupedMediaList.add(neighbourMediaList);
                    }
                }
            }

            Log.i(TAG, "scan: Complete");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private double getDistance(MediaDescriptorDatabase.Media sourceMedia, MediaDescriptorDatabase.Media destinationMedia) {
        return MVClusteringUtils.getDistanceBetweenLocations(sourceMedia.getLatitude().floatValue(), sourceMedia.getLongitude().floatValue(), destinationMedia.getLatitude().floatValue(), destinationMedia.getLongitude().floatValue());
    }

    /**
     * Compares the source against every media in the list, so building all neighbourhoods costs
     * quadratic work per scan.
     */
    private List<MediaDescriptorDatabase.Media> getNeighbours(MediaDescriptorDatabase.Media sourceMedia) {
        List<MediaDescriptorDatabase.Media> neighbourMediaList = new ArrayList<>();
        for (MediaDescriptorDatabase.Media m : this.mediaList) {
            double distance = getDistance(sourceMedia, m);
            if (distance <= eps) {
                neighbourMediaList.add(m);
            }
        }

        return neighbourMediaList;
    }

    /**
     * Membership is checked with List.contains, so it relies on Media equality and costs a linear
     * search on each check.
     */
    private void setVisited(MediaDescriptorDatabase.Media media) {
        this.visitedList.add(media);
    }

    private boolean isVisited(MediaDescriptorDatabase.Media media) {
        return this.visitedList.contains(media);
    }

    /**
     * Appends to and returns the first list itself rather than a copy, skipping entries it already
     * holds, so each media appears at most once in a group.
     */
    private List<MediaDescriptorDatabase.Media> merge(List<MediaDescriptorDatabase.Media> mediaList0, List<MediaDescriptorDatabase.Media> mediaList1) {
        for (MediaDescriptorDatabase.Media m : mediaList1) {
            if (!mediaList0.contains(m)) {
                mediaList0.add(m);
            }
        }

        return mediaList0;
    }

}
