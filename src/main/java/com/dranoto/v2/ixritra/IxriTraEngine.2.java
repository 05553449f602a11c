package com.dranoto.v2.ixritra;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Handler;
import android.util.SparseArray;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.dranoto.lb.NativeLayoutBuilder;
import com.dranoto.ma.service.task.BitmapFactoryScanner;
import com.dranoto.notifications.Notification;
import com.dranoto.notifications.NotificationsDBHelper;
import com.dranoto.os.LockRunnable;
import com.dranoto.pb.NativePageBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ma.service.task.ExifScannerV2;
import com.dranoto.v3.ixritra.layout.DpiUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-run state lives in instance fields (similarGroupIndex, mSimilarityProgress, storyList), so
 * two runs on one engine share it.
 */
public class IxriTraEngine {
    private static final String TAG;
    private final Handler handlerLocation;
    private int similarGroupIndex;
    private float mSimilarityProgress;
    private boolean enableSimilarityCheck;
    private List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> storyList = new ArrayList<>();
    private float incrementalBookMakingInterval = 8.0f;

    /**
     * Returns 0 when the book is already COMPLETED or canceled[0] is seen set. Otherwise it
     * returns the size of the whole collection, even when pro limits how many items are laid out.
     * canceled is polled between steps, and a canceled run leaves the status as last written.
     */
    private int performV2(final Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra, boolean[] canceled, int[] notificationCount, final OnProgressUpdateCallback callback, int pro) throws IOException {
        android.util.Log.i(TAG, "ANALYSISTEST performV2: START ");
        Log.reSet();

        Log.d(TAG, "performV2: + getSourceCollectionId: " + ixriTra.getSourceCollectionId());
        final long timeStart = System.currentTimeMillis();
        // These four parts are summed for reporting. progress[0] covers 0-10 (9 while scanning
        // media, 10 after the first build), and progress[1] adds the analysis share.
        final float[] progress = new float[]{0, 0, 0, 0};
        Log.i(TAG, "performV2: getIxriTraId.id: " + ixriTra.getIxriTraId() + ", collection.getCurrentStatus(): " + ixriTra.getCurrentStatus());
        if (ixriTra.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED)
            return 0;
        final List<CollectionMediaDescriptorDatabase.Media> collectionMediaList = CollectionMediaDescriptorDatabase.Medias.queryAll(context, ixriTra.getSourceCollectionId());
        final List<CollectionMediaDescriptorDatabase.Media> temp = new ArrayList<>();
        // pro > 0 keeps only the first pro items in query order. pro must not exceed the
        // collection size, or subList throws IndexOutOfBoundsException.
        if (pro > 0)
            temp.addAll(collectionMediaList.subList(0, pro));
        else
            temp.addAll(collectionMediaList);
        final Map<String, CollectionMediaDescriptorDatabase.Media> mediaFileMap = new HashMap<>();
        final NativePageBuilder.BuildParams buildParams = new NativePageBuilder.BuildParams();
        Log.d(TAG, "performV2: " + ixriTra.getCurationMode() + " " + temp);
        // Switching on a null enum throws NullPointerException, so a missing curation mode is
        // stored as HIGHLIGHT before the switch reads it.
        if (ixriTra.getCurationMode() == null) {
            ixriTra.editor().updateCurationMode(context, CollectionMediaDescriptorDatabase.CurationMode.HIGHLIGHT);
        }
        try {
            if (ixriTra.getBookCoverPhoto(context, 0) == null) {
                CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra = CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), true);
                if (collectionWithIxriTra != null && collectionWithIxriTra.getCoverPhoto() != null) {
                    ixriTra.editor().updateBookCoverPhoto(context, 0, collectionWithIxriTra.getCoverPhoto());
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        buildParams.setApplySubCollectionMode(1);
        buildParams.setCoverCandidateMode(ixriTra.getIxriTraParameters().getCoverCandidateMode());
        // The grouping numbers set here are the ones the page count switch further down reads
        // back. A mode not listed leaves grouping as the build parameters default.
        switch (ixriTra.getCurationMode()) {
            case REVENUE:
                buildParams.setPageGropingMode(1);
                break;
            case HIGHLIGHT:
                buildParams.setPageGropingMode(2);
                break;
            case FIXED:
                buildParams.setPageGropingMode(4);
                break;
        }
        if (ixriTra.getMinimumPageLimit() != null) {
            buildParams.setMinimumPages(ixriTra.getMinimumPageLimit().intValue());
        }
        if (ixriTra.getMaximumPageLimit() != null) {
            buildParams.setMaximumPages(ixriTra.getMaximumPageLimit().intValue());
        }
        if (ixriTra.getSweetSpotLimit() != null) {
            buildParams.setSweetSpotPages(ixriTra.getSweetSpotLimit().intValue());
        }
        if (ixriTra.getMinimumSweetSpotLimit() != null) {
            buildParams.setMinimumSweetSpotPages(ixriTra.getMinimumSweetSpotLimit().intValue());
        }
        if (ixriTra.getMaximumSweetSpotLimit() != null) {
            buildParams.setMaximumSweetSpotPages(ixriTra.getMaximumSweetSpotLimit().intValue());
        }
        if (ixriTra.getAveragePhotosPerPage() != null) {
            buildParams.setAveragePhotosPrePage(ixriTra.getAveragePhotosPerPage().intValue());
        }
        buildParams.setStartWithSinglePage(ixriTra.isStartWithSinglePage());
        buildParams.setEndWithSinglePage(ixriTra.isEndWithSinglePage());
        buildParams.setCheckNeedExtraMerge(ixriTra.isCheckNeedExtraMerge());
        buildParams.getMediaList().clear();
        int i = 0;
        for (CollectionMediaDescriptorDatabase.Media media : temp) {
            if (canceled[0]) return 0;
            try {
                android.util.Log.i(TAG, "performV2: media.getFilePath(): " + media.getFilePath() + ", media.getSimilarityGroup(): " + media.getSimilarityGroup());
            } catch (Throwable th) {
                th.printStackTrace();
            }
            try {
                if (media != null && media.getMedia(context) != null) {
                    // Each scan runs only when both of its fields are missing. A failed scan is
                    // logged and the media is still added with defaults.
                    if (media.getMedia(context).getWidth() == null && media.getMedia(context).getHeight() == null) {
                        BitmapFactoryScanner.scan(media.getMedia(context));
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            try {
                if (media != null && media.getMedia(context) != null) {
                    if (media.getMedia(context).getDateTime() == null && media.getMedia(context).getOrientation() == null) {
                        ExifScannerV2.scan(media.getMedia(context));
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            final NativePageBuilder.Media bMedia = new NativePageBuilder.Media();
            try {
                if (media.getSimilarityGroup() != null) {
                    bMedia.setSimilarityGroupIndex(media.getSimilarityGroup().intValue());
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            // The file path is the media id and also the key in mediaFileMap, which lets saving
            // find the collection media for each native entry. A repeated path replaces the
            // earlier map entry.
            bMedia.setMediaId(media.getMedia(context).getFilePath());
            // A missing date becomes 0 and missing coordinates become 0.0, so such media sort
            // first and may group together at 0,0.
            bMedia.setDateTimeMs(media.getMedia(context).getDateTime() != null ? media.getMedia(context).getDateTime() : 0);
            bMedia.setDuration(0);
            bMedia.setLatitude(media.getMedia(context).getLatitude() != null ? media.getMedia(context).getLatitude().floatValue() : 0.0);
            bMedia.setLongitude(media.getMedia(context).getLongitude() != null ? media.getMedia(context).getLongitude().floatValue() : 0.0);
            bMedia.setPageIndex(-1);
            bMedia.setLandscape(!media.getMedia(context).isPortrait());
            buildParams.getMediaList().add(bMedia);
            mediaFileMap.put(media.getMedia(context).getFilePath(), media);
            i++;
            // For example, the 3rd of 30 items gives 0.9. The stored value is scaled by the
            // selected share; with 50 of 200 selected it is a quarter of the sum. The callback
            // gets the unscaled sum.
            progress[0] = 9.0f * i / temp.size();
            ixriTra.editor().updateCurrentStatus(context, CollectionMediaDescriptorDatabase.Status.ON_PROGRESS);
            ixriTra.editor().updateCurrentProgress(context, sum(progress) * temp.size() / collectionMediaList.size());
            if (callback != null) callback.onProgressUpdate(sum(progress), CollectionMediaDescriptorDatabase.Status.ON_PROGRESS);
        }
        if (canceled[0]) return 0;
        // Sorting happens after the native media list was filled, so that list keeps the query
        // order. Null dates sort as 0, first. Collections.sort is stable, so equal dates keep
        // their query order.
        Collections.sort(temp, new Comparator<CollectionMediaDescriptorDatabase.Media>() {
            @Override
            public int compare(CollectionMediaDescriptorDatabase.Media lhs, CollectionMediaDescriptorDatabase.Media rhs) {
                Long time1 = lhs.getMedia(context).getDateTime();
                Long time2 = rhs.getMedia(context).getDateTime();
                if (time1 == null) time1 = 0L;
                if (time2 == null) time2 = 0L;
                return time1.compareTo(time2);
            }
        });
        buildParams.setMedianCalculationMode(2);
        // MANUAL_SELECT_ALL keeps every photo. The same overrides are applied again before the
        // final build, after the collage and dissimilar limits there.
        if (ixriTra.getType() == CollectionMediaDescriptorDatabase.Type.MANUAL_SELECT_ALL) {
            buildParams.setQualityScoreLimit(0.0f);
            buildParams.setIgnoreDocument(false);
            buildParams.setDissimilarPageMaximumPhotos(9);
            buildParams.setCollagePageMinimum(0);
            buildParams.setMediaSelectionMode(1);
        }

        buildParams.setOperation(30);
        if (canceled[0]) return 0;
        // Each parameter sits in its own try block so one failing getter does not skip the rest.
        // The same settings are reapplied before each of the three builds.
        try {
            buildParams.setMergingSinglePhoto(ixriTra.getIxriTraParameters().isMergingSinglePhoto());
        } catch (Throwable th) {
            th.printStackTrace();
        }
        try {
            buildParams.setTargetPhotosPerPage(ixriTra.getIxriTraParameters().getTargetPhotosPerPage());
        } catch (Throwable th) {
            th.printStackTrace();
        }
        try {
            buildParams.setSpreadFacingPages(ixriTra.getIxriTraParameters().isSpreadFacingPages());
        } catch (Throwable th) {
            th.printStackTrace();
        }
        try {
            buildParams.setSplitSpreadCollage(ixriTra.getIxriTraParameters().isSplitSpreadCollage());
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // This runs after the parameter setters, so any field it also sets keeps its value.
        // Panorama clearing comes last.
        try {
            if (ixriTra.getLayoutEngineVersion() == 4) {
                Log.i(TAG, "performV2: >> updateBuildParamForPocketMemory 1");
                updateBuildParamForPocketMemory(ixriTra, buildParams);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        try {
            if (ixriTra.isIgnorePanorama()) {
                for (NativePageBuilder.Media media : buildParams.getMediaList()) {
                    media.setPanorama(false);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // This first build over all media provides the sub collection count and location groups
        // used below.
        NativePageBuilder.build(buildParams);
        try {
            Log.d(TAG, buildParams.toJsonObject().toString());
        } catch (Throwable th) {
            th.printStackTrace();
            Log.printStackTrace(th);
        }
        Log.d(TAG, "performV2: = " + buildParams.getTotalSubCollection() + " " + buildParams.getSubCollectionSizeList());
        progress[0] = 10f;
        ixriTra.editor().updateCurrentStatus(context, CollectionMediaDescriptorDatabase.Status.ON_PROGRESS);
        ixriTra.editor().updateCurrentProgress(context, sum(progress) * temp.size() / collectionMediaList.size());
        if (callback != null) callback.onProgressUpdate(sum(progress), CollectionMediaDescriptorDatabase.Status.ON_PROGRESS);
        if (canceled[0]) return 0;

        // Resolve one address per location group in the background
        final List<NativePageBuilder.Media> mediaList = new ArrayList<>(buildParams.getMediaList());
        final Runnable runnableLocation = new Runnable() {
            @Override
            public void run() {
                final SparseArray<String> sparseArray = new SparseArray<>();
                for (NativePageBuilder.Media media : mediaList) {
                    // Only the first media seen in each location group is geocoded. A negative
                    // group index means no group and is skipped.
                    if (media.getLocationGroupIndex() >= 0 && sparseArray.get(media.getLocationGroupIndex()) == null) {
                        sparseArray.put(media.getLocationGroupIndex(), com.dranoto.v2.utils.AlbumStoryUtils.getAddress(context, media.getLatitude(), media.getLongitude()));
                    }
                }

                final CollectionMediaDescriptorDatabase.Collection collection = new CollectionMediaDescriptorDatabase.Collection();
                collection.setCollectionId(ixriTra.getSourceCollectionId());
                // store the distinct, non-empty addresses in the collection
                collection.setAddressList(new ArrayList<String>());
                for (int i = 0; i < sparseArray.size(); i++) {
                    int key = sparseArray.keyAt(i);
                    String address = sparseArray.get(key);
                    Log.d(TAG, "run: address = " + address);
                    if (!collection.getAddressList().contains(address) && address != null && !address.isEmpty()) {
                        collection.getAddressList().add(address);
                    }
                }
                CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, collection);
            }
        };
        // The wrapper lets the location branch below block on get() until the lookup has finished.
        // When the location feature is off, the lookup still runs and writes the collection, but
        // nothing waits for it.
        final LockRunnable<Void> postRunnableLocation = new LockRunnable<Void>() {
            @Override
            protected Void execute() {
                runnableLocation.run();
                return null;
            }
        };
        handlerLocation.post(postRunnableLocation);

        similarGroupIndex = 0;

        final Map<String, NativePageBuilder.Media> completedQualityAnalysis = new HashMap<>();
        final Map<String, NativePageBuilder.Media> completedLabelAnalysis = new HashMap<>();
        // [0] is the next position in temp to complete and [1] the next page index for an accepted
        // photo. They are arrays so the callback can change them.
        final int subCollectionIndex[] = new int[]{0, 0};
        android.util.Log.i(TAG, "performV2: >> buildParams.getTotalSubCollection(): " + buildParams.getTotalSubCollection());
        android.util.Log.i(TAG, "ANALYSISTEST performV2: BEFORE analysisSubCollection: TimeTaken: " + (System.currentTimeMillis() - timeStart));
        android.util.Log.i(TAG, "ANALYSISTEST performV2: 0: TimeTaken: " + (System.currentTimeMillis() - timeStart));

        // Analyse and lay out each sub collection in turn
        long timeLoop = System.currentTimeMillis();
        int index = 0;
        int maxCoverRank = -1;
        for (; index < buildParams.getTotalSubCollection(); index++) {
            Log.d(TAG, "performV2: " + index);
            if (canceled[0]) return 0;
            final int finalIndex = index;
            // This is reset for each sub collection, so a fraction left over from the previous one
            // cannot switch onProgressUpdate into the similarity formula.
            mSimilarityProgress = 0;

            analysisSubCollection(context, ixriTra.getIxriTraParameters(), timeStart, buildParams, index, new OnProgressUpdate() {
                @Override
                public void onQuality(NativePageBuilder.Media media) {

                }

                @Override
                public void onLabel(NativePageBuilder.Media media) {

                }

                @Override
                public void onProgressUpdate(float p) {
                    // The first (size - 8) selected items count as already done, and the last 8
                    // items' share is spread across the sub collections. For example, with 20
                    // selected, 40 in the collection and 2 sub collections: subp1 = 12 * 70 / 40 =
                    // 21 and subp2 = 8 * 70 / 40 = 14. At index 1 with p = 0.5 this gives 21 + 7 +
                    // 3.5 = 31.5. At 8 selected items or fewer, subp1 alone already covers the
                    // whole 70 share.
                    float subp1 = (temp.size() > incrementalBookMakingInterval ? (temp.size() - incrementalBookMakingInterval) : temp.size()) * 70.0f / collectionMediaList.size();
                    float subp2 = incrementalBookMakingInterval * 70.0f / collectionMediaList.size();
                    progress[1] = subp1 + finalIndex * subp2 / buildParams.getTotalSubCollection() + subp2 / buildParams.getTotalSubCollection() * p;
                    ixriTra.editor().updateCurrentStatus(context, CollectionMediaDescriptorDatabase.Status.ON_PROGRESS);
                    // With progress[0] at 10, this caps the stored value at 10 + share * 70. For
                    // example, 20 of 40 selected caps it at 45.
                    ixriTra.editor().updateCurrentProgress(context, Math.min(sum(progress), temp.size() * 70.0f / collectionMediaList.size() + 10.0f));

                    if (mSimilarityProgress > 0) {
                        // Once a similarity fraction is reported, the stored progress switches to
                        // an 80-100 scale. Each sub collection gets 20 / N of it. For example,
                        // with N = 4, index 2 and a fraction of 0.5: 10 + 2.5 + 80 = 92.5. The
                        // callback below still receives the unscaled sum.
                        float similarity2 = finalIndex * 20.0f / buildParams.getTotalSubCollection() + 20.0f / buildParams.getTotalSubCollection() * mSimilarityProgress;
                        float total = similarity2 + 80.0f;
                        android.util.Log.i(TAG, "analysisSubCollection: onProgressUpdate: similarityProgress: " + similarity2 + ", total: " + total);
                        ixriTra.editor().updateCurrentProgress(context, total);
                    }

                    if (callback != null)
                        callback.onProgressUpdate(sum(progress), CollectionMediaDescriptorDatabase.Status.ON_PROGRESS);
                }

                private synchronized void onCompleted() {
                    // Only subCollectionIndex[0] indexes temp, which at this point is sorted by
                    // date rather than in the native list's order.
                    CollectionMediaDescriptorDatabase.Media collectionMedia = temp.get(subCollectionIndex[0]);
                    Log.d(TAG, "analysisSubCollection: onComplete: " + collectionMedia.getMedia(context).getFilePath());
                    NativePageBuilder.Media label = completedLabelAnalysis.get(collectionMedia.getMedia(context).getFilePath());
                    if (label == null) return;
                    NativePageBuilder.Media quality = completedQualityAnalysis.get(collectionMedia.getMedia(context).getFilePath());
                    if (quality == null) return;
                    Log.d(TAG, "analysisSubCollection: onComplete: " + quality.isDocument() + " " + quality.getQualityScore());

                    System.currentTimeMillis();

                    if (!quality.isDocument() && quality.getQualityScore() > buildParams.getQualityScoreLimit()) {
                        quality.setPageIndex(subCollectionIndex[1]);
                        subCollectionIndex[1]++;
                        if (ixriTra.getBookCoverPhoto(context, 0) == null) {
                            CollectionMediaDescriptorDatabase.IxriTra book = CollectionMediaDescriptorDatabase.PhotoBooks.query(context, ixriTra.getIxriTraId());
                            if (book.getBookCoverPhotoSetBy() == null || book.getBookCoverPhotoSetBy().isEmpty())
                                ixriTra.editor().updateBookCoverPhoto(context, 0, quality.getMediaId());
                        }
                        Log.d(TAG, "analysisSubCollection: onComplete: 01 " + subCollectionIndex[1]);
                    }
                    subCollectionIndex[0]++;
                    Log.d(TAG, "analysisSubCollection: onComplete: 00 " + subCollectionIndex[0]);
                }
            }, canceled);

            float screenMinDP = DpiUtils.getSmallBookSize(context).getMinDip();

            // The resolution check runs once, on the first pass, for every media in the list. It
            // is skipped when incremental making is on without the similarity check. The save
            // below uses the opposite of this condition to choose saveParallel.
            if ((enableSimilarityCheck || !ixriTra.getIxriTraParameters().isIncrementalBookMaking()) && index == 0) {
                RectF min = NativeLayoutBuilder.getSmallestPossibleRect();
                // Scaling both edges doubles the width and the left offset. For example, left 10
                // and right 60 become 20 and 120, a width of 100 instead of 50.
                min.right *= 2;
                min.left *= 2;
                for (NativePageBuilder.Media media : buildParams.getMediaList()) {
                    long timeStartMin = System.currentTimeMillis();
                    // A media passes only when the full frame placed in the doubled rect stays
                    // above the small book's minimum.
                    media.setLowResolutionPassed((DpiUtils.minDpiForSmallBookSize(context, media.getMediaId(), new RectF(0, 0, 1, 1), min) > screenMinDP));
                    android.util.Log.i(TAG, "performV2: MINCHECKTEST media.getMediaId(): " + media.getMediaId() + ", timeTaken: " + (System.currentTimeMillis() - timeStartMin));
                }
            }
            buildParams.setOperation(64);
            buildParams.setOperationSubCollectionIndex(index);
            buildParams.setMediaList(buildParams.getMediaList());
            if (canceled[0]) return 0;
            try {
                buildParams.setMergingSinglePhoto(ixriTra.getIxriTraParameters().isMergingSinglePhoto());
            } catch (Throwable th) {
                th.printStackTrace();
            }
            try {
                buildParams.setTargetPhotosPerPage(ixriTra.getIxriTraParameters().getTargetPhotosPerPage());
            } catch (Throwable th) {
                th.printStackTrace();
            }
            try {
                buildParams.setSpreadFacingPages(ixriTra.getIxriTraParameters().isSpreadFacingPages());
            } catch (Throwable th) {
                th.printStackTrace();
            }
            try {
                buildParams.setSplitSpreadCollage(ixriTra.getIxriTraParameters().isSplitSpreadCollage());
            } catch (Throwable th) {
                th.printStackTrace();
            }
            try {
                if (ixriTra.getLayoutEngineVersion() == 4) {
                    Log.i(TAG, "performV2: >> updateBuildParamForPocketMemory 2");
                    updateBuildParamForPocketMemory(ixriTra, buildParams);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            try {
                if (ixriTra.isIgnorePanorama()) {
                    for (NativePageBuilder.Media media : buildParams.getMediaList()) {
                        media.setPanorama(false);
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            NativePageBuilder.build(buildParams);
            try {
                Log.d(TAG, buildParams.toJsonObject().toString());
            } catch (Throwable th) {
                th.printStackTrace();
                Log.printStackTrace(th);
            }

            ixriTra.editor().updateCurrentStatus(context, CollectionMediaDescriptorDatabase.Status.ON_PROGRESS);
            ixriTra.editor().updateCurrentProgress(context, Math.min(sum(progress), 10.0f + temp.size() * 70.0f / collectionMediaList.size()));
            if (callback != null)
                callback.onProgressUpdate(sum(progress), CollectionMediaDescriptorDatabase.Status.ON_PROGRESS);
            Log.d(TAG, "performV2: --03--" + (System.currentTimeMillis() - timeStart));
            for (NativePageBuilder.Media media : buildParams.getMediaList()) {
                // maxCoverRank carries over between sub collections. A candidate must outrank
                // every earlier one, in any sub collection, to be considered. The rank is recorded
                // even when the resolution check fails, so a lower-ranked photo cannot take over
                // later. Within one pass several writes can happen; for example, ranks 3 then 5
                // both write and 5 is stored last, but ranks 5 then 3 write only 5.
                if(media.getSubCollectionIndex() == index && media.getCoverCandidateRank() > 0 && media.getCoverCandidateRank() > maxCoverRank) {
                    // The book is queried again rather than read from ixriTra, so the setBy
                    // value is the stored one. A non-empty setBy leaves the cover alone.
                    CollectionMediaDescriptorDatabase.IxriTra book = CollectionMediaDescriptorDatabase.PhotoBooks.query(context, ixriTra.getIxriTraId());
                    if (((book.getBookCoverPhotoSetBy() == null  || book.getBookCoverPhotoSetBy().isEmpty()))) {
                        if (DpiUtils.minDpiForSmallBookSize(context, media.getMediaId(), new RectF(0, 0, 1, 1), new RectF(0, 0, 1, 1)) > screenMinDP) {
                            ixriTra.editor().updateBookCoverPhoto(context, 0, media.getMediaId());
                        }
                    }
                    maxCoverRank = media.getCoverCandidateRank();
                }
            }
        }
        android.util.Log.i(TAG, "ANALYSISTEST performV2: 1: TimeTaken: " + (System.currentTimeMillis() - timeLoop));
        long timeFinish = System.currentTimeMillis();
        // MANUAL_SELECT_ALL below overrides both limits again, so it has to stay after these
        // lines.
        buildParams.setCollagePageMinimum(7);
        if (ixriTra.getAveragePhotosPerPage() != null) {
            buildParams.setDissimilarPageMaximumPhotos(ixriTra.getAveragePhotosPerPage().intValue());
        }
        if (ixriTra.getType() == CollectionMediaDescriptorDatabase.Type.MANUAL_SELECT_ALL) {
            buildParams.setQualityScoreLimit(0.0f);
            buildParams.setIgnoreDocument(false);
            buildParams.setDissimilarPageMaximumPhotos(9);
            buildParams.setCollagePageMinimum(0);
            buildParams.setMediaSelectionMode(1);
        }
        // Every page assignment is cleared so the final build places all media afresh.
        for (NativePageBuilder.Media media : buildParams.getMediaList()) {
            media.setPageIndex(-1);
        }

        if (ixriTra.isEnableLocationFeature()) {
            // wait for the address lookup, then keep the first page free for the map
            postRunnableLocation.get();
            List<String> addressList = CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId()).getAddressList();
            Log.d(TAG, "performV2: addressList = " + addressList);
            // Only a non-empty address list clears start-with-single-page. The map pages added
            // after saving check that flag, not the list. A book that already had the flag off
            // therefore gets them with whatever list the collection holds.
            if (addressList != null && !addressList.isEmpty()) {
                Log.d(TAG, "performV2: addressList.size() = " + addressList.size());
                buildParams.setStartWithSinglePage(false);
            }
        }
        Log.d(TAG, "performV2: buildParams.isStartWithSinglePage() = " + buildParams.isStartWithSinglePage());
        buildParams.setOperation(1024);
        buildParams.setMediaList(buildParams.getMediaList());
        buildParams.setSupportFoodSpreadCollage(ixriTra.isSupportFoodSpreadCollage());
        // The value taken from ixriTra is kept only if reading the same setting from
        // IxriTraParameters below throws.
        buildParams.setSplitSpreadCollage(ixriTra.isSplitSpreadCollage());
        try {
            buildParams.setMergingSinglePhoto(ixriTra.getIxriTraParameters().isMergingSinglePhoto());
        } catch (Throwable th) {
            th.printStackTrace();
        }
        try {
            buildParams.setTargetPhotosPerPage(ixriTra.getIxriTraParameters().getTargetPhotosPerPage());
        } catch (Throwable th) {
            th.printStackTrace();
        }
        try {
            buildParams.setSpreadFacingPages(ixriTra.getIxriTraParameters().isSpreadFacingPages());
        } catch (Throwable th) {
            th.printStackTrace();
        }
        try {
            buildParams.setSplitSpreadCollage(ixriTra.getIxriTraParameters().isSplitSpreadCollage());
        } catch (Throwable th) {
            th.printStackTrace();
        }
        try {
            if (ixriTra.getLayoutEngineVersion() == 4) {
                Log.i(TAG, "performV2: >> updateBuildParamForPocketMemory 3");
                updateBuildParamForPocketMemory(ixriTra, buildParams);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        try {
            if (ixriTra.isIgnorePanorama()) {
                for (NativePageBuilder.Media media : buildParams.getMediaList()) {
                    media.setPanorama(false);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        NativePageBuilder.build(buildParams);
        try {
            Log.d(TAG, buildParams.toJsonObject().toString());
        } catch (Throwable th) {
            th.printStackTrace();
            Log.printStackTrace(th);
        }

        // The cover is read before the pages are deleted and written back afterwards, so the
        // choice made during analysis is kept across the delete.
        String coverImage = ixriTra.getBookCoverPhoto(context, 0);
        CollectionMediaDescriptorDatabase.Pages.delete(context, ixriTra.getIxriTraId());
        ixriTra.editor().updateBookCoverPhoto(context, 0, coverImage);
        if ((!enableSimilarityCheck && ixriTra.getIxriTraParameters().isIncrementalBookMaking()))
            saveParallel(context, ixriTra.getIxriTraId(), mediaFileMap, buildParams);
        else
            save(context, ixriTra.getIxriTraId(), mediaFileMap, buildParams);
        if (ixriTra.isEnableLocationFeature() && !buildParams.isStartWithSinglePage()) {
            // add the map and location text elements to the book
            List<String> addressList = CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId()).getAddressList();
            ixriTra.editor().addMapPageElement(context, addressList);
            ixriTra.editor().addLocationTextPageElement(context, addressList);
        }

        // Revenue and highlight modes compare against the minimum page count, and fixed mode
        // against the maximum. Any other mode uses 0.
        int pages = 0;
        switch (buildParams.getPageGropingMode()) {
            case 1: // revenue
                pages = buildParams.getMinimumPages();
                break;
            case 2: // highlight
                pages = buildParams.getMinimumPages();
                break;
            case 4: // fixed
                pages = buildParams.getMaximumPages();
                break;
        }
        Log.d(TAG, "performV2: >>>>>> " + temp.size() + " " + ixriTra.getSelectedPhotoCount() + " " + buildParams.getMaximumPages() + " " + buildParams.getNextPage());
        // The full page count is worked out only when every collection item was selected. For
        // example, if the last used page is 9 and neither the first nor the last page is single, t
        // = 10 + 1 + 1 = 12. In fixed mode with fill-empty-page on and fewer pages than the
        // maximum, the count becomes maximum + 1 instead.
        if (temp.size() >= collectionMediaList.size()) {
            if (buildParams.getNextPage() + 1 >= pages) {
                if (ixriTra.isFillEmptyPageForFixedMode() && buildParams.getPageGropingMode() == 4 && buildParams.getNextPage() + 1 < buildParams.getMaximumPages()) {
                    ixriTra.editor().updateNumberOfPages(context, (long) (buildParams.getMaximumPages() + 1));
                } else {
                    int t = buildParams.getNextPage() + 1;
                    android.util.Log.d(TAG, "performV2: >>>>>>>" + t);
                    if (!buildParams.isStartWithSinglePage()) t++;
                    if (!buildParams.isEndWithSinglePage()) t++;
                    android.util.Log.d(TAG, "performV2: >>>>>>>>" + t);
                    ixriTra.editor().updateNumberOfPages(context, (long) t);
                }
            } else {
                int t = pages + 1;
                try {
                    if (!ixriTra.isFillEmptyPageForFixedMode() && buildParams.getPageGropingMode() == 4) {
                        t = buildParams.getNextPage() + 1;
                        android.util.Log.i(TAG, "performV2: numberOfPages: " + t);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                android.util.Log.d(TAG, "performV2: >>>>>>>->" + t);
                if (!buildParams.isStartWithSinglePage()) t++;
                if (!buildParams.isEndWithSinglePage()) t++;
                android.util.Log.d(TAG, "performV2: >>>>>>>>->" + t);
                ixriTra.editor().updateNumberOfPages(context, (long) t);
            }
        } else {
            int t = buildParams.getNextPage() + 1;
            android.util.Log.d(TAG, "performV2: >>>>>>--->" + t);
            if (!buildParams.isStartWithSinglePage()) t++;
            if (!buildParams.isEndWithSinglePage()) t++;
            android.util.Log.d(TAG, "performV2: >>>>>>>--->" + t);
            ixriTra.editor().updateNumberOfPages(context, (long) t);
        }
        try {
            // An even page count at or below the minimum gets one extra page. For example, 12
            // pages with a minimum of 12 becomes 13.
            if (ixriTra.getNumberOfPages() % 2 == 0) {
                if (ixriTra.getNumberOfPages() <= buildParams.getMinimumPages()) {
                    ixriTra.editor().updateNumberOfPages(context, ixriTra.getNumberOfPages() + 1L);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        ixriTra.editor().updateSelectedPhotoCountAndFirstEmptyPage(context);
        // A partial run (pro > 0) stores min(share * 100, share * 70 + 10). For example, 10 of 40
        // gives min(25, 27.5) = 25. The status below is COMPLETED in both cases, and that is the
        // status the check at the top of this method returns early on.
        if (temp.size() == collectionMediaList.size()) {
            ixriTra.editor().updateCurrentProgress(context, 100.0f * temp.size() / collectionMediaList.size());
        } else {
            ixriTra.editor().updateCurrentProgress(context, Math.min(temp.size() * 100.0f / collectionMediaList.size(), temp.size() * 70.0f / collectionMediaList.size() + 10.0f));
        }
        ixriTra.editor().updateCurrentStatus(context, CollectionMediaDescriptorDatabase.Status.COMPLETED);
        if (callback != null)
            callback.onProgressUpdate(100.0f, CollectionMediaDescriptorDatabase.Status.COMPLETED);
        try {
            if (ixriTra != null && ixriTra.getIxriTraId() != null) {
                // The broadcast is only considered when saving by power connection is on and the
                // process lifecycle is CREATED, meaning no activity is started.
                if (ixriTra.getIxriTraParameters().isSaveBookByPowerConnection()
                        && ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
                    CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), true);
                    List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> ll = CollectionMediaDescriptorDatabase.Collections.queryAllCollectionWithIxriTra(context);
                    storyList.clear();
                    storyList.addAll(ll);
                    if (storyList != null) {
                        // Newest event first. A null start time counts as 0 and sorts last.
                        Collections.sort(storyList, new Comparator<CollectionMediaDescriptorDatabase.CollectionWithIxriTra>() {
                            @Override
                            public int compare(CollectionMediaDescriptorDatabase.CollectionWithIxriTra o1, CollectionMediaDescriptorDatabase.CollectionWithIxriTra o2) {
                                long v1 = 0;
                                if (o1.getEventStartTime() != null)
                                    v1 = o1.getEventStartTime();
                                long v2 = 0;
                                if (o2.getEventStartTime() != null)
                                    v2 = o2.getEventStartTime();
                                if (v1 == v2)
                                    return 0;
                                else
                                    return v1 > v2 ? -1 : 1;
                            }
                        });
                    }
                    if (collection != null) {
                        if (storyList != null && storyList.size() > 0) {
                            if (storyList.get(0) != null) {
                                Log.i(TAG, "performV2: storyList.size(): " + storyList.size());
                                for (int i1 = 0; i1 < storyList.size(); i1++) {
                                    Log.i(TAG, "performV2: storyList.get(" + i1 + "): " + storyList.get(i1).getCollectionId());
                                }
                                Log.i(TAG, "performV2: collectionWithIxriTra.getCollectionId(): " + collection.getCollectionId() + ", collectionWithIxriTra.getCurrentStatus(): " + collection.getCurrentStatus());
                            }
                        }
                    }
                    if (collection != null) {
                        if (storyList != null && storyList.size() > 0) {
                            if (storyList.get(0) != null) {
                                // Only the newest collection, and only once it is COMPLETED,
                                // triggers the completion broadcast.
                                if (collection.getCollectionId().equals(storyList.get(0).getCollectionId())) {
                                    if (collection.getCurrentStatus() != null && collection.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                                        Intent intent = new Intent("ixritra.ai.complete.ixritra.BROADCAST");
                                        intent.putExtra("ixritra.ai.complete.ixritra.id", ixriTra.getIxriTraId());
                                        context.sendBroadcast(intent);
                                        Log.i(TAG, "performV2: sent complete ixritra BROADCAST! IxriTraId(): " + ixriTra.getIxriTraId());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }

        // add notifications if needed
        try {
            if (context != null) {
                if (ixriTra != null) {
                    if (ixriTra.getIxriTraId() != null) {
                        List<Notification> nList = NotificationsDBHelper.getInstance(context).getAllNotifications();
                        Notification n = new Notification(ixriTra.getIxriTraId(), Notification.notificationType.indexOf("New album"), System.currentTimeMillis(), false);
                        // contains compares with Notification.equals against every stored
                        // notification, so a matching entry suppresses the new one.
                        if (!nList.contains(n)) {
                            Log.i(TAG, "performV2: add notification!");
                            NotificationsDBHelper.getInstance(context).addNotification(n);
                        } else {
                            Log.i(TAG, "performV2: already exist this collection in notifications");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.printStackTrace(e);
        }
        try {
            // The layout check runs only for engine version 4, and only once the collection is
            // COMPLETED at exactly 100.
            if (ixriTra.getLayoutEngineVersion() == 4) {
                CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), true);
                android.util.Log.i(TAG, "performV2: checkInvalidLayout collectionWithIxriTra.getCurrentProgress(): " + collection.getCurrentProgress());
                if (collection.getCurrentStatus() != null && collection.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                    if (collection.getCurrentProgress() == 100.0) {
                        checkInvalidLayout(context, ixriTra);
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // A count of -1 selects the overload without a number. Otherwise the count is increased
        // first, and the caller sees the new value.
        if (notificationCount[0] != -1) {
            sendNotification(context, ixriTra, ++notificationCount[0]);
        } else {
            sendNotification(context, ixriTra);
        }
        android.util.Log.i(TAG, "ANALYSISTEST performV2: 2: TimeTaken: " + (System.currentTimeMillis() - timeFinish));
        return collectionMediaList.size();
    }

    /**
     * OnProgressUpdate: Callback event
     */
    public interface OnProgressUpdate {
        void onQuality(NativePageBuilder.Media media);

        void onLabel(NativePageBuilder.Media media);

        void onProgressUpdate(float p);
    }

    /**
     * OnProgressUpdateCallback: Callback event
     */
    public interface OnProgressUpdateCallback {
        /**
         * Called with the unscaled progress sum while working, and once with 100 and COMPLETED at
         * the end.
         */
        void onProgressUpdate(float progress, CollectionMediaDescriptorDatabase.Status status);
    }

}
