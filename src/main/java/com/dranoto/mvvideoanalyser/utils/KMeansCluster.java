/*
 * Mutable holder that KMeans uses for one cluster: an id, the member points and the current
 * centroid, which stays null until one is set. clear empties the member list but keeps the
 * centroid, so the next assignment round can still measure against it.
 */
package com.dranoto.mvvideoanalyser.utils;

import java.util.ArrayList;
import java.util.List;

public class KMeansCluster {
    public int id;
    public List<KMeansPoint> points;
    public KMeansPoint centroid;

    public KMeansCluster(int id) {
        this.id = id;
        this.points = new ArrayList<>();
        this.centroid = null;
    }

    public List<KMeansPoint> getPoints() {
        return points;
    }

    public void addPoint(KMeansPoint point){
        points.add(point);
    }

    public void setPoints(List<KMeansPoint> points){
        this.points = points;
    }

    public KMeansPoint getCentroid(){
        return centroid;
    }

    public void setCentroid(KMeansPoint centroid){
        this.centroid = centroid;
    }

    public int getId(){
        return id;
    }

    public void clear(){
        points.clear();
    }
}
