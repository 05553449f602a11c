/*
 * Analyses the media of one sub-collection for the page builder. Similarity grouping, quality
 * scoring and face detection each run on their own background handler thread, while label checks
 * run on the calling thread. Results go into the NativePageBuilder.Media entries of buildParams,
 * matched by media id, and progress and per-item results are reported through OnProgressUpdate.
 * The tasks coordinate through LockRunnable.get(). Similarity and quality call it on the face
 * task, labels call it on quality and face, and the caller calls it on all three before a last
 * pass that leaves one scored item per duplicate group.
 */
package com.dranoto.v3.ma;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.SparseArray;

import com.dranoto.ma.service.ScannerService;
import com.dranoto.ma.service.task.AccurateQualityScanner;
import com.dranoto.ma.service.task.AccurateSalientScanner;
import com.dranoto.ma.service.task.BitmapFactoryScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.os.LockRunnable;
import com.dranoto.pb.NativePageBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ma.service.task.ExifScannerV2;
import com.dranoto.v2.ixritra.IxriTraEngine;
import com.dranoto.v3.ma.task.AdjacentSimilarityScannerV2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaAnalyzerForIxriTraEngine {
    private static final String TAG = MediaAnalyzerForIxriTraEngine.class.getName();

    /**
     * Ordering switches between the tasks. With the values set here, similarity and quality call
     * get() on the face task first, and labels do so on quality and face, because labels read the
     * quality score and face count those tasks write.
     */
    private static final boolean QUALITY_WAIT_FOR_FACE = true;
    private static final boolean FACE_IGNORE_BY_QUALITY = false;
    private static final boolean LABEL_IGNORE_BY_QUALITY_FACE = true;
    private static final boolean SIMILAR_WAIT_FOR_FACE = true;

    private static final boolean PARALLEL_FACE = true;
    private static final boolean PARALLEL_QUALITY = true;
    private static final boolean PARALLEL_LABEL = false;
    private static final boolean PARALLEL_SIMILAR = true;

    public static final boolean LABEL_ANALYSIS_ON_SEPARATE_PROCESS = true;

    private static final MediaAnalyzerForIxriTraEngine INSTANCE = new MediaAnalyzerForIxriTraEngine();

    /**
     * Each background task has its own thread, so similarity, quality and face work can run side
     * by side.
     */
    private final Handler handlerSimilar;
    private final Handler handlerQuality;
    private final Handler handlerLabel;
    private final Handler handlerFace;

    /**
     * Reassigned by every analysisSubCollection call and read by the runnables when they run.
     * Because the method is synchronized, a second call cannot replace these locks while the first
     * is still using them.
     */
    private LockRunnable lockRunnableFace;
    private LockRunnable lockRunnableQuality;
    private LockRunnable lockRunnableLabel;
    private LockRunnable lockRunnableSimilar;

    /**
     * Group number for the next duplicate group. It is never reset here, so numbering keeps
     * counting up across calls and sub-collections.
     */
    private int similarGroupIndex;

    public static MediaAnalyzerForIxriTraEngine getInstance() {
        return INSTANCE;
    }

    private MediaAnalyzerForIxriTraEngine() {
        HandlerThread threadSimilar = new HandlerThread("MediaAnalyzerForIxriTraEngineSIMILAR");
        threadSimilar.start();
        handlerSimilar = new Handler(threadSimilar.getLooper());

        HandlerThread threadQuality = new HandlerThread("MediaAnalyzerForIxriTraEngineQUALITY");
        threadQuality.start();
        handlerQuality = new Handler(threadQuality.getLooper());

        HandlerThread threadLabel = new HandlerThread("MediaAnalyzerForIxriTraEngineLABEL");
        threadLabel.start();
        handlerLabel = new Handler(threadLabel.getLooper());

        HandlerThread threadFace = new HandlerThread("MediaAnalyzerForIxriTraEngineFACE");
        threadFace.start();
        handlerFace = new Handler(threadFace.getLooper());
    }

    /**
     * Blocks until all four analyses finish. canceled is a one-element flag the caller can set
     * from another thread; each task checks it before each item and returns early. Progress runs
     * from 0 to 1 in four quarters, one per task.
     */
    public synchronized void analysisSubCollection(final Context context,
                                                   final CollectionMediaDescriptorDatabase.IxriTraParameters ixriTraParameters,
                                                   final long cTime,
                                                   final NativePageBuilder.BuildParams buildParams,
                                                   final int subCollectionIndex,
                                                   final IxriTraEngine.OnProgressUpdate onProgressUpdate,
                                                   final boolean[] canceled) {
        Log.d(TAG, "analysisSubCollection: +");
        // hitCount receives lists of media ids from the similarity scanner for the final pass.
        // weight holds each task's progress share, indexed 0 similarity, 1 quality, 2 label, 3
        // face.
        final SparseArray<List<String>> hitCount =  new SparseArray<>();
        final float[] weight = new float[] {0f, 0f, 0f, 0f};
        final List<MediaDescriptorDatabase.Media> mList = new ArrayList<>();
        final Map<String, NativePageBuilder.Media> mediaMap  = new HashMap<>();

        // Media not yet in the descriptor database get a fresh record built from the file, so
        // every item can be scanned. mediaMap is keyed by media id, and the tasks look items up by
        // file path.
        if (buildParams.getMediaList() != null) {
            for (NativePageBuilder.Media media : buildParams.getMediaList()) {
                if (media.getSubCollectionIndex() == subCollectionIndex) {
                    MediaDescriptorDatabase.Media m = MediaDescriptorDatabase.Medias.query(context, media.getMediaId());
                    if (m != null) {
                        mList.add(m);
                    } else {
                        mList.add(MediaDescriptorDatabase.Media.createFromFile(media.getMediaId()));
                    }
                    mediaMap.put(media.getMediaId(), media);
                }
            }
        }

        final Runnable runnableSimilar = new Runnable() {
            @Override
            public void run() {
                // Checked only once, since the scan runs as a single call.
                if (canceled[0]) return;

                try {
                    Log.d(TAG, "run: runnableSimilar +");
                    if (SIMILAR_WAIT_FOR_FACE) {
                        lockRunnableFace.get();
                    }
                    Log.d(TAG, "run: runnableSimilar ++");
                    List<List<MediaDescriptorDatabase.Media>> duplicatedGroups = null;
                    // The select-all mode uses scanSelectAll; every other mode uses scan. Both also fill
                    // hitCount for the clean-up at the end.
                    if (buildParams.getMediaSelectionMode() != NativePageBuilder.MEDIA_SELECTION_MODE_SELECT_ALL) {
                        duplicatedGroups = AdjacentSimilarityScannerV2.scan(context, mList, hitCount);
                    } else {
                        duplicatedGroups = AdjacentSimilarityScannerV2.scanSelectAll(context, mList, hitCount);
                    }

                    // Groups of two or more share the current similarGroupIndex, which then
                    // advances by one; a group of one marks its media -1. For example, groups
                    // [a,b], [c], [d,e] starting at 5 give a,b=5, c=-1, d,e=6, and leave the index
                    // at 7.
                    if (duplicatedGroups != null) {
                        for (List<MediaDescriptorDatabase.Media> group : duplicatedGroups) {
                            for (MediaDescriptorDatabase.Media media : group) {
                                if (group.size() > 1) {
                                    mediaMap.get(media.getFilePath()).setSimilarityGroupIndex(similarGroupIndex);
                                } else {
                                    mediaMap.get(media.getFilePath()).setSimilarityGroupIndex(-1);
                                }
                            }
                            if (group.size() > 1) {
                                similarGroupIndex++;
                            }
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    com.dranoto.v2.ixritra.Log.printStackTrace(t);
                }

                // Similarity finishes in one step, so its quarter jumps straight to 0.25, even
                // when the scan threw.
                synchronized (weight) {
                    weight[0] = 0.25f;
                    onProgressUpdate.onProgressUpdate(weight[0] + weight[1] + weight[2] + weight[3]);
                }
            }
        };

        final Runnable runnableQuality = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run: runnableQuality +");
                int count = 0;
                // For each item, the Exif and bitmap scans run before the quality scanner. The
                // face count and area are copied again from the Media as the face task left it.
                for (MediaDescriptorDatabase.Media media : mList) {
                    if (canceled[0]) return;

                    if (QUALITY_WAIT_FOR_FACE) {
                        lockRunnableFace.get();
                    }

                    Log.d(TAG, "run: runnableQuality ++");
                    NativePageBuilder.Media m = null;
                    try {
                        ExifScannerV2.scan(media);
                        BitmapFactoryScanner.scan(media);
                        new AccurateQualityScanner(context, media, false).run();
                        m = mediaMap.get(media.getFilePath());
                        // A media with no quality score reports 0, which also keeps it below the
                        // label threshold of 40.
                        m.setQualityScore(media.getQuality() != null ? media.getQuality().floatValue() : 0f);
                        m.setPanorama(media.isPanorama(ixriTraParameters.getPanoramaAspectLimit()));
                        m.setFaceCount(media.getSalientFaceRegionList() != null ? media.getSalientFaceRegionList().size() : 0);
                        m.setFaceArea(media.getFaceArea());
                    } catch (Throwable t) {
                        t.printStackTrace();
                        com.dranoto.v2.ixritra.Log.printStackTrace(t);
                    }
                    // Locking on weight keeps callbacks from different threads from interleaving
                    // and makes each sum read a consistent set of shares. For example, 2 of 4
                    // items done gives weight[1] = 2*0.25/4 = 0.125. m is null here when a step
                    // threw before the map lookup.
                    synchronized (weight) {
                        weight[1] = ++count * 0.25f / mList.size();
                        onProgressUpdate.onQuality(m);
                        onProgressUpdate.onProgressUpdate(weight[0] + weight[1] + weight[2] + weight[3]);
                    }
                }
            }
        };

        final Runnable runnableFace = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run: runnableFace+");
                int count = 0;
                Log.d(TAG, "run: runnableFace++");
                // The face task calls get() on no other task, so it starts as soon as its thread
                // picks it up.
                for (MediaDescriptorDatabase.Media media : mList) {
                    if (canceled[0]) return;
                    try {
                        NativePageBuilder.Media m = mediaMap.get(media.getFilePath());
                        new AccurateSalientScanner(context, media, false).run();
                        m.setFaceCount(media.getSalientFaceRegionList() != null ? media.getSalientFaceRegionList().size() : 0);
                        m.setFaceArea(media.getFaceArea());
                    } catch (Throwable t) {
                        t.printStackTrace();
                        com.dranoto.v2.ixritra.Log.printStackTrace(t);
                    }
                    synchronized (weight) {
                        weight[3] = ++count * 0.25f / mList.size();
                        onProgressUpdate.onProgressUpdate(weight[0] + weight[1] + weight[2] + weight[3]);
                    }
                }
            }
        };

        final Runnable runnableLabel = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run: runnableLabel+");
                int count = 0;
                // Labels depend on the quality score and face count, so with these flags the task
                // waits on both the quality and face tasks before its loop.
                if (!PARALLEL_LABEL && LABEL_IGNORE_BY_QUALITY_FACE) {
                    lockRunnableQuality.get();
                    lockRunnableFace.get();
                }
                Log.d(TAG, "run: runnableLabel++");

                for (MediaDescriptorDatabase.Media media : mList) {
                    if (canceled[0]) return;

                    NativePageBuilder.Media m = null;
                    try {
                        m = mediaMap.get(media.getFilePath());
                        // Labels are fetched only when the engine allows label runs, and only for
                        // items scored at least 40 with no faces. All other items keep their label
                        // fields unchanged.
                        if (IxriTraEngine.runLabel() && (m.getQualityScore() >= 40f) && m.getFaceCount() <= 0) {
                            // label analysis runs in the scanner service; read its result back from the database
                            ScannerService.post(context, media.getFilePath());
                            MediaDescriptorDatabase.Media mLabel = MediaDescriptorDatabase.Medias.query(context, media.getFilePath());
                            m.setFood(mLabel.isFood());
                            m.setLandscape(mLabel.isLandscape());
                            m.setRoadToNowhere(mLabel.isRoadToNowhere());
                            // An item counts as a document only when its memo state is exactly 1;
                            // a null state means not a document.
                            m.setDocument(mLabel.getMemoPicState() != null && mLabel.getMemoPicState().intValue() == 1);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                        com.dranoto.v2.ixritra.Log.printStackTrace(t);
                    }

                    synchronized (weight) {
                        weight[2] = ++count * 0.25f / mList.size();
                        onProgressUpdate.onLabel(m);
                        onProgressUpdate.onProgressUpdate(weight[0] + weight[1] + weight[2] + weight[3]);
                    }
                }
            }
        };

        // Each wrapper logs any failure and returns null, so an error in one task still lets the
        // caller collect the others. These fields must be set before posting and before the label
        // task runs, because the runnables read them.
        lockRunnableSimilar = new LockRunnable() {
            @Override
            protected Object execute() {
                try {
                    runnableSimilar.run();
                } catch (Throwable t) {
                    t.printStackTrace();
                    com.dranoto.v2.ixritra.Log.printStackTrace(t);
                }
                return null;
            }
        };

        lockRunnableQuality = new LockRunnable() {
            @Override
            protected Object execute() {
                try {
                    runnableQuality.run();
                } catch (Exception e) {
                    e.printStackTrace();
                    com.dranoto.v2.ixritra.Log.printStackTrace(e);
                }
                return null;
            }
        };

        lockRunnableFace = new LockRunnable() {
            @Override
            protected Object execute() {
                try {
                    runnableFace.run();
                } catch (Throwable t) {
                    t.printStackTrace();
                    com.dranoto.v2.ixritra.Log.printStackTrace(t);
                }
                return null;
            }
        };

        // Three tasks go to their own threads. The label task then runs on the caller's thread,
        // after which the caller calls get() on all three before the clean-up pass.
        handlerSimilar.post(lockRunnableSimilar);
        handlerQuality.post(lockRunnableQuality);
        handlerFace.post(lockRunnableFace);

        runnableLabel.run();
        lockRunnableSimilar.get();
        lockRunnableQuality.get();
        lockRunnableFace.get();

        Log.d(TAG, "analysisSubCollection: ++ ");

        // within each duplicate group keep only the best quality media
        for (int i = 0; i < hitCount.size(); i++) {
            List<String> c = hitCount.get(hitCount.keyAt(i));
            Log.d(TAG, "analysisSubCollection: +++ " + c);

            // Keeps the highest-scored media of each list and sets the rest to 0; on a tie, the
            // earlier one stays. For example, scores 50, 70, 60 end as 0, 70, 0.
            if (c.size() > 1) {
                NativePageBuilder.Media top = mediaMap.get(c.get(0));
                for (int j = 1; j < c.size(); j++) {
                    NativePageBuilder.Media m = mediaMap.get(c.get(j));
                    if (top.getQualityScore() < m.getQualityScore()) {
                        top.setQualityScore(0);
                        top = m;
                    } else {
                        m.setQualityScore(0);
                    }
                }
            }
        }
    }
}
