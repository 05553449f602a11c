/*
 * Scores visual similarity between consecutive images of a media list and saves each score on both
 * records. scan walks the list in order, decoding each image and comparing it only with the image
 * seen just before it. ACCURATE mode uses a 3x3 segmented comparison and FAST mode a central
 * comparison. Each score goes into both media's similarity maps, keyed by the other's file path,
 * and both records are written.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.ma.AnalysisMode;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;
import com.dranoto.mddb.MediaDescriptorDatabase.MediaType;
import com.dranoto.mddb.MediaDescriptorDatabase.Medias;
import com.dranoto.mvimageanalyser.MVImageAnalyser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SimilarityScanner implements Runnable {

    private static final String TAG = SimilarityScanner.class.getSimpleName();

    private List<Media> mediaList = new ArrayList<>();
    private Context context;
    private AnalysisMode analysisMode = AnalysisMode.ACCURATE;

    /**
     * Three columns by three rows, passed to getSegmentedSimilarityScore in ACCURATE mode.
     */
    private int GRID_X = 3;
    private int GRID_Y = 3;

    public SimilarityScanner(Context context, List<Media> mediaList, AnalysisMode analysisMode) {
        this.context = context;
        this.mediaList = mediaList;
        this.analysisMode = analysisMode;
    }

    public void scan() {
        try {
            // A new analyser for each scan, unlike the single-file scanners that share a static
            // one.
            MVImageAnalyser analyser = new MVImageAnalyser(context);
            Media previousMedia = null;
            Bitmap previousBitmap = null;
            for (int i = 0; i < mediaList.size(); i ++) {
                long t = System.currentTimeMillis();
                Media currentMedia = mediaList.get(i);

                // Non-image entries are skipped without touching previousMedia, so for image A, a
                // video, then image B, A is compared with B.
                if (currentMedia.getMediaType() == MediaType.IMAGE) {
                    Bitmap currentBitmap = MediaUtils.getImage(context, currentMedia.getFilePath());

                    Log.d(TAG, "scan: " + previousMedia);
                    Log.d(TAG, "scan: " + previousBitmap);
                    Log.d(TAG, "scan: " + currentMedia);
                    Log.d(TAG, "scan: " + currentBitmap);
                    // A bitmap that fails to decode blocks both of its pairs: for A, B (null), C,
                    // neither A-B nor B-C is scored, because B's null bitmap becomes
                    // previousBitmap.
                    if (previousMedia != null && previousBitmap != null && currentBitmap != null) {
                        Log.d(TAG, "scan: ++");
                        double score = 0;
                        switch (analysisMode) {
                            case ACCURATE:
                                score = analyser.getSegmentedSimilarityScore(previousBitmap, currentBitmap, GRID_X, GRID_Y);
                                break;
                            case FAST:
                                score = analyser.getCentralSimilarityScore(previousBitmap, currentBitmap, 0.3f);
                                break;
                        }
                        // Maps are created on demand, and a repeated path overwrites the earlier
                        // score.
                        if (previousMedia.getSimilarityScore() == null) {
                            previousMedia.setSimilarityScore(new HashMap<String, Double>());
                        }
                        previousMedia.getSimilarityScore().put(currentMedia.getFilePath(), score);
                        if (currentMedia.getSimilarityScore() == null) {
                            currentMedia.setSimilarityScore(new HashMap<String, Double>());
                        }
                        currentMedia.getSimilarityScore().put(previousMedia.getFilePath(), score);
                        // Both records are written, so an image in the middle of the list is saved
                        // twice, once with each neighbour's score.
                        Medias.insertOrUpdate(context, previousMedia);
                        Medias.insertOrUpdate(context, currentMedia);
                        Log.d(TAG, "scan: --");
                    }
                    // Time and count are added for every image entry, even when no comparison ran.
                    JobLogger.similarityScanTime += (System.currentTimeMillis() - t);
                    JobLogger.numOfSimilarityScan++;
                    previousMedia = currentMedia;
                    previousBitmap = currentBitmap;
                }
            }
        } catch (Throwable t) {
            // Any throwable ends the walk; pairs already saved stay saved.
            t.printStackTrace();
        }

    }

    @Override
    public void run() {
        scan();
    }
}
