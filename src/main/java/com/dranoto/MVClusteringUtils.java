/*
 * Static numeric and geographic helpers for media clustering, with no state kept between calls.
 * They compute the mean, population variance and median of lists, and measure straight-line
 * distances with Android's Location.distanceBetween. Three routines read the average latitude and
 * longitude of MediaCluster objects. The threshold routine measures gaps between neighbouring
 * clusters and returns one taken near the top of the sorted gaps. The home-location routine takes
 * the longest cluster list and averages its centres through
 * getApproximateLocationOfMediaClusterList.
 */
package com.dranoto;

import android.location.Location;
import android.util.Log;

import com.dranoto.mediaclustering.MediaCluster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MVClusteringUtils {

    private static final String TAG = "MVClusteringUtils";

    /**
     * Returns the arithmetic mean; an empty list divides 0.0 by zero and yields NaN.
     */
    public static double getMeanOfDoubleList(List<Double> inputArray) {
        double sum = 0.0;

        for (double a :
                inputArray) {
            sum += a;
        }
        return sum / inputArray.size();
    }

    /**
     * Sums the longs as doubles and truncates the quotient toward zero, so [1, 2] gives 1; an
     * empty list gives NaN, which the cast turns into 0.
     */
    public static long getMeanOfLongList(List<Long> inputArray) {
        double sum = 0.0;

        for (double a :
                inputArray) {
            sum += a;
        }
        return (long)(sum / inputArray.size());
    }

    /**
     * Population variance: squared differences from the mean are divided by the count, not count
     * minus one, so [1, 3] gives (1 + 1) / 2 = 1.
     */
    public static double getVariance(List<Double> inputArray) {
        double mean = getMeanOfDoubleList(inputArray);
        double temp = 0.0;
        for (double newVal :
                inputArray) {
            double squareRoot = newVal - mean;
            temp += (squareRoot*squareRoot);
        }
        return temp / inputArray.size();
    }

    /**
     * Sorts the caller's list in place before picking the middle; an even count averages the two
     * middle values, so [7, 1, 5, 3] becomes [1, 3, 5, 7] and gives (5 + 3) / 2 = 4.
     */
    public static double getMedianOfDoubleList(List<Double> inputArray) {
        Collections.sort(inputArray);
        double median = 0.0;
        if (inputArray.size() % 2 == 0) {
            median = (inputArray.get(inputArray.size()/2) + inputArray.get(inputArray.size()/2 - 1)) / 2;
        } else {
            median = inputArray.get(inputArray.size()/2);
        }
        return median;
    }

    public static long getMedianOfLongList(List<Long> inputArray) {
        Collections.sort(inputArray);
        long median = 0;
        if (inputArray.size() % 2 == 0) {
            // Long division truncates, so middle values 3 and 4 give 3.
            median = (inputArray.get(inputArray.size()/2) + inputArray.get(inputArray.size()/2 - 1)) / 2;
        } else {
            median = inputArray.get(inputArray.size()/2);
        }

        return median;
    }



    public static double getDistanceBetweenLocations(double lat1,
                                                     double lng1, double lat2, double lng2) {

        // distanceBetween writes the distance in metres into slot 0 and, for a longer array, the
        // initial and final bearings into slots 1 and 2; only the distance is returned.
        float[] results = new float[3];

        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];

    }

    public static double getDistanceBetweenLocations(Location location1, Location location2) {


        float[] results = new float[3];

        Location.distanceBetween(location1.getLatitude(), location1.getLongitude(),
                location2.getLatitude(), location2.getLongitude(), results);
        return results[0];

    }

    public static double getLocationClusteringThresholdDistanceFromClusterList(List<MediaCluster> mediaClusterList_) {
        if (mediaClusterList_ == null || mediaClusterList_.size() < 2)
            return 0.0;


        List<MediaCluster> filteredList = new ArrayList<>();
        for (MediaCluster cluster :
                mediaClusterList_) {
            // A cluster whose average latitude or average longitude is exactly zero counts as
            // having no position and is left out.
            if (Double.compare(cluster.getAverageLatitude(), 0.0) == 0
                    || Double.compare(cluster.getAverageLongitude(), 0.0) == 0)
                continue;
            filteredList.add(cluster);
        }

        if (filteredList.size() < 2)
            return 0.0;

        List<Double> distanceList = new ArrayList<>();
        // Distances are taken only between neighbours in the given list order, so n usable
        // clusters yield n - 1 distances.
        for (int i = 1; i < filteredList.size(); i++) {
            MediaCluster mediaCluster1 = filteredList.get(i);
            MediaCluster mediaCluster2 = filteredList.get(i -1);
            distanceList.add(getDistanceBetweenLocations(
                    mediaCluster1.getAverageLatitude(), mediaCluster1.getAverageLongitude(),
                    mediaCluster2.getAverageLatitude(), mediaCluster2.getAverageLongitude()));
        }
        Collections.sort(distanceList);
        Collections.reverse(distanceList);

        // After the descending sort, index size / 4 picks a distance near the upper quartile:
        // [900, 500, 300, 100] gives 500, and one to three distances give the largest.
        return distanceList.get(distanceList.size() / 4);

    }


    public static Location assumeHomeLocationFromClusteredMediaList(List<List<MediaCluster>> clusteredMediaList_) {
        if (clusteredMediaList_ == null)
            return null;
        int currHighestCount = 0;
        Location result = null;
        for (List<MediaCluster> mediaClusterList_ : clusteredMediaList_) {
            // With <=, a later list must be strictly longer to win, so among equal lengths the
            // earliest usable list is kept; empty lists are always skipped since the count starts
            // at zero.
            if (mediaClusterList_.size() <= currHighestCount)
                continue;
            Location currLocation = getApproximateLocationOfMediaClusterList(mediaClusterList_);
            // A list averaging to exactly (0, 0) is passed over without raising currHighestCount,
            // so a later list no longer than it can still be chosen.
            if (currLocation == null)
                continue;
            result = currLocation;
            currHighestCount = mediaClusterList_.size();
        }
        if (result == null) {
            Log.i(TAG, "assumeHomeLocationFromClusteredMediaList: Valid location not found");
            return null;
        }
        Log.i(TAG, "assumeHomeLocationFromClusteredMediaList: lat : " + result.getLatitude() + ", long : " + result.getLongitude());
        Log.i(TAG, "assumeHomeLocationFromClusteredMediaList: currHighestCount : " + currHighestCount);
        return result;
    }

    /**
     * Each cluster's average position counts with equal weight; an empty list divides by zero and
     * gives NaN coordinates rather than null.
     */
    public static Location getApproximateLocationOfMediaClusterList (List<MediaCluster> mediaClusterList_) {
        double sumLat = 0.0;
        double sumLong = 0.0;
        for (MediaCluster mediaCluster :
                mediaClusterList_) {
            sumLat += mediaCluster.getAverageLatitude();
            sumLong += mediaCluster.getAverageLongitude();
        }
        // The null test below needs both coordinates to be zero, unlike the threshold filter,
        // which drops a cluster when either one is.
        Location location = new Location("");
        location.setLatitude(sumLat / mediaClusterList_.size());
        location.setLongitude(sumLong / mediaClusterList_.size());

        // check if its 0, 0
        if (Double.compare(location.getLatitude(), 0.0) == 0
                && Double.compare(location.getLongitude(), 0.0) == 0)
            location = null;
        return location;
    }
}
