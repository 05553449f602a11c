/*
 * Turns a collection of media paths into a stored ixritra by passing them through several
 * NativePageBuilder builds. start() queues a job on the perform looper. That job creates and
 * stores the ixritra, runs performV2 and then reports completion. performV2 reads date, location
 * and orientation for every media and runs a build that splits them into sub-collections. For each
 * sub-collection it then runs similarity, quality, face and label analysis, plus a build for that
 * index whose cover candidates are saved. A last build assigns page indexes, and each placed media
 * becomes a page; setter values are read when the queued job runs, not when start() is called.
 */
package ai.ixritra.internal.ixritra;

import ai.ixritra.api.collection.PCollection;
import ai.ixritra.api.common.PEngineState;
import ai.ixritra.api.ixritra.PPage;
import ai.ixritra.api.ixritra.PIxritra;
import ai.ixritra.api.ixritra.PIxritraEngine;
import ai.ixritra.api.ixritra.PIxritraStore;
import ai.ixritra.internal.media.MediaAnalyserEngine;
import ai.ixritra.internal.media.MediaGroupAnalyserEngine;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dranoto.os.LockRunnable;
import com.dranoto.pb.NativePageBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a ixritra from a collection. Each start() runs on its own looper thread. Per
 * sub-collection, similarity, quality and face analysis run on three more loopers, while labelling
 * runs on the calling thread.
 */
public class IxritraEngine implements PIxritraEngine {
    private static final String TAG = IxritraEngine.class.getName();
    /**
     * Each handler posts to its own looper thread created in the constructor, and stop() quits all
     * of them.
     */
    private final Handler handlerSimilar;
    private final Handler handlerQuality;
    private final Handler handlerLabel;
    private final Handler handlerFace;
    private final Handler handlerLocation;
    private Context context;
    private IxritraEngine.Callback callback;
    private IxritraEngine.PPageMode pageMode = IxritraEngine.PPageMode.HIGHLIGHT;
    private IxritraEngine.PPresentationMode presentationMode = IxritraEngine.PPresentationMode.TIME;
    private IxritraEngine.PSelectionMode selectionMode = IxritraEngine.PSelectionMode.AUTO;
    /**
     * Page limits passed to every build: the book range defaults to 20 to 80 pages, and the sweet
     * spot to 30 to 60 pages with 40 as the target.
     */
    private int bookMinPages = 20;
    private int bookMaxPages = 80;
    private int sweetSpotMinPages = 30;
    private int sweetSpotMaxPages = 60;
    private int sweetSpotPages = 40;
    /**
     * Used both as the builder's average and, outside USE_ALL, as the most photos on a dissimilar
     * page.
     */
    private int averagePhotosPerPage = 6;
    private PIxritraStore ixritraStore = IxritraStore.getInstance();
    private Ixritra ixritra;
    private PCollection collection;
    /**
     * Volatile because it is written on the perform looper and read by getCurrentState() from any
     * thread.
     */
    private volatile PEngineState currentState = PEngineState.INIT;
    /**
     * Running count of similarity groups, reset to 0 in each performV2 and kept across
     * sub-collections so group indexes do not repeat within one book; e.g. two groups in
     * sub-collection 0 take 0 and 1, and the first group of sub-collection 1 takes 2.
     */
    private int similarGroupIndex;
    /**
     * Replaced for every sub-collection; the label step of that sub-collection reads the quality
     * and face ones to wait for their jobs.
     */
    private LockRunnable lockRunnableQuality;
    private LockRunnable lockRunnableFace;
    private LockRunnable lockRunnableLabel;

    private Handler handlerPerform;
    /**
     * Compile-time switches: with LABEL_IGNORE_BY_QUALITY_FACE true, labelling is limited by
     * quality score and face count, and PARALLEL_SIMILAR, PARALLEL_QUALITY and PARALLEL_FACE
     * decide which posted jobs analysisSubCollection waits for before it returns.
     */
    private static final boolean PARALLEL_LABEL = false;
    private static final boolean PARALLEL_SIMILAR = true;
    private static final boolean PARALLEL_QUALITY = true;
    private static final boolean LABEL_IGNORE_BY_QUALITY_FACE = true;
    private static final boolean PARALLEL_FACE = true;
    private static final boolean FACE_IGNORE_BY_QUALITY = false;
    /**
     * Device model prefixes on which runLabel() turns labelling off.
     */
    private static final String SM_G900 = "SM-G900";
    private static final String SM_G901 = "SM-G901";
    private static final String CPH1701 = "CPH1701";

    /**
     * One looper per analysis kind lets similarity, quality and face work on one sub-collection at
     * the same time. The "IxriTraEngine" looper runs the posted start() jobs one after another.
     */
    public IxritraEngine() {
        HandlerThread handlerThreadPerfom = new HandlerThread("IxriTraEngine");
        handlerThreadPerfom.start();
        handlerPerform = new Handler(handlerThreadPerfom.getLooper());

        HandlerThread handlerThreadSimilar = new HandlerThread("IxriTraEngineSIMILAR");
        handlerThreadSimilar.start();
        handlerSimilar = new Handler(handlerThreadSimilar.getLooper());

        HandlerThread handlerThreadQuality = new HandlerThread("IxriTraEngineQUALITY");
        handlerThreadQuality.start();
        handlerQuality = new Handler(handlerThreadQuality.getLooper());

        HandlerThread handlerThreadLabel = new HandlerThread("IxriTraEngineLABEL");
        handlerThreadLabel.start();
        handlerLabel = new Handler(handlerThreadLabel.getLooper());

        HandlerThread handlerThreadFace = new HandlerThread("IxriTraEngineFACE");
        handlerThreadFace.start();
        handlerFace = new Handler(handlerThreadFace.getLooper());

        HandlerThread handlerThreadLocation = new HandlerThread("IxriTraEngineLOCATION");
        handlerThreadLocation.start();
        handlerLocation = new Handler(handlerThreadLocation.getLooper());
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setCallback(IxritraEngine.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void setCollection(PCollection collection) {
        this.collection = collection;
    }

    @Override
    public void setPageMode(IxritraEngine.PPageMode pageMode) {
        this.pageMode = pageMode;
    }

    @Override
    public void setStoryMode(IxritraEngine.PPresentationMode presentationMode) {
        this.presentationMode = presentationMode;
    }

    @Override
    public void setSelectionMode(IxritraEngine.PSelectionMode selectionMode) {
        this.selectionMode = selectionMode;
    }

    @Override
    public void setPageRange(int bookMinPages, int bookMaxPages) {
        this.bookMinPages = bookMinPages;
        this.bookMaxPages = bookMaxPages;
    }

    /**
     * The target sweet spot is the middle argument, between the minimum and the maximum.
     */
    @Override
    public void setSweetSpotPages(int sweetSpotMinPages, int sweetSpotPages, int sweetSpotMaxPages) {
        this.sweetSpotMinPages = sweetSpotMinPages;
        this.sweetSpotMaxPages = sweetSpotMaxPages;
        this.sweetSpotPages = sweetSpotPages;
    }

    @Override
    public void setAveragePhotosPerPage(int averagePhotosPerPage) {
        this.averagePhotosPerPage = averagePhotosPerPage;
    }

    @Override
    public void setIxritraStore(PIxritraStore ixritraStore) {
        this.ixritraStore = ixritraStore;
    }

    @Override
    public PIxritra getIxritra() {
        return null;
    }

    @Override
    public void start() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Reset on every run, so a second start() reports INIT until its own build
                // finishes.
                currentState = PEngineState.INIT;
                // The ixritra is added to the store before the collection id is written, because
                // addIxritra assigns the entity id that later editor writes rely on.
                ixritra = new Ixritra();
                if (ixritraStore != null) {
                    ixritraStore.addIxritra(context, ixritra);
                }

                // The collection set through setCollection is read here and in performV2 when the
                // job runs.
                ixritra.editor().updateCollectionId(context, collection.getId());

                performV2();

                // COMPLETED is set before the callback, so the callback, which runs on the perform
                // looper, already sees the final state.
                currentState = PEngineState.COMPLETED;
                if (callback != null) {
                    callback.onComplete(ixritra);
                }
            }
        };

        // The job is only queued here; jobs from repeated calls run one at a time on the perform
        // looper, and each one replaces the ixritra field.
        handlerPerform.post(runnable);
    }

    /**
     * Drives the builds in order: grouping into sub-collections, per-sub-collection analysis and
     * cover ranking, then page assignment. Every build reads and writes the same params object and
     * its media list.
     */
    private void performV2() {
        Log.d(TAG, "performV2: +");

        NativePageBuilder.BuildParams nativeGrouperParams = new NativePageBuilder.BuildParams();

        // Each page mode maps to its own grouping mode value for the builder.
        switch (pageMode) {
            case REVENUE:
                nativeGrouperParams.setPageGropingMode(1);
                break;

            case HIGHLIGHT:
                nativeGrouperParams.setPageGropingMode(2);
                break;

            case FIXED:
                nativeGrouperParams.setPageGropingMode(4);
                break;
        }

        nativeGrouperParams.setMinimumPages(bookMinPages);
        nativeGrouperParams.setMaximumPages(bookMaxPages);
        nativeGrouperParams.setSweetSpotPages(sweetSpotPages);
        nativeGrouperParams.setMinimumSweetSpotPages(sweetSpotMinPages);
        nativeGrouperParams.setMaximumSweetSpotPages(sweetSpotMaxPages);
        nativeGrouperParams.setAveragePhotosPrePage(averagePhotosPerPage);

        // One Media is built per collection path, with the path as its id so later lookups and
        // store calls can use it; only bitmap and EXIF analysis run here.
        nativeGrouperParams.getMediaList().clear();
        for (String mediaPath : collection.getMediaList()) {
            MediaAnalyserEngine mediaAnalyserEngine = new MediaAnalyserEngine();
            mediaAnalyserEngine.setContext(context);
            mediaAnalyserEngine.setFilePath(mediaPath);
            mediaAnalyserEngine.setAnalyserList(MediaAnalyserEngine.ANALYSER_BITMAP
                    | MediaAnalyserEngine.ANALYSER_EXIF);
            mediaAnalyserEngine.start();

            NativePageBuilder.Media media = new NativePageBuilder.Media();

            media.setMediaId(mediaPath);
            media.setDateTimeMs(mediaAnalyserEngine.getDateTime());
            // Duration is 0 and page index -1 for every media at this stage; landscape is worked
            // out from the size together with the EXIF orientation.
            media.setDuration(0);
            media.setLatitude(mediaAnalyserEngine.getLatitude());
            media.setLongitude(mediaAnalyserEngine.getLongitude());
            media.setPageIndex(-1);
            media.setLandscape(mediaAnalyserEngine.getSize().isLandscape(mediaAnalyserEngine.getOrientation()));

            nativeGrouperParams.getMediaList().add(media);
        }

        // This first build covers the whole list; afterwards the params report the number of
        // sub-collections, and each media carries the sub-collection index read below.
        nativeGrouperParams.setMedianCalculationMode(2);
        nativeGrouperParams.setOperation(30);

        NativePageBuilder.build(nativeGrouperParams);

        similarGroupIndex = 0;

        // Per index, analysis comes first because it fills similarity, quality, face and label
        // fields on the shared Media objects. A build limited to that index then follows, and
        // media of this sub-collection with a cover candidate rank above 0 become cover media.
        for (int index = 0; index < nativeGrouperParams.getTotalSubCollection(); index++) {
            analysisSubCollection(context, nativeGrouperParams, index);

            nativeGrouperParams.setOperation(64);
            nativeGrouperParams.setOperationSubCollectionIndex(index);
            nativeGrouperParams.setMediaList(nativeGrouperParams.getMediaList());
            NativePageBuilder.build(nativeGrouperParams);

            for (NativePageBuilder.Media media : nativeGrouperParams.getMediaList()) {
                if (media.getSubCollectionIndex() == index) {
                    if (media.getCoverCandidateRank() > 0) {
                        ixritra.editor().addCoverMedia(context, media.getMediaId());
                    }
                }
            }
        }

        // Defaults for the final build: collage pages need at least 7, and dissimilar pages hold
        // at most the average photos per page (6 unless set).
        nativeGrouperParams.setCollagePageMinimum(7);
        nativeGrouperParams.setDissimilarPageMaximumPhotos(averagePhotosPerPage);

        // USE_ALL relaxes selection: no quality limit, documents kept, up to 9 photos on a
        // dissimilar page and no collage minimum.
        if (selectionMode == PSelectionMode.USE_ALL) {
            nativeGrouperParams.setQualityScoreLimit(0.0f);
            nativeGrouperParams.setIgnoreDocument(false);
            nativeGrouperParams.setDissimilarPageMaximumPhotos(9);
            nativeGrouperParams.setCollagePageMinimum(0);
        }

        // Clears every page index so that, after the next build, only media it places have an
        // index of 0 or more.
        for (NativePageBuilder.Media media : nativeGrouperParams.getMediaList()) {
            media.setPageIndex(-1);
        }

        nativeGrouperParams.setOperation(1024);
        nativeGrouperParams.setMediaList(nativeGrouperParams.getMediaList());
        NativePageBuilder.build(nativeGrouperParams);

        // Each placed media is added as its own page at its page index; a spread above 1 makes it
        // a SPREAD page, and anything else makes it SINGLE.
        for (NativePageBuilder.Media media : nativeGrouperParams.getMediaList()) {
            Log.d(TAG, "performV2: " + media);
            if (media.getPageIndex() >= 0) {
                ixritra.editor().addPage(context, media.getPageIndex(), media.getSpread() > 1 ? PPage.PPageType.SPREAD
                                : PPage.PPageType.SINGLE,
                        Arrays.asList(media.getMediaId()));
            }
        }

        Log.d(TAG, "performV2: -");
    }

    @Override
    public PEngineState getCurrentState() {
        return currentState;
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void stop() {
        // Queued after any pending start() jobs, so running builds finish before the loopers end.
        handlerPerform.post(new Runnable() {
            @Override
            public void run() {
                handlerSimilar.getLooper().quit();
                handlerQuality.getLooper().quit();
                handlerLabel.getLooper().quit();
                handlerFace.getLooper().quit();
                handlerLocation.getLooper().quit();
                handlerPerform.getLooper().quit();
            }
        });
    }

    /**
     * Runs the four analyses for one sub-collection and returns once the waited jobs are done, so
     * the next build sees their results. Similarity, quality and face are posted to their loopers
     * and run side by side. Labelling runs on the calling thread after quality and face finish.
     */
    private void analysisSubCollection(final Context context, NativePageBuilder.BuildParams
            nativeGrouperParams, int index) {
        // One progress slot per analysis (similarity, quality, label, face), each rising to 0.25
        // and guarded by locking the array; e.g. quality on 8 media after 2 are done is 2 * 0.25 /
        // 8 = 0.0625. An empty sub-collection skips the loops, so nothing is divided.
        final float[] progress = new float[]{0, 0, 0, 0};

        // mediaMap holds the same Media objects as the params list, so the workers' setters change
        // the list the next build reads. A media id seen twice stays twice in mList but keeps one
        // map entry.
        final List<String> mList = new ArrayList<>();
        final Map<String, NativePageBuilder.Media> mediaMap = new HashMap<>();

        if (nativeGrouperParams.getMediaList() != null) {
            for (NativePageBuilder.Media media : nativeGrouperParams.getMediaList()) {
                if (media.getSubCollectionIndex() == index) {
                    mList.add(media.getMediaId());
                    mediaMap.put(media.getMediaId(), media);
                }
            }
        }

        Runnable runnableSimilar = new Runnable() {
            @Override
            public void run() {
                MediaGroupAnalyserEngine mediaGroupAnalyserEngine = new MediaGroupAnalyserEngine();

                mediaGroupAnalyserEngine.setContext(context);
                mediaGroupAnalyserEngine.setAnalyserList(MediaGroupAnalyserEngine.ANALYSER_DUPLICATE);
                mediaGroupAnalyserEngine.setMediaList(mList);
                mediaGroupAnalyserEngine.start();

                //-------------------
                //Similarity
                //-------------------
                for (List<String> groupMediaList : mediaGroupAnalyserEngine.getDuplidateGroupedMediaList()) {
                    // All media of one duplicate group share the current similarGroupIndex, which
                    // then moves on by one per group.
                    for (String mediaId : groupMediaList) {
                        mediaMap.get(mediaId).setSimilarityGroupIndex(similarGroupIndex);
                    }

                    similarGroupIndex++;
                }

                synchronized (progress) {
                    progress[0] = 0.25f;
                }
            }
        };

        LockRunnable lockRunnableSimilar = new LockRunnable() {
            @Override
            protected Object execute() {
                long time = System.currentTimeMillis();
                runnableSimilar.run();
                Log.d(TAG, "execute: lockRunnableSimilar = " + "TimeTaken " + (System.currentTimeMillis() - time));
                return null;
            }
        };
        handlerSimilar.post(lockRunnableSimilar);


        Runnable runnableQuality = new Runnable() {
            @Override
            public void run() {
                int mIndex = 0;
                // Each media gets its own bitmap, EXIF and quality pass; the score and the
                // panorama flag are written onto its Media.
                for (String mediaPath : mList) {
                    long time = System.currentTimeMillis();
                    MediaAnalyserEngine mediaSamplingAnalyserEngine = new MediaAnalyserEngine();
                    mediaSamplingAnalyserEngine.setContext(context);
                    mediaSamplingAnalyserEngine.setFilePath(mediaPath);
                    mediaSamplingAnalyserEngine.setAnalyserList(MediaAnalyserEngine.ANALYSER_BITMAP
                            | MediaAnalyserEngine.ANALYSER_EXIF
                            | MediaAnalyserEngine.ANALYSER_QUALITY);
                    mediaSamplingAnalyserEngine.start();

                    NativePageBuilder.Media media = mediaMap.get(mediaPath);

                    media.setQualityScore((float) mediaSamplingAnalyserEngine.getQualityScore());
                    media.setPanorama(mediaSamplingAnalyserEngine.getSize().isPanorama(mediaSamplingAnalyserEngine.getOrientation()));

                    mIndex++;

                    synchronized (progress) {
                        progress[1] = mIndex * 0.25f / mList.size();
                    }

                    Log.d(TAG, "run: runnableQuality " + "TimeTaken " + (System.currentTimeMillis() - time));
                }
            }
        };

        lockRunnableQuality = new LockRunnable() {
            @Override
            protected Object execute() {
                long time = System.currentTimeMillis();
                runnableQuality.run();
                Log.d(TAG, "execute: lockRunnableQuality = " + "TimeTaken " + (System.currentTimeMillis() - time));
                return null;
            }
        };
        handlerQuality.post(lockRunnableQuality);

        Runnable runnableFace = new Runnable() {
            @Override
            public void run() {
                int mIndex = 0;
                for (String mediaPath : mList) {
                    NativePageBuilder.Media media = mediaMap.get(mediaPath);

                    MediaAnalyserEngine mediaAnalyserEngine = new MediaAnalyserEngine();
                    mediaAnalyserEngine.setContext(context);
                    mediaAnalyserEngine.setFilePath(mediaPath);
                    mediaAnalyserEngine.setAnalyserList(MediaAnalyserEngine.ANALYSER_BITMAP
                            | MediaAnalyserEngine.ANALYSER_EXIF
                            | MediaAnalyserEngine.ANALYSER_QUALITY
                            | MediaAnalyserEngine.ANALYSER_FACE);
                    mediaAnalyserEngine.start();

                    // A null face list counts as 0 faces, which leaves the media open to
                    // labelling.
                    media.setFaceCount(mediaAnalyserEngine.getFaceRectangleList() != null ? mediaAnalyserEngine
                            .getFaceRectangleList().size() : 0);

                    mIndex++;

                    synchronized (progress) {
                        progress[3] = mIndex * 0.25f / mList.size();
                    }
                }
            }
        };

        lockRunnableFace = new LockRunnable() {
            @Override
            protected Object execute() {
                long time = System.currentTimeMillis();
                runnableFace.run();
                Log.d(TAG, "execute: lockRunnableFace = " + "TimeTaken " + (System.currentTimeMillis() - time));
                return null;
            }
        };
        handlerFace.post(lockRunnableFace);

        Runnable runnableLabel = new Runnable() {
            @Override
            public void run() {
                // Labelling is filtered by quality score and face count, so wait for both
                lockRunnableQuality.get();
                lockRunnableFace.get();

                int mIndex = 0;
                for (String mediaPath : mList) {
                    NativePageBuilder.Media media = mediaMap.get(mediaPath);

                    long time = System.currentTimeMillis();

                    // Labelling runs only if the device allows it and, with the flag set, the
                    // score is at least 40 and no face was found. E.g. score 55 with 0 faces is
                    // labelled; score 55 with 2 faces, or score 39.5 with 0 faces, is not. Skipped
                    // media keep their food and document values.
                    if (runLabel() && (!LABEL_IGNORE_BY_QUALITY_FACE
                            || media.getQualityScore() >= 40.0f && media.getFaceCount() <= 0)) {
                        MediaAnalyserEngine mediaAnalyserEngine = new MediaAnalyserEngine();

                        mediaAnalyserEngine.setContext(context);
                        mediaAnalyserEngine.setAnalyserList(MediaAnalyserEngine.ANALYSER_LABEL);
                        mediaAnalyserEngine.setFilePath(mediaPath);
                        mediaAnalyserEngine.start();

                        media.setFood(mediaAnalyserEngine.isFood());
                        media.setDocument(mediaAnalyserEngine.isDocument());
                    }

                    mIndex++;
                    synchronized (progress) {
                        progress[2] = mIndex * 0.25f / mList.size();
                    }

                    Log.d(TAG, "run: runnableLabel " + "TimeTaken " + (System.currentTimeMillis() - time));
                }
            }
        };

        // Runs on the thread that called analysisSubCollection, the perform looper, while the
        // similarity job may still be running.
        runnableLabel.run();

        // Waits for each posted job whose flag is set; quality and face were already waited for in
        // the label step, so similarity is the one that can still be pending.
        if (PARALLEL_SIMILAR) {
            lockRunnableSimilar.get();
        }
        if (PARALLEL_QUALITY) {
            lockRunnableQuality.get();
        }
        if (PARALLEL_FACE) {
            lockRunnableFace.get();
        }
    }

    /**
     * Returns false when the device model starts with any of the three listed prefixes and true
     * for every other model. It is checked once per media in the label step.
     */
    public boolean runLabel() {
        Log.d(TAG, "runLabel: " + Build.MODEL);
        if (Build.MODEL.startsWith(SM_G900)) {
            return false;
        } else if (Build.MODEL.startsWith(SM_G901)) {
            return false;
        } else {
            return !Build.MODEL.startsWith(CPH1701);
        }
    }
}
