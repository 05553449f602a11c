/*
 * Groups image media into clusters of similar-looking pictures with a DBSCAN-style pass over
 * segmented hue-saturation histograms. scan() builds one DBScanPoint for each image that loads,
 * then seeds clusters from unvisited points and expands each one by pulling in neighbours whose
 * similarity score reaches eps. It then turns every cluster into a media list sorted by date. The
 * point list, visited list and analyser are instance state shared with the private helpers, which
 * only work while scan() runs, because the analyser is closed and nulled in its finally block.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.graphics.Bitmap;

import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mvimageanalyser.MVImageAnalyser;
import com.dranoto.v2.ixritra.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.Mat;

public class AccurateSimilarityScanner {
    private static final String TAG = AccurateSimilarityScanner.class.getSimpleName();

    /**
     * A minimum similarity score, not a distance: a pair are neighbours when the score is >= eps,
     * so raising it makes clusters stricter.
     */
    private float eps = 70;
    /**
     * Compared with the full neighbour list, which includes the point itself whenever its score
     * against itself reaches eps.
     */
    private int minPoints = 2;
    private int xSegments = 3;
    private int ySegments = 3;

    private Context context = null;
    private MVImageAnalyser imageAnalyser = null;

    private List<List<MediaDescriptorDatabase.Media>> similarityGroupedMediaList = null;
    private List<List<DBScanPoint>> similarityGroupedDBScanPointList = null;
    private List<MediaDescriptorDatabase.Media> mediaList = null;
    private List<DBScanPoint> dbScanPointList = null;
    /**
     * Cleared at the start of each scan. Membership uses contains, and DBScanPoint does not
     * override equals, so this is an identity check.
     */
    private List<DBScanPoint> visitedList = new ArrayList<>();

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

    public int getxSegments() {
        return xSegments;
    }

    public void setxSegments(int xSegments) {
        this.xSegments = xSegments;
    }

    public int getySegments() {
        return ySegments;
    }

    public void setySegments(int ySegments) {
        this.ySegments = ySegments;
    }

    public List<List<MediaDescriptorDatabase.Media>> getSimilarityGroupedMediaList() {
        return similarityGroupedMediaList;
    }

    public AccurateSimilarityScanner(Context context, List<MediaDescriptorDatabase.Media> mediaList) {
        this.context = context;
        this.mediaList = mediaList;
    }

    public void scan() {
        Log.i(TAG, "scan: Start");

        final long startTime = System.currentTimeMillis();

        try {
            if(mediaList == null || mediaList.size() == 0) {
                Log.i(TAG, "scan: mediaList not set or size 0");
                return;
            }

            // Without this, a second scan() would treat every point from earlier runs as already
            // handled.
            this.visitedList.clear();
            this.imageAnalyser = new MVImageAnalyser(this.context);
            this.dbScanPointList = new ArrayList<>();

            for(MediaDescriptorDatabase.Media media : mediaList) {
                Log.i(TAG, "scan: media: " + media.getFilePath());

                if(media.getMediaType() != MediaDescriptorDatabase.MediaType.IMAGE) {
                    continue;
                }

                Bitmap bitmap = MediaUtils.getImage(context, media.getFilePath());
                // Images that fail to decode get no point, so they never appear in any cluster.
                if(bitmap == null) {
                    Log.i(TAG, "scan: could not load image: " + media.getFilePath());
                    continue;
                }
                DBScanPoint dbScanPoint = new DBScanPoint(media, imageAnalyser.getSegmentedHSHistogramListForBitmap(bitmap, xSegments, ySegments));
                this.dbScanPointList.add(dbScanPoint);
            }

            // For each point:
            // 	IF point is already "visited": GOTO NEXT POINT
            // 	SET point to "visited"
            // 	Get all neighbours within the radius
            // 	IF number of neighbours >= minPoints THEN: Neighbours becomes a Cluster
            // 		FOR each neighbour not yet "visited":
            // 			SET neighbour to "visited"
            // 			Get all its neighbours within the radius
            // 			IF number of neighbours >= minPoints THEN: they are merged into the Cluster
            // 		continue to next point
            //
            //  Output:
            //		Cluster 1
            // 			Point 1
            // 			Point 2
            //			Point 3
            // 		Cluster 2
            //			Point 2
            //			Point 3
            //			Point 4

            this.similarityGroupedDBScanPointList = new ArrayList<>();
            // A point visited while expanding an earlier cluster never seeds a cluster of its own.
            for(DBScanPoint point : this.dbScanPointList) {
                if(isVisited(point)) {
                    continue;
                }
                setVisited(point);

                // getNeighbours does not filter out visited points, so one point can end up in
                // several clusters, as in the output sketch above.
                List<DBScanPoint> neighbourList = this.getNeighbours(point);
                // A point below minPoints stays visited but forms no cluster, though it can still
                // be added later as someone else's neighbour.
                if(neighbourList.size() >= this.minPoints) {
                    int index = 0;
                    // The loop goes by index and re-reads size() because merge appends to
                    // neighbourList. Points added this way are expanded too, and a for-each would
                    // throw ConcurrentModificationException. Example with minPoints 2, where A~B
                    // and B~C but not A~C: A gives [A,B], expanding B merges C to give [A,B,C],
                    // and expanding C adds nothing.
                    while(index < neighbourList.size()) {
                        DBScanPoint dbScanPoint = neighbourList.get(index);
                        if(!isVisited(dbScanPoint)) {
                            setVisited(dbScanPoint);
                            List<DBScanPoint> neighbourNeighbourList = this.getNeighbours(dbScanPoint);
                            if(neighbourNeighbourList.size() >= this.minPoints) {
                                neighbourList = this.merge(neighbourList, neighbourNeighbourList);
                            }
                        }
                        index++;
                    }
                    Log.i(TAG, "applyDbscan: Neighbours Size: " + neighbourList.size());

                    this.similarityGroupedDBScanPointList.add(neighbourList);
                }
            }

            this.similarityGroupedMediaList = new ArrayList<>();
            for(int i = 0; i < this.similarityGroupedDBScanPointList.size(); i++) {
                Log.i(TAG, "scan: Cluster Index: " + i);

                List<DBScanPoint> dbScanPoints = this.similarityGroupedDBScanPointList.get(i);
                List<MediaDescriptorDatabase.Media> newMediaList = new ArrayList<>();

                for(DBScanPoint dbScanPoint : dbScanPoints) {
                    Log.i(TAG, "scan: filePath: " + dbScanPoint.getMedia().getFilePath());
                    newMediaList.add(dbScanPoint.getMedia());
                }

                // Orders each cluster oldest first by getDateTime.
                Collections.sort(newMediaList, new AccurateSimilarityScanner.MediaTimestampComparator());

                this.similarityGroupedMediaList.add(newMediaList);
            }

            Log.i(TAG, "scan: System.currentTimeMillis(): " + System.currentTimeMillis() + ", startTime: " + startTime + ", this.mediaList.size(): " + this.mediaList.size());

            // These static fields are overwritten on every scan. The count includes non-image
            // media that were skipped.
            JobLogger.similarityScanTime = System.currentTimeMillis() - startTime;
            JobLogger.numOfSimilarityScan = this.mediaList.size();
            // Example: 3000 ms over 10 media logs 3.000 seconds with an average of 0.300.
            if (JobLogger.numOfSimilarityScan > 0 && JobLogger.similarityScanTime > 0) {
                JobLogger.logText(
                        String.format("Score pictures on similarity: %.3f seconds (avg: %.3f)\n",
                                (JobLogger.similarityScanTime * 1.0f) / 1000L,
                                (JobLogger.similarityScanTime * 1.0f) / (( JobLogger.numOfSimilarityScan * 1.0f) * 1000L)));
            }

            Log.i(TAG, "scan: Complete");
        } catch(Throwable t) {
            t.printStackTrace();
        } finally {
            if(this.imageAnalyser != null) {
                this.imageAnalyser.close();
                this.imageAnalyser = null;
            }
        }
    }

    private double getCorrelation(AccurateSimilarityScanner.DBScanPoint point_p, AccurateSimilarityScanner.DBScanPoint point_q) {
        Log.i(TAG, "getCorrelation: Comparing: " + point_p.getMedia().getFilePath() + " with " + point_q.getMedia().getFilePath());
        // Both histogram lists were built with the same xSegments and ySegments, so they can be
        // compared segment by segment.
        return this.imageAnalyser.getSegmentedSimilarityScore(point_p.getHistogramList(), point_q.getHistogramList());
    }

    private List<DBScanPoint> getNeighbours(AccurateSimilarityScanner.DBScanPoint point_p) {
        List<DBScanPoint> neighboursList = new ArrayList<>();

        // Each call compares the point with every point, itself included, so a scan can run up to
        // n² analyser comparisons.
        for (DBScanPoint point_q : this.dbScanPointList) {
            double correlation = this.getCorrelation(point_p,point_q);
            if (correlation >= eps) {
                neighboursList.add(point_q);
            }
        }

        return neighboursList;
    }

    private void setVisited(AccurateSimilarityScanner.DBScanPoint point) {
        this.visitedList.add(point);
    }

    private boolean isVisited(AccurateSimilarityScanner.DBScanPoint point) {
        if(this.visitedList.contains(point)) {
            return true;
        }
        return false;
    }

    private List<DBScanPoint> merge(List<AccurateSimilarityScanner.DBScanPoint> listOne, List<AccurateSimilarityScanner.DBScanPoint> listTwo) {
        for (AccurateSimilarityScanner.DBScanPoint point : listTwo) {
            // Keeps listOne's order and appends only points it lacks. It mutates listOne in place
            // and also returns it.
            if(!listOne.contains(point)) {
                listOne.add(point);
            }
        }
        return listOne;
    }

    class MediaTimestampComparator implements Comparator<MediaDescriptorDatabase.Media> {
        @Override
        public int compare(MediaDescriptorDatabase.Media m1, MediaDescriptorDatabase.Media m2) {
            // Sorts ascending. longValue() is needed for equality because == on two Long objects
            // compares references. Both dates must be non-null, since they are unboxed.
            return m1.getDateTime() < m2.getDateTime() ? -1 : (m1.getDateTime().longValue() == m2.getDateTime().longValue() ? 0 : 1);
        }
    }

    /**
     * Pairs a media item with its per-segment histograms. Equality is object identity.
     */
    private class DBScanPoint {
        private MediaDescriptorDatabase.Media media;
        private List<Mat> histogramList;

        public DBScanPoint(MediaDescriptorDatabase.Media media, List<Mat> histogramList) {
            this.media = media;
            this.histogramList = histogramList;
        }

        public MediaDescriptorDatabase.Media getMedia() {
            return this.media;
        }

        public List<Mat> getHistogramList() {
            return this.histogramList;
        }
    }
}
