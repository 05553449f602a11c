/*
 * Groups photos into runs of visually similar shots taken close together in time, and marks chains
 * of near-duplicates within those runs. The static scan and scanSelectAll methods turn each
 * database media record into a DebugObject holding its path, timestamp, a segmented histogram list
 * and face rectangles. They hand that list to an instance whose scan method sorts it by time and
 * walks adjacent pairs. Each pair either extends the open group or closes it, and pairs scoring at
 * or above the duplicate threshold share a closer index. The static methods then map groups back
 * to media records, either packing them into lists of at most nine or recording duplicate paths in
 * a caller-supplied sparse array.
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
 * In the shown code an instance is used once: it is built with the list and analyser, scan is
 * called, then the result getter is read. scan changes the caller's list: it reorders it and sets
 * closer indexes on its items.
 */
public class AdjacentSimilarityScanner {

    private static final String TAG = "AdjacentSimilarityScanner";

    //Prms
    private float mainThreshold = 70.0f;
    private float timeDifferenceThresholdMs = 10000.0f;
    /**
     * Groups with fewer items than this are dropped instead of being added to the result. Every
     * group holds at least one item, so the default of 1 keeps all of them.
     */
    private int minPoints = 1; //min number of objects in group
    private int xSegments = 3;
    private int ySegments = 3;

    private MVImageAnalyser imageAnalyser;
    /**
     * Stays null until scan runs on a non-empty list, so the getter returns null for an empty or
     * null input list.
     */
    private List<List<DebugObject>> similarityGroupedMediaList = null;
    private List<DebugObject> debugObjectList;
    /**
     * Pairs whose score reaches this value share a closer index. This check is independent of the
     * grouping decision, so a duplicate pair can fall on either side of a group boundary, for
     * example when a face check splits a pair scoring between 85 and 92.
     */
    private float duplicateGroupThreshold = 85.0f;

    public AdjacentSimilarityScanner(List<DebugObject> debugObjectList, MVImageAnalyser imageAnalyser) {
        this.debugObjectList = debugObjectList;
        this.imageAnalyser = imageAnalyser;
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

    public List<List<DebugObject>> getSimilarityGroupedMediaList() {
        return similarityGroupedMediaList;
    }

    /**
     * Each item is compared only with its predecessor in time order, never with the group as a
     * whole, so a group is a chain in which every neighbouring pair passed. Any Throwable,
     * including a null face list on an item, is caught and printed, and the result list is left
     * partly built.
     */
    public void scan() {
        Log.i(TAG, "scan: Start");
        long startTime = System.currentTimeMillis();

        try {
            if (debugObjectList == null || debugObjectList.size() == 0) {
                Log.i(TAG, "scan: debugObjectList not set or size 0");
            } else {
                // The sort works in place on the caller's list. Collections.sort is stable, so
                // items with equal timestamps keep their input order.
                Collections.sort(debugObjectList, new TimestampComparator());
                similarityGroupedMediaList = new ArrayList<>();
                // The open group is added to the result only when a dissimilar item closes it or
                // the loop reaches the last item.
                List<DebugObject> similarityGroupMedia = new ArrayList<>();

                long timeDifference;
                // Indexes are incremented before use, so each scan issues them from 1 upward. The
                // checks below treat only values above zero as an existing chain.
                int closerIndexCounter = 0;
                for (int counter = 0; counter < debugObjectList.size(); counter++) {
                    Log.i(TAG, "scan: filePath : " + debugObjectList.get(counter).getFilePath());
                    Log.i(TAG, "scan: Timestamp : " + debugObjectList.get(counter).getTimestamp());
                    Log.i(TAG, "scan: numFaces : " + debugObjectList.get(counter).getNormalizedFaceRects().size());

                    // True only for the first item. After that the open group is never empty,
                    // because each close starts a new group with the current item at once.
                    if (similarityGroupMedia.size() == 0) {
                        similarityGroupMedia.add(debugObjectList.get(counter));
                        // Covers a one-item list. For longer lists the flush at the end of the
                        // else branch runs instead.
                        if (counter == debugObjectList.size() - 1 && similarityGroupMedia.size() >= minPoints) {
                            similarityGroupedMediaList.add(similarityGroupMedia);
                        }
                    } else {
                        boolean doHistogramComparison = true;
                        double threshold = 0;
                        //Apply time region thresholds
                        timeDifference = debugObjectList.get(counter).getTimestamp() - debugObjectList.get(counter - 1).getTimestamp();
                        Log.i(TAG, "scan: timeDifference : " + timeDifference);
                        // The score a pair needs grows with the gap between shots. Up to 3000 ms
                        // any score of 0 or more passes, up to 5000 ms it needs 38, under 22000 ms
                        // it needs 48, under 1800000 ms (30 min) it needs 73, and beyond that 100.
                        // Identical timestamps skip the face checks but still need a score of at
                        // least 0.
                        if (timeDifference == 0) {
                            doHistogramComparison = false;
                        } else {
                            if (timeDifference <= 3000) {
                                //do nothing
                            } else if (timeDifference <= 5000) {
                                threshold = 38;
                            } else if (timeDifference < 22000) {
                                threshold = 48;
                            } else if (timeDifference < 1800000) {
                                threshold = 73;
                            } else {
                                threshold = 100;
                            }
                        }


                        // Only the two neighbours' histograms are compared. The same score is
                        // reused further down for the duplicate check.
                        double correlation = getCorrelationSegmented(debugObjectList.get(counter - 1).getSegmentedHSHistogramList(), debugObjectList.get(counter).getSegmentedHSHistogramList());
                        if (correlation >= threshold) {
                            // A score of 92 or more joins the group whatever the faces are.
                            if (correlation >= 92) {
                                //image very similar. Skip face checks
                                doHistogramComparison = false;
                            }

                            if (doHistogramComparison) {
                                boolean similar = true;

                                //check facing overlapping
                                if (debugObjectList.get(counter - 1).getNormalizedFaceRects().size() > 0 && debugObjectList.get(counter).getNormalizedFaceRects().size() > 0) {
                                    //Check overlap
                                    if ((debugObjectList.get(counter - 1).getNormalizedFaceRects().size()) != (debugObjectList.get(counter).getNormalizedFaceRects().size())) {
                                        // Face overlap is checked only when both shots have faces
                                        // but in different numbers. Every pair of rects is tested,
                                        // so one rect can be counted several times. Example: 1
                                        // face against 2 with one overlap gives 2*1/3 = 0.67 and
                                        // the pair stays similar, while 1 against 3 with no
                                        // overlap gives 0 and splits the group.
                                        int totalFacesCount = 0;
                                        int overlappingFacesCount = 0;

                                        totalFacesCount = totalFacesCount + debugObjectList.get(counter - 1).getNormalizedFaceRects().size();
                                        totalFacesCount = totalFacesCount + debugObjectList.get(counter).getNormalizedFaceRects().size();

                                        for (RectF rect1 : debugObjectList.get(counter - 1).getNormalizedFaceRects()) {
                                            for (RectF rect2 : debugObjectList.get(counter).getNormalizedFaceRects()) {
                                                if (doesFaceRectOverlap(rect1, rect2)) {
                                                    overlappingFacesCount++;
                                                }
                                            }
                                        }

                                        // Both sides have faces here, so totalFacesCount is at
                                        // least 2 and the divisor is never zero.
                                        float overlappingValue = (float) (overlappingFacesCount * 2) / (float) totalFacesCount;
                                        Log.i(TAG, "scan: overlapping faces count : " + overlappingFacesCount);
                                        Log.i(TAG, "scan: overlapping value : " + overlappingValue);

                                        if (overlappingValue < 0.5) {
                                            //if overlapping value less 0.5 then not enough overlapping faces
                                            Log.i(TAG, "scan: not enough overlapping faces. Disable merge");
                                            similar = false;
                                        }

                                    }
                                }

                                if (similar) {
                                    // When exactly one shot has faces, the pair stays similar only
                                    // if that shot has at most two faces and each has a
                                    // width*height area of at most 0.05 in the rects' units. For
                                    // example, a 0.3 by 0.2 face gives 0.06 and splits the group,
                                    // as does any third face.
                                    if (debugObjectList.get(counter - 1).getNormalizedFaceRects().size() == 0 && debugObjectList.get(counter).getNormalizedFaceRects().size() > 0) {
                                        //if only second one has faces
                                        //if 2 or less faces then compare face area, else leave pic
                                        if (debugObjectList.get(counter).getNormalizedFaceRects().size() <= 2) {
                                            for (RectF rect : debugObjectList.get(counter).getNormalizedFaceRects()) {
                                                float faceArea = rect.width() * rect.height();
                                                Log.i(TAG, "scan: faceArea : " + faceArea);
                                                if (faceArea > 0.05) {
                                                    similar = false;
                                                    break;
                                                }
                                            }
                                        } else {
                                            similar = false;
                                        }
                                    } else if (debugObjectList.get(counter - 1).getNormalizedFaceRects().size() > 0 && debugObjectList.get(counter).getNormalizedFaceRects().size() == 0) {
                                        //if only first one has faces
                                        //if 2 or less faces then compare face area, else leave pic
                                        if (debugObjectList.get(counter - 1).getNormalizedFaceRects().size() <= 2) {
                                            // Same area rule as above, applied to the earlier
                                            // shot.
                                            for (RectF rect : debugObjectList.get(counter - 1).getNormalizedFaceRects()) {
                                                float faceArea = rect.width() * rect.height();
                                                Log.i(TAG, "scan: faceArea : " + faceArea);
                                                if (faceArea > 0.05) {
                                                    similar = false;
                                                    break;
                                                }
                                            }
                                        } else {
                                            similar = false;
                                        }
                                    }
                                }
                                //check facing overlapping end

                                if (similar) {
                                    similarityGroupMedia.add(debugObjectList.get(counter));
                                } else {
                                    // Closing the group: it is kept only if it has at least
                                    // minPoints items. The current item always starts the next
                                    // group, so the walk goes on even when the closed group is
                                    // dropped.
                                    if (similarityGroupMedia.size() >= minPoints) {
                                        similarityGroupedMediaList.add(similarityGroupMedia);
                                    }
                                    similarityGroupMedia = new ArrayList<>();
                                    similarityGroupMedia.add(debugObjectList.get(counter));
                                }

                            } else {
                                // Reached for scores of 92 or more, or for identical timestamps,
                                // where no face checks are made.
                                similarityGroupMedia.add(debugObjectList.get(counter));
                            }

                        } else {
                            Log.i(TAG, "scan : below threshold");

                            // A below-threshold pair can still stay together when both shots have
                            // the same non-zero face count. The score is already below the
                            // threshold, so this matters only for gaps over 5000 ms and under
                            // 20000 ms, where the threshold is 48. A score of 45, say, fails 48
                            // but passes 43.2.
                            boolean takeBoth = false;

                            //If number of faces same and time difference less than 20s
                            if (debugObjectList.get(counter - 1).getNormalizedFaceRects().size() > 0 && debugObjectList.get(counter).getNormalizedFaceRects().size() > 0 &&
                                    (debugObjectList.get(counter - 1).getNormalizedFaceRects().size()) == (debugObjectList.get(counter).getNormalizedFaceRects().size())) {
                                if (timeDifference < 20000 && correlation > 43.2f)
                                {
                                    takeBoth = true;
                                }


                            }

                            if (takeBoth) {
                                similarityGroupMedia.add(debugObjectList.get(counter));
                            } else {
                                if (similarityGroupMedia.size() >= minPoints) {
                                    similarityGroupedMediaList.add(similarityGroupMedia);
                                }
                                similarityGroupMedia = new ArrayList<>();
                                similarityGroupMedia.add(debugObjectList.get(counter));
                            }

                        }

                        // If the previous item already carries an index, the current one inherits
                        // it, so a run A, B, C whose neighbouring pairs all score 85 or more
                        // shares one index. Otherwise a new index is issued to both: the first
                        // such pair in a scan gets 1, and a later unconnected pair gets 2.
                        if (correlation >= duplicateGroupThreshold) {
                            if (debugObjectList.get(counter - 1).getCloserIndex() > 0) {
                                debugObjectList.get(counter).setCloserIndex(debugObjectList.get(counter - 1).getCloserIndex());
                            } else {
                                closerIndexCounter++;
                                debugObjectList.get(counter - 1).setCloserIndex(closerIndexCounter);
                                debugObjectList.get(counter).setCloserIndex(closerIndexCounter);
                            }
                        }

                        // The open group is flushed once the last item has been compared.
                        if (counter == debugObjectList.size() - 1) {
                            if (similarityGroupMedia.size() >= minPoints) {
                                similarityGroupedMediaList.add(similarityGroupMedia);
                            }
                        }
                    }
                }

                Log.i(TAG, "scan: System.currentTimeMillis(): " + System.currentTimeMillis() + ", startTime: " + startTime + ", this.debugObjectList.size(): " + this.debugObjectList.size());
                Log.i(TAG, "scan: Complete");
            }
        } catch (Throwable throwable) {
            // Errors are swallowed, so a failed scan shows to callers only as a null or partly
            // filled result.
            throwable.printStackTrace();
        }
    }

    /**
     * Delegates to the analyser. In the static builders both lists come from
     * getSegmentedHueHistogramListForBitmap with a 3 by 3 grid, and the thresholds in scan are on
     * the scale this call returns.
     */
    private double getCorrelationSegmented(List<Mat> list1, List<Mat> list2) {
        double correl = imageAnalyser.getSegmentedSimilarityScore(list1, list2);
        Log.i(TAG, "getCorrelationSegmented: correlation : " + correl);
        return correl;
    }

    /**
     * RectF.intersects uses strict comparisons, so rects that only share an edge do not count as
     * overlapping.
     */
    private boolean doesFaceRectOverlap(RectF rect1, RectF rect2) {
        return RectF.intersects(rect1, rect2);
    }

    /**
     * Builds the analysis objects, groups them, then packs each group into lists of at most nine
     * media, keeping runs with the same closer index together where they fit. Returns null on any
     * Throwable. That includes empty input, because the grouped list is then null and the loop
     * over it fails.
     */
    public static List<List<MediaDescriptorDatabase.Media>> scanSelectAll(Context context, List<MediaDescriptorDatabase.Media> inputMediaList, SparseArray<List<String>> duplicateGroupList) {
        try {

            MVImageAnalyser imageAnalyser = new MVImageAnalyser(context);

            Map<DebugObject, MediaDescriptorDatabase.Media> debugObjectMediaMap = new HashMap<>();

            List<DebugObject> debugObjectList = new ArrayList<>();

            for (int counter = 0; counter < inputMediaList.size(); counter++) {
                MediaDescriptorDatabase.Media media = inputMediaList.get(counter);

                // Each record is scanned and then read back from the database by path, so the
                // record used from here on is the stored one, not the object passed in.
                new AccurateSalientScanner(context, media, false).run();

                //Reload media
                media = MediaDescriptorDatabase.Medias.query(context, media.getFilePath());
                ExifScannerV2.scan(media);
                Bitmap bitmap = MediaUtils.getImage(context, media.getFilePath());

                DebugObject debugObject = new DebugObject();
                debugObject.setFilePath(media.getFilePath());
                debugObject.setTimestamp(media.getDateTime());
                // Every image uses the same 3 by 3 grid, so neighbouring items always have
                // histogram lists of matching layout.
                debugObject.setSegmentedHSHistogramList(imageAnalyser.getSegmentedHueHistogramListForBitmap(bitmap, 3, 3));

                //Get faces
                List<MediaDescriptorDatabase.Media.Rect> salientFaceRegionList = media.getSalientFaceRegionList();
                List<RectF> normalizedFaceRectList = new ArrayList<>();
                if (salientFaceRegionList != null) {
                    for (MediaDescriptorDatabase.Media.Rect salientFaceRegion : salientFaceRegionList) {
                        // Converts x, y, width and height into left, top, right and bottom. A
                        // missing region list gives an empty rect list, which scan needs because
                        // it reads the list sizes without a null check.
                        RectF rectF = new RectF();
                        rectF.left = (float) salientFaceRegion.getX();
                        rectF.top = (float) salientFaceRegion.getY();
                        rectF.right = (float) (salientFaceRegion.getX() + salientFaceRegion.getWidth());
                        rectF.bottom = (float) (salientFaceRegion.getY() + salientFaceRegion.getHeight());
                        normalizedFaceRectList.add(rectF);
                    }
                }
                debugObject.setNormalizedFaceRects(normalizedFaceRectList);

                debugObjectList.add(debugObject);
                // Maps each analysis object back to its reloaded media record once the groups are
                // formed.
                debugObjectMediaMap.put(debugObject, media);
            }

            //Group in batches
            AdjacentSimilarityScanner adjacentSimilarityScanner = new AdjacentSimilarityScanner(debugObjectList, imageAnalyser);
            // scan sorts debugObjectList by timestamp, so group order follows time, not input
            // order.
            adjacentSimilarityScanner.scan();
            List<List<DebugObject>> groupList = adjacentSimilarityScanner.getSimilarityGroupedMediaList();

            List<List<MediaDescriptorDatabase.Media>> returnMediaList = new ArrayList<>();

            for (List<DebugObject> similarityGroup : groupList) {
                List<List<MediaDescriptorDatabase.Media>> segmentedGroup = new ArrayList<>();
                List<MediaDescriptorDatabase.Media> mediaList = null;

                // Splits the group into segments. Consecutive items sharing a closer index above
                // zero form one segment, and every other item is a segment of its own. Example:
                // indexes 0, 2, 2, 0, 3 give segments of sizes 1, 2, 1 and 1.
                int lastIndex = -1;

                for (DebugObject debugObject : similarityGroup) {
                    if (debugObject.getCloserIndex() > 0) {
                        if (lastIndex != debugObject.getCloserIndex()) {
                            mediaList = new ArrayList<>();
                            segmentedGroup.add(mediaList);
                        }
                        lastIndex = debugObject.getCloserIndex();
                    } else {
                        mediaList = new ArrayList<>();
                        segmentedGroup.add(mediaList);
                    }
                    mediaList.add(debugObjectMediaMap.get(debugObject));
                }

                // Each similarity group starts a fresh bin, so no bin mixes two groups.
                returnMediaList.add(new ArrayList<>());

                for (List<MediaDescriptorDatabase.Media> segmentedGroupMediaList : segmentedGroup) {

                    // Whole segments are added to the current bin while the total stays at nine or
                    // less; otherwise the segment starts a new bin. Example: segments of 4, 3 and
                    // 5 give bins of 7 and 5.
                    if (returnMediaList.get(returnMediaList.size() - 1).size() + segmentedGroupMediaList.size() <= 9) {
                        returnMediaList.get(returnMediaList.size() - 1).addAll(segmentedGroupMediaList);
                    } else {
                        if (segmentedGroupMediaList.size() <= 9) {
                            returnMediaList.add(segmentedGroupMediaList);
                        } else {
                            // A segment larger than 9 is cut into chunks of 9. Example: 20 items
                            // become 9, 9 and 2. These are copies of subList ranges of the segment list.
                            if (returnMediaList.get(returnMediaList.size() - 1).isEmpty()) {
                                // The bin opened for this group is dropped if it is still empty,
                                // so no empty list is returned.
                                returnMediaList.remove(returnMediaList.size() - 1);
                            }
                            // The last chunk becomes the current bin, so later small segments can
                            // still join it, for example a chunk of 2 plus a segment of 3.
                            for (int start = 0; start < segmentedGroupMediaList.size(); start = start + 9) {
                                int end = Math.min(start + 9, segmentedGroupMediaList.size());
                                returnMediaList.add(new ArrayList<>(segmentedGroupMediaList.subList(start, end)));
                            }
                        }
                    }
                }

            }
            return returnMediaList;

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return null;
    }

    /**
     * Affects only which pairs share a closer index, not how groups are formed.
     */
    public void setDuplicateGroupThreshold(float duplicateGroupThreshold) {
        this.duplicateGroupThreshold = duplicateGroupThreshold;
    }

    /**
     * Orders by timestamp, ascending. Equal timestamps compare as 0 and so keep their order under
     * the stable sort.
     */
    class TimestampComparator implements Comparator<DebugObject> {

        @Override
        public int compare(DebugObject o1, DebugObject o2) {
            int returnValue = 0;
            if (o1.getTimestamp() < o2.getTimestamp()) {
                returnValue = -1;
            } else if (o1.getTimestamp() == o2.getTimestamp()) {
                returnValue = 0;
            } else {
                returnValue = 1;
            }
            return returnValue;
        }
    }

    /**
     * Same preparation and grouping as scanSelectAll, but each group is returned whole as one list
     * with no limit of nine. The file paths of items in duplicate chains are written into
     * duplicateGroupList under their closer index. Returns null on any Throwable, which includes
     * empty input.
     */
    public static List<List<MediaDescriptorDatabase.Media>> scan(Context context, List<MediaDescriptorDatabase.Media> inputMediaList, SparseArray<List<String>> duplicateGroupList) {
        try {

            MVImageAnalyser imageAnalyser = new MVImageAnalyser(context);

            Map<DebugObject, MediaDescriptorDatabase.Media> debugObjectMediaMap = new HashMap<>();

            List<DebugObject> debugObjectList = new ArrayList<>();

            for (int counter = 0; counter < inputMediaList.size(); counter++) {
                MediaDescriptorDatabase.Media media = inputMediaList.get(counter);

                new AccurateSalientScanner(context, media, false).run();

                //Reload media
                media = MediaDescriptorDatabase.Medias.query(context, media.getFilePath());
                ExifScannerV2.scan(media);
                Bitmap bitmap = MediaUtils.getImage(context, media.getFilePath());

                DebugObject debugObject = new DebugObject();
                debugObject.setFilePath(media.getFilePath());
                debugObject.setTimestamp(media.getDateTime());
                debugObject.setSegmentedHSHistogramList(imageAnalyser.getSegmentedHueHistogramListForBitmap(bitmap, 3, 3));

                //Get faces
                List<MediaDescriptorDatabase.Media.Rect> salientFaceRegionList = media.getSalientFaceRegionList();
                List<RectF> normalizedFaceRectList = new ArrayList<>();
                if (salientFaceRegionList != null) {
                    for (MediaDescriptorDatabase.Media.Rect salientFaceRegion : salientFaceRegionList) {
                        RectF rectF = new RectF();
                        rectF.left = (float) salientFaceRegion.getX();
                        rectF.top = (float) salientFaceRegion.getY();
                        rectF.right = (float) (salientFaceRegion.getX() + salientFaceRegion.getWidth());
                        rectF.bottom = (float) (salientFaceRegion.getY() + salientFaceRegion.getHeight());
                        normalizedFaceRectList.add(rectF);
                    }
                }
                debugObject.setNormalizedFaceRects(normalizedFaceRectList);

                debugObjectList.add(debugObject);
                debugObjectMediaMap.put(debugObject, media);
            }

            //Group in batches
            AdjacentSimilarityScanner adjacentSimilarityScanner = new AdjacentSimilarityScanner(debugObjectList, imageAnalyser);
            adjacentSimilarityScanner.scan();
            List<List<DebugObject>> groupList = adjacentSimilarityScanner.getSimilarityGroupedMediaList();

            List<List<MediaDescriptorDatabase.Media>> returnMediaList = new ArrayList<>();
            for (List<DebugObject> similarityGroup : groupList) {
                List<MediaDescriptorDatabase.Media> mediaList = new ArrayList<>();
                // Output lists keep the time order that scan gave each group.
                for (DebugObject debugObject : similarityGroup) {
                    mediaList.add(debugObjectMediaMap.get(debugObject));

                    Log.d(TAG, "scan: debugObject.getCloserIndex() = " + debugObject.getCloserIndex());
                    if (debugObject.getCloserIndex() > 0) {
                        // A list is created on the first use of each index, and an existing list
                        // under a key is appended to. Indexes restart at 1 in every scan, so
                        // reusing one sparse array across calls merges paths from different calls
                        // under the same keys. duplicateGroupList must be non-null whenever any
                        // item has an index.
                        List<String> duplicateGroup = duplicateGroupList.get(debugObject.getCloserIndex());
                        if (duplicateGroup == null) {
                            duplicateGroup = new ArrayList<>();
                            duplicateGroupList.put(debugObject.getCloserIndex(), duplicateGroup);
                        }

                        duplicateGroup.add(debugObject.getFilePath());

                    }

                }
                returnMediaList.add(mediaList);
            }
            return returnMediaList;

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return null;
    }

}
