package com.dranoto.v2.ixritra;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.dranoto.albumstory.utils.AlbumStoryUtils;
import com.dranoto.os.Log;
import com.dranoto.os.LockRunnable;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Eager singleton: loading this class starts all the handler threads built in the constructor.
 */
public class IxriTraEngine {

    /**
     * Preset book parameters. Both use FIXED curation and differ only in the page limit, 24 versus
     * 36.
     */
    static class Default {
        public static final CollectionMediaDescriptorDatabase.IxriTraParameters PHOTO_BOOK_PARAMETERS_BASIC = new CollectionMediaDescriptorDatabase.IxriTraParameters();
        public static final CollectionMediaDescriptorDatabase.IxriTraParameters PHOTO_BOOK_PARAMETERS_RECOMMENDED = new CollectionMediaDescriptorDatabase.IxriTraParameters();

        static {
            PHOTO_BOOK_PARAMETERS_BASIC.setCurationMode(CollectionMediaDescriptorDatabase.CurationMode.FIXED);
            PHOTO_BOOK_PARAMETERS_BASIC.setMaximumPageLimit(24L);
            PHOTO_BOOK_PARAMETERS_RECOMMENDED.setCurationMode(CollectionMediaDescriptorDatabase.CurationMode.FIXED);
            PHOTO_BOOK_PARAMETERS_RECOMMENDED.setMaximumPageLimit(36L);
        }
    }

    public interface OnProgressUpdateCallback {
        void onProgressUpdate(float progress, CollectionMediaDescriptorDatabase.Status status);
    }

    public static final String BROADCAST_COMPLETE_IXRITRA = "ixritra.ai.complete.ixritra.BROADCAST";
    public static final String KEY_COMPLETE_IXRITRA_ID = "ixritra.ai.complete.ixritra.id";
    public static final String KEY_COLLECTION_ID = "collection.id";
    public static final int WIDTH = 720;
    /**
     * 720 * 0.5 gives 360.
     */
    public static final int HEIGHT = (int) (WIDTH * 0.5f);
    public static final boolean LABEL_ANALYSIS_ON_SEPARATE_PROCESS = true;
    public static final boolean ANALYSIS_SUB_COLLECTION_V2 = false;
    public static final boolean INCREMENTATION_PAGE_CREATION = false;
    public static final boolean SAVE_MEDIA_LIST = false;
    private static final boolean PARALLEL_QUALITY = false;
    private static final boolean PARALLEL_LABEL = false;
    private static final boolean PARALLEL_FACE = false;

    private static final String CPH1701 = "CPH1701";
    private static final String SM_G900 = "SM-G900";
    private static final String SM_G901 = "SM-G901";

    private static final boolean LABEL_IGNORE_BY_QUALITY_FACE = true;
    private static final boolean FACE_IGNORE_BY_QUALITY = false;

    private static final float PROGRESS_GET_SUBCOLLECTION = 10;
    private static final float PROGRESS_SIMILARITY = 20;
    private static final float PROGRESS_ANALYSIS = 70;


    private static final String TAG = IxriTraEngine.class.getSimpleName();
    private static final boolean PARALLEL_SIMILAR = false;
    private static final IxriTraEngine INSTANCE = new IxriTraEngine();
    private List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> storyList =
            new ArrayList<CollectionMediaDescriptorDatabase.CollectionWithIxriTra>();
    private static Long layoutEngineVersion = null;
    private static Long maximumPageLimit = 0L, minimumPageLimit = 0L;
    private static boolean startWithSinglePage = true;
    public static boolean layFlatBook = false;
    private static boolean remaking = false;
    private float incrementalBookMakingInterval = 8f;

    public float qualityLimit = 40.0f;
    final String PROCESS_SAVE_THREAD = "process.save.thread";
    /**
     * Order matters: RECOMMENDED comes before BASIC in this list.
     */
    List<CollectionMediaDescriptorDatabase.IxriTraParameters> PHOTO_BOOK_PARAMETERS_LIST = Arrays.asList(
            Default.PHOTO_BOOK_PARAMETERS_RECOMMENDED,
            Default.PHOTO_BOOK_PARAMETERS_BASIC
    );
    private final Handler handlerSimilar;
    private final Handler handlerQuality;
    private final Handler handlerLabel;
    private final Handler handlerFace;
    private final Handler handlerLocation;
    private Handler handlerPerform;
    private Handler handlerCheckLayout;
    private LockRunnable lockRunnableQuality;
    private LockRunnable lockRunnableLabel;
    private LockRunnable lockRunnableFace;
    private boolean[] lastCanceled;
    private boolean[] lastAutoCanceled;
    private int similarGroupIndex;
    private float mSimilarityProgress;
    private CollectionMediaDescriptorDatabase.Collection lastUpdatedCollection;
    private boolean enableSimilarityCheck;
    /**
     * Each stage gets its own HandlerThread and looper. None of them is quit here, so they live as
     * long as the process.
     */
    private IxriTraEngine() {
        {
            HandlerThread handlerThread = new HandlerThread(IxriTraEngine.class.getSimpleName());
            handlerThread.start();
            handlerPerform = new Handler(handlerThread.getLooper());
        }
        {
            HandlerThread handlerThread = new HandlerThread(IxriTraEngine.class.getSimpleName() + "SIMILAR");
            handlerThread.start();
            handlerSimilar = new Handler(handlerThread.getLooper());
        }
        {
            HandlerThread handlerThread = new HandlerThread(IxriTraEngine.class.getSimpleName() + "QUALITY");
            handlerThread.start();
            handlerQuality = new Handler(handlerThread.getLooper());
        }
        {
            HandlerThread handlerThread = new HandlerThread(IxriTraEngine.class.getSimpleName() + "LABEL");
            handlerThread.start();
            handlerLabel = new Handler(handlerThread.getLooper());
        }
        {
            HandlerThread handlerThread = new HandlerThread(IxriTraEngine.class.getSimpleName() + "FACE");
            handlerThread.start();
            handlerFace = new Handler(handlerThread.getLooper());
        }
        {
            HandlerThread handlerThread = new HandlerThread(IxriTraEngine.class.getSimpleName() + "LOCATION");
            handlerThread.start();
            handlerLocation = new Handler(handlerThread.getLooper());
        }
        {
            HandlerThread handlerThread = new HandlerThread(IxriTraEngine.class.getSimpleName() + "CheckLayout");
            handlerThread.start();
            handlerCheckLayout = new Handler(handlerThread.getLooper());
        }

    }

    public static IxriTraEngine getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so that swapping lastCanceled cannot interleave between two callers. The work
     * itself runs later on handlerPerform, never on the caller's thread.
     */
    public synchronized void start(final Context context,
                                   final CollectionMediaDescriptorDatabase.Collection collection,
                                   final List<CollectionMediaDescriptorDatabase.IxriTraParameters> ixriTraParametersList,
                                   final OnProgressUpdateCallback callback) {
        // One-element arrays let the posted Runnable and a later start() share the same mutable
        // flag and counter.
        final boolean[] canceled = new boolean[]{false};
        final int[] notificationCount = new int[]{-1};
        // Posting at the front puts the newest request ahead of any still queued. A request that
        // is already running keeps the thread until it sees its flag and returns.
        handlerPerform.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    performFacade(context, collection, ixriTraParametersList, canceled, notificationCount, callback);
                } catch (Throwable e) {
                    e.printStackTrace();
                    Log.printStackTrace(e);
                }
            }
        });

        // A new request cancels the previous one
        if (lastCanceled != null) {
            lastCanceled[0] = true;
        }
        if (lastAutoCanceled != null) {
            lastAutoCanceled[0] = true;
        }
        lastCanceled = canceled;
    }

    /**
     * An empty array gives 0.
     */
    public static float sum(float[] array) {
        float sum = 0;
        for (int index = 0; index < array.length; index++) {
            sum = sum + array[index];
        }
        return sum;
    }

    private void performFacade(final Context context,
                               final CollectionMediaDescriptorDatabase.Collection collection,
                               final List<CollectionMediaDescriptorDatabase.IxriTraParameters> ixriTraParametersList,
                               boolean[] canceled,
                               int[] notificationCount,
                               final OnProgressUpdateCallback callback)
            throws IOException {
        if (collection != null) {
            try {
                int numOfPhotos = collection.getNumberOfPhotos().intValue();
                // The integer division runs before the cast, so the interval only grows per full
                // hundred photos. For example, 99 photos give 8 and 250 photos give 2*2+8 = 12.
                incrementalBookMakingInterval = ((float)(numOfPhotos/100)*2)+8;
                Log.i(TAG, "performFacade: numOfPhotos: " + numOfPhotos + ", incrementalBookMakingInterval: " + incrementalBookMakingInterval);
                // The checks run in rising order, so the last threshold passed wins. For example,
                // 600 photos give 50.
                if (numOfPhotos > 300) {
                    qualityLimit = 45.0f;
                }
                if (numOfPhotos > 500) {
                    qualityLimit = 50.0f;
                }
                if (numOfPhotos > 700) {
                    qualityLimit = 60.0f;
                }
                Log.i(TAG, "performFacade: numOfPhotos: " + numOfPhotos + ", qualityLimit: " + qualityLimit);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        // Reset for every request. It becomes true only when the stored collection already has a
        // COMPLETED book, and that switches the incremental loop to two passes.
        setRemaking(false);
        try {
            if (collection != null && collection.getCollectionId() != null) {
                CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra = CollectionMediaDescriptorDatabase.Collections.query(context, collection.getCollectionId(), true);
                android.util.Log.i(TAG, "performFacade: collectionWithIxriTra.getCurrentStatus(): " + collectionWithIxriTra.getCurrentStatus());
                if (collectionWithIxriTra != null) {
                    if (collectionWithIxriTra.getCurrentStatus() != null) {
                        if (collectionWithIxriTra.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                            setRemaking(true);
                        }
                    }
                }
            } else {
                android.util.Log.i(TAG, "performFacade: collecion is null!");
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // The request time is written only if the collection has none. Books then take the
        // collection's stored time, not this local value.
        long currentRequestTime = System.currentTimeMillis();
        {
            if (collection.getCurrentRequestTime() == null) {
                collection.editor().updateCurrentRequestTime(context, currentRequestTime);
            }
        }
        // The first parameters entry decides, for all of them, whether earlier incomplete books
        // are paused or deleted.
        final boolean progressIfUnidentified = !ixriTraParametersList.isEmpty() && ixriTraParametersList.get(0).isPauseIncomplete();
        if (progressIfUnidentified) {
            int count = CollectionMediaDescriptorDatabase.PhotoBooks.pauseIncomplete(context);
            android.util.Log.d(TAG, "performFacade: pauseIncomplete = " + count);
        } else {
            int count = CollectionMediaDescriptorDatabase.PhotoBooks.deleteIncomplete(context);
            android.util.Log.d(TAG, "performFacade: deleteIncomplete = " + count);
        }

        final List<CollectionMediaDescriptorDatabase.IxriTra> ixriTraList = new ArrayList<>();
        {
            // Checked before any book row is inserted, so a cancel here leaves nothing behind.
            if (canceled[0]) {
                return;
            }
            {
                try {
                    collection.editor().validate(context);
                } catch (OutOfMemoryError | Exception e) {
                    e.printStackTrace();
                }
            }
            for (int index = 0; index < ixriTraParametersList.size(); index++) {
                final CollectionMediaDescriptorDatabase.IxriTraParameters ixriTraParameters = ixriTraParametersList.get(index);
                final CollectionMediaDescriptorDatabase.IxriTra ixriTra = new CollectionMediaDescriptorDatabase.IxriTra();
                ixriTra.setIxriTraId(AlbumStoryUtils.getNextManualVideoStoryOutputFilePath(context).getFilePath());

                ixriTra.setSourceCollectionId(collection.getCollectionId());
                ixriTra.setIxriTraParameters(ixriTraParameters);
                ixriTra.setRequestTime(collection.getCurrentRequestTime());
                ixriTra.setShowPageNumber(ixriTraParameters.isDefaultShowPageNumber());
                // One millisecond after the request time.
                ixriTra.setLastModified(currentRequestTime + 1);
                {
                    // Title precedence: the collection title comes first, then the adapter class
                    // named in the parameters. The adapter is loaded through the context class
                    // loader and needs a public no-arg constructor. If loading fails, the title is
                    // left unset.
                    if (collection.getTitle() != null) {
                        ixriTra.setTitle(collection.getTitle());
                    } else if (ixriTraParameters.getDefaultTitleAdapter() != null) {
                        try {
                            CollectionMediaDescriptorDatabase.IxriTraParameters.TitleAdapter titleAdapter = (CollectionMediaDescriptorDatabase.IxriTraParameters.TitleAdapter) context.
                                    getClassLoader().loadClass(ixriTraParameters.getDefaultTitleAdapter()).newInstance();
                            String title = titleAdapter.getTitle(context);
                            ixriTra.setTitle(title);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    ixriTra.setSubtitle(collection.getSubtitle());
                    ixriTra.setType(collection.getType());
                }

                if (ixriTraParameters != null) {
                    try {
                        if (ixriTraParameters.getDefaultPageColor() != null) {
                            ixriTra.setBookAllPageBackground(CollectionMediaDescriptorDatabase.ColorOption.Builder.valueOf(ixriTraParameters.getDefaultPageColor()));
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }

                CollectionMediaDescriptorDatabase.PhotoBooks.insert(context, ixriTra);
                ixriTraList.add(ixriTra);
            }
        }

        Log.d(TAG, "performFacade: -- " + canceled[0]);
        // Cancel arrived while the books were being inserted, so each one is paused or deleted to
        // match the earlier choice.
        if (canceled[0]) {
            for (CollectionMediaDescriptorDatabase.IxriTra ixriTra : ixriTraList) {
                if (progressIfUnidentified) {
                    CollectionMediaDescriptorDatabase.PhotoBooks.pause(context, ixriTra.getIxriTraId(), false);
                } else {
                    CollectionMediaDescriptorDatabase.PhotoBooks.delete(context, ixriTra.getIxriTraId(), false);
                }
            }
            return;
        }


        int collectionCount = 0;

        for (CollectionMediaDescriptorDatabase.IxriTra ixriTra : ixriTraList) {
            // Reset per book so one book's final pass does not carry the similarity check into the
            // next.
            enableSimilarityCheck = false;
            collectionCount += 1;
            long timeCollectionStart = System.currentTimeMillis();
            android.util.Log.i(TAG, "performFacade: ANALYSISTEST >> START analysys ixritra # " + collectionCount + ", isIncremental: " + ixriTra.getIxriTraParameters().isIncrementalBookMaking());

            if (ixriTra.getIxriTraParameters().isIncrementalBookMaking()) {
                // Starting guess only. Each performV2 call returns the real photo count, and later
                // passes and the loop bound use that count.
                int numOfPhotos = 100;
                // Rebuild the book with a growing number of photos; performV2 reports the new photo count
                for (int maxPhoto = 1; maxPhoto < numOfPhotos + incrementalBookMakingInterval; ) {
                    // Every pass rebuilds the book from NEW.
                    ixriTra.setCurrentStatus(CollectionMediaDescriptorDatabase.Status.NEW);
                    android.util.Log.i(TAG, "performFacade: >> performV2 -> " + maxPhoto + " / " + numOfPhotos + " photos");
                    // The similarity check runs only on a pass that covers every reported photo.
                    if (numOfPhotos <= maxPhoto) {
                        enableSimilarityCheck = true;
                    }
                    android.util.Log.i(TAG, "performFacade: incrementalBookMakingInterval: " + incrementalBookMakingInterval + ", enableSimilarityCheck: " + enableSimilarityCheck);
                    final long timeStarttimeStartt = System.currentTimeMillis();
                    numOfPhotos = performV2(context, ixriTra, canceled, notificationCount, callback, Math.min(numOfPhotos, maxPhoto));
                    android.util.Log.i(TAG, "performFacade: ANALYSISTEST >> performV2: " + maxPhoto + " timeTaken: " + (System.currentTimeMillis() - timeStarttimeStartt));
                    try {
                        // When remaking, the step equals the photo count. The book is built with 1
                        // photo and then with all of them, and 1+2N stops the loop.
                        if (isRemaking()) {
                            incrementalBookMakingInterval = numOfPhotos;
                        } else {
                            // The step doubles after each pass and is capped at 32.
                            incrementalBookMakingInterval = Math.min(32,incrementalBookMakingInterval*2);
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    maxPhoto = (int) (maxPhoto + incrementalBookMakingInterval);
                }

            } else {
                enableSimilarityCheck = false;
                // -1 instead of a photo count. The similarity check stays off on this path.
                performV2(context, ixriTra, canceled, notificationCount, callback, -1);
            }

            android.util.Log.i(TAG, "performFacade: ANALYSISTEST >> DONE analysys ixritra # " + collectionCount + ", timeTaken: " + (System.currentTimeMillis() - timeCollectionStart) + " ms");


            if (ixriTra != null) {
                try {
                    // Applied only after the book has been built.
                    if (ixriTra.getIxriTraParameters().isSaveBookByPowerConnection()) {
                        android.util.Log.i(TAG, "performFacade: ToSave, ixriTra.getIxriTraId(): " + ixriTra.getIxriTraId());
                        ixriTra.editor().updateUserEditStatusToSaved(context);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
        Log.d(TAG, "performFacade: - " + canceled[0]);
        // A cancel during building: if any book did not reach COMPLETED, every book from this
        // request, including completed ones, is paused or deleted.
        if (canceled[0]) {
            boolean needToDelete = false;

            for (CollectionMediaDescriptorDatabase.IxriTra ixriTra : ixriTraList) {
                if (ixriTra.getCurrentStatus() != CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                    needToDelete = true;
                    break;
                }
            }
            Log.d(TAG, "performFacade: needToDelete = " + needToDelete);
            if (needToDelete) {
                {
                    for (CollectionMediaDescriptorDatabase.IxriTra ixriTra : ixriTraList) {
                        if (progressIfUnidentified) {
                            CollectionMediaDescriptorDatabase.PhotoBooks.pause(context, ixriTra.getIxriTraId(), false);
                        } else {
                            CollectionMediaDescriptorDatabase.PhotoBooks.delete(context, ixriTra.getIxriTraId(), false);
                        }
                    }
                }
            }
            return;
        }

    }

}
