/*
 * Groups KMeansPoint items into k clusters by the Euclidean distance between their hue histograms.
 * process seeds the clusters by cutting the point list into consecutive runs in list order and
 * takes each cluster's mean histogram as its centroid. It then repeatedly empties the clusters,
 * moves every point to its nearest centroid and recomputes the centroids, until the summed
 * movement of all centroids is exactly 0. Call setPoints and setK before process and read
 * getClusters afterwards. The cluster list lives as long as the instance, so a second process call
 * adds k more clusters to it.
 */
package com.dranoto.mvvideoanalyser.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class KMeans {
    private static final String TAG = "KMeans";

    /**
     * Shape and type of the first point's histogram, captured in process so calculateCentroids can
     * build a matching zero matrix; Core.add sums element-wise, so every histogram must share this
     * shape.
     */
    private int MAT_ROWS = 0;
    private int MAT_COLS = 0;
    private int MAT_TYPE;

    private int k = 0; //Number of clusters
    private List<KMeansPoint> points;
    private List<KMeansCluster> clusters = null;

    public int getK() {
        return k;
    }

    public void setK(int k) {
        this.k = k;
    }

    public List<KMeansPoint> getPoints() {
        return points;
    }

    public void  setPoints(List<KMeansPoint> points) {
        this.points = points;
    }

    public List<KMeansCluster> getClusters() {
        return clusters;
    }

    public KMeans() {
        points = new ArrayList<>();
        clusters = new ArrayList<>();
    }

    public void process() {
        // Both guards return after only a log line, leaving the cluster list as it was.
        if((points == null) || (points.size() == 0)) {
            Log.i(TAG, "process: Points not set");
            return;
        }

        if(k == 0) {
            Log.i(TAG, "process: Value of k not set");
            return;
        }

        MAT_ROWS = points.get(0).getHueHistogram().rows();
        MAT_COLS = points.get(0).getHueHistogram().cols();
        MAT_TYPE = points.get(0).getHueHistogram().type();

        // Integer division: 10 points with k = 3 gives 3 per cluster, so cluster 0 takes points
        // 0-2, cluster 1 takes points 3-5, and the last cluster takes 6-9.
        int frame_per_cluster = (points.size() / k);

        Log.i(TAG, "process: Number of Points: " + points.size());
        Log.i(TAG, "process: k: " + k);
        Log.i(TAG, "process: Initial Clusters: Frames per cluster: " + frame_per_cluster);


        //Create Initial clusters
        int index = 0;

        for(int i=0; i < k; i++) {
            KMeansCluster cluster = new KMeansCluster(i);
            // Points are taken in list order, so the seeds depend on how the list is sorted (for
            // example by frame time), not on any distance.
            while (cluster.getPoints().size() < frame_per_cluster) {

                cluster.addPoint(points.get(index));
                index++;

            }

            // The remainder left by the integer division goes to the last cluster, so every point
            // starts in some cluster.
            if(i == k - 1) //Lets add the remaining points to the end cluster since they are left out
                while (index < points.size()) {
                    cluster.addPoint(points.get(index));
                    index++;
                }

            clusters.add(cluster);
        }


        // Calculate initial centroids
        calculateCentroids();

        int iteration = 0;

        // Loop until the centroids stop moving
        boolean exit = false;
        while(!exit) {

            // Only memberships are emptied; the centroids are kept, so assignCluster measures
            // against the previous round's centroids.
            clearClusters();

            // The snapshot keeps each old histogram reference. This works because
            // calculateCentroids installs a new KMeansPoint with a new Mat instead of writing into
            // the old one.
            List<KMeansPoint> lastCentroids = getCentroids();

            //Assign point to the closer cluster
            assignCluster();

            //Calculate new centroids.
            calculateCentroids();

            iteration++;

            List<KMeansPoint> currentCentroids = getCentroids();

            //Calculates total distance between new and old Centroids
            double distance = 0;
            // Any centroid that moved adds a positive term, so the total is 0 only when every
            // centroid is unchanged.
            for(int i = 0; i < lastCentroids.size(); i++) {
                distance += distance(lastCentroids.get(i),currentCentroids.get(i));
            }
            System.out.println("#################");
            System.out.println("Iteration: " + iteration);
            System.out.println("Centroid distances: " + distance);


            // The comparison is an exact floating-point equality, and there is no iteration cap;
            // the loop runs until no centroid moves at all.
            if(distance == 0) {
                exit = true;
            }
        }
    }

    private void clearClusters() {
        for(KMeansCluster cluster : clusters) {
            cluster.clear();
        }
    }

    private List<KMeansPoint> getCentroids() {
        List<KMeansPoint> centroids = new ArrayList<>(k);
        for(KMeansCluster cluster : clusters) {
            KMeansPoint old_point = cluster.getCentroid();
            // Copies only the wrapper; the histogram Mat is shared with the cluster's centroid,
            // not cloned.
            KMeansPoint aux = new KMeansPoint(old_point.getiFrameTimeUs(), old_point.getHueHistogram());
            centroids.add(aux);
        }
        return centroids;
    }

    private void assignCluster() {
        // max holds Double.MAX_VALUE only as the value that min is reset to for each point.
        double max = Double.MAX_VALUE;
        double min = max;
        int cluster = 0;
        double distance = 0.0;

        for(KMeansPoint point : points) {
            min = max;
            for(int i = 0; i < k; i++) {
                KMeansCluster c = clusters.get(i);
                distance = distance(point, c.getCentroid());
                // Only a strictly smaller distance replaces the current best, so a tie keeps the
                // lower-index cluster.
                if(distance < min){
                    min = distance;
                    cluster = i;
                }
            }
            point.setCluster(cluster);
            // The point's stored cluster index and its cluster membership are updated together.
            clusters.get(cluster).addPoint(point);
        }

    }

    private void calculateCentroids() {

        for(KMeansCluster cluster : clusters) {

            // Matrix with all values set to 0
            Mat sum = new Mat(MAT_ROWS, MAT_COLS, MAT_TYPE, Scalar.all(0.0));

            // Sum the histograms of all points in the cluster
            List<KMeansPoint> list = cluster.getPoints();
            // The sum is divided by this count, so an empty cluster is skipped below.
            int n_points = list.size();

            for(KMeansPoint point : list) {
                Core.add(sum, point.getHueHistogram(), sum);

            }

            //Divide the sum of the points by the number of points to get a centroid
            if (n_points > 0) {
                // The centroid's time is set to 0. Core.divide writes the mean into the new empty
                // Mat: for example, a bin holding 2 and 4 across two points becomes 3.
                KMeansPoint centroid = new KMeansPoint(0, new Mat());
                Mat newCentroid = centroid.getHueHistogram();
                Core.divide(sum, new Scalar(n_points), newCentroid);
                cluster.setCentroid(centroid);

            }
        }
    }

    /**
     * Euclidean distance over column 0 of each row, with rows taken from the point's histogram;
     * for example bins (1, 2) and (4, 6) give sqrt(9 + 16) = 5. Each call writes a log line.
     */
    public static double distance(KMeansPoint point, KMeansPoint centroid) {
        double distance = 0;

        Mat point_histogram = point.getHueHistogram();
        Mat centroid_histogram = centroid.getHueHistogram();

        for(int i = 0; i < point_histogram.rows(); i++) {
            distance += Math.pow(point_histogram.get(i,0)[0] - centroid_histogram.get(i, 0)[0], 2);
        }

        distance = Math.sqrt(distance);
        Log.i(TAG, "distance: " + distance);
        return distance;
    }
}
