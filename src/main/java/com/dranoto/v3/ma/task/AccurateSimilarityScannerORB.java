/*
 * Groups image media into clusters of near-duplicates and sorts each cluster by capture time. scan
 * first filters the input and attaches one ORB descriptor matrix to each remaining image. It takes
 * that matrix from the media object, from the MediaStore cache, or by computing it fresh. It then
 * runs a DBSCAN-style expansion in which two points are neighbours when getCorrelation reaches
 * eps. getCorrelation turns capture-time gaps, a cached pairwise score, or ORB and label-feature
 * similarities into a score, and writes newly computed scores back to MediaStore. The visited
 * list, point list and analyser are instance state filled by scan, so the private helpers only
 * work during a scan call.
 */
package com.dranoto.v3.ma.task;

import android.content.Context;
import android.graphics.Bitmap;

import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;
import com.dranoto.mddb.MediaDescriptorDatabase.MediaType;
import com.dranoto.mvimageanalyser.MVImageAnalyser;
import com.dranoto.v2.ixritra.Log;
import com.dranoto.v3.ma.store.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.Mat;

public class AccurateSimilarityScannerORB {
    private static final String TAG = "AccurateSimilarityScannerORB";

    /**
     * Progress is split into two phases: descriptor loading fills 0 to 0.1 and clustering fills
     * 0.1 to 1.0.
     */
    private static final float PROGRESS_GET_ORB_DESCRIPTORS_MAT = 0.1f;
    private static final float PROGRESS_COMPARE_ASSETS = 0.9f;

    /**
     * Minimum correlation for two points to count as neighbours. Computed correlations are only 0
     * or 100, so with the default 70 a freshly scored pair is a neighbour exactly when it scored
     * 100.
     */
    private float   eps = 70.0f;
    /**
     * Minimum neighbour count, including the point itself, for a point to start or extend a
     * cluster. With 2, a point needs at least one other similar image.
     */
    private int     minPoints = 2;

    private int xSegments = 3;
    private int ySegments = 3;

    private Context                     context = null;
    private MVImageAnalyser             imageAnalyser = null;
    private List<List<Media>>           similarityGroupedMediaList = null;
    private List<List<DBScanPoint>>     similarityGroupedDBScanPointList = null;
    private List<Media>                 mediaList = null;
    private List<DBScanPoint>           dbScanPointList = null;
    /**
     * Points already taken by a cluster during expansion. getNeighbours skips them, so a point is
     * never pulled into a later cluster.
     */
    private List<DBScanPoint>           visitedList = new ArrayList<>();

    /**
     * Images whose quality is below this value are left out. Media with no quality value are kept.
     */
    private float     qualityLimit = 40;

    public AccurateSimilarityScannerORB(Context context, List<Media> similarityCheckMediaList) {
        this.context = context;
        this.mediaList = similarityCheckMediaList;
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

    /**
     * Returns null until a scan gets past descriptor loading. An early return for empty input
     * leaves any previous scan's result in place.
     */
    public List<List<Media>> getSimilarityGroupedMediaList() {
        return similarityGroupedMediaList;
    }

    public void scan(OnProgressUpdateCallback progressUpdateCallback) {
        Log.i(TAG, "scan: Start");

        long    startTime = System.currentTimeMillis();

        try {
            if (mediaList == null || mediaList.size() == 0) {
                Log.i(TAG, "scan: mediaList not set or size 0");
                return;
            }

            // Clearing here lets the same instance be scanned again. Stale entries would hide
            // points from getNeighbours.
            visitedList.clear();

            try {
                if (mediaList != null) {
                    android.util.Log.i(TAG, "scan: this.mediaList.size(): " + mediaList.size());
                }
            }
            catch (Throwable ex) {
                ex.printStackTrace();
            }

            float   progressCounter = 0;

            // Created for each scan and closed at the end or in the catch block. getCorrelation
            // uses it, so it must exist before clustering starts.
            imageAnalyser = new MVImageAnalyser(context);

            dbScanPointList = new ArrayList<>();

            for (Media currentMedia: mediaList) {
                Log.i(TAG, "scan: media: " + currentMedia.getFilePath());

                try {
                    // Media with a null type still proceed; only a known non-image type is
                    // skipped.
                    if (currentMedia != null && currentMedia.getMediaType() != null && currentMedia.getMediaType() != MediaType.IMAGE) {
                        continue;
                    }
                }
                catch (Throwable       ex) {
                    ex.printStackTrace();
                }

                try {
                    if (currentMedia != null && currentMedia.getQuality() != null && currentMedia.getQuality() < qualityLimit) {
                        android.util.Log.i(TAG, "scan: ANALYSISTEST SKIP similarity by quaility: " + currentMedia.getFilePath());
                        continue;
                    }
                }
                catch (Throwable       ex) {
                    ex.printStackTrace();
                }

                try {
                    // Media flagged with memo-pic state 1 are excluded from grouping.
                    if (currentMedia != null && currentMedia.getMemoPicState() != null && currentMedia.getMemoPicState() == 1) {
                        android.util.Log.i(TAG, "scan: ANALYSISTEST SKIP similarity by memopic: " + currentMedia.getFilePath());
                        continue;
                    }
                }
                catch (Throwable       ex) {
                    ex.printStackTrace();
                }

                List<Mat>   matList = new ArrayList<>();
                // Descriptors are looked up in order: the in-memory value on the media, then the
                // MediaStore cache, then computation from the decoded bitmap. The found or
                // computed value is stored on the media, so later lookups for the same object stop
                // at the first step.
                Mat         matDescriptors = currentMedia.getOrbDescriptorMat();

                if (matDescriptors == null) {
                    matDescriptors = MediaStore.getOrbDescription(context, currentMedia.getFilePath());

                    if (matDescriptors == null) {
                        long    timeBegin = System.currentTimeMillis();

                        Bitmap  bmp = MediaUtils.getImage(context, currentMedia.getFilePath());

                        try {
                            android.util.Log.i(TAG, "scan: SPEEDTEST similarity bitmap timeTaken: " + (System.currentTimeMillis() - timeBegin));
                        }
                        catch (Throwable       ex) {
                            ex.printStackTrace();
                        }

                        matDescriptors = imageAnalyser.getORBDescriptorsMat(bmp);

                        if (matDescriptors == null) {
                            // An empty Mat keeps the image in the point list. It is set on the
                            // media but is not written to MediaStore.
                            matDescriptors = new Mat();

                            android.util.Log.e(TAG, "scan: Failed to compute ORB descriptors for: " + currentMedia.getFilePath());
                        }
                        else {
                            MediaStore.putOrbDescription(context, currentMedia.getFilePath(), matDescriptors);

                            try {
                                android.util.Log.i(TAG, "scan: SPEEDTEST similarity getORBDescriptorsMat timeTaken: " + (System.currentTimeMillis() - timeBegin));
                            }
                            catch (Throwable       ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    currentMedia.setOrbDescriptorMat(matDescriptors);
                }

                matList.add(matDescriptors);

                // Each point gets its own one-element list, and getCorrelation reads element 0 as
                // that image's descriptors.
                dbScanPointList.add(new DBScanPoint(currentMedia, matList));

                if (progressUpdateCallback != null) {
                    try {
                        progressCounter ++;

                        // Only images that got a point advance the counter, but the divisor is the
                        // full input size. For example, 8 points out of 10 media end this phase at
                        // 0.08.
                        float   progress = (progressCounter / (1.0f * mediaList.size())) * PROGRESS_GET_ORB_DESCRIPTORS_MAT;

                        android.util.Log.i(TAG, "scan: PROGRESS_GET_ORB_DESCRIPTORS_MAT: progress: " + progress);

                        progressUpdateCallback.onProgressUpdate(progress);
                    }
                    catch (Throwable       ex) {
                        ex.printStackTrace();
                    }
                }
            }

            similarityGroupedDBScanPointList = new ArrayList<>();

            progressCounter = 0;

            // Outer DBSCAN loop. An unvisited point seeds a cluster only if its neighbour list
            // reaches minPoints, and that list includes the point itself because a path compared
            // with itself scores 100. Otherwise the point stays unvisited and may still join a
            // later cluster.
            for (DBScanPoint dbScanPoint: dbScanPointList) {

                if (!isVisited(dbScanPoint)) {
                    List<DBScanPoint>   neighbours = getNeighbours(dbScanPoint);

                    if (neighbours.size() >= minPoints) {
                        // Grow the cluster with the neighbours of every unvisited core point
                        for (int i = 0; i < neighbours.size(); i++) {
                            DBScanPoint currentPoint = neighbours.get(i);

                            if (isVisited(currentPoint)) {
                                continue;
                            }

                            // Marking before the query keeps currentPoint out of its own neighbour
                            // list and out of every later one.
                            setVisited(currentPoint);

                            List<DBScanPoint> currentNeighbours = getNeighbours(currentPoint);

                            if (currentNeighbours.size() >= minPoints) {
                                // merge appends to the same list being iterated, so the index loop
                                // also reaches the newly added points. An enhanced for loop over a
                                // list that grows would fail here.
                                neighbours = merge(neighbours, currentNeighbours);
                            }
                        }

                        Log.i(TAG, "scan: applyDbscan: Neighbours Size: " + neighbours.size());

                        similarityGroupedDBScanPointList.add(neighbours);
                    }
                }

                if (progressUpdateCallback != null) {
                    try {
                        progressCounter ++;

                        // Example: after 5 of 10 points, 5/10 × 0.9 + 0.1 gives 0.55.
                        float   progress = (progressCounter / (1.0f * dbScanPointList.size())) * PROGRESS_COMPARE_ASSETS + PROGRESS_GET_ORB_DESCRIPTORS_MAT;

                        android.util.Log.i(TAG, "scan: PROGRESS_COMPARE_ASSETS: progress: " + progress);

                        progressUpdateCallback.onProgressUpdate(progress);
                    }
                    catch (Throwable       ex) {
                        ex.printStackTrace();
                    }
                }
            }

            similarityGroupedMediaList = new ArrayList<>();

            for (int mainIndex = 0; mainIndex < similarityGroupedDBScanPointList.size(); mainIndex++) {
                Log.i(TAG, "scan: Cluster Index: " + mainIndex);

                List<DBScanPoint>   currentDBScanPointList = similarityGroupedDBScanPointList.get(mainIndex);
                // This local shadows the field only inside the loop; after it, mediaList again
                // means the full input list.
                List<Media>         mediaList = new ArrayList<>();

                for (DBScanPoint currentDBScanPoint: currentDBScanPointList) {
                    Log.i(TAG, "scan: filePath: " + currentDBScanPoint.getMedia().getFilePath());

                    mediaList.add(currentDBScanPoint.getMedia());
                }

                // Each cluster is ordered oldest first by capture time.
                Collections.sort(mediaList, new MediaTimestampComparator());

                similarityGroupedMediaList.add(mediaList);
            }

            imageAnalyser.close();
            imageAnalyser = null;

            Log.i(TAG, "scan: System.currentTimeMillis(): " + System.currentTimeMillis() + ", startTime: " + startTime + ", this.mediaList.size(): " + this.mediaList.size());

            // The count is the whole input list, including skipped media, so the logged average is
            // per input item.
            JobLogger.similarityScanTime = System.currentTimeMillis() - startTime;
            JobLogger.numOfSimilarityScan = mediaList.size();

            if (JobLogger.numOfSimilarityScan > 0 && JobLogger.similarityScanTime > 0) {
                JobLogger.logText(String.format("Score pictures on similarity: %.3f seconds (avg: %.3f)\n",
                        ((1.0f * JobLogger.similarityScanTime)/1000.0f),
                        ((1.0f * JobLogger.similarityScanTime)/(1.0f * JobLogger.numOfSimilarityScan))/1000.0f));
            }

            Log.i(TAG, "scan: Complete");
        }
        catch (Throwable ex) {
            // Any failure is logged and ends the scan. The analyser is closed here because the
            // normal close was not reached.
            ex.printStackTrace();

            if (imageAnalyser != null) {
                try {
                    imageAnalyser.close();
                }
                catch (Throwable closeEx) {
                    closeEx.printStackTrace();
                }
                imageAnalyser = null;
            }
        }
    }

    /**
     * Integer division by 60000 truncates to whole minutes. Pairs up to 15 minutes 59 seconds
     * apart count as close; pairs 16 minutes apart do not.
     */
    private boolean isInProximity(DBScanPoint a, DBScanPoint b) {
        if(  ((Math.abs(a.getMedia().getDateTime() - b.getMedia().getDateTime()) / (60 * 1000) ))>15)
            return false;

        return true;

    }

    /**
     * Computes a pair score of 100 (similar) or 0; a nonzero cached value is returned as stored.
     */
    private double getCorrelation(DBScanPoint p, DBScanPoint q) {
        Log.d(TAG, "COMPARING ASSETS "+p.media.getFilePath()+" "+p.getMedia().getLabelList()+" q "+q.media.getFilePath() + q.getMedia().getLabelList());

        if (p.getMedia().getFilePath().equals(q.getMedia().getFilePath())) {

            // Matching paths score 100 without touching the cache, which makes every unvisited
            // point its own neighbour.
            return 100;

        }
        else {

            // Pairs more than 90 whole minutes apart are rejected at once, and nothing is cached
            // for them.
            if( ((Math.abs(p.getMedia().getDateTime() - q.getMedia().getDateTime()) / (60 * 1000) ))>90) {
                return 0f;
            }
        }

        long       timeBegin = System.currentTimeMillis();

        Double    correlation = MediaStore.getCorrelation(context, p.getMedia().getFilePath(), q.getMedia().getFilePath());

        android.util.Log.i(TAG, "getCorrelation: TimeTaken 00 = " + (System.currentTimeMillis() - timeBegin));

        android.util.Log.i(TAG, "getCorrelation: + aDouble = " + correlation);


        // A stored zero is treated like a missing entry, so pairs that scored 0 are compared again
        // on each call.
        if (correlation == null || correlation == 0) {

            // Needs the analyser created by scan and a non-empty descriptor list on both points.
            Double orbSimilarity = (double)imageAnalyser.getORBSimilarityScore(p.histogramList.get(0), q.histogramList.get(0));

            Double mvFeatureSimilarity;

            if ( (p.getMedia().getLabelList() != null) && (q.getMedia().getLabelList() != null)
                    && !p.getMedia().getLabelList().isEmpty() && !q.getMedia().getLabelList().isEmpty()) {

                // Uses only the first label's features.
                mvFeatureSimilarity = imageAnalyser.getCosineSimilarityScore(p.getMedia().getLabelList().get(0).getFeatures(), q.getMedia().getLabelList().get(0).getFeatures());
            }
            else
            {
                Log.d(TAG, "Label list null ");
                mvFeatureSimilarity = 0.0;
            }

            android.util.Log.i(TAG, "getCorrelation: TimeTaken 01 = " + (System.currentTimeMillis() - timeBegin));

            android.util.Log.i(TAG, "SIMILARITY LOG SCORES "+p.getMedia().getFilePath()+" "+q.getMedia().getFilePath()+" ORB "+orbSimilarity + " feature sim "+mvFeatureSimilarity);
            float thresORB, thresFeature;

            if( isInProximity(p,q)) {
                thresORB = 0.35999998f;
                thresFeature = 0.38f;
            }
            else
            {
                thresORB = 0.41f;
                thresFeature = 0.41f;
            }

            // For close pairs (0.36 ORB / 0.38 feature), a pair is similar if feature > about 0.32
            // and ORB > 0.36, or feature > 0.38 and ORB > about 0.26, or the feature score is
            // exactly 0 and ORB > about 0.32. A feature score of exactly 0 also covers a missing
            // label list. For distant pairs, the three cut-offs become feature 0.35 with ORB 0.41,
            // feature 0.41 with ORB 0.31, and ORB 0.37 alone.
            double similarityCorrelation = (((mvFeatureSimilarity > (thresFeature-0.06)) && (orbSimilarity > thresORB))
                    || ( ((mvFeatureSimilarity > (thresFeature))) && (orbSimilarity > (thresORB-0.1f)) )
                    || (mvFeatureSimilarity == 0.0 && orbSimilarity > (thresORB-0.04f)))
                    ? 100 : 0;


            if (similarityCorrelation > 0) {
                android.util.Log.i(TAG, "SIMILAR ASSETS "+p.getMedia().getFilePath()+" "+q.getMedia().getFilePath()+" ORB "+orbSimilarity + " feature sim "+mvFeatureSimilarity);
            }


            // Storing the result lets later calls for this path pair skip the comparison when it
            // scored 100.
            MediaStore.putCorrelation(context, similarityCorrelation, p.media.getFilePath(), q.media.getFilePath());
            android.util.Log.i(TAG, "getCorrelation: TimeTaken 02 = " + (System.currentTimeMillis() - timeBegin));

            correlation = similarityCorrelation;

        }

        if (correlation <= 50.0) {
        } else {
            if(!p.getMedia().getFilePath().equals(q.getMedia().getFilePath()))
                Log.i(TAG, "getCorrelation: Comparing: " + p.getMedia().getFilePath() + " with " + q.getMedia().getFilePath() + " " + correlation);
        }

        return correlation;
    }


    /**
     * Compares p with every unvisited point, including p itself, and returns those scoring at
     * least eps. p is added once whenever any point matches. Each call costs one getCorrelation
     * per unvisited point.
     */
    private List<DBScanPoint> getNeighbours(DBScanPoint p) {
        List<DBScanPoint> list = new ArrayList<>();

        for (DBScanPoint q: dbScanPointList) {

            if (isVisited(q)) {
                continue;
            }

            double correlation = getCorrelation(p, q);

            if (correlation >= eps) {
                list.add(q);

                // Adds p even when p is already visited, as during expansion, so the size checked
                // against minPoints always counts p.
                if (!list.contains(p)) {
                    list.add(p);
                }

            }
        }

        return list;
    }

    private void setVisited(DBScanPoint d) {
        visitedList.add(d);
    }

    private boolean isVisited(DBScanPoint c) {
        // Uses identity equality because DBScanPoint does not override equals. The lookup is
        // linear in the number of visited points.
        if (visitedList.contains(c)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends the elements of list that are missing from union, in place, and returns union
     * itself. Order is kept as first seen and no duplicates are added.
     */
    private List<DBScanPoint> merge(List<DBScanPoint> union, List<DBScanPoint> list) {
        for (DBScanPoint e: list) {
            if (!union.contains(e)) {
                union.add(e);
            }
        }

        return union;
    }

    class MediaTimestampComparator implements Comparator<Media> {
        @Override
        public int compare(Media lhs, Media rhs) {
            if (lhs.getDateTime() < rhs.getDateTime()) {
                return -1;
            } else if (lhs.getDateTime().longValue() == rhs.getDateTime().longValue()) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * Called from inside scan on its thread with values from 0 up to at most 1.0.
     */
    public interface OnProgressUpdateCallback {
        void onProgressUpdate(float progress);
    }

    private class DBScanPoint {
        private Media       media = null;
        /**
         * Holds a single descriptor Mat for this media, read at index 0.
         */
        private List<Mat>   histogramList;

        public DBScanPoint(Media media, List<Mat> histogramList) {
            this.media = media;
            this.histogramList = histogramList;
        }

        public Media getMedia() {
            return media;
        }

        public List<Mat> getHistogramList() {
            return histogramList;
        }
    }
}
