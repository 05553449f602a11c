/*
 * Static helpers for the clustering code: list statistics, distances in meters through Android's
 * Location.distanceBetween, and a pipeline that guesses a home location. That pipeline turns media
 * items into time clusters with MediaClusteringEngine, derives a distance threshold from the gaps
 * between consecutive clusters, and groups clusters by place with DBScanLocationClusteringEngine
 * using that threshold as eps. It then returns the mean position of the group with the most
 * clusters. A coordinate of exactly 0 is treated as missing, and the median helpers sort the list
 * they are given in place.
 */
package com.dranoto.mediacollections;

import android.location.Location;
import android.util.Log;

import com.dranoto.mediacollections.algorithm.DBScanLocationClusteringEngine;
import com.dranoto.mediacollections.algorithm.MediaClusteringEngine;
import com.dranoto.mediacollections.data.MediaCluster;
import com.dranoto.mediacollections.data.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaCollectionsUtilities {

    private static final String TAG = MediaCollectionsUtilities.class.getSimpleName();

    /**
     * Sums in double and divides by the count; an empty list gives 0/0, which is NaN, and
     * createMediaClusterList checks for that.
     */
    public static double getMeanOfDoubleList(List<Double> inputArray) {

        double mean = 0;
        for (double x : inputArray) {
            mean += x;
        }

        return (mean / inputArray.size());

    }


    /**
     * Accumulates in double, then the cast truncates toward zero, so [1, 2] gives 1; an empty list
     * yields NaN, which the cast turns into 0.
     */
    public static long getMeanOfLongList(List<Long> inputArray) {

        double mean = 0;
        for (double x : inputArray) {
            mean += x;
        }

        return (long) (mean / inputArray.size());

    }


    /**
     * Population variance, dividing by n rather than n-1: [1, 3] has mean 2 and variance (1 + 1) /
     * 2 = 1.
     */
    public static double getVariance(List<Double> inputArray) {

        double mean = getMeanOfDoubleList(inputArray);
        double temp = 0;
        for (double x : inputArray)
            temp += (mean - x) * (mean - x);
        return temp / inputArray.size();

    }


    /**
     * Sorts the caller's list in place before picking the middle; an even count averages the two
     * middle values, so [4, 1, 3, 2] gives (2 + 3) / 2 = 2.5. An empty list throws
     * IndexOutOfBoundsException.
     */
    public static double getMedianOfDoubleList(List<Double> inputArray) {

        double median;
        Collections.sort(inputArray);

        if (inputArray.size() % 2 == 0) {
            median = ((double) inputArray.get(inputArray.size() / 2)
                    + (double) inputArray.get(inputArray.size() / 2 - 1)) / 2;
        } else {
            median = (double) inputArray.get(inputArray.size() / 2);
        }

        return median;

    }

    /**
     * Like the double version, but the even-count average uses long division and truncates: [1, 2]
     * gives 1. The caller's list is sorted in place, and an empty list throws.
     */
    public static long getMedianOfLongList(List<Long> inputArray) {

        long median;
        Collections.sort(inputArray);

        if (inputArray.size() % 2 == 0) {
            median = (inputArray.get(inputArray.size() / 2)
                    + inputArray.get(inputArray.size() / 2 - 1)) / 2;
        } else {
            median = (inputArray.get(inputArray.size() / 2));
        }

        return median;
    }


    public static double getDistanceBetweenLocations(double curr_mediaLatitude, double curr_mediaLongitude, double prev_mediaLatitude, double prev_mediaLongitude) {

        // Location.distanceBetween writes the distance in meters to slot 0 and bearings to slots 1
        // and 2; only the distance is returned.
        float distance[] = new float[3];
        Location.distanceBetween(curr_mediaLatitude, curr_mediaLongitude, prev_mediaLatitude, prev_mediaLongitude, distance);
        return distance[0];

    }

    public static double getDistanceBetweenLocations(Location currentMediaItemLocation, Location previousMediaItemLocation) {

        float distance[] = new float[3];

        Location.distanceBetween(currentMediaItemLocation.getLatitude(), currentMediaItemLocation.getLongitude(),
                previousMediaItemLocation.getLatitude(), previousMediaItemLocation.getLongitude(), distance);

        return distance[0];

    }

    /**
     * Derives a grouping radius from the gaps between consecutive clusters, after dropping any
     * cluster whose average latitude or longitude is exactly 0. Returns 0 for null input or for
     * fewer than two usable clusters.
     */
    public static double getLocationClusteringThresholdDistanceFromClusterList(List<MediaCluster> mediaClusterList) {

        double thresholdDistance = 0;

        if (mediaClusterList != null && mediaClusterList.size() >= 2) {

            List<MediaCluster> validMediaClusterList = new ArrayList<>();

            for (MediaCluster mediaCluster : mediaClusterList) {
                if (Double.compare(mediaCluster.getAverageLatitude(), 0) != 0 && Double.compare(mediaCluster.getAverageLongitude(), 0) != 0) {
                    validMediaClusterList.add(mediaCluster);
                }
            }

            if (validMediaClusterList.size() < 2) {
                return 0;
            }

            List<Double> distanceList = new ArrayList<>();

            // Only neighbours in list order are measured, so for time-sorted clusters these are
            // the distances between successive time clusters.
            for (int i = 1; i < validMediaClusterList.size(); i++) {
                distanceList.add(getDistanceBetweenLocations(validMediaClusterList.get(i).getAverageLatitude(),
                        validMediaClusterList.get(i).getAverageLongitude(),
                        validMediaClusterList.get(i - 1).getAverageLatitude(),
                        validMediaClusterList.get(i - 1).getAverageLongitude()));
            }

            // Sorted descending, index size/4 takes the value a quarter of the way down from the
            // largest: distances 100, 200, 300, 400 become 400, 300, 200, 100, and index 1 gives
            // 300.
            Collections.sort(distanceList);
            Collections.reverse(distanceList);
            thresholdDistance = distanceList.get((distanceList.size() / 4));

        }

        return thresholdDistance;
    }

    /**
     * Two items pass this check, but clusterMediaItems returns null below three items, and the
     * cluster-list overload turns null into 0. clusterMediaItems also sorts the given list in
     * place.
     */
    public static double getLocationClusteringThresholdDistanceFromMediaItemList(List<MediaItem> mediaItemList) {

        double thresholdDistance = 0;

        if (mediaItemList != null && mediaItemList.size() >= 2) {
            return getLocationClusteringThresholdDistanceFromClusterList(
                    new MediaClusteringEngine().clusterMediaItems(mediaItemList));
        }

        return thresholdDistance;
    }

    public static Location calculateAssumedHomeLocationFromMediaItemList(List<MediaItem> mediaItemList) {

        if (mediaItemList == null || mediaItemList.size() < 3) {
            Log.i(TAG, "calculateAssumedHomeLocationFromMediaItemList: invalid mediaItemList");
            return null;
        }

        MediaClusteringEngine mediaClusteringEngine = new MediaClusteringEngine();

        List<MediaCluster> mediaClusterList = mediaClusteringEngine.clusterMediaItems(mediaItemList);

        DBScanLocationClusteringEngine dbScanLocationClusteringEngine = new DBScanLocationClusteringEngine();

        List<MediaCluster> validMediaClusterList = new ArrayList<>();

        for (MediaCluster mediaCluster : mediaClusterList) {
            // Keeps a cluster when either coordinate is non-zero, so only clusters averaged to
            // exactly (0, 0) are dropped here. createMediaClusterList produces (0, 0) when no item
            // has a location. The threshold helper then applies its own both-non-zero filter to
            // this list.
            if (Double.compare(mediaCluster.getAverageLatitude(), 0) != 0 || Double.compare(mediaCluster.getAverageLongitude(), 0) != 0) {
                validMediaClusterList.add(mediaCluster);
            }
        }

        double thresholdDistance = getLocationClusteringThresholdDistanceFromClusterList(validMediaClusterList);

        Log.i(TAG, "calculateAssumedHomeLocationFromMediaItemList: thresholdDistance : " + thresholdDistance);

        // With minPoints 1 every cluster is its own neighbour and lands in some group, so nothing
        // is discarded as noise. A threshold of 0 groups only clusters at identical coordinates.
        dbScanLocationClusteringEngine.setMinPoints(1);
        dbScanLocationClusteringEngine.setEps(thresholdDistance);
        dbScanLocationClusteringEngine.setMediaClusterList(validMediaClusterList);

        List<List<MediaCluster>> locationClusteredMediaList = dbScanLocationClusteringEngine.applyLocationClustering();

        return assumeHomeLocationFromClusteredMediaList(locationClusteredMediaList);
    }

    /**
     * Returns the mean position of the group with the most clusters. The strict comparison sends
     * ties to the earlier group, and groups whose mean is exactly (0, 0) are skipped.
     */
    public static Location assumeHomeLocationFromClusteredMediaList(List<List<MediaCluster>> locationClusterList) {

        if (locationClusterList == null) {
            return null;
        }

        int currHighestCount = 0;
        Location assumedLocation = null;

        for (List<MediaCluster> mediaClusterList : locationClusterList) {
            if (mediaClusterList.size() > currHighestCount) {
                Location candidateLocation = getApproximateLocationOfMediaClusterList(mediaClusterList);
                if (candidateLocation == null) {
                    continue;
                }
                assumedLocation = candidateLocation;
                currHighestCount = mediaClusterList.size();
            }
        }

        if (assumedLocation == null) {
            Log.i(TAG, "assumeHomeLocationFromClusteredMediaList: Valid location not found");
            return null;
        } else {
            Log.i(TAG, "assumeHomeLocationFromClusteredMediaList: lat : " + assumedLocation.getLatitude() + ", long : " + assumedLocation.getLongitude());
            Log.i(TAG, "assumeHomeLocationFromClusteredMediaList: currHighestCount : " + currHighestCount);
        }

        return assumedLocation;
    }

    /**
     * Unweighted mean of the clusters' average coordinates, returning null when it is exactly (0,
     * 0). An empty list would give NaN coordinates, but the caller above only passes non-empty
     * groups.
     */
    public static Location getApproximateLocationOfMediaClusterList(List<MediaCluster> mediaClusterList) {
        double latSum = 0;
        double longSum = 0;

        for (MediaCluster mediaCluster : mediaClusterList) {
            latSum += mediaCluster.getAverageLatitude();
            longSum += mediaCluster.getAverageLongitude();
        }

        Location approximateLocationOfMediaClusterList = new Location("");

        approximateLocationOfMediaClusterList.setLatitude(latSum / mediaClusterList.size());
        approximateLocationOfMediaClusterList.setLongitude(longSum / mediaClusterList.size());

        if (Double.compare(approximateLocationOfMediaClusterList.getLatitude(), 0) == 0 && Double.compare(approximateLocationOfMediaClusterList.getLongitude(), 0) == 0) {
            return null;
        }

        return approximateLocationOfMediaClusterList;
    }

}
