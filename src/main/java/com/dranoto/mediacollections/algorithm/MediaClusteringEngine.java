/*
 * Splits media items into time-based clusters and summarizes each as a MediaCluster. Items are
 * sorted by timestamp in the caller's list and cut wherever two consecutive items are more than
 * four hours apart. Each piece is then split again and again at its largest gap above an outlier
 * threshold computed from that piece's own gaps. Each final piece becomes a MediaCluster holding
 * its start and end timestamps, the mean coordinates of its located items, the farthest located
 * item's distance from that mean as radius, its file paths and its item count.
 */
package com.dranoto.mediacollections.algorithm;

import android.util.Log;

import com.dranoto.mediacollections.MediaCollectionsUtilities;
import com.dranoto.mediacollections.data.MediaCluster;
import com.dranoto.mediacollections.data.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaClusteringEngine {

    private static final String TAG = MediaClusteringEngine.class.getSimpleName();

    /**
     * 14,400,000 ms; a gap must exceed it, not merely equal it, to cut.
     */
    private static final long INITIAL_CLUSTERING_METRIC = (4 * 60 * 60 * 1000); // 4 hours
    /**
     * 300,000 ms, the floor for each piece's outlier threshold, so gaps of five minutes or less
     * never cause a split.
     */
    private double minOutlierMetric = (100 * 3000);   // 5 mins

    public MediaClusteringEngine() {

    }

    public double getMinOutlierMetric() {
        return minOutlierMetric;
    }

    public void setMinOutlierMetric(double minOutlierMetric) {
        this.minOutlierMetric = minOutlierMetric;
    }

    public List<MediaCluster> clusterMediaItems(List<MediaItem> inputMediaItemArray) {

        // Fewer than three items yields null rather than an empty list; a null list throws
        // NullPointerException here.
        if (inputMediaItemArray.size() < 3) {
            return null;
        }

        Log.i(TAG, "clusterMediaItems: inputMediaItemArray Size : " + inputMediaItemArray.size());

        List<List<MediaItem>> clusteredMediaIemList = clusterMediaByTime(inputMediaItemArray);
        Log.i(TAG, "clusterMediaItems: numberOfClusters Found : " + clusteredMediaIemList.size());

        List<MediaCluster> mediaClusterList = createMediaClusterList(clusteredMediaIemList);

        return mediaClusterList;
    }

    private List<List<MediaItem>> clusterMediaByTime(List<MediaItem> mediaItemArray) {

        Collections.sort(mediaItemArray, new TimestampComparator());

        List<List<MediaItem>> initialClusters = performInitialClusteringWithConstantMetric(mediaItemArray, INITIAL_CLUSTERING_METRIC);

        // A split puts the first half in slot i and inserts the second half right after it, then
        // steps i back so the first half is examined again; the second half is reached on a later
        // pass. Single-item pieces are skipped. Two-item pieces never split because their
        // threshold is at least their one gap, so the loop ends.
        for (int i = 0; i < initialClusters.size(); i++) {
            List<MediaItem> currMediaItemCluster = initialClusters.get(i);

            if (currMediaItemCluster.size() == 1) {
                continue;
            }

            double currOutlierMetric = getOutlierMetric(currMediaItemCluster);

            List<List<MediaItem>> clusteredMediaList = clusterWithOutlierMetric(currMediaItemCluster, currOutlierMetric);

            if (clusteredMediaList.size() == 1) {
                continue;
            }

            int index = i;
            for (List<MediaItem> child : clusteredMediaList) {
                if (index == i) {
                    initialClusters.set(index, child);
                } else {
                    initialClusters.add(index, child);
                }
                ++index;
            }

            // check the first part again, it may be split further
            i--;
        }

        return initialClusters;
    }

    /**
     * Cuts the sorted list at each gap strictly larger than the metric. Gap i lies between items i
     * and i+1, which is why each step adds item i+1.
     */
    private List<List<MediaItem>> performInitialClusteringWithConstantMetric(List<MediaItem> mediaItemArray, double timeDifferenceMetric) {

        Collections.sort(mediaItemArray, new TimestampComparator());

        List<Long> timeDifferenceArrayForCluster;
        List<MediaItem> tempResult;
        List<List<MediaItem>> clusterArray = new ArrayList<List<MediaItem>>();

        timeDifferenceArrayForCluster = getTimeDifferenceArrayForCluster(mediaItemArray);

        tempResult = new ArrayList<MediaItem>();
        tempResult.add(mediaItemArray.get(0));

        for (int i = 0; i < timeDifferenceArrayForCluster.size(); i++) {
            if (timeDifferenceArrayForCluster.get(i) > timeDifferenceMetric) {

                // Copied because tempResult is cleared and reused for the next group; storing it
                // directly would empty the saved group.
                List<MediaItem> last = new ArrayList<>(tempResult);
                clusterArray.add(last);

                tempResult.clear();
                tempResult.add(mediaItemArray.get(i + 1));

            } else {
                tempResult.add(mediaItemArray.get(i + 1));
            }

            // The final group is added after the last gap, uncopied, since tempResult is not
            // touched again.
            if (i == timeDifferenceArrayForCluster.size() - 1) {
                if (tempResult.size() > 0) {
                    clusterArray.add(tempResult);
                }
            }

        }

        // Only a single-item list has no gaps and reaches this point; the input list itself is
        // returned as the one group.
        if (clusterArray.size() == 0) {
            clusterArray.add(mediaItemArray);
        }

        return clusterArray;
    }

    /**
     * Computes Q3 + 2.5 × IQR over the piece's gaps, never below minOutlierMetric, and gaps equal
     * to the median go into both halves. Example in seconds: gaps 60, 120, 180, 240, 3600 give
     * median 180, Q1 120 and Q3 240. That makes IQR 120 and the threshold 240 + 300 = 540, so the
     * 3600 gap is an outlier.
     */
    private double getOutlierMetric(List<MediaItem> inputCluster) {

        // timeDifferenceArrayForCluster will take the difference between the timestamps of two immediate media items and store it to an array which we pass into this variable.
        List<Long> timeDifferenceArrayForCluster = getTimeDifferenceArrayForCluster(inputCluster);

        // This sorts timeDifferenceArrayForCluster in place; the split below goes by value, so
        // order does not matter.
        long medianOfTimeDifferenceArraysOfCluster = MediaCollectionsUtilities.getMedianOfLongList(timeDifferenceArrayForCluster);

        List<Long> lowerArray = new ArrayList<Long>();
        List<Long> upperArray = new ArrayList<Long>();


        for (int i = 0; i < timeDifferenceArrayForCluster.size(); i++) {
            if (timeDifferenceArrayForCluster.get(i) < medianOfTimeDifferenceArraysOfCluster) {
                lowerArray.add(timeDifferenceArrayForCluster.get(i));
            } else if (timeDifferenceArrayForCluster.get(i) > medianOfTimeDifferenceArraysOfCluster) {
                upperArray.add(timeDifferenceArrayForCluster.get(i));
            } else if (timeDifferenceArrayForCluster.get(i) == medianOfTimeDifferenceArraysOfCluster) {
                lowerArray.add(timeDifferenceArrayForCluster.get(i));
                upperArray.add(timeDifferenceArrayForCluster.get(i));
            }
        }

        //calculating Q1 and Q3, the lower and upper quartiles respectively
        double Q1 = MediaCollectionsUtilities.getMedianOfLongList(lowerArray);
        double Q3 = MediaCollectionsUtilities.getMedianOfLongList(upperArray);

        // interquartile range is defined as Q3 minus Q1
        double IQR = Q3 - Q1;

        double expectedThreshold = Q3 + 2.5 * IQR;
        if (expectedThreshold < minOutlierMetric) {
            expectedThreshold = minOutlierMetric;
        }

        return expectedThreshold;

    }

    /**
     * Splits at most once, at the gap with the largest excess over the threshold. Ties keep the
     * earliest gap, and so does indexOf, which finds the first equal value. With no gap above the
     * threshold, the input comes back as the only element.
     */
    private List<List<MediaItem>> clusterWithOutlierMetric (List<MediaItem> mediaInputArray, double outlierMetric) {

        List<List<MediaItem>> clusterList = new ArrayList<>();

        List<Long> timeDifferenceArrayForCluster = getTimeDifferenceArrayForCluster(mediaInputArray);

        int index = -1;
        double maxLimit = 0;

        for (long x : timeDifferenceArrayForCluster) {
            if (x > outlierMetric && (x - outlierMetric) > maxLimit) {
                index = timeDifferenceArrayForCluster.indexOf(x);
                maxLimit = x - outlierMetric;
            }
        }

        if (index == -1) {
            clusterList.add(mediaInputArray);
            return clusterList;
        }

        // Gap k sits between items k and k+1, so item k ends the first half; the subList views are
        // copied into independent lists.
        List<MediaItem> child1 = new ArrayList<MediaItem>(mediaInputArray.subList(0, index + 1));
        List<MediaItem> child2 = new ArrayList<MediaItem>(mediaInputArray.subList(index + 1, mediaInputArray.size()));

        clusterList.add(child1);
        clusterList.add(child2);

        return clusterList;
    }

    /**
     * n items give n-1 gaps, non-negative because callers pass lists sorted by timestamp.
     */
    private List<Long> getTimeDifferenceArrayForCluster(List<MediaItem> inputCluster) {
        List<Long> timeDifferenceArrayForCluster = new ArrayList<>();
        for (int i = 1; i < inputCluster.size(); i++) {
            timeDifferenceArrayForCluster.add(inputCluster.get(i).getTimestamp() - inputCluster.get(i - 1).getTimestamp());
        }
        return timeDifferenceArrayForCluster;
    }

    private List<MediaCluster> createMediaClusterList(List<List<MediaItem>> clusteredMediaItemList) {

        List<MediaCluster> mediaClusterList = new ArrayList<>();

        for (int i = 0; i < clusteredMediaItemList.size(); i++) {
            List<MediaItem> currMediaItemList = clusteredMediaItemList.get(i);
            long startTimestampMs = currMediaItemList.get(0).getTimestamp();
            long endTimestampMs = currMediaItemList.get(currMediaItemList.size() - 1).getTimestamp();

            List<Double> mediaLatitudeList = new ArrayList<>();
            List<Double> mediaLongitudeList = new ArrayList<>();
            List<String> mediaFilePathList = new ArrayList<>();
            int mediaCount = 0;
            for (MediaItem mediaItem : currMediaItemList) {

                // Coordinates count only when both are non-zero; items without them still add
                // their path and count.
                if (Double.compare(mediaItem.getLatitude(), 0) != 0 && Double.compare(mediaItem.getLongitude(), 0) != 0) {
                    mediaLatitudeList.add(mediaItem.getLatitude());
                    mediaLongitudeList.add(mediaItem.getLongitude());
                }

                mediaFilePathList.add(mediaItem.getFilePath());
                ++mediaCount;
            }

            double averageLatitude = MediaCollectionsUtilities.getMeanOfDoubleList(mediaLatitudeList);
            // With no located item the mean is 0/0 = NaN, reset here so the cluster sits at (0,
            // 0), which MediaCollectionsUtilities treats as missing.
            if (Double.isNaN(averageLatitude)) {
                averageLatitude = 0;
            }

            double averageLongitude = MediaCollectionsUtilities.getMeanOfDoubleList(mediaLongitudeList);
            if (Double.isNaN(averageLongitude)) {
                averageLongitude = 0;
            }


            // start for loop to check farthest point from centroid
            double radius = -1;

            // Radius stays -1 when no item has a location; otherwise it becomes the largest
            // distance in meters from a located item to the mean. The skip test is the exact
            // complement of the filter used for the mean.
            for (MediaItem mediaItem : currMediaItemList) {

                // check for valid non-null location in media item
                if (Double.compare(mediaItem.getLatitude(), 0) == 0 || Double.compare(mediaItem.getLongitude(), 0) == 0) {
                    continue;
                }

                if (radius < 0) {
                    radius = Math.abs(MediaCollectionsUtilities.getDistanceBetweenLocations(mediaItem.getLatitude(), mediaItem.getLongitude(), averageLatitude, averageLongitude));
                } else {
                    if (Math.abs(MediaCollectionsUtilities.getDistanceBetweenLocations(mediaItem.getLatitude(), mediaItem.getLongitude(), averageLatitude, averageLongitude)) > radius) {
                        radius = Math.abs(MediaCollectionsUtilities.getDistanceBetweenLocations(mediaItem.getLatitude(), mediaItem.getLongitude(), averageLatitude, averageLongitude));
                    }
                }
            }

            MediaCluster mediaCluster = new MediaCluster();
            mediaCluster.setStartTimestampMs(startTimestampMs);
            mediaCluster.setEndTimestampMs(endTimestampMs);
            mediaCluster.setAverageLatitude(averageLatitude);
            mediaCluster.setAverageLongitude(averageLongitude);
            mediaCluster.setRadius(radius);
            mediaCluster.setMediaFilePathsList(mediaFilePathList);
            mediaCluster.setMediaCount(mediaCount);

            mediaClusterList.add(mediaCluster);
        }

        return mediaClusterList;
    }

    private class TimestampComparator implements Comparator<MediaItem> {

        @Override
        public int compare(MediaItem x, MediaItem y) {
            // Orders by ascending timestamp, with the same result as Long.compare.
            return (x.getTimestamp() < y.getTimestamp()) ? -1 : ((x.getTimestamp() == y.getTimestamp()) ? 0 : 1);
        }
    }

}
