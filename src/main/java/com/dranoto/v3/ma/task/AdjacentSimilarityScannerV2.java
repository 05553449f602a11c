/*
 * Groups photos into runs of visually similar shots. Media are sorted by timestamp and each item
 * is compared only with the one just before it. It joins the current run when a segmented
 * hue-histogram score clears a threshold that rises with the time gap, subject to checks on face
 * rectangles. The static entry points first prepare per-path inputs (timestamp, 3x3 segmented
 * histograms, face rectangles) in process-wide static maps and expose them through an
 * ImageAnalyserAdapter. They then run the instance scan and map the resulting path groups back to
 * Media records. Alongside the runs, scan numbers chains of near-identical neighbours in
 * closerIndexMap, which the static methods turn into duplicate groups or sub-lists.
 */
package com.dranoto.v3.ma.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;

import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.ma.service.task.AccurateSalientScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mvimageanalyser.MVImageAnalyser;
import com.dranoto.v2.ma.service.task.ExifScannerV2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opencv.core.Mat;

/**
 * One instance scans one path list; thresholds and minPoints are read during scan, so any setter
 * must be called before it.
 */
public class AdjacentSimilarityScannerV2 {
    private static final String TAG = AdjacentSimilarityScannerV2.class.getSimpleName();

    private float mainThreshold = 70;
    /**
     * Minimum run length kept in the output; the default of 1 keeps single-item runs.
     */
    private int minPoints = 1;
    private int xSegments = 3;
    private int ySegments = 3;
    private List<List<String>> similarityGroupedMediaList = null;
    private List<String> debugObjectList = null;
    /**
     * Duplicate-chain number per path: scan sets every path to -1 (no chain) and numbers chains
     * from 1 in timestamp order; the static methods read this map directly after scan.
     */
    private Map<String, Integer> closerIndexMap = new HashMap<>();
    private ImageAnalyserAdapter imageAnalyserAdapter;
    /**
     * Score at or above which two neighbours join the same duplicate chain, checked separately
     * from whether they share a similarity run.
     */
    private float duplicateGroupThreshold = 85;

    /**
     * Process-wide caches keyed by file path that outlive each call: timestamps and face rects are
     * overwritten on every prepare loop, histograms are reused by scan but replaced by
     * scanSelectAll, and scores are reused whenever present.
     */
    private static final Map<String, Long> dataTimeMap = new HashMap<>();
    private static final Map<String, List<Mat>> segmentedHueHistogramMap = new HashMap<>();
    /**
     * Keyed by path1 + path2, so the order of the two paths is part of the key.
     */
    private static final Map<String, Double> segmentedSimilarityScoreMap = new HashMap<>();
    private static final Map<String, List<RectF>> normalizedFaceRectsMap = new HashMap<>();

    /**
     * The list is held, not copied, and scan sorts it in place, so the caller's list is reordered.
     */
    public AdjacentSimilarityScannerV2(List<String> debugObjectList, ImageAnalyserAdapter imageAnalyserAdapter) {
        this.debugObjectList = debugObjectList;
        this.imageAnalyserAdapter = imageAnalyserAdapter;
    }

    public float getMainThreshold() {
        return mainThreshold;
    }

    public void setMainThreshold(float mainThreshold) {
        this.mainThreshold = mainThreshold;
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
     * Null until scan gets past its empty-list check; afterwards one list per kept run, in
     * timestamp order.
     */
    public List<List<String>> getSimilarityGroupedMediaList() {
        return similarityGroupedMediaList;
    }

    /**
     * Supplies per-path data to scan; getNormalizedFaceRects must return a non-null list, possibly
     * empty, for every path, since scan calls size() on it.
     */
    public interface ImageAnalyserAdapter {
        long getTimestamp(String path);

        double getCorrelationSegmented(String path1, String path2);

        List<RectF> getNormalizedFaceRects(String path);
    }

    /**
     * Walks the time-sorted list once, comparing each item with its predecessor only; a merge
     * extends the current run, otherwise the run is closed (kept if it has at least minPoints
     * items) and a new one starts with the current item.
     */
    public void scan() {
        Log.i(TAG, "scan: Start");

        final long startTime = System.currentTimeMillis();

        // Runs before the empty check, so every path has an entry; the static callers unbox
        // get(path) and depend on it.
        for(String path:this.debugObjectList){
            this.closerIndexMap.put(path, -1);
        }

        try {
            if (debugObjectList == null || debugObjectList.size() == 0) {
                Log.i(TAG, "scan: debugObjectList not set or size 0");

                return;
            }

            //sort
            Collections.sort(debugObjectList, new TimestampComparator());

            similarityGroupedMediaList = new ArrayList<>();

            List<String> tempGroup = new ArrayList<>();
            // Last chain number handed out; the first chain gets 1.
            int duplicateIndex = 0;
            for (int i = 0; i < debugObjectList.size(); i++) {

                String currTempPath = debugObjectList.get(i);
                // Null only at i = 0, where the first branch below runs and the previous path is
                // not used.
                String prevTempPath = i > 0 ? debugObjectList.get(i - 1) : null;
                long timeDiff = 0;

                // True only for the first item, because every later branch leaves tempGroup
                // non-empty; a one-item list is emitted here when minPoints is 1 or less.
                if (tempGroup.size() == 0) {
                    tempGroup.add(currTempPath);

                    if (i == (debugObjectList.size() - 1) && tempGroup.size() >= minPoints) {
                        this.similarityGroupedMediaList.add(tempGroup);
                    }
                } else {
                    boolean isInList = false;
                    // Never negative after the sort.
                    timeDiff = imageAnalyserAdapter.getTimestamp(currTempPath) - imageAnalyserAdapter.getTimestamp(prevTempPath);

                    Log.i(TAG, "scan: timeDifference : " + timeDiff);

                    // shots taken within 3 seconds of each other pass the score check
                    double baseThreshold = 0;
                    boolean checkFaceRects = true;
                    // Bands: a gap of 0 needs score 0 and skips the face check; 1 to 3000 needs 0;
                    // 3001 to 5000 needs 38; up to 21999 needs 48; up to 1799999 needs 73;
                    // anything longer needs 100. Example: a gap of 10000 needs 48.
                    if (timeDiff == 0) {
                        checkFaceRects = false;
                    } else if (timeDiff > 3000) {
                        if (timeDiff <= 5000) {
                            baseThreshold = 38;
                        } else if (timeDiff < 22000) {
                            baseThreshold = 48;
                        } else if (timeDiff < 1800000) {
                            baseThreshold = 73;
                        } else {
                            baseThreshold = 100;
                        }
                    }

                    double correlationScore = 0;
                    // Always asked as (previous, current), matching how the score cache is keyed.
                    correlationScore = imageAnalyserAdapter.getCorrelationSegmented(prevTempPath, currTempPath);

                    if(correlationScore >= baseThreshold){
                        if(correlationScore >= 92){//ignore face check if over this value
                            checkFaceRects = false;
                        }

                        if(checkFaceRects){
                            boolean isOverlapping = true;
                            // Runs only when both shots have faces but the counts differ. overlap
                            // counts intersecting pairs, so it can exceed either count;
                            // overlapValue is 2 * overlap / total. Example: 1 face against 2 with
                            // one intersecting pair gives 2/3, about 0.67, and merges; with none
                            // it gives 0 and splits.
                            if(imageAnalyserAdapter.getNormalizedFaceRects(prevTempPath).size() > 0 && imageAnalyserAdapter.getNormalizedFaceRects(currTempPath).size() > 0 && imageAnalyserAdapter.getNormalizedFaceRects(prevTempPath).size() != imageAnalyserAdapter.getNormalizedFaceRects(currTempPath).size()){
                                int overlap = 0;
                                int totalFaceCount = imageAnalyserAdapter.getNormalizedFaceRects(prevTempPath).size() + imageAnalyserAdapter.getNormalizedFaceRects(currTempPath).size();
                                for(RectF prevFace : imageAnalyserAdapter.getNormalizedFaceRects(prevTempPath)){
                                    for(RectF currFace : imageAnalyserAdapter.getNormalizedFaceRects(currTempPath)){
                                        if(doesFaceRectOverlap(prevFace, currFace)){
                                            overlap++;
                                        }
                                    }
                                }

                                float overlapValue = overlap * 2f / totalFaceCount;

                                Log.i(TAG, "scan: overlapping faces count : "+ overlap);
                                Log.i(TAG, "scan: overlapping value : "+ overlapValue);

                                if(overlapValue < 0.5){
                                    Log.i(TAG, "scan: not enough overlapping faces. Disable merge");

                                    isOverlapping = false;
                                }
                            }

                            if(isOverlapping){
                                // When only one shot has faces, merging needs at most 2 faces
                                // there, each with width times height at most 0.05; a 0.3 by 0.2
                                // face (0.06) splits the run, and three or more faces always
                                // split.
                                if(imageAnalyserAdapter.getNormalizedFaceRects(prevTempPath).size() == 0 && imageAnalyserAdapter.getNormalizedFaceRects(currTempPath).size() > 0){
                                    //merge only if no face covers more than 5% of the image
                                    if(imageAnalyserAdapter.getNormalizedFaceRects(currTempPath).size() <= 2){
                                        for (RectF rect : imageAnalyserAdapter.getNormalizedFaceRects(currTempPath)){
                                            float faceArea = rect.width() * rect.height();

                                            Log.i(TAG, "scan: faceArea : " + faceArea);

                                            if (faceArea > 0.05) {
                                                isOverlapping = false; //cannot merge
                                                break;
                                            }
                                        }
                                    } else {
                                        isOverlapping = false; //cannot merge
                                    }
                                } else if(imageAnalyserAdapter.getNormalizedFaceRects(prevTempPath).size() > 0 && imageAnalyserAdapter.getNormalizedFaceRects(currTempPath).size() == 0){
                                    //merge only if no face covers more than 5% of the image
                                    if(imageAnalyserAdapter.getNormalizedFaceRects(prevTempPath).size() <= 2){
                                        for (RectF rect : imageAnalyserAdapter.getNormalizedFaceRects(prevTempPath)){
                                            float faceArea = rect.width() * rect.height();

                                            Log.i(TAG, "scan: faceArea : " + faceArea);

                                            if (faceArea > 0.05) {
                                                isOverlapping = false; //cannot merge
                                                break;
                                            }
                                        }
                                    } else {
                                        isOverlapping = false; //cannot merge
                                    }
                                }
                            }

                            // Equal non-zero face counts and pairs with no faces reach here with
                            // isOverlapping still true and merge.
                            if(isOverlapping){
                                isInList = true;
                            }
                        } else {
                            isInList = true;
                        }
                    } else {
                        Log.i(TAG, "scan : below threshold");
                        //same non-zero face count and close in time: keep together despite a lower score
                        if (imageAnalyserAdapter.getNormalizedFaceRects(prevTempPath).size() > 0 && imageAnalyserAdapter.getNormalizedFaceRects(currTempPath).size() > 0 && imageAnalyserAdapter.getNormalizedFaceRects(prevTempPath).size() == imageAnalyserAdapter.getNormalizedFaceRects(currTempPath).size()) {
                            // 90 * 0.48f is 43.2. A gap under 20000 has a threshold of 0, 38 or
                            // 48, so this can only take effect with a gap of 5001 to 19999 and a
                            // score between 43.2 and 48, e.g. gap 10000, score 45, two faces in
                            // each shot.
                            if(timeDiff < 20000 && correlationScore > 90 * 0.48f){
                                isInList = true;
                            }
                        }

                    }

                    if (isInList) {
                        tempGroup.add(currTempPath);
                    } else {
                        // A run shorter than minPoints is dropped, so its items appear in no
                        // group.
                        if (tempGroup.size() >= minPoints) {
                            this.similarityGroupedMediaList.add(tempGroup);
                        }

                        tempGroup = new ArrayList<>();
                        tempGroup.add(currTempPath);
                    }

                    // Chain numbering, done whatever the grouping decision above: a pair at or
                    // above the threshold joins the previous item's chain if it has one, else
                    // takes the next number for both. Example at 85: scores 90, 88, 50, 95 over A
                    // to E give A, B, C chain 1 and D, E chain 2.
                    if(correlationScore >= duplicateGroupThreshold){
                        if (this.closerIndexMap.get(debugObjectList.get(i - 1)) > 0) {
                            this.closerIndexMap.put(debugObjectList.get(i), this.closerIndexMap.get(debugObjectList.get(i - 1)));
                        } else {
                            ++duplicateIndex;

                            this.closerIndexMap.put(debugObjectList.get(i - 1), duplicateIndex);
                            this.closerIndexMap.put(debugObjectList.get(i), duplicateIndex);
                        }
                    }

                    // Emits the open run at the last item, whether it was just extended or just
                    // started.
                    if (i == (debugObjectList.size() - 1) && tempGroup.size() >= minPoints) {
                        this.similarityGroupedMediaList.add(tempGroup);
                    }
                }

            }

            Log.i(TAG, "scan: System.currentTimeMillis(): " + System.currentTimeMillis() + ", startTime: " + startTime + ", this.debugObjectList.size(): " + this.debugObjectList.size());
            Log.i(TAG, "scan: Complete");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * RectF.intersects uses strict comparisons, so rectangles that only share an edge do not
     * count.
     */
    private boolean doesFaceRectOverlap(RectF rect1, RectF rect2) {
        return RectF.intersects(rect1, rect2);
    }

    /**
     * Ascending by adapter timestamp; the adapter is called on every comparison, so lookups repeat
     * during the sort.
     */
    class TimestampComparator implements Comparator<String> {
        @Override
        public int compare(String o1, String o2) {
            return (imageAnalyserAdapter.getTimestamp(o1) < imageAnalyserAdapter.getTimestamp(o2) ? -1 : (imageAnalyserAdapter.getTimestamp(o1) == imageAnalyserAdapter.getTimestamp(o2) ? 0 : 1));
        }
    }

    /**
     * Prepares data for each media, runs one instance scan over their paths and returns the runs
     * as Media records. Each path in a chain is also appended to duplicateGroup under its chain
     * number, with lists created as needed and existing ones added to. Returns null if anything
     * throws.
     */
    public static List<List<MediaDescriptorDatabase.Media>> scan(Context context, List<MediaDescriptorDatabase.Media> mediaList, SparseArray<List<String>> duplicateGroup) {
        try {
            MVImageAnalyser imageAnalyser = new MVImageAnalyser(context);

            Map<String, MediaDescriptorDatabase.Media> pathMap = new HashMap<>();
            List<String> pathList = new ArrayList<>();

            for (int i = 0; i < mediaList.size(); i++) {
                MediaDescriptorDatabase.Media media = mediaList.get(i);
                // run() is called directly, so the scanner's work finishes on this thread before
                // the record is re-read from the database.
                new AccurateSalientScanner(context, media, false).run();
                MediaDescriptorDatabase.Media scannedMedia = MediaDescriptorDatabase.Medias.query(context, media.getFilePath());
                ExifScannerV2.scan(scannedMedia);

                Bitmap bitmap1 = MediaUtils.getImage(context, scannedMedia.getFilePath());

                dataTimeMap.put(scannedMedia.getFilePath(), scannedMedia.getDateTime());

                // Computed only the first time a path is seen in this process; later calls reuse
                // it even if the image has changed.
                if (segmentedHueHistogramMap.get(scannedMedia.getFilePath()) == null) {
                    segmentedHueHistogramMap.put(scannedMedia.getFilePath(), imageAnalyser.getSegmentedHueHistogramListForBitmap(bitmap1, 3, 3));
                }

                List<MediaDescriptorDatabase.Media.Rect> faceRects = scannedMedia.getSalientFaceRegionList();
                List<RectF> normalizedFaceRects = new ArrayList<>();

                // A missing face list becomes an empty list, meeting the adapter's non-null rule;
                // each rect is turned from x, y, width, height into left, top, right, bottom.
                if(faceRects != null){
                    for(MediaDescriptorDatabase.Media.Rect rect:faceRects){
                        normalizedFaceRects.add(new RectF((float) rect.getX(), (float) rect.getY(), (float) (rect.getX() + rect.getWidth()), (float) (rect.getY() + rect.getHeight())));
                    }
                }

                normalizedFaceRectsMap.put(scannedMedia.getFilePath(), normalizedFaceRects);

                pathList.add(scannedMedia.getFilePath());
                pathMap.put(scannedMedia.getFilePath(), scannedMedia);
            }


            AdjacentSimilarityScannerV2 adjacentSimilarityScannerV1 = new AdjacentSimilarityScannerV2(pathList, new ImageAnalyserAdapter() {

                @Override
                public long getTimestamp(String path) {
                    // Unboxes the stored Long, so the path must have been recorded in the loop
                    // above.
                    return dataTimeMap.get(path);
                }

                @Override
                public double getCorrelationSegmented(String path1, String path2) {
                    double correlationSegmented = 0;
                    // On a miss, the score is computed from the two stored histogram lists and
                    // kept for the rest of the process.
                    Double similarityScore = segmentedSimilarityScoreMap.get(path1 + path2);
                    if(similarityScore == null){
                        List<Mat> hsHistogram1 = segmentedHueHistogramMap.get(path1);
                        List<Mat> hsHistogram2 = segmentedHueHistogramMap.get(path2);

                        correlationSegmented = imageAnalyser.getSegmentedSimilarityScore(hsHistogram1, hsHistogram2);
                        segmentedSimilarityScoreMap.put(path1 + path2, correlationSegmented);
                    } else {
                        correlationSegmented = similarityScore;
                    }

                    return correlationSegmented;
                }

                @Override
                public List<RectF> getNormalizedFaceRects(String path) {
                    return normalizedFaceRectsMap.get(path);
                }
            });

            adjacentSimilarityScannerV1.scan();

            List<List<String>> groupedPathList = adjacentSimilarityScannerV1.getSimilarityGroupedMediaList();

            List<List<MediaDescriptorDatabase.Media>> outputList = new ArrayList<>();

            // Output groups and the duplicateGroup lists both fill in timestamp order.
            for (List<String> tempPathList : groupedPathList) {
                List<MediaDescriptorDatabase.Media> tempList = new ArrayList<>();

                for (String path : tempPathList) {
                    tempList.add(pathMap.get(path));

                    if (adjacentSimilarityScannerV1.closerIndexMap.get(path) > 0) {
                        List<String> tempGroup = duplicateGroup.get(adjacentSimilarityScannerV1.closerIndexMap.get(path));

                        if (tempGroup == null) {
                            tempGroup = new ArrayList<>();
                            duplicateGroup.put(adjacentSimilarityScannerV1.closerIndexMap.get(path), tempGroup);
                        }

                        tempGroup.add(path);
                    }
                }

                outputList.add(tempList);
            }

            return outputList;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same preparation and scan as scan, but histograms are always recomputed and the result is
     * reshaped: each run is cut into sub-lists, one per duplicate chain and one per other item,
     * which are packed into output lists of at most 9 items. Returns null if anything throws.
     */
    public static List<List<MediaDescriptorDatabase.Media>> scanSelectAll(Context context, List<MediaDescriptorDatabase.Media> mediaList, SparseArray<List<String>> duplicateGroup) {
        try {
            MVImageAnalyser imageAnalyser = new MVImageAnalyser(context);

            Map<String, MediaDescriptorDatabase.Media> pathMap = new HashMap<>();
            List<String> pathList = new ArrayList<>();

            for (int i = 0; i < mediaList.size(); i++) {
                MediaDescriptorDatabase.Media media = mediaList.get(i);
                new AccurateSalientScanner(context, media, false).run();
                MediaDescriptorDatabase.Media scannedMedia = MediaDescriptorDatabase.Medias.query(context, media.getFilePath());
                ExifScannerV2.scan(scannedMedia);

                Bitmap bitmap1 = MediaUtils.getImage(context, scannedMedia.getFilePath());

                dataTimeMap.put(scannedMedia.getFilePath(), scannedMedia.getDateTime());

                // put returns the replaced histograms, whose native Mat memory is released here.
                List<Mat> oldHistograms = segmentedHueHistogramMap.put(scannedMedia.getFilePath(), imageAnalyser.getSegmentedHueHistogramListForBitmap(bitmap1, 3, 3));
                if (oldHistograms != null) {
                    for (Mat oldHistogram : oldHistograms) {
                        oldHistogram.release();
                    }
                }

                List<MediaDescriptorDatabase.Media.Rect> faceRects = scannedMedia.getSalientFaceRegionList();
                List<RectF> normalizedFaceRects = new ArrayList<>();

                if(faceRects != null){
                    for(MediaDescriptorDatabase.Media.Rect rect:faceRects){
                        normalizedFaceRects.add(new RectF((float) rect.getX(), (float) rect.getY(), (float) (rect.getX() + rect.getWidth()), (float) (rect.getY() + rect.getHeight())));
                    }
                }

                normalizedFaceRectsMap.put(scannedMedia.getFilePath(), normalizedFaceRects);

                pathList.add(scannedMedia.getFilePath());
                pathMap.put(scannedMedia.getFilePath(), scannedMedia);
            }


            AdjacentSimilarityScannerV2 adjacentSimilarityScannerV1 = new AdjacentSimilarityScannerV2(pathList, new ImageAnalyserAdapter() {

                @Override
                public long getTimestamp(String path) {
                    return dataTimeMap.get(path);
                }

                @Override
                public double getCorrelationSegmented(String path1, String path2) {
                    double correlationSegmented = 0;
                    Double similarityScore = segmentedSimilarityScoreMap.get(path1 + path2);
                    if(similarityScore == null){
                        List<Mat> hsHistogram1 = segmentedHueHistogramMap.get(path1);
                        List<Mat> hsHistogram2 = segmentedHueHistogramMap.get(path2);

                        correlationSegmented = imageAnalyser.getSegmentedSimilarityScore(hsHistogram1, hsHistogram2);
                        segmentedSimilarityScoreMap.put(path1 + path2, correlationSegmented);
                    } else {
                        correlationSegmented = similarityScore;
                    }

                    return correlationSegmented;
                }

                @Override
                public List<RectF> getNormalizedFaceRects(String path) {
                    return normalizedFaceRectsMap.get(path);
                }
            });

            adjacentSimilarityScannerV1.scan();

            List<List<String>> groupedPathList = adjacentSimilarityScannerV1.getSimilarityGroupedMediaList();

            List<List<MediaDescriptorDatabase.Media>> newMediaList = new ArrayList<>();

            for (List<String> tempPathList : groupedPathList) {
                List<List<MediaDescriptorDatabase.Media>> tempList = new ArrayList<>();

                // Chain number of the open sub-list: consecutive items with the same positive
                // number share one sub-list, and each item outside a chain gets its own. Example:
                // numbers 1, 1, -1, 2, 2 give three sub-lists of 2, 1 and 2 items.
                int currIndex = -1;
                List<MediaDescriptorDatabase.Media> subList = null;
                for (String path : tempPathList) {

                    if (adjacentSimilarityScannerV1.closerIndexMap.get(path) > 0) {
                        if (currIndex != adjacentSimilarityScannerV1.closerIndexMap.get(path)) {
                            subList = new ArrayList<>();
                            tempList.add(subList);
                        }
                        currIndex = adjacentSimilarityScannerV1.closerIndexMap.get(path);
                    } else {
                        subList = new ArrayList<>();
                        tempList.add(subList);
                    }

                    subList.add(pathMap.get(path));
                }

                // Every run starts a fresh output list, so items from different runs are never
                // packed together.
                newMediaList.add(new ArrayList<MediaDescriptorDatabase.Media>());

                // pack duplicate sub-groups into output groups of at most 9 items
                for (List<MediaDescriptorDatabase.Media> _subList : tempList) {

                    // Example: sub-lists of 4, 3 and 5 give one list of 7 and one of 5; a sub-list
                    // of 20 becomes 9, 9 and 2, and later sub-lists may join the final 2.
                    if ((newMediaList.get(newMediaList.size() - 1).size() + _subList.size()) <= 9) {
                        newMediaList.get(newMediaList.size() - 1).addAll(_subList);
                    } else {
                        if (_subList.size() <= 9) {
                            // The sub-list itself becomes the output list, so later addAll calls
                            // extend it.
                            newMediaList.add(_subList);
                        } else {
                            // The last list can only be empty when this is the run's first
                            // sub-list; that empty placeholder is dropped before the chunks are
                            // added.
                            if (newMediaList.get(newMediaList.size() - 1).isEmpty()) {
                                newMediaList.remove(newMediaList.size() - 1);
                            }
                            for (int i = 0; i < _subList.size(); i += 9) {
                                newMediaList.add(new ArrayList<>(_subList.subList(i, Math.min(i + 9, _subList.size()))));
                            }
                        }
                    }

                }
            }

            return newMediaList;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Read during scan, so it must be set before it; a lower value makes longer duplicate chains.
     */
    public void setDuplicateGroupThreshold(float duplicateGroupThreshold) {
        this.duplicateGroupThreshold = duplicateGroupThreshold;
    }
}
