package com.dranoto.v2.ixritra;
import android.content.Context;
import android.os.Build;
import com.dranoto.ma.service.ScannerService;
import com.dranoto.ma.service.task.AccurateLabelScanner;
import com.dranoto.ma.service.task.AccurateQualityScanner;
import com.dranoto.ma.service.task.AccurateSalientScanner;
import com.dranoto.ma.service.task.BitmapFactoryScanner;
import com.dranoto.ma.service.task.RemoveBorderScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.os.ThreadFactory;
import com.dranoto.pb.NativePageBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ma.service.task.ExifScannerV2;
import com.dranoto.v3.ma.task.AccurateSimilarityScannerORB;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IxriTraEngine {
    private static final String TAG;
    private boolean enableSimilarityCheck;
    private int similarGroupIndex;
    private float mSimilarityProgress;
    /**
     * Minimum quality score, inclusive, for a photo to go to label scanning.
     */
    public float qualityLimit = 40.0f;

    /**
     * Scores all photos of one sub-collection in buildParams. Quality, face, label and similarity
     * results are written into the matching NativePageBuilder.Media objects, and progress is
     * reported through onProgressUpdate. canceled[0] stops the work between photos.
     */
    private void analysisSubCollection(
            Context context,
            CollectionMediaDescriptorDatabase.IxriTraParameters ixriTraParameters,
            long startTime,
            NativePageBuilder.BuildParams buildParams,
            int subCollectionIndex,
            OnProgressUpdate onProgressUpdate,
            boolean[] canceled
    ){
        final List<String> alreadyAnalysisPath = new ArrayList<>();
        // Four progress shares, each growing to 0.25: [0] similarity, [1] quality, [2] label, [3]
        // face. Their sum is the overall progress, from 0 to 1. Every update writes a share and
        // reports the sum while holding this array's lock.
        float[] perform_qL_progress = new float[] {0.0f, 0.0f, 0.0f, 0.0f};
        List<MediaDescriptorDatabase.Media> mList = new ArrayList<>();
        Map<String, NativePageBuilder.Media> mediaMap = new HashMap<>();

        if (buildParams.getMediaList() != null) {
            for (NativePageBuilder.Media media : buildParams.getMediaList()) {
                if (media.getSubCollectionIndex() == subCollectionIndex) {
                    // When the database has no record for this id, a fresh record is built from
                    // the file instead.
                    MediaDescriptorDatabase.Media m = MediaDescriptorDatabase.Medias.query(context, media.getMediaId());
                    if (m != null) {
                        mList.add(m);
                    } else {
                        mList.add(MediaDescriptorDatabase.Media.createFromFile(media.getMediaId()));
                    }
                    // Keyed by media id. A later entry with the same id replaces the earlier one
                    // in the map, while mList keeps both.
                    mediaMap.put(media.getMediaId(), media);
                }
            }
        }
        Runnable runnableQuality = new Runnable() {
            @Override
            public void run() {

                android.util.Log.i(TAG, "ANALYSISTEST > START runnableQuality");
                long startTime = System.currentTimeMillis();
                int mIndex = 0;

                for (MediaDescriptorDatabase.Media media : mList) {

                    // Cancellation is checked once per photo, so a photo already being scanned is
                    // finished before the flag is seen. Each later pass stops at its own check.
                    if(canceled[0]){
                        return;
                    }

                    long qStart = System.currentTimeMillis();
                    NativePageBuilder.Media mBookMedia = null;
                    try {
                        android.util.Log.i(TAG, "run: media.getDateTime(): " + media.getDateTime() + ", media.getOrientation(): " + media.getOrientation());
                        // A record with neither date nor orientation counts as never analysed and
                        // gets the full scan chain. Any other record is listed as done, so the
                        // face and label passes skip it too.
                        if(media.getDateTime() == null && media.getOrientation() == null){
                            //IF NOT PROCESS
                            ExifScannerV2.scan(media);
                            BitmapFactoryScanner.scan(media);
                            new AccurateQualityScanner(context, media, false).run();
                            new RemoveBorderScanner(context, media).run();
                        }
                        else{
                            alreadyAnalysisPath.add(media.getFilePath());
                            try {
                                android.util.Log.i(TAG, "run: ANALYSISTEST runnableQuality: already done SKIP: "+media.getFilePath());
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }

                        // This looks the photo up by file path, but mediaMap is keyed by media id,
                        // so it relies on the id being the file path. A null here throws into the
                        // catch below, and the photo gets no scores.
                        mBookMedia = mediaMap.get(media.getFilePath());

                        mBookMedia.setQualityScore(media.getQuality() != null ? media.getQuality() : 0f);
                        mBookMedia.setPanorama(media.isPanorama(ixriTraParameters.getPanoramaAspectLimit()));
                        mBookMedia.setFaceCount(media.getSalientFaceRegionList() != null ? media.getSalientFaceRegionList().size() : 0);

                    } catch (Throwable e) {
                        e.printStackTrace();
                        Log.printStackTrace(e);
                    }

                    try {
                        android.util.Log.i(TAG, "run: ANALYSISTEST runnableQuality, filePath: " + media.getFilePath() + ", timeTaken: " + (System.currentTimeMillis() - qStart));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    mIndex++;
                    synchronized (perform_qL_progress) {
                        // With 8 photos, this share after the third photo is 3 * 0.25 / 8 =
                        // 0.09375. The loop body only runs for a non-empty list, so the division
                        // never sees zero.
                        perform_qL_progress[1] = mIndex * 0.25f / mList.size();
                        onProgressUpdate.onQuality(mBookMedia);
                        onProgressUpdate.onProgressUpdate(perform_qL_progress[0] + perform_qL_progress[1] + perform_qL_progress[2] + perform_qL_progress[3]);
                    }
                }
                android.util.Log.i(TAG, "ANALYSISTEST > END runnableQuality TimeTaken " + (System.currentTimeMillis() - startTime));
            }
        };
        Runnable runnableFace = new Runnable() {
            @Override
            public void run() {
                android.util.Log.i(TAG, "ANALYSISTEST > START runnableFace");

                long startTime = System.currentTimeMillis();
                int mIndex = 0;

                for (MediaDescriptorDatabase.Media media : mList) {

                    if(canceled[0]){
                        return;
                    }

                    long faceStart = System.currentTimeMillis();
                    try {
                        NativePageBuilder.Media mBookMedia = mediaMap.get(media.getFilePath());

                        if(!alreadyAnalysisPath.contains(media.getFilePath())){
                            new AccurateSalientScanner(context, media, false).run();
                            mBookMedia.setFaceCount(media.getSalientFaceRegionList() != null ? media.getSalientFaceRegionList().size() : 0);
                        }
                        else{
                            try {
                                android.util.Log.i(TAG, "run: ANALYSISTEST runnableFace: already done SKIP: "+media.getFilePath());
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        Log.printStackTrace(e);
                    }

                    try {
                        android.util.Log.i(TAG, "run: ANALYSISTEST runnableFace, filePath: " + media.getFilePath() + ", timeTaken: " + (System.currentTimeMillis() - faceStart));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    mIndex ++;
                    synchronized (perform_qL_progress) {
                        perform_qL_progress[3] = mIndex * 0.25f / mList.size();
                        onProgressUpdate.onProgressUpdate(perform_qL_progress[0] + perform_qL_progress[1] + perform_qL_progress[2] + perform_qL_progress[3]);
                    }
                }
                android.util.Log.i(TAG, "ANALYSISTEST > END runnableFace TimeTaken " + (System.currentTimeMillis() - startTime));
            }
        };
        Runnable runnableLabel = new Runnable() {
            @Override
            public void run() {
                android.util.Log.i(TAG, "ANALYSISTEST > START runnableLabel");
                long startTime = System.currentTimeMillis();
                if(mList != null){
                    android.util.Log.i(TAG, "runnableLabel: run: mList: "+ mList.size());
                }
                else{
                    android.util.Log.i(TAG, "runnableLabel: run: mList is null!");
                }
                int mIndex = 0;
                for (MediaDescriptorDatabase.Media media : mList) {

                    if(canceled[0]){
                        return;
                    }

                    NativePageBuilder.Media mBookMedia = null;
                    try {
                        mBookMedia = mediaMap.get(media.getFilePath());

                        if(!alreadyAnalysisPath.contains(media.getFilePath())){
                            if(runLabel()){
                                Log.d(TAG, "analysisSubCollection: run: QualityScore = "+mBookMedia.getQualityScore() +" FaceCount = "+ mBookMedia.getFaceCount());
                                long labelStart = System.currentTimeMillis();
                                // Labels are only computed for photos scoring at least
                                // qualityLimit and having no detected face.
                                if (mBookMedia.getQualityScore() >= qualityLimit && mBookMedia.getFaceCount() <= 0) { //only process high quality photos.
                                    // Below API 30 the photo is handed to ScannerService, and only
                                    // if it has no memo-pic state yet. From API 30 the label
                                    // scanner runs in this process.
                                    if (Build.VERSION.SDK_INT < 30) {
                                        android.util.Log.i(TAG, "run: runnableLabel: SEPARATE PROCESS");
                                        if (media != null && media.getMemoPicState() == null)
                                            ScannerService.post(context, media.getFilePath());
                                    } else {
                                        android.util.Log.i(TAG, "run: runnableLabel: SAME PROCESS");
                                        new AccurateLabelScanner(context, media, false).run();
                                    }
                                    // The record is re-read from the database so the flags below
                                    // reflect what the label scan stored, not the older in-memory
                                    // record.
                                    media = MediaDescriptorDatabase.Medias.query(context, media.getFilePath());
                                    mBookMedia.setFood(media.isFood());
                                    mBookMedia.setRoadToNowhere(media.isRoadToNowhere());
                                    mBookMedia.setDocument(media.getMemoPicState() != null && media.getMemoPicState() == 1);
                                }
                                try {
                                    android.util.Log.i(TAG, "run: ANALYSISTEST runnableLabel, filePath: " + media.getFilePath() + ", timeTaken: " + (System.currentTimeMillis() - labelStart));
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        else{
                            try {
                                android.util.Log.i(TAG, "run: ANALYSISTEST runnableLabel: already done SKIP: "+media.getFilePath());
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        Log.printStackTrace(e);
                    }
                    mIndex++;
                    synchronized (perform_qL_progress) {
                        perform_qL_progress[2] = mIndex * 0.25f / mList.size();
                        // onLabel is reported for every photo, skipped ones included, so the
                        // listener gets one call per item.
                        onProgressUpdate.onLabel(mBookMedia);
                        onProgressUpdate.onProgressUpdate(perform_qL_progress[0] + perform_qL_progress[1] + perform_qL_progress[2] + perform_qL_progress[3]);
                    }
                }
                android.util.Log.i(TAG, "ANALYSISTEST > END runnableLabel TimeTaken: "+(System.currentTimeMillis()-startTime));
            }
        };

        Runnable runnableSimilar = new Runnable() {
            @Override
            public void run() {
                if(canceled[0]){
                    return;
                }
                android.util.Log.i(TAG, "ANALYSISTEST > START runnableSimilar");
                long startTime = System.currentTimeMillis();
                try {
                    // When the check is off or a remake is running, no groups are assigned, but
                    // the share below is still completed.
                    if (enableSimilarityCheck && !IxriTraEngine.isRemaking()) {
                        android.util.Log.i(TAG, "analysisSubCollection: run: >>> START runnableSimilar checking mList.size: "+(mList != null ? mList.size() : 0));
                        mSimilarityProgress = 0;
                        AccurateSimilarityScannerORB accurateSimilarityScannerORB = new AccurateSimilarityScannerORB(context, mList);
                        accurateSimilarityScannerORB.setEps(60.0f);
                        accurateSimilarityScannerORB.scan(new AccurateSimilarityScannerORB.OnProgressUpdateCallback() {
                            @Override
                            public void onProgressUpdate(float progress) {
                                synchronized (perform_qL_progress) {
                                    android.util.Log.i(TAG, "analysisSubCollection: onProgressUpdate: similarityProgress: " + progress);
                                    mSimilarityProgress = progress;
                                    onProgressUpdate.onProgressUpdate(perform_qL_progress[0] + perform_qL_progress[1] + perform_qL_progress[2] + perform_qL_progress[3]);
                                }
                            }
                        });

                        List<List<MediaDescriptorDatabase.Media>> similarityGroupedMediaList = accurateSimilarityScannerORB.getSimilarityGroupedMediaList();

                        if (similarityGroupedMediaList != null) {
                            for (List<MediaDescriptorDatabase.Media> mediaList : similarityGroupedMediaList) {
                                for (MediaDescriptorDatabase.Media media : mediaList) {
                                    // similarGroupIndex is a field and is never reset here. Group
                                    // numbers therefore keep rising across sub-collections
                                    // analysed by the same engine, and they stay distinct.
                                    mediaMap.get(media.getFilePath()).setSimilarityGroupIndex(similarGroupIndex);
                                }
                                similarGroupIndex++;
                            }
                        }
                        android.util.Log.i(TAG, "analysisSubCollection: run: >>> END runnableSimilar TimeTaken: "+(System.currentTimeMillis()-startTime));
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    Log.printStackTrace(e);
                }

                synchronized (perform_qL_progress){
                    perform_qL_progress[0] = 0.25f; // the similarity share is always counted as 25%, also when the check is off
                    onProgressUpdate.onProgressUpdate(perform_qL_progress[0] + perform_qL_progress[1] + perform_qL_progress[2] + perform_qL_progress[3]);
                }
                android.util.Log.i(TAG, "ANALYSISTEST > END runnableSimilar TimeTaken: "+(System.currentTimeMillis()-startTime));
            }
        };

        long qlStartMain = System.currentTimeMillis();
        Log.d(TAG, "analysisSubCollection: perform: --01--" + (System.currentTimeMillis() - startTime) + ", progress: " + (perform_qL_progress[0] + perform_qL_progress[1] + perform_qL_progress[2] + perform_qL_progress[3]));
        // Order matters. Quality fills alreadyAnalysisPath and sets the scores that face and label
        // read. Label filters on both quality score and face count, so it must run after both. All
        // four run one after another on the calling thread.
        runnableQuality.run();
        runnableFace.run();
        android.util.Log.i(TAG, "analysisSubCollection: >> runnableLabel");
        runnableLabel.run();
        runnableSimilar.run();

        Log.d(TAG, "analysisSubCollection: perform: --01--END: "+(System.currentTimeMillis()-qlStartMain) + ", progress: " + (perform_qL_progress[0] + perform_qL_progress[1] + perform_qL_progress[2] + perform_qL_progress[3]));
    }

    /**
     * Saves every media in buildParams, across all sub-collections, on the named save thread and
     * returns right away. The thread quits itself when the loop ends. A failing media is logged
     * and skipped, so the rest are still saved.
     */
    private void saveParallel(Context context, String ixriTraId, Map<String, CollectionMediaDescriptorDatabase.Media> collectionMediaMap, NativePageBuilder.BuildParams buildParams) {
        try {
            ThreadFactory.post("process.save.thread", new Runnable() {
                @Override
                public void run() {
                    try {
                        final long saveStart = System.currentTimeMillis();
                        Log.d(TAG, "saveRunnable: START ");
                        try {
                            android.util.Log.i(TAG, "SAVINGTEST save: buildParams.getMediaList().size(): " + buildParams.getMediaList().size());
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        for (NativePageBuilder.Media media : buildParams.getMediaList()) {
                            try {
                                try {
                                    android.util.Log.i(TAG, "SAVINGTEST perform: media.getMediaId(): " + media.getMediaId() + ", media.getMediaId(): " + media.getPageIndex() + ", media.getSpread(): " + media.getSpread());
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                save(context, ixriTraId, collectionMediaMap, buildParams, media);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        Log.d(TAG, "saveRunnable: END time taken: "+(System.currentTimeMillis()-saveStart));
                        ThreadFactory.quit("process.save.thread");
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Same as saveParallel, but runs on the calling thread and waits for all media to be saved.
     */
    private void save(Context context, String ixriTraId, Map<String, CollectionMediaDescriptorDatabase.Media> collectionMediaMap, NativePageBuilder.BuildParams buildParams) {
        try {
            final long saveStart = System.currentTimeMillis();
            try {
                android.util.Log.i(TAG, "SAVINGTEST save: buildParams.getMediaList().size(): " + buildParams.getMediaList().size());
            } catch (Throwable e) {
                e.printStackTrace();
            }
            for (NativePageBuilder.Media media : buildParams.getMediaList()) {
                try {
                    try {
                        android.util.Log.i(TAG, "SAVINGTEST perform: media.getMediaId(): " + media.getMediaId() + ", media.getMediaId(): " + media.getPageIndex() + ", media.getSpread(): " + media.getSpread());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    save(context, ixriTraId, collectionMediaMap, buildParams, media);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "save: "+(System.currentTimeMillis()-saveStart));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves only the media of one sub-collection. Returns the highest page index among them as
     * given by the builder, before the shift applied when storing, or -1 when the sub-collection
     * has no media.
     */
    private int save(Context context, String ixriTraId, Map<String, CollectionMediaDescriptorDatabase.Media> collectionMediaMap, NativePageBuilder.BuildParams buildParams, int subCollectionIndex) {
        int pageIndex = -1;
        final long saveStart = System.currentTimeMillis();
        for (NativePageBuilder.Media media : buildParams.getMediaList()) {
            if (media.getSubCollectionIndex() == subCollectionIndex) {
                if (pageIndex < media.getPageIndex()) {
                    pageIndex = media.getPageIndex();
                }
                save(context, ixriTraId, collectionMediaMap, buildParams, media);
            }
        }
        Log.d(TAG, "save: "+(System.currentTimeMillis()-saveStart));
        return pageIndex;
    }

    /**
     * Copies the builder's grouping results into the collection record and writes one BOOK page
     * row for this media. If there is no collection record for the media id, the exception is
     * caught and neither row is written.
     */
    private void save(Context context, String ixriTraId, Map<String, CollectionMediaDescriptorDatabase.Media> collectionMediaMap, NativePageBuilder.BuildParams buildParams, NativePageBuilder.Media media){
        try {
            CollectionMediaDescriptorDatabase.Media collectionMedia = collectionMediaMap.get(media.getMediaId());
            collectionMedia.setSubCollection((long) media.getSubCollectionIndex());
            collectionMedia.setLocationGroup((long) media.getLocationGroupIndex());
            collectionMedia.setMicroTimeGroup((long) media.getMicroTimeGroupIndex());
            collectionMedia.setRoughSimilarityGroup((long) media.getRoughSimilarityGroupIndex());
            collectionMedia.setSimilarityGroup((long) media.getSimilarityGroupIndex());
            collectionMedia.setIsCoverCandidate((long) media.getCoverCandidateRank());
            // Queried before the collection update. It is only used for the page's face regions
            // and photo rect, and both are left unset when there is no record.
            MediaDescriptorDatabase.Media mddbMedia = MediaDescriptorDatabase.Medias.query(context, media.getMediaId());
            CollectionMediaDescriptorDatabase.Medias.insertOrUpdate(context, collectionMedia);
            CollectionMediaDescriptorDatabase.Page page = new CollectionMediaDescriptorDatabase.Page();
            page.setPageType(CollectionMediaDescriptorDatabase.PageType.BOOK);
            page.setIxriTraId(ixriTraId);
            page.setFilePath(media.getMediaId());
            // Without a leading single page, valid indices are shifted by one, so builder page 0
            // is stored as 1. Negative indices are stored unchanged.
            if (buildParams.isStartWithSinglePage()) {
                page.setPageIndex((long) media.getPageIndex());
            } else {
                if (media.getPageIndex() >= 0) {
                    page.setPageIndex((long) (media.getPageIndex() + 1));
                } else {
                    page.setPageIndex((long) media.getPageIndex());
                }
            }
            page.setSpread((long) media.getSpread());
            page.setLayoutHint((long) media.getLayoutHint());
            android.util.Log.d(TAG, "SAVINGTEST save: pageIndex, spread, LayoutHint = " + page.getPageIndex() + " " + page.getSpread() + " " + page.getLayoutHint());
            // Stamped at write time, so every save refreshes it even when nothing else changed.
            page.setLastUpdate(System.currentTimeMillis());
            if (mddbMedia != null) {
                page.setSalientFaceRegionList(mddbMedia.getSalientFaceRegionList());
                try {
                    // Converts x/y/width/height into edges: x=10 with width=100 gives left 10 and
                    // right 110. A failure here is caught on its own, so the page is still saved.
                    if (mddbMedia.getPhotoRect() != null) {
                        page.setPhotoRect(new CollectionMediaDescriptorDatabase.Page.Rect()
                                .setLeft(mddbMedia.getPhotoRect().x)
                                .setTop(mddbMedia.getPhotoRect().y)
                                .setRight(mddbMedia.getPhotoRect().x + mddbMedia.getPhotoRect().width)
                                .setBottom(mddbMedia.getPhotoRect().y + mddbMedia.getPhotoRect().height)
                        );
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            page.setQualityScore(media.getQualityScore());
            android.util.Log.d(TAG, "SAVINGTEST save: quality score = " + page.getQualityScore());
            try {
                android.util.Log.i(TAG, "SAVINGTEST save: >> insertOrUpdate: " + page.getFilePath());
            } catch (Throwable e) {
                e.printStackTrace();
            }
            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public interface OnProgressUpdateCallback {
        void onProgressUpdate(float progress, CollectionMediaDescriptorDatabase.Status status);
    }

    /**
     * Listener for analysisSubCollection. onProgressUpdate receives the overall fraction, 0 to 1.
     * onQuality and onLabel receive the builder media after each photo, and can receive null when
     * the lookup by path failed.
     */
    public interface OnProgressUpdate {
        void onProgressUpdate(float progress);

        void onQuality(NativePageBuilder.Media media);

        void onLabel(NativePageBuilder.Media media);
    }
}
