/*
 * Builds photo books from a photo collection, then draws, edits and exports their page spreads.
 * One shared instance owns several handler threads. start posts each request to the perform
 * thread. There performFacade inserts one book record per parameter set and calls performV2 for
 * each book. performV2 passes the media through three native page builder operations: 30, then 64
 * for each sub collection after analysisSubCollection, then 1024. It then writes the resulting
 * page rows with save. A request stops early when its one-element canceled array is set, and the
 * next start call sets it. loadIxriTraParameters applies static settings, such as page limits,
 * layout engine version, single-page start and lay-flat mode, to the parameter sets it reads from
 * the JSON asset. The other methods shift, insert or delete spreads by page index, lay out or
 * render a spread through LayoutEngine, and group, hide or split collections.
 */
package com.dranoto.v2.ixritra;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import com.dranoto.albumstory.utils.AlbumStoryUtils;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.internal.as.ai.api.curation.CurationEngine;
import com.dranoto.lb.NativeLayoutBuilder;
import com.dranoto.ma.service.ScannerService;
import com.dranoto.ma.service.task.AccurateLabelScanner;
import com.dranoto.ma.service.task.AccurateQualityScanner;
import com.dranoto.ma.service.task.AccurateSalientScanner;
import com.dranoto.ma.service.task.BitmapFactoryScanner;
import com.dranoto.ma.service.task.RemoveBorderScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.notifications.Notification;
import com.dranoto.notifications.NotificationsDBHelper;
import com.dranoto.os.LockRunnable;
import com.dranoto.os.ThreadFactory;
import com.dranoto.pb.NativePageBuilder;
import com.dranoto.pb.NativePageBuilder.Media;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Collection;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.ColorOption;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.CurationMode;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTraParameters;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PageType;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PhotoBooks;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Status;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Style;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Type;
import com.dranoto.v2.ixritra.LayoutEngine.Params;
import com.dranoto.v2.ma.service.task.ExifScannerV2;
import com.dranoto.v3.feature.MapFeature;
import com.dranoto.v3.ixritra.layout.DpiUtils;
import com.dranoto.v3.ma.task.AccurateSimilarityScannerORB;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Instance fields such as qualityLimit, incrementalBookMakingInterval, enableSimilarityCheck and
 * similarGroupIndex belong to the single instance. Each request rewrites them at its start, and
 * performV2 and analysisSubCollection read them while it runs, so they describe only the book
 * currently being made.
 */
public class IxriTraEngine {

    /**
     * Two fixed-curation presets that differ only in their page ceiling: 36 pages for the
     * recommended one and 24 for the basic one. PHOTO_BOOK_PARAMETERS_LIST lists them, recommended
     * first. performAllCollection passes that list to loadIxriTraParameters as the value to return
     * when the JSON asset cannot be read or parsed.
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

    /**
     * Receives progress on a 0 to 100 scale. performV2 reports the sum of its progress slots with
     * ON_PROGRESS while working, and a final 100 with COMPLETED once the book's pages are saved.
     */
    public interface OnProgressUpdateCallback {
        void onProgressUpdate(float progress, CollectionMediaDescriptorDatabase.Status status);
    }

    /**
     * performV2 builds the completion broadcast with these same action and extra strings written
     * as literals, and the notification intents use the "collection.id" literal. A change here has
     * to be copied to those places.
     */
    public static final String BROADCAST_COMPLETE_IXRITRA = "ixritra.ai.complete.ixritra.BROADCAST";
    public static final String KEY_COMPLETE_IXRITRA_ID = "ixritra.ai.complete.ixritra.id";
    public static final String KEY_COLLECTION_ID = "collection.id";
    /**
     * The preview spread is twice as wide as it is tall, 720 by 360. createPageBitmap makes a
     * bitmap of exactly these dimensions, written there as numbers, when the caller gives neither
     * a bitmap nor a canvas.
     */
    public static final int WIDTH = 720;
    public static final int HEIGHT = (int) (WIDTH * 0.5f);
    public static final boolean LABEL_ANALYSIS_ON_SEPARATE_PROCESS = true;
    public static final boolean ANALYSIS_SUB_COLLECTION_V2 = false;
    public static final boolean INCREMENTATION_PAGE_CREATION = false;
    public static final boolean SAVE_MEDIA_LIST = false;
    private static final boolean PARALLEL_QUALITY = false;
    private static final boolean PARALLEL_LABEL = false;
    private static final boolean PARALLEL_FACE = false;

    /**
     * runLabel compares Build.MODEL against these three prefixes, written again there as literals,
     * to switch off label analysis on those devices.
     */
    private static final String CPH1701 = "CPH1701";
    private static final String SM_G900 = "SM-G900";
    private static final String SM_G901 = "SM-G901";

    private static final boolean LABEL_IGNORE_BY_QUALITY_FACE = true;
    private static final boolean FACE_IGNORE_BY_QUALITY = false;

    /**
     * Weights of the progress scale: 10 for building sub collections, 70 for analysis and 20 for
     * the similarity pass. performV2 and its progress callback use the same numbers as literals.
     */
    private static final float PROGRESS_GET_SUBCOLLECTION = 10;
    private static final float PROGRESS_SIMILARITY = 20;
    private static final float PROGRESS_ANALYSIS = 70;


    private static final String TAG = IxriTraEngine.class.getSimpleName();
    private static final boolean PARALLEL_SIMILAR = false;
    /**
     * Created eagerly when the class loads, so the constructor's handler threads exist from the
     * first getInstance call on.
     */
    private static final IxriTraEngine INSTANCE = new IxriTraEngine();
    /**
     * Refilled only on performV2's save-by-power path. It holds every collection that has a book,
     * sorted by event start time newest first, and is used to decide whether the finished book's
     * collection is the newest one.
     */
    private List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> storyList =
            new ArrayList<CollectionMediaDescriptorDatabase.CollectionWithIxriTra>();
    /**
     * Process-wide settings read by loadIxriTraParameters. A layout engine version applies only
     * when it is non-null and positive. The page limits apply only when both are positive, so the
     * zero defaults leave the asset's limits in place.
     */
    private static Long layoutEngineVersion = null;
    private static Long maximumPageLimit = 0L, minimumPageLimit = 0L;
    private static boolean startWithSinglePage = true;
    /**
     * Lay-flat mode. loadIxriTraParameters turns true into spread facing pages on and split spread
     * collage off, and false into the reverse.
     */
    public static boolean layFlatBook = false;
    /**
     * Static, so all requests share it. performFacade clears it, then sets it again when the
     * stored collection already has a COMPLETED book; the incremental loop and the similarity step
     * read it.
     */
    private static boolean remaking = false;
    /**
     * Photo step between incremental rebuilds. performFacade derives it from the photo count with
     * integer division: 250 photos give 250/100 = 2, then 2*2+8 = 12, and any count below 100
     * gives 8. After each pass it doubles up to 32, or becomes the photo count when remaking.
     * performV2's progress callback also uses it to split the analysis share.
     */
    private float incrementalBookMakingInterval = 8f;

    /**
     * Lowest quality score for which runnableLabel requests label analysis. performFacade resets
     * it to 40 for each request and raises it with the photo count: 45 above 300, 50 above 500 and
     * 60 above 700, so 600 photos give 50.
     */
    public float qualityLimit = 40.0f;
    /**
     * saveParallel posts to, and then quits, a thread of this name, which it writes there as a
     * literal.
     */
    final String PROCESS_SAVE_THREAD = "process.save.thread";
    /**
     * Fallback parameter sets for performAllCollection, taken from the Default presets with the
     * recommended one first.
     */
    List<CollectionMediaDescriptorDatabase.IxriTraParameters> PHOTO_BOOK_PARAMETERS_LIST = Arrays.asList(
            Default.PHOTO_BOOK_PARAMETERS_RECOMMENDED,
            Default.PHOTO_BOOK_PARAMETERS_BASIC
    );
    /**
     * Each handler has its own HandlerThread, created in the constructor. Work posted to one
     * handler runs in posting order on that thread and does not wait for the other handlers.
     */
    private final Handler handlerSimilar;
    private final Handler handlerQuality;
    private final Handler handlerLabel;
    private final Handler handlerFace;
    private final Handler handlerLocation;
    /**
     * Runs requests from start and tasks from performAllCollection one at a time. start posts at
     * the front of this queue, performAllCollection at the back.
     */
    private Handler handlerPerform;
    /**
     * Runs the createPageRectSync calls that checkInvalidLayout requests through
     * createPageRectList.
     */
    private Handler handlerCheckLayout;
    private LockRunnable lockRunnableQuality;
    private LockRunnable lockRunnableLabel;
    private LockRunnable lockRunnableFace;
    /**
     * Flag of the newest request. start sets the previous flag to true before storing the new one,
     * which makes the earlier request return at its next flag check. start sets lastAutoCanceled
     * to true in the same way when it is present.
     */
    private boolean[] lastCanceled;
    private boolean[] lastAutoCanceled;
    /**
     * Next similarity group number. performV2 resets it to 0 for each pass and runnableSimilar
     * adds one per group found, so groups from different sub collections of the same pass get
     * different numbers.
     */
    private int similarGroupIndex;
    /**
     * Latest fraction reported by the similarity scanner. The scanner callback writes it and
     * performV2's progress callback reads it, reporting similarity-based progress only while it is
     * above 0. performV2 resets it for each sub collection.
     */
    private float mSimilarityProgress;
    private CollectionMediaDescriptorDatabase.Collection lastUpdatedCollection;
    /**
     * Whether runnableSimilar may run the similarity scan. performFacade sets it to false for each
     * book, and to true only on the incremental pass whose photo limit reaches the whole
     * collection. Together with the incremental flag, performV2 also uses it to choose between
     * saveParallel and save and to decide whether to run the resolution check.
     */
    private boolean enableSimilarityCheck;
    /**
     * Starts seven HandlerThreads, one per handler. Each is named after the class, and all but the
     * perform thread add a suffix, so the threads can be told apart.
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

    /**
     * Returns the single instance; the constructor is private, so no other instance exists.
     */
    public static IxriTraEngine getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so that two callers cannot interleave the flag handover below. The new request
     * goes to the front of the perform queue, so it runs before requests still waiting there. A
     * request that is already running keeps the thread until it next checks its own flag, which
     * this call sets.
     */
    public synchronized void start(final Context context,
                                   final CollectionMediaDescriptorDatabase.Collection collection,
                                   final List<CollectionMediaDescriptorDatabase.IxriTraParameters> ixriTraParametersList,
                                   final OnProgressUpdateCallback callback) {
        // A one-element array, so the posted runnable and the next start call share one flag and
        // each sees the other's change. notificationCount starts at -1, which makes performV2 send
        // the single-book notification rather than the counted one.
        final boolean[] canceled = new boolean[]{false};
        final int[] notificationCount = new int[]{-1};
        handlerPerform.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every throwable is caught and logged here, so the perform thread survives a
                    // failed request and goes on with later ones; a null collection also ends
                    // here.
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
     * Adds the elements in index order and combines the progress slots into one value: {10, 21, 0,
     * 0} gives 31. An empty array gives 0.
     */
    public static float sum(float[] array) {
        float sum = 0;
        for (int index = 0; index < array.length; index++) {
            sum = sum + array[index];
        }
        return sum;
    }

    /**
     * Runs one request on the perform thread. It sizes the analysis settings from the photo count,
     * decides whether this is a remake, and clears unfinished books. It then inserts one book
     * record per parameter set and builds each book with performV2, either once with all media or
     * incrementally. The steps after the remaking check use the collection without a null test, so
     * a null collection ends the call with an exception that start catches.
     */
    private void performFacade(final Context context,
                               final CollectionMediaDescriptorDatabase.Collection collection,
                               final List<CollectionMediaDescriptorDatabase.IxriTraParameters> ixriTraParametersList,
                               boolean[] canceled,
                               int[] notificationCount,
                               final OnProgressUpdateCallback callback)
            throws IOException {
        if (collection != null) {
            try {
                // The integer division happens before the float cast, so only whole hundreds
                // count: 199 photos give 1*2+8 = 10. If this block throws, for example on a null
                // photo count, the interval and quality limit keep their previous values.
                int numOfPhotos = collection.getNumberOfPhotos().intValue();
                incrementalBookMakingInterval = ((float)(numOfPhotos/100)*2)+8;
                Log.i(TAG, "performFacade: numOfPhotos: " + numOfPhotos + ", incrementalBookMakingInterval: " + incrementalBookMakingInterval);
                // Each threshold overwrites the one before it, so only the highest threshold
                // passed counts.
                qualityLimit = 40.0f;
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
        // Remaking is decided per request from the stored state, and is true only when the
        // collection's current book is already COMPLETED. A failed query leaves it false.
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
        // Each new book's lastModified is this time plus one. The collection's request time is
        // written only when the collection has none, so the stored request time stays that of the
        // first request.
        long currentRequestTime = System.currentTimeMillis();
        {
            if (collection.getCurrentRequestTime() == null) {
                collection.editor().updateCurrentRequestTime(context, currentRequestTime);
            }
        }
        // The first parameter set alone decides, for every book of this request, whether
        // unfinished books are paused or deleted. That choice applies here, before the new records
        // are made, and again on cancel. An empty list means delete.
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
            // A request that was canceled while still waiting in the queue returns here, before it
            // inserts any book.
            if (canceled[0]) {
                return;
            }
            {
                try {
                    // Validation failures, out-of-memory included, are only logged, so the books
                    // are still made.
                    collection.editor().validate(context);
                } catch (OutOfMemoryError | Exception e) {
                    e.printStackTrace();
                }
            }
            // One book record per parameter set, in list order. All records are inserted before
            // any analysis starts, so all of them exist while performV2 runs.
            for (int index = 0; index < ixriTraParametersList.size(); index++) {
                final CollectionMediaDescriptorDatabase.IxriTraParameters ixriTraParameters = ixriTraParametersList.get(index);
                final CollectionMediaDescriptorDatabase.IxriTra ixriTra = new CollectionMediaDescriptorDatabase.IxriTra();
                // The book id is a file path taken from AlbumStoryUtils.
                ixriTra.setIxriTraId(AlbumStoryUtils.getNextManualVideoStoryOutputFilePath(context).getFilePath());

                ixriTra.setSourceCollectionId(collection.getCollectionId());
                ixriTra.setIxriTraParameters(ixriTraParameters);
                ixriTra.setRequestTime(collection.getCurrentRequestTime());
                ixriTra.setShowPageNumber(ixriTraParameters.isDefaultShowPageNumber());
                ixriTra.setLastModified(currentRequestTime + 1);
                {
                    // Title order: the collection's own title first, else a title from the adapter
                    // class that the parameters name. If loading or calling the adapter fails, the
                    // book gets no title.
                    if (collection.getTitle() != null) {
                        ixriTra.setTitle(collection.getTitle());
                    } else if (ixriTraParameters.getDefaultTitleAdapter() != null) {
                        try {
                            // The class is loaded through the context's class loader and created
                            // with its no-argument constructor, so it must have one and must
                            // implement TitleAdapter.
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
                        // The default page color string is turned into a ColorOption. If parsing
                        // throws, the book gets no all-page background, and getBackgroundColor
                        // later returns -1.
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
        // If the request was canceled while the records were being inserted, every book just made
        // is paused or deleted by the same rule as above.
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

        // Books are built one after another on this thread, and performV2 checks for cancel as it
        // goes.
        for (CollectionMediaDescriptorDatabase.IxriTra ixriTra : ixriTraList) {
            enableSimilarityCheck = false;
            collectionCount += 1;
            long timeCollectionStart = System.currentTimeMillis();
            android.util.Log.i(TAG, "performFacade: ANALYSISTEST >> START analysys ixritra # " + collectionCount + ", isIncremental: " + ixriTra.getIxriTraParameters().isIncrementalBookMaking());

            // Rebuilds the whole book several times with a growing photo limit, so a partial book
            // exists early. numOfPhotos starts as a placeholder of 100 until the first pass
            // returns the real count. Trace for 30 photos, interval 8, not remaking: limit 1
            // returns 30, the interval becomes 16 and the limit 17. Since 17 < 46, limit 17 runs;
            // the interval becomes 32 and the limit 49. Since 49 < 62 and 30 <= 49, the last pass
            // runs with all 30 and the similarity check on. Then 81 ends the loop.
            if (ixriTra.getIxriTraParameters().isIncrementalBookMaking()) {
                int numOfPhotos = 100;
                // Rebuild the book with a growing number of photos; performV2 reports the new photo count
                for (int maxPhoto = 1; maxPhoto < numOfPhotos + incrementalBookMakingInterval; ) {
                    // performV2 returns at once for a COMPLETED book, so the in-memory status is
                    // set back to NEW before each pass.
                    ixriTra.setCurrentStatus(CollectionMediaDescriptorDatabase.Status.NEW);
                    android.util.Log.i(TAG, "performFacade: >> performV2 -> " + maxPhoto + " / " + numOfPhotos + " photos");
                    // Only the pass whose limit reaches the collection size gets the similarity
                    // check.
                    if (numOfPhotos <= maxPhoto) {
                        enableSimilarityCheck = true;
                    }
                    android.util.Log.i(TAG, "performFacade: incrementalBookMakingInterval: " + incrementalBookMakingInterval + ", enableSimilarityCheck: " + enableSimilarityCheck);
                    final long timeStarttimeStartt = System.currentTimeMillis();
                    // The limit is capped at the photo count. A canceled pass returns 0, and
                    // because the limit is at least 1 before the step below, the loop condition
                    // fails and the loop ends.
                    numOfPhotos = performV2(context, ixriTra, canceled, notificationCount, callback, Math.min(numOfPhotos, maxPhoto));
                    android.util.Log.i(TAG, "performFacade: ANALYSISTEST >> performV2: " + maxPhoto + " timeTaken: " + (System.currentTimeMillis() - timeStarttimeStartt));
                    try {
                        // When remaking, the interval becomes the photo count, so after the
                        // one-photo pass the next limit already covers the collection. For 30
                        // photos the limits are 1 and 31, which makes two passes in total.
                        if (isRemaking()) {
                            incrementalBookMakingInterval = numOfPhotos;
                        } else {
                            incrementalBookMakingInterval = Math.min(32,incrementalBookMakingInterval*2);
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    maxPhoto = (int) (maxPhoto + incrementalBookMakingInterval);
                }

            } else {
                // Books that are not incremental get one pass over all media, with the similarity
                // check off.
                enableSimilarityCheck = false;
                performV2(context, ixriTra, canceled, notificationCount, callback, -1);
            }

            android.util.Log.i(TAG, "performFacade: ANALYSISTEST >> DONE analysys ixritra # " + collectionCount + ", timeTaken: " + (System.currentTimeMillis() - timeCollectionStart) + " ms");


            if (ixriTra != null) {
                try {
                    // For books made on power, the book is marked as saved by the user once its
                    // passes end. This happens before the cancel handling below, so it also
                    // happens on a canceled pass.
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
        // After a cancel, one unfinished book is enough for all books of this request, finished
        // ones included, to be paused or deleted.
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

    /**
     * Builds one pass of a book from the first pro media of its source collection, or from all of
     * them when pro is 0 or less, and returns the collection's media count. It returns 0 when the
     * book is already COMPLETED or the request is canceled. The steps are: prepare the native
     * media, build operation 30, analyse and rebuild each sub collection with operation 64, build
     * the final pages with operation 1024, and replace the page rows. Last, it sets the page
     * count, progress and status and sends notifications.
     */
    private int performV2(final Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra, boolean[] canceled, int[] notificationCount, final OnProgressUpdateCallback callback, int pro) throws IOException {
        android.util.Log.i(TAG, "ANALYSISTEST performV2: START ");
        Log.reSet();

        Log.d(TAG, "performV2: + getSourceCollectionId: " + ixriTra.getSourceCollectionId());
        final long timeStart = System.currentTimeMillis();
        // Progress slots, combined with sum. Slot 0 covers media preparation up to 10 and slot 1
        // the analysis share; the other two slots stay 0 in this method.
        final float[] progress = new float[]{0, 0, 0, 0};
        Log.i(TAG, "performV2: getIxriTraId.id: " + ixriTra.getIxriTraId() + ", collection.getCurrentStatus(): " + ixriTra.getCurrentStatus());
        if (ixriTra.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED)
            return 0;
        final List<CollectionMediaDescriptorDatabase.Media> collectionMediaList = CollectionMediaDescriptorDatabase.Medias.queryAll(context, ixriTra.getSourceCollectionId());
        final List<CollectionMediaDescriptorDatabase.Media> buildMediaList = new ArrayList<>();
        // subList takes the first pro entries in queryAll order. This list is sorted by date only
        // later, after the native media list has been built from it.
        if (pro > 0)
            buildMediaList.addAll(collectionMediaList.subList(0, pro));
        else
            buildMediaList.addAll(collectionMediaList);
        final Map<String, CollectionMediaDescriptorDatabase.Media> mediaFileMap = new HashMap<>();
        final NativePageBuilder.BuildParams buildParams = new NativePageBuilder.BuildParams();
        Log.d(TAG, "performV2: " + ixriTra.getCurationMode() + " " + buildMediaList);
        // A book with no curation mode is stored with HIGHLIGHT, which the switch below maps to
        // grouping mode 2.
        if (ixriTra.getCurationMode() == null) {
            ixriTra.editor().updateCurationMode(context, CollectionMediaDescriptorDatabase.CurationMode.HIGHLIGHT);
        }
        try {
            // Copies the collection's cover photo to the book, but only when the book has no cover
            // yet.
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
        // The curation mode picks the native grouping mode: revenue 1, highlight 2, fixed 4. The
        // page count step at the end reads it back with the same codes.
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
        // Each limit is passed to the builder only when it is set, so a null leaves the builder's
        // own default.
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
        // Fills in missing metadata before the build. A media with neither width nor height is
        // scanned for its bitmap size, and one with neither date nor orientation for its EXIF
        // data. Each native media gets the file path as its id, 0 for a missing date or location,
        // page index -1, and landscape as the opposite of portrait.
        for (CollectionMediaDescriptorDatabase.Media media : buildMediaList) {
            if (canceled[0]) return 0;
            try {
                android.util.Log.i(TAG, "performV2: media.getFilePath(): " + media.getFilePath() + ", media.getSimilarityGroup(): " + media.getSimilarityGroup());
            } catch (Throwable th) {
                th.printStackTrace();
            }
            try {
                if (media != null && media.getMedia(context) != null) {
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
            // A similarity group stored by an earlier pass carries over into the native media.
            final NativePageBuilder.Media bMedia = new NativePageBuilder.Media();
            try {
                if (media.getSimilarityGroup() != null) {
                    bMedia.setSimilarityGroupIndex(media.getSimilarityGroup().intValue());
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            bMedia.setMediaId(media.getMedia(context).getFilePath());
            bMedia.setDateTimeMs(media.getMedia(context).getDateTime() != null ? media.getMedia(context).getDateTime() : 0);
            bMedia.setDuration(0);
            bMedia.setLatitude(media.getMedia(context).getLatitude() != null ? media.getMedia(context).getLatitude().floatValue() : 0.0);
            bMedia.setLongitude(media.getMedia(context).getLongitude() != null ? media.getMedia(context).getLongitude().floatValue() : 0.0);
            bMedia.setPageIndex(-1);
            bMedia.setLandscape(!media.getMedia(context).isPortrait());
            buildParams.getMediaList().add(bMedia);
            mediaFileMap.put(media.getMedia(context).getFilePath(), media);
            i++;
            // Preparation fills slot 0 up to 9: with 50 of 100 media done it is 4.5. The stored
            // progress is scaled by this pass's share of the collection, so 9 with 17 of 30 media
            // stores 9 * 17 / 30 = 5.1.
            progress[0] = 9.0f * i / buildMediaList.size();
            ixriTra.editor().updateCurrentStatus(context, CollectionMediaDescriptorDatabase.Status.ON_PROGRESS);
            ixriTra.editor().updateCurrentProgress(context, sum(progress) * buildMediaList.size() / collectionMediaList.size());
            if (callback != null) callback.onProgressUpdate(sum(progress), CollectionMediaDescriptorDatabase.Status.ON_PROGRESS);
        }
        if (canceled[0]) return 0;
        // Sorted by date after the native list was built from the unsorted order. A missing date
        // counts as 0 and sorts first. onCompleted reads positions in this sorted order.
        Collections.sort(buildMediaList, new Comparator<CollectionMediaDescriptorDatabase.Media>() {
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
        // Manual select-all books keep every photo: no quality floor, documents kept, up to 9
        // photos on a dissimilar page, and no collage minimum.
        if (ixriTra.getType() == CollectionMediaDescriptorDatabase.Type.MANUAL_SELECT_ALL) {
            buildParams.setQualityScoreLimit(0.0f);
            buildParams.setIgnoreDocument(false);
            buildParams.setDissimilarPageMaximumPhotos(9);
            buildParams.setCollagePageMinimum(0);
            buildParams.setMediaSelectionMode(NativePageBuilder.MEDIA_SELECTION_MODE_SELECT_ALL);
        }

        // Operation 30 is the first build. After it, the code reads the number of sub collections
        // and each media's sub collection and location group indices.
        buildParams.setOperation(30);
        if (canceled[0]) return 0;
        // Each setting is read in its own try, so a parameter getter that throws leaves only that
        // one setting at its previous value. The same block is repeated before each of the three
        // builds.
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
            // For engine version 4, the pocket memory values are applied after the settings above
            // and replace the ones they share, such as merging single photos and splitting spread
            // collages.
            if (ixriTra.getLayoutEngineVersion() == 4) {
                Log.i(TAG, "performV2: >> updateBuildParamForPocketMemory 1");
                updateBuildParamForPocketMemory(ixriTra, buildParams);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        try {
            // The panorama flags are cleared before every build, because runnableQuality sets them
            // from the aspect limit between builds.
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
        Log.d(TAG, "performV2: = " + buildParams.getTotalSubCollection() + " " + buildParams.getSubCollectionSizeList());
        // After the first build, slot 0 is set to its full 10.
        progress[0] = 10f;
        ixriTra.editor().updateCurrentStatus(context, CollectionMediaDescriptorDatabase.Status.ON_PROGRESS);
        ixriTra.editor().updateCurrentProgress(context, sum(progress) * buildMediaList.size() / collectionMediaList.size());
        if (callback != null) callback.onProgressUpdate(sum(progress), CollectionMediaDescriptorDatabase.Status.ON_PROGRESS);
        if (canceled[0]) return 0;

        // Resolve one address per location group in the background
        final List<NativePageBuilder.Media> mediaList = new ArrayList<>(buildParams.getMediaList());
        // Runs on the location thread. It looks up one address per location group, from the first
        // media of that group in the list copied above, and stores the distinct non-empty
        // addresses on the collection. Media with a negative location group are skipped.
        final Runnable runnableLocation = new Runnable() {
            @Override
            public void run() {
                final SparseArray<String> sparseArray = new SparseArray<>();
                for (NativePageBuilder.Media media : mediaList) {
                    // A group whose lookup returned null is looked up again at its next media,
                    // because SparseArray.get returns null for a stored null just as for a missing
                    // key.
                    if (media.getLocationGroupIndex() >= 0 && sparseArray.get(media.getLocationGroupIndex()) == null) {
                        sparseArray.put(media.getLocationGroupIndex(), com.dranoto.v2.utils.AlbumStoryUtils.getAddress(context, media.getLatitude(), media.getLongitude()));
                    }
                }

                // A new Collection holding only the id and the address list is passed to
                // insertOrUpdate.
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
        // Wrapped in a LockRunnable so that, when the location feature is on, performV2 can wait
        // with get() for the addresses before the final build.
        final LockRunnable<Void> postRunnableLocation = new LockRunnable<Void>() {
            @Override
            protected Void execute() {
                runnableLocation.run();
                return null;
            }
        };
        handlerLocation.post(postRunnableLocation);

        // Similarity group numbers start again at 0 for every pass.
        similarGroupIndex = 0;

        final Map<String, NativePageBuilder.Media> completedQualityAnalysis = new HashMap<>();
        final Map<String, NativePageBuilder.Media> completedLabelAnalysis = new HashMap<>();
        // [0] is the next position in buildMediaList to complete and [1] the next page index for
        // an accepted photo. They are arrays so the callback can change them.
        final int subCollectionIndex[] = new int[]{0, 0};
        android.util.Log.i(TAG, "performV2: >> buildParams.getTotalSubCollection(): " + buildParams.getTotalSubCollection());
        android.util.Log.i(TAG, "ANALYSISTEST performV2: BEFORE analysisSubCollection: TimeTaken: " + (System.currentTimeMillis() - timeStart));
        android.util.Log.i(TAG, "ANALYSISTEST performV2: 0: TimeTaken: " + (System.currentTimeMillis() - timeStart));

        // Analyse and lay out each sub collection in turn
        long timeLoop = System.currentTimeMillis();
        int index = 0;
        // Highest cover candidate rank seen so far across sub collections; a media replaces the
        // cover only if its rank is higher.
        int maxCoverRank = -1;
        // Each sub collection is analysed and rebuilt in turn, and the loop returns 0 as soon as
        // the request is canceled.
        for (; index < buildParams.getTotalSubCollection(); index++) {
            Log.d(TAG, "performV2: " + index);
            if (canceled[0]) return 0;
            final int finalIndex = index;
            mSimilarityProgress = 0;

            // analysisSubCollection runs its four steps on this thread. The call returns only when
            // they are done or canceled, and its progress callback arrives here on the same
            // thread.
            analysisSubCollection(context, ixriTra.getIxriTraParameters(), timeStart, buildParams, index, new OnProgressUpdate() {
                @Override
                public void onQuality(NativePageBuilder.Media media) {

                }

                @Override
                public void onLabel(NativePageBuilder.Media media) {

                }

                @Override
                public void onProgressUpdate(float p) {
                    // subp1 is the share of photos that earlier passes already covered, and subp2
                    // the share of the newest interval, split evenly over the sub collections.
                    // Example: 100 photos, 40 in this pass, interval 16, 4 sub collections, index
                    // 1, p 0.5. Then subp1 = 24*70/100 = 16.8 and subp2 = 11.2, so slot 1 = 16.8 +
                    // 2.8 + 1.4 = 21.0.
                    float subp1 = (buildMediaList.size() > incrementalBookMakingInterval ? (buildMediaList.size() - incrementalBookMakingInterval) : buildMediaList.size()) * 70.0f / collectionMediaList.size();
                    float subp2 = incrementalBookMakingInterval * 70.0f / collectionMediaList.size();
                    progress[1] = subp1 + finalIndex * subp2 / buildParams.getTotalSubCollection() + subp2 / buildParams.getTotalSubCollection() * p;
                    ixriTra.editor().updateCurrentStatus(context, CollectionMediaDescriptorDatabase.Status.ON_PROGRESS);
                    // The stored value is capped at 10 plus this pass's share of 70. With slot 0
                    // at 10, the example above stores min(31, 38) = 31.
                    ixriTra.editor().updateCurrentProgress(context, Math.min(sum(progress), buildMediaList.size() * 70.0f / collectionMediaList.size() + 10.0f));

                    // While the similarity scan reports progress, the stored progress is replaced
                    // by 80 plus this sub collection's share of 20: index 1 of 4 at 0.5 gives 5 +
                    // 2.5 + 80 = 87.5. The callback below still receives the plain sum.
                    if (mSimilarityProgress > 0) {
                        float similarity2 = finalIndex * 20.0f / buildParams.getTotalSubCollection() + 20.0f / buildParams.getTotalSubCollection() * mSimilarityProgress;
                        float total = similarity2 + 80.0f;
                        android.util.Log.i(TAG, "analysisSubCollection: onProgressUpdate: similarityProgress: " + similarity2 + ", total: " + total);
                        ixriTra.editor().updateCurrentProgress(context, total);
                    }

                    if (callback != null)
                        callback.onProgressUpdate(sum(progress), CollectionMediaDescriptorDatabase.Status.ON_PROGRESS);
                }

                private synchronized void onCompleted() {
                    // Only subCollectionIndex[0] indexes buildMediaList, which at this point is
                    // sorted by date rather than in the native list's order.
                    CollectionMediaDescriptorDatabase.Media collectionMedia = buildMediaList.get(subCollectionIndex[0]);
                    Log.d(TAG, "analysisSubCollection: onComplete: " + collectionMedia.getMedia(context).getFilePath());
                    // Both the label and the quality result for the media at the current position
                    // must be present. Otherwise the method returns without moving the position,
                    // so a later call retries the same media.
                    NativePageBuilder.Media label = completedLabelAnalysis.get(collectionMedia.getMedia(context).getFilePath());
                    if (label == null) return;
                    NativePageBuilder.Media quality = completedQualityAnalysis.get(collectionMedia.getMedia(context).getFilePath());
                    if (quality == null) return;
                    Log.d(TAG, "analysisSubCollection: onComplete: " + quality.isDocument() + " " + quality.getQualityScore());

                    System.currentTimeMillis();

                    // A media is accepted when it is not a document and its score is above the
                    // builder's quality limit. Accepted media get consecutive page indices
                    // starting at 0. The cover is taken from an accepted media only when the book
                    // has none and the stored book has no cover source.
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
                    // The position moves on whether or not the media was accepted.
                    subCollectionIndex[0]++;
                    Log.d(TAG, "analysisSubCollection: onComplete: 00 " + subCollectionIndex[0]);
                }
            }, canceled);

            // Minimum size in dip of the small book; the resolution checks below compare against
            // it.
            float screenMinDP = DpiUtils.getSmallBookSize(context).getMinDip();

            // The resolution check runs once per pass, at the first sub collection, over all
            // media. It runs only for a book that is not incremental or on the incremental pass
            // with the similarity check on. The smallest layout rect is widened by doubling both
            // its left and right edges.
            if ((enableSimilarityCheck || !ixriTra.getIxriTraParameters().isIncrementalBookMaking()) && index == 0) {
                RectF min = NativeLayoutBuilder.getSmallestPossibleRect();
                min.right *= 2;
                min.left *= 2;
                for (NativePageBuilder.Media media : buildParams.getMediaList()) {
                    long timeStartMin = System.currentTimeMillis();
                    // A media passes when the dpi it would have in that smallest rect is above the
                    // small book's minimum.
                    media.setLowResolutionPassed((DpiUtils.minDpiForSmallBookSize(context, media.getMediaId(), new RectF(0, 0, 1, 1), min) > screenMinDP));
                    android.util.Log.i(TAG, "performV2: MINCHECKTEST media.getMediaId(): " + media.getMediaId() + ", timeTaken: " + (System.currentTimeMillis() - timeStartMin));
                }
            }
            // Operation 64 rebuilds the sub collection with this index, using the analysis results
            // now stored on its native media.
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
                // For engine version 4 this runs after setOperationSubCollectionIndex above. The
                // values it sets, including sub collection index -1 and next page 0, are therefore
                // the ones this build sees.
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
            // Capped at 10 plus this pass's share of 70, as in the progress callback.
            ixriTra.editor().updateCurrentProgress(context, Math.min(sum(progress), 10.0f + buildMediaList.size() * 70.0f / collectionMediaList.size()));
            if (callback != null)
                callback.onProgressUpdate(sum(progress), CollectionMediaDescriptorDatabase.Status.ON_PROGRESS);
            Log.d(TAG, "performV2: --03--" + (System.currentTimeMillis() - timeStart));
            // Cover candidates come from this sub collection only, and a candidate needs a rank
            // above 0 and above the best rank so far.
            for (NativePageBuilder.Media media : buildParams.getMediaList()) {
                if(media.getSubCollectionIndex() == index && media.getCoverCandidateRank() > 0 && media.getCoverCandidateRank() > maxCoverRank) {
                    // The book is queried again rather than read from ixriTra, so the setBy
                    // value is the stored one. A non-empty setBy leaves the cover alone.
                    CollectionMediaDescriptorDatabase.IxriTra book = CollectionMediaDescriptorDatabase.PhotoBooks.query(context, ixriTra.getIxriTraId());
                    if (((book.getBookCoverPhotoSetBy() == null  || book.getBookCoverPhotoSetBy().isEmpty()))) {
                        // A cover is written only when the stored book has no cover source and the
                        // photo, laid out over the whole page, stays above the small book's
                        // minimum dpi.
                        if (DpiUtils.minDpiForSmallBookSize(context, media.getMediaId(), new RectF(0, 0, 1, 1), new RectF(0, 0, 1, 1)) > screenMinDP) {
                            ixriTra.editor().updateBookCoverPhoto(context, 0, media.getMediaId());
                        }
                    }
                    // The rank is recorded even when no cover was written, so a later candidate
                    // with a lower rank cannot take its place.
                    maxCoverRank = media.getCoverCandidateRank();
                }
            }
        }
        android.util.Log.i(TAG, "ANALYSISTEST performV2: 1: TimeTaken: " + (System.currentTimeMillis() - timeLoop));
        long timeFinish = System.currentTimeMillis();
        // Settings for the final build: a collage minimum of 7 and, when the book has an average
        // photos per page, that number as the cap for dissimilar pages. Manual select-all books
        // then get the same keep-everything values they had before the first build.
        buildParams.setCollagePageMinimum(7);
        if (ixriTra.getAveragePhotosPerPage() != null) {
            buildParams.setDissimilarPageMaximumPhotos(ixriTra.getAveragePhotosPerPage().intValue());
        }
        if (ixriTra.getType() == CollectionMediaDescriptorDatabase.Type.MANUAL_SELECT_ALL) {
            buildParams.setQualityScoreLimit(0.0f);
            buildParams.setIgnoreDocument(false);
            buildParams.setDissimilarPageMaximumPhotos(9);
            buildParams.setCollagePageMinimum(0);
            buildParams.setMediaSelectionMode(NativePageBuilder.MEDIA_SELECTION_MODE_SELECT_ALL);
        }
        // Page indices from earlier builds are cleared, so every page index saved below comes from
        // the final build. A media that the final build leaves at -1 is saved with -1.
        for (NativePageBuilder.Media media : buildParams.getMediaList()) {
            media.setPageIndex(-1);
        }

        if (ixriTra.isEnableLocationFeature()) {
            // wait for the address lookup, then keep the first page free for the map
            postRunnableLocation.get();
            List<String> addressList = CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId()).getAddressList();
            Log.d(TAG, "performV2: addressList = " + addressList);
            if (addressList != null && !addressList.isEmpty()) {
                Log.d(TAG, "performV2: addressList.size() = " + addressList.size());
                // When addresses were found, the final build may not start with a single page.
                // save then moves every placed page one index up, and the map and location text
                // are added after saving.
                buildParams.setStartWithSinglePage(false);
            }
        }
        Log.d(TAG, "performV2: buildParams.isStartWithSinglePage() = " + buildParams.isStartWithSinglePage());
        // Operation 1024 is the final build. It gives each media the page index, spread and layout
        // hint that save reads.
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
        // Its next page value drives the page count below.
        NativePageBuilder.build(buildParams);
        try {
            Log.d(TAG, buildParams.toJsonObject().toString());
        } catch (Throwable th) {
            th.printStackTrace();
            Log.printStackTrace(th);
        }

        // The cover is read before the book's page rows are deleted and written back right after,
        // which keeps it while the rows are rewritten.
        String coverImage = ixriTra.getBookCoverPhoto(context, 0);
        CollectionMediaDescriptorDatabase.Pages.delete(context, ixriTra.getIxriTraId());
        ixriTra.editor().updateBookCoverPhoto(context, 0, coverImage);
        // Intermediate incremental passes save on the save thread and wait for it. The final pass
        // and one-pass books save on this thread. Both paths write a page row for each media of
        // the final build.
        if ((!enableSimilarityCheck && ixriTra.getIxriTraParameters().isIncrementalBookMaking()))
            saveParallel(context, ixriTra.getIxriTraId(), mediaFileMap, buildParams);
        else
            save(context, ixriTra.getIxriTraId(), mediaFileMap, buildParams);
        // Only books whose final build started without a single page get the map and location text
        // elements, filled with the addresses the location thread stored.
        if (ixriTra.isEnableLocationFeature() && !buildParams.isStartWithSinglePage()) {
            // add the map and location text elements to the book
            List<String> addressList = CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId()).getAddressList();
            ixriTra.editor().addMapPageElement(context, addressList);
            ixriTra.editor().addLocationTextPageElement(context, addressList);
        }

        // The page target is the minimum page count for revenue and highlight grouping, and the
        // maximum for fixed grouping.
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
        Log.d(TAG, "performV2: >>>>>> " + buildMediaList.size() + " " + ixriTra.getSelectedPhotoCount() + " " + buildParams.getMaximumPages() + " " + buildParams.getNextPage());
        // Page count when the pass covers the whole collection. If the built pages reach the
        // target, the count is the last page plus one, plus one each for no single start page and
        // no single end page: highlight, minimum 20, next page 25, both flags off, gives 28.
        // Otherwise it is the target plus one, or the built pages for fixed grouping without
        // empty-page filling: fixed, maximum 24, next page 10, both single, gives 11.
        if (buildMediaList.size() >= collectionMediaList.size()) {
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
            // A partial pass counts only the pages built so far, plus the same extra start and end
            // pages.
            int t = buildParams.getNextPage() + 1;
            android.util.Log.d(TAG, "performV2: >>>>>>--->" + t);
            if (!buildParams.isStartWithSinglePage()) t++;
            if (!buildParams.isEndWithSinglePage()) t++;
            android.util.Log.d(TAG, "performV2: >>>>>>>--->" + t);
            ixriTra.editor().updateNumberOfPages(context, (long) t);
        }
        try {
            // An even count at or below the minimum gets one more page, so 20 pages with a minimum
            // of 20 become 21.
            if (ixriTra.getNumberOfPages() % 2 == 0) {
                if (ixriTra.getNumberOfPages() <= buildParams.getMinimumPages()) {
                    ixriTra.editor().updateNumberOfPages(context, ixriTra.getNumberOfPages() + 1L);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // Counts the selected photos and finds the first empty page from the rows just written.
        ixriTra.editor().updateSelectedPhotoCountAndFirstEmptyPage(context);
        // Final progress is 100 for a full pass. For a partial pass it is the lower of the pass's
        // plain share and 10 plus its share of 70, so 17 of 30 stores min(56.7, 49.7) = 49.7.
        if (buildMediaList.size() == collectionMediaList.size()) {
            ixriTra.editor().updateCurrentProgress(context, 100.0f * buildMediaList.size() / collectionMediaList.size());
        } else {
            ixriTra.editor().updateCurrentProgress(context, Math.min(buildMediaList.size() * 100.0f / collectionMediaList.size(), buildMediaList.size() * 70.0f / collectionMediaList.size() + 10.0f));
        }
        // COMPLETED is also written for partial passes, and the incremental loop resets the
        // in-memory status before the next pass.
        ixriTra.editor().updateCurrentStatus(context, CollectionMediaDescriptorDatabase.Status.COMPLETED);
        if (callback != null)
            callback.onProgressUpdate(100.0f, CollectionMediaDescriptorDatabase.Status.COMPLETED);
        // Applies to books made on power while the app has no started activity, which
        // ProcessLifecycleOwner reports as CREATED. A completion broadcast with the book id is
        // sent only if the book's collection is COMPLETED and has the newest event start time.
        try {
            if (ixriTra != null && ixriTra.getIxriTraId() != null) {
                if (ixriTra.getIxriTraParameters().isSaveBookByPowerConnection()
                        && ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
                    CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), true);
                    List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> allCollections = CollectionMediaDescriptorDatabase.Collections.queryAllCollectionWithIxriTra(context);
                    storyList.clear();
                    storyList.addAll(allCollections);
                    if (storyList != null) {
                        // Sorted newest first; a missing start time counts as 0 and so sorts last.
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
                        // A "New album" notification record is added unless the list already holds
                        // an equal one, with equality as Notification.equals defines it.
                        List<Notification> nList = NotificationsDBHelper.getInstance(context).getAllNotifications();
                        Notification n = new Notification(ixriTra.getIxriTraId(), Notification.notificationType.indexOf("New album"), System.currentTimeMillis(), false);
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
            // Engine version 4 books get the layout check only when the stored collection reports
            // COMPLETED with progress exactly 100.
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
        // start passes -1, which selects the single-book notification. Any other value is
        // increased and sent as the count in the group notification.
        if (notificationCount[0] != -1) {
            sendNotification(context, ixriTra, ++notificationCount[0]);
        } else {
            sendNotification(context, ixriTra);
        }
        android.util.Log.i(TAG, "ANALYSISTEST performV2: 2: TimeTaken: " + (System.currentTimeMillis() - timeFinish));
        // The collection's media count, which the incremental loop takes as its photo total.
        return collectionMediaList.size();
    }

    /**
     * OnProgressUpdate: Callback event
     */
    public interface OnProgressUpdate {
        void onQuality(NativePageBuilder.Media media);

        void onLabel(NativePageBuilder.Media media);

        /**
         * p runs from 0 to 1, because each of the four analysis steps adds up to a quarter.
         */
        void onProgressUpdate(float p);
    }

    /**
     * Analyses the media of one sub collection for performV2. It loads each media's descriptor,
     * then runs the quality, face, label and similarity steps in that order on the calling thread.
     * Each step copies its results into the matching native media, adds up to 0.25 to the progress
     * passed to onProgressUpdate, and returns early when the request is canceled.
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
        // Paths that already had a date or orientation when the quality step reached them; the
        // face and label steps skip these. Only the quality step fills this list, so it has to run
        // first.
        final List<String> alreadyAnalysisPath = new ArrayList<>();
        // Progress quarters: [0] similarity, [1] quality, [2] label, [3] face. The steps update
        // them under this array's lock and report their sum.
        float[] perform_qL_progress = new float[] {0.0f, 0.0f, 0.0f, 0.0f};
        List<MediaDescriptorDatabase.Media> mList = new ArrayList<>();
        Map<String, NativePageBuilder.Media> mediaMap = new HashMap<>();

        if (buildParams.getMediaList() != null) {
            for (NativePageBuilder.Media media : buildParams.getMediaList()) {
                if (media.getSubCollectionIndex() == subCollectionIndex) {
                    // A media missing from the descriptor database gets a fresh descriptor made
                    // from its file.
                    MediaDescriptorDatabase.Media m = MediaDescriptorDatabase.Medias.query(context, media.getMediaId());
                    if (m != null) {
                        mList.add(m);
                    } else {
                        mList.add(MediaDescriptorDatabase.Media.createFromFile(media.getMediaId()));
                    }
                    // Keyed by the native media id, which is the file path, so each step finds its
                    // native media by the descriptor's file path.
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

                    if(canceled[0]){
                        return;
                    }

                    long qStart = System.currentTimeMillis();
                    NativePageBuilder.Media mBookMedia = null;
                    try {
                        android.util.Log.i(TAG, "run: media.getDateTime(): " + media.getDateTime() + ", media.getOrientation(): " + media.getOrientation());
                        // Only a media with neither date nor orientation is scanned here, for
                        // EXIF, bitmap size, quality and borders; any other media counts as
                        // analysed earlier.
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

                        // Results are copied for new media and for media analysed earlier alike:
                        // quality (0 when missing), panorama by the parameters' aspect limit, and
                        // face count from the salient face regions. A media not found in mediaMap
                        // throws here; the error is logged and the step moves on.
                        mBookMedia = mediaMap.get(media.getFilePath());

                        mBookMedia.setQualityScore(media.getQuality() != null ? media.getQuality().floatValue() : 0f);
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
                        // The quality share after mIndex media: 3 of 12 gives 3 * 0.25 / 12 =
                        // 0.0625.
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

                        // Only media not analysed earlier get the salient scan and a new face
                        // count.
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
                            // runLabel returns false on three device model prefixes, which skips
                            // label analysis for every media on those devices.
                            if(runLabel()){
                                Log.d(TAG, "analysisSubCollection: run: QualityScore = "+mBookMedia.getQualityScore() +" FaceCount = "+ mBookMedia.getFaceCount());
                                long labelStart = System.currentTimeMillis();
                                // The face step has already run, so the face count read here
                                // includes its result.
                                if (mBookMedia.getQualityScore() >= qualityLimit && mBookMedia.getFaceCount() <= 0) { //only process high quality photos.
                                    // Below API level 30 the media is handed to ScannerService,
                                    // and only while its memo state is still null. From level 30
                                    // on, the label scanner runs in this process.
                                    if (Build.VERSION.SDK_INT < 30) {
                                        android.util.Log.i(TAG, "run: runnableLabel: SEPARATE PROCESS");
                                        if (media != null && media.getMemoPicState() == null)
                                            ScannerService.post(context, media.getFilePath());
                                    } else {
                                        android.util.Log.i(TAG, "run: runnableLabel: SAME PROCESS");
                                        new AccurateLabelScanner(context, media, false).run();
                                    }
                                    // The descriptor is queried again to read the flags the scan
                                    // stored: food, road to nowhere, and document when the memo
                                    // state equals 1.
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
                    // The similarity scan runs only on the pass that enabled it and not while
                    // remaking; the scanner receives this sub collection's descriptors.
                    if (enableSimilarityCheck && !IxriTraEngine.isRemaking()) {
                        android.util.Log.i(TAG, "analysisSubCollection: run: >>> START runnableSimilar checking mList.size: "+(mList != null ? mList.size() : 0));
                        mSimilarityProgress = 0;
                        AccurateSimilarityScannerORB accurateSimilarityScannerORB = new AccurateSimilarityScannerORB(context, mList);
                        // Grouping threshold passed to the scanner as eps 60.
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
                                    // Every media of a group gets that group's number from the
                                    // shared counter, which then moves on by one per group.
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
        // The order matters: the quality step fills alreadyAnalysisPath, the quality scores and
        // the face counts that the face and label steps read.
        runnableQuality.run();
        runnableFace.run();
        android.util.Log.i(TAG, "analysisSubCollection: >> runnableLabel");
        runnableLabel.run();
        runnableSimilar.run();

        Log.d(TAG, "analysisSubCollection: perform: --01--END: "+(System.currentTimeMillis()-qlStartMain) + ", progress: " + (perform_qL_progress[0] + perform_qL_progress[1] + perform_qL_progress[2] + perform_qL_progress[3]));
    }

    /**
     * Saves every media in buildParams, across all sub-collections, on the named save thread and
     * waits until the loop ends. The thread quits itself when the loop ends. A failing media is logged
     * and skipped, so the rest are still saved.
     */
    private void saveParallel(Context context, String ixriTraId, Map<String, CollectionMediaDescriptorDatabase.Media> collectionMediaMap, NativePageBuilder.BuildParams buildParams) {
        try {
            LockRunnable<Void> saveRunnable = new LockRunnable<Void>() {
                @Override
                protected Void execute() {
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
                    return null;
                }
            };
            ThreadFactory.post("process.save.thread", saveRunnable);
            saveRunnable.get();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Same as saveParallel, but runs on the calling thread.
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
     * Saves only the media of one sub collection and returns the highest page index among them, or
     * -1 when there are none.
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
     * Writes one media's build results. The collection media row gets its sub collection,
     * location, micro time, rough and fine similarity groups, and cover rank. Then a BOOK page row
     * gets its page index, spread, layout hint, face regions, photo rect and quality. A media id
     * missing from the map ends this call in the catch, so that media gets no rows.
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
            // Read before the writes below and used only for the face regions and the photo rect.
            MediaDescriptorDatabase.Media mddbMedia = MediaDescriptorDatabase.Medias.query(context, media.getMediaId());
            CollectionMediaDescriptorDatabase.Medias.insertOrUpdate(context, collectionMedia);
            CollectionMediaDescriptorDatabase.Page page = new CollectionMediaDescriptorDatabase.Page();
            page.setPageType(CollectionMediaDescriptorDatabase.PageType.BOOK);
            page.setIxriTraId(ixriTraId);
            page.setFilePath(media.getMediaId());
            if (buildParams.isStartWithSinglePage()) {
                page.setPageIndex((long) media.getPageIndex());
            } else {
                // Without a single start page, every placed page moves one index up to leave the
                // first page free, so page 0 is saved as 1. Unplaced media keep -1.
                if (media.getPageIndex() >= 0) {
                    page.setPageIndex((long) (media.getPageIndex() + 1));
                } else {
                    page.setPageIndex((long) media.getPageIndex());
                }
            }
            page.setSpread((long) media.getSpread());
            page.setLayoutHint((long) media.getLayoutHint());
            android.util.Log.d(TAG, "SAVINGTEST save: pageIndex, spread, LayoutHint = " + page.getPageIndex() + " " + page.getSpread() + " " + page.getLayoutHint());
            page.setLastUpdate(System.currentTimeMillis());
            // Without a descriptor, the page row gets no face regions and no photo rect.
            if (mddbMedia != null) {
                page.setSalientFaceRegionList(mddbMedia.getSalientFaceRegionList());
                try {
                    if (mddbMedia.getPhotoRect() != null) {
                        // The stored rect is x, y, width, height, and is converted to edges: x 10
                        // with width 100 gives left 10 and right 110.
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

    /**
     * Renders the spread starting at currentLeftPageIndex into two square JPEG files of quality
     * 100 under the app files directory, named by page number: the left page is n+1 and the right
     * page n+2. Both halves are drawn from the same spread layout into one width by width bitmap,
     * the left half first. A caller's bitmap is drawn over and kept; a bitmap made here is
     * recycled at the end.
     */
    public String[] savePageSync(Context context, String collectionId, int currentLeftPageIndex, boolean isAlternative, int width, Bitmap bitmapToDraw) {
        // Synchronized on the instance, like the other render and export methods, so only one of
        // them draws at a time.
        synchronized (this) {
            boolean isMemoryCreatedByEngine = false;
            IxriTra ixriTra = PhotoBooks.query(context, collectionId);
            Log.i(TAG, "savePageSync: collectionId: " + collectionId + ", startPage: " + currentLeftPageIndex + ", alternative: " + isAlternative + ", width: " + width);
            Bitmap canvasBitmap;
            if (bitmapToDraw == null) {
                canvasBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
                isMemoryCreatedByEngine = true;
            } else {
                canvasBitmap = bitmapToDraw;
            }
            String outputFileLeft = null;
            String outputFileRight = null;
            long startTime;
            try {
                startTime = System.currentTimeMillis();
                // Rows of both pages of the spread, at the indices that getPageIndexList gives.
                List<Page> pageList = Pages.queryAll(context, collectionId, getPageIndexList(currentLeftPageIndex));
                Params rulesParams = new Params();
                // Each page's stored alternative index picks which of its layouts is drawn; a page
                // without one uses 0.
                int[] alternativeIndexList = new int[]{0, 0};
                for (Page page : pageList) {
                    if (page.getPageIndex() == currentLeftPageIndex && page.getAlternativeIndex() != null) {
                        alternativeIndexList[0] = page.getAlternativeIndex().intValue();
                    }
                    if (page.getPageIndex() == currentLeftPageIndex + 1 && page.getAlternativeIndex() != null) {
                        alternativeIndexList[1] = page.getAlternativeIndex().intValue();
                    }
                    rulesParams.getPageList().add(page);
                }
                rulesParams.setAlternativeIndexList(alternativeIndexList);
                int backgroundColor = getBackgroundColor(ixriTra, currentLeftPageIndex);
                canvasBitmap.eraseColor(backgroundColor);
                Canvas canvas = new Canvas(canvasBitmap);
                canvas.drawColor(backgroundColor);
                // Scaling x by 2 maps the left half of a spread drawn across the canvas width onto
                // the whole bitmap.
                canvas.scale(2, 1);
                rulesParams.setCanvas(canvas);
                rulesParams.setContext(context);
                rulesParams.setStartPage(currentLeftPageIndex);
                rulesParams.setRendering(true);
                rulesParams.setBackgroundColor(backgroundColor);
                rulesParams.setStyle(ixriTra.getStyle() != null ? ixriTra.getStyle() : CollectionMediaDescriptorDatabase.Style.COLOR);
                rulesParams.setEngineFromIxriTra(ixriTra);
                rulesParams.setXScaled(2);
                // create left page in 2 times width and then we get the right to draw on the screen.
                LayoutEngine.createPage(rulesParams);

                // The folder name is the last segment of the book id path, so two ids with the
                // same last segment share one folder.
                String sdcardPath = context.getFilesDir().getPath() + '/';
                String outPutFolder = sdcardPath + "IxriTraDemo" + '/' + new File(collectionId).getName();
                Log.i(TAG, "savePageSync: sdcardPath: " + sdcardPath + ", outPutFolder: " + outPutFolder);
                try {
                    outputFileLeft = outPutFolder + "/" + (currentLeftPageIndex + 1) + ".jpg";
                    File saveFile = new File(outputFileLeft);
                    File outputDir = saveFile.getParentFile();
                    outputDir.mkdirs();
                    FileOutputStream outputFile = new FileOutputStream(outputFileLeft);
                    canvasBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputFile);
                    outputFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.printStackTrace(e);
                }

                // right

                Params params = new Params();
                alternativeIndexList = new int[]{0, 0};
                for (Page page : pageList) {
                    if (page.getPageIndex() == currentLeftPageIndex && page.getAlternativeIndex() != null) {
                        alternativeIndexList[0] = page.getAlternativeIndex().intValue();
                    }
                    if (page.getPageIndex() == currentLeftPageIndex + 1 && page.getAlternativeIndex() != null) {
                        alternativeIndexList[1] = page.getAlternativeIndex().intValue();
                    }
                    params.getPageList().add(page);
                }
                params.setAlternativeIndexList(alternativeIndexList);
                backgroundColor = getBackgroundColor(ixriTra, currentLeftPageIndex);
                canvasBitmap.eraseColor(backgroundColor);
                canvas = new Canvas(canvasBitmap);
                canvas.save();
                // Translating by -width before the scale maps a point x to 2x - width. The right
                // half of the spread, x from width/2 to width, therefore lands on the bitmap.
                canvas.translate(-width, 0);
                canvas.drawColor(backgroundColor);
                canvas.scale(2, 1);
                params.setCanvas(canvas);
                params.setContext(context);
                params.setStartPage(currentLeftPageIndex);
                params.setRendering(true);
                params.setBackgroundColor(backgroundColor);
                params.setStyle(ixriTra.getStyle() != null ? ixriTra.getStyle() : CollectionMediaDescriptorDatabase.Style.COLOR);
                params.setEngineFromIxriTra(ixriTra);
                params.setXScaled(2);
                LayoutEngine.createPage(params);
                canvas.restore();
                try {
                    outputFileRight = outPutFolder + "/" + (currentLeftPageIndex + 2) + ".jpg";
                    File saveFile = new File(outputFileRight);
                    File outputDir = saveFile.getParentFile();
                    outputDir.mkdirs();
                    FileOutputStream outputFile = new FileOutputStream(outputFileRight);
                    canvasBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputFile);
                    outputFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.printStackTrace(e);
                }
            } finally {
                // Only a bitmap made here is recycled; a caller's bitmap stays usable.
                if (isMemoryCreatedByEngine) {
                    canvasBitmap.recycle();
                }
            }
            Log.i(TAG, "savePageSync: outputFileLeft: " + outputFileLeft + ", outputFileRight: " + outputFileRight + ", taken time: " + (System.currentTimeMillis() - startTime));
            return new String[]{
                    outputFileLeft,
                    outputFileRight
            };
        }
    }

    /**
     * Draws the spread as savePageSync does and adds each half to the PDF as its own page, at the
     * bitmap's width and height. The document is neither created nor closed here. Example: n 3 in
     * a 6-page book adds PDF pages 5 and, since 5 < 6, also page 6.
     */
    public void addPageToPDFSync(Context context, String collectionId, int currentLeftPageIndex, boolean isAlternative, int width, Bitmap bitmapToDraw, PdfDocument document, Paint paint){
        synchronized (this) {
            boolean isMemoryCreatedByEngine = false;
            IxriTra ixriTra = PhotoBooks.query(context, collectionId);
            Log.i(TAG, "addPageToPDFSync: collectionId: " + collectionId + ", startPage: " + currentLeftPageIndex + ", alternative: " + isAlternative + ", width: " + width);
            Bitmap canvasBitmap;
            if (bitmapToDraw == null) {
                canvasBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
                isMemoryCreatedByEngine = true;
            } else {
                canvasBitmap = bitmapToDraw;
            }
            String outputFileLeft = null;
            String outputFileRight = null;
            long startTime;
            try {
                startTime = System.currentTimeMillis();
                List<Page> pageList = Pages.queryAll(context, collectionId, getPageIndexList(currentLeftPageIndex));
                Params rulesParams = new Params();
                int[] alternativeIndexList = new int[]{0, 0};
                for (Page page : pageList) {
                    if (page.getPageIndex() == currentLeftPageIndex && page.getAlternativeIndex() != null) {
                        alternativeIndexList[0] = page.getAlternativeIndex().intValue();
                    }
                    if (page.getPageIndex() == currentLeftPageIndex + 1 && page.getAlternativeIndex() != null) {
                        alternativeIndexList[1] = page.getAlternativeIndex().intValue();
                    }
                    rulesParams.getPageList().add(page);
                }
                rulesParams.setAlternativeIndexList(alternativeIndexList);
                int backgroundColor = getBackgroundColor(ixriTra, currentLeftPageIndex);
                canvasBitmap.eraseColor(backgroundColor);
                Canvas canvas = new Canvas(canvasBitmap);
                canvas.drawColor(backgroundColor);
                canvas.scale(2, 1);
                rulesParams.setCanvas(canvas);
                rulesParams.setContext(context);
                rulesParams.setStartPage(currentLeftPageIndex);
                rulesParams.setRendering(true);
                rulesParams.setBackgroundColor(backgroundColor);
                rulesParams.setStyle(ixriTra.getStyle() != null ? ixriTra.getStyle() : CollectionMediaDescriptorDatabase.Style.COLOR);
                rulesParams.setEngineFromIxriTra(ixriTra);
                rulesParams.setXScaled(2);
                // create left page in 2 times width and then we get the right to draw on the screen.
                LayoutEngine.createPage(rulesParams);

                String sdcardPath = context.getFilesDir().getPath() + '/';
                String outPutFolder = sdcardPath + "IxriTraDemo" + '/' + new File(collectionId).getName();
                Log.i(TAG, "addPageToPDFSync: sdcardPath: " + sdcardPath + ", outPutFolder: " + outPutFolder);

                // the left page goes into the PDF as page number currentLeftPageIndex + 2
                if ((currentLeftPageIndex + 1) > 0) {
                    // The left half is added unless n is -1.
                    PdfDocument.Page PDFPage = document.startPage(new PdfDocument.PageInfo.Builder(canvasBitmap.getWidth(), canvasBitmap.getHeight(), (currentLeftPageIndex + 2)).create());
                    PDFPage.getCanvas().drawBitmap(canvasBitmap, 0, 0, paint);
                    document.finishPage(PDFPage);
                }

                // right

                Params params = new Params();
                alternativeIndexList = new int[]{0, 0};
                for (Page page : pageList) {
                    if (page.getPageIndex() == currentLeftPageIndex && page.getAlternativeIndex() != null) {
                        alternativeIndexList[0] = page.getAlternativeIndex().intValue();
                    }
                    if (page.getPageIndex() == currentLeftPageIndex + 1 && page.getAlternativeIndex() != null) {
                        alternativeIndexList[1] = page.getAlternativeIndex().intValue();
                    }
                    params.getPageList().add(page);
                }
                params.setAlternativeIndexList(alternativeIndexList);
                backgroundColor = getBackgroundColor(ixriTra, currentLeftPageIndex);
                canvasBitmap.eraseColor(backgroundColor);
                canvas = new Canvas(canvasBitmap);
                canvas.save();
                canvas.translate(-width, 0);
                canvas.drawColor(backgroundColor);
                canvas.scale(2, 1);
                params.setCanvas(canvas);
                params.setContext(context);
                params.setStartPage(currentLeftPageIndex);
                params.setRendering(true);
                params.setBackgroundColor(backgroundColor);
                params.setStyle(ixriTra.getStyle() != null ? ixriTra.getStyle() : CollectionMediaDescriptorDatabase.Style.COLOR);
                params.setEngineFromIxriTra(ixriTra);
                params.setXScaled(2);

                LayoutEngine.createPage(params);

                canvas.restore();

                // the right page is added only while it lies within the book
                if ((currentLeftPageIndex + 2) < ixriTra.getNumberOfPages()) {
                    // The right half is added only when n+2 is below the book's page count.
                    PdfDocument.Page PDFPage = document.startPage(new PdfDocument.PageInfo.Builder(canvasBitmap.getWidth(), canvasBitmap.getHeight(), (currentLeftPageIndex + 3)).create());
                    PDFPage.getCanvas().drawBitmap(canvasBitmap, 0, 0, paint);
                    document.finishPage(PDFPage);
                }
            } finally {
                if (isMemoryCreatedByEngine) {
                    canvasBitmap.recycle();
                }
            }
            Log.i(TAG, "addPageToPDFSync: outputFileLeft: " + outputFileLeft + ", outputFileRight: " + outputFileRight + ", taken time: " + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Like the first savePageSync, but the bitmap is width by height, the center line is off and
     * the JPEG quality is 90. The files are named from filenamePrefix with a two-digit page
     * number: left index 0 gives prefix_01.jpg, and index 9 gives prefix_10.jpg.
     */
    public String[] savePageSync(Context context, String collectionId, int currentLeftPageIndex, boolean isAlternative, int width, int height, Bitmap bitmapToDraw, String filenamePrefix){
        synchronized (this) {
            boolean isMemoryCreatedByEngine = false;
            IxriTra ixriTra = PhotoBooks.query(context, collectionId);
            Log.i(TAG, "savePageSync: collectionId: " + collectionId + ", startPage: " + currentLeftPageIndex + ", alternative: " + isAlternative + ", width: " + width + ", height: " + height + ", filenamePrefix: " + filenamePrefix);
            Bitmap canvasBitmap;
            if (bitmapToDraw == null) {
                canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                isMemoryCreatedByEngine = true;
            } else {
                canvasBitmap = bitmapToDraw;
            }
            String outputFileLeft = null;
            String outputFileRight = null;
            long startTime;
            try {
                startTime = System.currentTimeMillis();
                List<Page> pageList = Pages.queryAll(context, collectionId, getPageIndexList(currentLeftPageIndex));
                Params rulesParams = new Params();
                int[] alternativeIndexList = new int[]{0, 0};
                for (Page page : pageList) {
                    if (page.getPageIndex() == currentLeftPageIndex && page.getAlternativeIndex() != null) {
                        alternativeIndexList[0] = page.getAlternativeIndex().intValue();
                    }
                    if (page.getPageIndex() == currentLeftPageIndex + 1 && page.getAlternativeIndex() != null) {
                        alternativeIndexList[1] = page.getAlternativeIndex().intValue();
                    }
                    rulesParams.getPageList().add(page);
                }
                rulesParams.setAlternativeIndexList(alternativeIndexList);
                int backgroundColor = getBackgroundColor(ixriTra, currentLeftPageIndex);
                canvasBitmap.eraseColor(backgroundColor);
                Canvas canvas = new Canvas(canvasBitmap);
                canvas.drawColor(backgroundColor);
                canvas.scale(2, 1);
                rulesParams.setCanvas(canvas);
                rulesParams.setContext(context);
                rulesParams.setStartPage(currentLeftPageIndex);
                rulesParams.setRendering(true);
                rulesParams.setDrawCenterLine(false);
                rulesParams.setBackgroundColor(backgroundColor);
                rulesParams.setStyle(ixriTra.getStyle() != null ? ixriTra.getStyle() : CollectionMediaDescriptorDatabase.Style.COLOR);
                rulesParams.setEngineFromIxriTra(ixriTra);
                rulesParams.setXScaled(2);
                // create left page in 2 times width and then we get the right to draw on the screen.
                LayoutEngine.createPage(rulesParams);

                try {
                    int result = currentLeftPageIndex + 1;
                    // create the directories if needed
                    //save it from 01, 02, 03,... 10, 11
                    if (result < 10)
                        outputFileLeft = filenamePrefix + "_0" + result + ".jpg";
                    else {
                        outputFileLeft = filenamePrefix + "_" + result + ".jpg";
                    }
                    File saveFile = new File(outputFileLeft);
                    File outputDir = saveFile.getParentFile();
                    outputDir.mkdirs();
                    FileOutputStream outputFile = new FileOutputStream(outputFileLeft);
                    canvasBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputFile);
                    outputFile.close();
                } catch (Exception e){
                    e.printStackTrace();
                    Log.printStackTrace(e);
                }

                // right

                rulesParams = new Params();
                alternativeIndexList = new int[]{0, 0};
                for (Page page : pageList) {
                    if (page.getPageIndex() == currentLeftPageIndex && page.getAlternativeIndex() != null) {
                        alternativeIndexList[0] = page.getAlternativeIndex().intValue();
                    }
                    if (page.getPageIndex() == currentLeftPageIndex + 1 && page.getAlternativeIndex() != null) {
                        alternativeIndexList[1] = page.getAlternativeIndex().intValue();
                    }
                    rulesParams.getPageList().add(page);
                }
                rulesParams.setAlternativeIndexList(alternativeIndexList);
                backgroundColor = getBackgroundColor(ixriTra, currentLeftPageIndex + 1);
                canvasBitmap.eraseColor(backgroundColor);
                canvas = new Canvas(canvasBitmap);
                canvas.save();
                canvas.translate(-width, 0);
                canvas.drawColor(backgroundColor);
                canvas.scale(2, 1);
                rulesParams.setCanvas(canvas);
                rulesParams.setContext(context);
                rulesParams.setStartPage(currentLeftPageIndex);
                rulesParams.setRendering(true);
                rulesParams.setDrawCenterLine(false);
                rulesParams.setBackgroundColor(backgroundColor);
                rulesParams.setStyle(ixriTra.getStyle() != null ? ixriTra.getStyle() : CollectionMediaDescriptorDatabase.Style.COLOR);
                rulesParams.setEngineFromIxriTra(ixriTra);
                rulesParams.setXScaled(2);
                LayoutEngine.createPage(rulesParams);
                canvas.restore();
                try {
                    int result = currentLeftPageIndex + 2;
                    // create the directories if needed
                    //save it from 01, 02, 03,... 10, 11
                    if (result < 10)
                        outputFileRight = filenamePrefix + "_0" + result + ".jpg";
                    else {
                        outputFileRight = filenamePrefix + "_" + result + ".jpg";
                    }
                    File saveFile = new File(outputFileRight);
                    File outputDir = saveFile.getParentFile();
                    outputDir.mkdirs();
                    FileOutputStream outputFile = new FileOutputStream(outputFileRight);
                    canvasBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputFile);
                    outputFile.close();
                } catch (Exception e){
                    e.printStackTrace();
                    Log.printStackTrace(e);
                }
            } finally {
                if (isMemoryCreatedByEngine) {
                    canvasBitmap.recycle();
                }
            }
            Log.i(TAG, "savePageSync: outputFileLeft: " + outputFileLeft + ", outputFileRight: " + outputFileRight + ", taken time: " + (System.currentTimeMillis() - startTime));
            return new String[]{
                    outputFileLeft,
                    outputFileRight
            };
        }
    }

    /**
     * Returns the book's all-page background when it is an Rgb option. Otherwise, and for a null
     * book, it returns -1, which as an ARGB color int is opaque white.
     */
    public int getBackgroundColor(IxriTra ixriTra, int pageBuildLogicIndex){
        int backgroundColor = -1;
        if (ixriTra != null) {
            ColorOption backgroundColorModeOffline = ixriTra.getBookAllPageBackground();
            Log.d(TAG, "getBackgroundColor: " + backgroundColorModeOffline);
            if (backgroundColorModeOffline != null && backgroundColorModeOffline instanceof ColorOption.Rgb) {
                ColorOption.Rgb rgbColor = (ColorOption.Rgb) backgroundColorModeOffline;
                Log.d(TAG, "getBackgroundColor: " + rgbColor.getColor());
                backgroundColor = rgbColor.getColor();
            }
        }
        return backgroundColor;
    }
    /**
     * Queues one task per collection that has a book at the back of the perform queue, so the
     * tasks run one by one after the requests already waiting. Each task checks the image read
     * permission for the API level and queries the collection again. It starts a CurationEngine
     * for a collection with no book, or for one whose power-made book has no saved book yet.
     */
    public void performAllCollection(final Context context) {
        List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> collectionList = CollectionMediaDescriptorDatabase.Collections.queryAllCollectionWithIxriTra(context);
        if (collectionList != null) {
            Log.i(TAG, "performAllCollection: collectionList size: " + collectionList.size());
            for (final CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection : collectionList) {
                Runnable taskPerform = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.i(TAG, "performAllCollection: ++ 1");
                            if (ContextCompat.checkSelfPermission(context, Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra = CollectionMediaDescriptorDatabase.Collections.query(context, collection.getCollectionId(), true);
                                if (collectionWithIxriTra != null) {
                                    Log.i(TAG, "performAllCollection: ++ 2");
                                    if (collectionWithIxriTra.getIxriTra() == null ||
                                            (collectionWithIxriTra.getIxriTra() != null &&
                                                    collectionWithIxriTra.getIxriTra().getIxriTraParameters() != null &&
                                                    collectionWithIxriTra.getIxriTra().getIxriTraParameters().isSaveBookByPowerConnection()
                                                    && collectionWithIxriTra.getSavedIxriTra() == null)) {
                                        Log.i(TAG, "performAllCollection: ++ 3");
                                        CurationEngine curationEngine = new CurationEngine();
                                        curationEngine.setContext(context);
                                        // The collection's request time is set to now before
                                        // curation starts.
                                        collection.getCollection().editor().updateCurrentRequestTime(context, System.currentTimeMillis());
                                        curationEngine.setCollection(collection.getCollection());
                                        // Books made on power in the background are saved and
                                        // announced when done.
                                        List<CollectionMediaDescriptorDatabase.IxriTraParameters> parameters = loadIxriTraParameters(context, PHOTO_BOOK_PARAMETERS_LIST);
                                        // Every loaded parameter set is marked as made on power.
                                        // Later, performFacade marks such a book as saved, and
                                        // performV2 may send the completion broadcast for it.
                                        for (CollectionMediaDescriptorDatabase.IxriTraParameters parameter : parameters) {
                                            parameter.setSaveBookByPowerConnection(true);
                                        }
                                        curationEngine.setIxriTraParametersList(parameters);
                                        curationEngine.start();
                                    }
                                } else {
                                    Log.i(TAG, "performAllCollection: run: collectionWithIxriTra is null!");
                                }
                            } else {
                                android.util.Log.i(TAG, "performAllCollection: run: permission denied!");
                            }
                        } catch (Throwable error) {
                            Log.i(TAG, "performAllCollection: exception!");
                            error.printStackTrace();
                            Log.printStackTrace(error);
                        }
                    }
                };
                handlerPerform.post(taskPerform);
            }

        } else {
            Log.i(TAG, "performAllCollection: collection list is null!");
        }
    }


    /**
     * Label analysis is turned off on three device models, matched by the start of Build.MODEL.
     */
    public static boolean runLabel() {
        Log.d(TAG, "runLabel: " + Build.MODEL);
        if (Build.MODEL.startsWith("SM-G900")) {
            return false;
        }
        if (Build.MODEL.startsWith("SM-G901")) {
            return false;
        }
        if (Build.MODEL.startsWith("CPH1701")) {
            return false;
        }
        return true;
    }

    /**
     * Posts a notification for one finished book when the app's manifest meta-data enables it.
     * Icon, color, title format and action text come from meta-data, and a resource id above 0
     * replaces the plain string. The title is formatted with the book's title and subtitle.
     * Tapping the notification opens the activity class named in meta-data, with the book id under
     * "collection.id". Any failure, such as a missing meta-data key, is logged and nothing is
     * shown.
     */
    private void sendNotification(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        Log.d(TAG, "sendNotification: +");
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            if (bundle != null && bundle.getBoolean("notification.single.enable")) {
                int icon = bundle.getInt("notification.single.id.small.icon");
                int color = bundle.getInt("notification.single.id.color");
                int colorValue = context.getResources().getColor(color);
                String format_title = bundle.getString("notification.single.format.title");
                int format_title_id = bundle.getInt("notification.single.id.format.title");
                if (format_title_id > 0) {
                    format_title = context.getString(format_title_id);
                }
                String string_action = bundle.getString("notification.single.string.action");
                int string_action_id = bundle.getInt("notification.single.id.string.action");
                if (string_action_id > 0) {
                    string_action = context.getString(string_action_id);
                }

                String action_class = bundle.getString("notification.single.action.class");

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(icon)
                                .setColor(colorValue)
                                .setContentTitle(String.format(format_title, ixriTra.getTitle(), ixriTra.getSubtitle()))
                                .setContentText(string_action)
                                .setGroup("smartphoto");
                Intent resultIntent = new Intent();
                resultIntent.setClassName(context, action_class);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                resultIntent.putExtra("collection.id", ixriTra.getIxriTraId());
                stackBuilder.addNextIntent(resultIntent);
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotifyMgr =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Both notification methods use id 10001, so a new notification replaces the one
                // shown. The pending intent uses request code 0 with FLAG_UPDATE_CURRENT, so its
                // extras are updated to the newest book id.
                mNotifyMgr.notify(10001, mBuilder.build());
                if (ixriTra != null) {
                    Log.i(TAG, "sendNotification: >> single notify! : " + ixriTra.getIxriTraId());
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
            Log.printStackTrace(error);
        }
        Log.d(TAG, "sendNotification: -");
    }

    /**
     * Same as the single-book notification, but it reads the "notification.group" keys and formats
     * the title with the number of books.
     */
    private void sendNotification(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, int countIxriTra) {
        Log.d(TAG, "sendNotification: + " + countIxriTra);
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            if (bundle != null && bundle.getBoolean("notification.group.enable")) {
                int icon = bundle.getInt("notification.group.id.small.icon");
                int color = bundle.getInt("notification.group.id.color");
                int colorValue = context.getResources().getColor(color);
                String format_title = bundle.getString("notification.group.format.title");
                int format_title_id = bundle.getInt("notification.group.id.format.title");
                if (format_title_id > 0) {
                    format_title = context.getString(format_title_id);
                }
                String string_action = bundle.getString("notification.group.string.action");
                int string_action_id = bundle.getInt("notification.group.id.string.action");
                if (string_action_id > 0) {
                    string_action = context.getString(string_action_id);
                }

                String action_class = bundle.getString("notification.group.action.class");

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(icon)
                                .setColor(colorValue)
                                .setContentTitle(String.format(format_title, countIxriTra))
                                .setContentText(string_action)
                                .setGroup("smartphoto");
                Intent resultIntent = new Intent();
                resultIntent.setClassName(context, action_class);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                resultIntent.putExtra("collection.id", ixriTra.getIxriTraId());
                stackBuilder.addNextIntent(resultIntent);
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotifyMgr =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyMgr.notify(10001, mBuilder.build());
                if (ixriTra != null) {
                    Log.i(TAG, "sendNotification: >> group notify! : " + ixriTra.getIxriTraId());
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
            Log.printStackTrace(error);
        }
        Log.d(TAG, "sendNotification: -");
    }

    /**
     * Makes a date-range subtitle from the collection's event times in the default locale's medium
     * date format, or a single date when both times format the same. When start and end fall on
     * different days, the end is pulled back to the day before any stored collection that starts
     * on the end day. For example, with start on day 3, end on day 5 and another collection
     * starting on day 5, the end moves to day 4. An exception from the event times gives an empty
     * subtitle.
     */
    public static String createSubTitle(Context context, CollectionMediaDescriptorDatabase.Collection collection) {
        String strSubTitle = "";
        try {
            Date startDate = new Date(collection.getEventStartTime());
            Date endDate = new Date(collection.getEventEndTime());
            android.util.Log.d(TAG, "createSubTitle:  > start = " + startDate + " end = " + endDate);
            try {
                String formatEndDateTmp = android.text.format.DateFormat.format("dd MMM yyyy", endDate).toString();
                String formatStartDate = android.text.format.DateFormat.format("dd MMM yyyy", startDate).toString();
                if (!formatEndDateTmp.equals(formatStartDate)) {
                    List<Long> allCollectionsStartTimeList = CollectionMediaDescriptorDatabase.Collections.getAllCollectionStartTimeList(context);
                    if (allCollectionsStartTimeList != null && !allCollectionsStartTimeList.isEmpty()) {
                        // Each start time is compared with the end as changed by earlier matches,
                        // so a chain of such collections can pull the end back by more than one
                        // day.
                        for (Long oldStartTime : allCollectionsStartTimeList) {
                            if (oldStartTime != null) {
                                Date oldStartDate = new Date(oldStartTime);
                                android.util.Log.d(TAG, "createSubTitle:  >> end = " + endDate + " old Start = " + oldStartDate);
                                String s1 = android.text.format.DateFormat.format("dd MMM yyyy", endDate).toString();
                                String s2 = android.text.format.DateFormat.format("dd MMM yyyy", oldStartDate).toString();

                                // End on the day before another collection starts on the same day
                                if (s1.equals(s2)) {

                                    Calendar c2 = Calendar.getInstance();
                                    c2.setTime(new Date(oldStartTime));
                                    c2.add(Calendar.DATE, -1);
                                    endDate = c2.getTime();

                                    android.util.Log.d(TAG, "createSubTitle: >> >> " + endDate);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable error) {
                error.printStackTrace();
            }
            try {
                Calendar calendarStartDate = Calendar.getInstance();
                calendarStartDate.setTime(startDate);
                int year = calendarStartDate.get(Calendar.YEAR);
                // A start time of 0 falls in the epoch year, so a start in that year is replaced
                // by the end date, and the subtitle then shows a single day.
                if (year == 1970) {
                    startDate = endDate;
                }
            } catch (Throwable error) {
                error.printStackTrace();
            }

            String formatStartDate = "";
            String formatEndDate = "";
            try {
                formatStartDate = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, Locale.getDefault()).format(startDate);
                formatEndDate = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, Locale.getDefault()).format(endDate);

                android.util.Log.d(TAG, "createSubTitle:  >>> startDate: " + startDate + ", endDate: " + endDate + ", strStartDate: " + formatStartDate + ", strEndDate: " + formatEndDate);
                if (!formatStartDate.equals(formatEndDate)) {
                    strSubTitle = formatStartDate + " ~ " + formatEndDate;
                } else {
                    strSubTitle = formatStartDate;
                }
            } catch (Throwable error) {
                error.printStackTrace();
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return strSubTitle;
    }

    /**
     * Splits a grouped collection: each listed sub collection goes back to DEFAULT view state and
     * the group itself to DELETE. A collection without sub collections is returned unchanged,
     * alone in the list.
     */
    public static List<CollectionMediaDescriptorDatabase.Collection> unGroupCollection(Context context, String collectionId) {
        CollectionMediaDescriptorDatabase.Collection mainCollection = CollectionMediaDescriptorDatabase.Collections.query(context, collectionId);
        List<CollectionMediaDescriptorDatabase.Collection> allCollection = new ArrayList<>();

        if (mainCollection.getSubCollectionIdList() != null && !mainCollection.getSubCollectionIdList().isEmpty()) {
            for (String subCollectionId : mainCollection.getSubCollectionIdList()) {
                CollectionMediaDescriptorDatabase.Collection subCollection = CollectionMediaDescriptorDatabase.Collections.query(context, subCollectionId);
                subCollection.setViewState(CollectionMediaDescriptorDatabase.ViewState.DEFAULT);
                CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, subCollection);
                allCollection.add(subCollection);
            }
            mainCollection.setViewState(CollectionMediaDescriptorDatabase.ViewState.DELETE);
            CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, mainCollection);
        } else {
            allCollection.add(mainCollection);
        }

        return allCollection;
    }

    /**
     * Loads the collections by id and merges them with groupCollections.
     */
    public static CollectionMediaDescriptorDatabase.Collection groupCollectionsById(Context context, List<String> collectionIdList) {
        List<CollectionMediaDescriptorDatabase.Collection> allCollections = CollectionMediaDescriptorDatabase.Collections.queryAll(context, collectionIdList);
        return groupCollections(context, allCollections);
    }

    /**
     * Merges collections into a new stored collection: earliest start, latest end, first non-null
     * event type and cover, summed photo counts, and a title from the sources' distinct titles in
     * sorted order. Every source is written back with HIDE view state, and the new collection
     * lists their ids as its sub collections.
     */
    public static CollectionMediaDescriptorDatabase.Collection groupCollections(Context context, List<CollectionMediaDescriptorDatabase.Collection> collectionList) {
        List<String> allCollectionSubCollectionId = new ArrayList<>();

        // -1 marks no value yet. The first collection sets both times and later ones widen the
        // range, so starts of 5 and 3 give 3.
        long eventStartTime = -1;
        long eventEndTime = -1;
        String eventType = null;
        int numberOfPhotos = 0;
        String coverPhoto = null;

        Set<String> treeSet = new TreeSet<>();

        for (CollectionMediaDescriptorDatabase.Collection collection : collectionList) {
            Log.d(TAG, "groupCollections: " + collection.getEventStartTime() + " " + collection.getEventEndTime());

            if (eventStartTime < 0)
                eventStartTime = collection.getEventStartTime();
            if (eventEndTime < 0)
                eventEndTime = collection.getEventEndTime();

            if (eventStartTime > collection.getEventStartTime())
                eventStartTime = collection.getEventStartTime();

            if (eventEndTime < collection.getEventEndTime())
                eventEndTime = collection.getEventEndTime();

            if (eventType == null && collection.getEventType() != null)
                eventType = collection.getEventType();

            numberOfPhotos += (collection.getNumberOfPhotos() != null) ? collection.getNumberOfPhotos() : 0;

            if (coverPhoto == null && collection.getCoverPhoto() != null) {
                coverPhoto = collection.getCoverPhoto();
            }
            // An untitled collection adds the title from the title adapter of the first parameter
            // set in the JSON asset. An unreadable asset gives an empty list, and then no title is
            // added.
            if (collection.getTitle() != null) {
                treeSet.add(collection.getTitle());
            } else {
                try {
                    List<CollectionMediaDescriptorDatabase.IxriTraParameters> ixriTraParametersList = loadIxriTraParameters(context, new ArrayList<CollectionMediaDescriptorDatabase.IxriTraParameters>());
                    if (ixriTraParametersList != null && ixriTraParametersList.size() > 0) {
                        CollectionMediaDescriptorDatabase.IxriTraParameters ixriTraParameters = ixriTraParametersList.get(0);
                        if (ixriTraParameters.getDefaultTitleAdapter() != null) {
                            CollectionMediaDescriptorDatabase.IxriTraParameters.TitleAdapter titleAdapter = (CollectionMediaDescriptorDatabase.IxriTraParameters.TitleAdapter) context.getClassLoader().loadClass(ixriTraParameters.getDefaultTitleAdapter()).newInstance();
                            treeSet.add(titleAdapter.getTitle(context));
                            android.util.Log.i(TAG, "groupCollections: titleAdapter.getTitle(context): " + titleAdapter.getTitle(context));
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            allCollectionSubCollectionId.add(collection.getCollectionId());
            collection.setViewState(CollectionMediaDescriptorDatabase.ViewState.HIDE);
            CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, collection);
        }

        // The TreeSet has removed duplicates and sorted the titles, and the trailing ", " is cut
        // below. So {"B", "A", "B"} becomes "A, B", and no titles give "".
        StringBuilder sb = new StringBuilder();
        for (String value : treeSet) {
            sb.append(value).append(", ");
        }

        Log.d(TAG, "groupCollections: " + allCollectionSubCollectionId);

        CollectionMediaDescriptorDatabase.Collection newCollection = CollectionMediaDescriptorDatabase.Collections.createNewCollection(context, eventStartTime, eventEndTime, eventType);
        // The subtitle is computed from the new collection's event times and may compare its end
        // with the start times of other stored collections.
        String subtitle = createSubTitle(context, newCollection);
        String title = sb.toString();
        int titleEnd = title.lastIndexOf(", ");
        newCollection.setTitle(titleEnd >= 0 ? title.substring(0, titleEnd) : title);
        newCollection.setSubtitle(subtitle);
        newCollection.setNumberOfPhotos((long) numberOfPhotos);
        newCollection.setSubCollectionIdList(allCollectionSubCollectionId);
        newCollection.setCoverPhoto(coverPhoto);

        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, newCollection);

        return newCollection;
    }

    /**
     * Changes the given object's view state and writes a collection holding only the id and the
     * view state. unHideCollection and deleteCollection follow the same pattern with other states.
     */
    public CollectionMediaDescriptorDatabase.Collection hideCollection(Context context, CollectionMediaDescriptorDatabase.Collection collection) {
        collection.setViewState(CollectionMediaDescriptorDatabase.ViewState.HIDE);

        CollectionMediaDescriptorDatabase.Collection updateCollection = new CollectionMediaDescriptorDatabase.Collection();
        updateCollection.setCollectionId(collection.getCollectionId());
        updateCollection.setViewState(collection.getViewState());
        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, updateCollection);

        return collection;
    }

    public CollectionMediaDescriptorDatabase.Collection unHideCollection(Context context, CollectionMediaDescriptorDatabase.Collection collection) {
        collection.setViewState(CollectionMediaDescriptorDatabase.ViewState.DEFAULT);

        CollectionMediaDescriptorDatabase.Collection updateCollection = new CollectionMediaDescriptorDatabase.Collection();
        updateCollection.setCollectionId(collection.getCollectionId());
        updateCollection.setViewState(collection.getViewState());
        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, updateCollection);

        return collection;
    }

    public CollectionMediaDescriptorDatabase.Collection deleteCollection(Context context, CollectionMediaDescriptorDatabase.Collection collection) {
        collection.setViewState(CollectionMediaDescriptorDatabase.ViewState.DELETE);

        CollectionMediaDescriptorDatabase.Collection updateCollection = new CollectionMediaDescriptorDatabase.Collection();
        updateCollection.setCollectionId(collection.getCollectionId());
        updateCollection.setViewState(collection.getViewState());
        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, updateCollection);

        return collection;
    }

    /**
     * Inserts a spread after the spread at startPage: rows from startPage+2 on move two indices
     * up, and the page count grows by 2. Example: startPage 3 in a 12-page book moves pages 5 to
     * 11 to 7 to 13, and the count becomes 14. The given files are then placed on the new pages
     * startPage+2 and startPage+3.
     */
    public CollectionMediaDescriptorDatabase.IxriTra addPageSpread(Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra, final int startPage, String[] fileList) {

        List<Integer> shiftPages = new ArrayList<>();

        for (int index = startPage + 2; index < ixriTra.getNumberOfPages(); index++) {
            shiftPages.add(index);
        }

        int[] indexS = new int[shiftPages.size()];
        for (int index = 0; index < shiftPages.size(); index++) {
            indexS[index] = shiftPages.get(index);
        }

        List<CollectionMediaDescriptorDatabase.Page> shiftPageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTra.getIxriTraId(), indexS);

        // +2
        long now = System.currentTimeMillis();
        for (CollectionMediaDescriptorDatabase.Page page : shiftPageList) {
            if (page.getPageIndex() > startPage + 1) {
                page.setPageIndex(page.getPageIndex() + 2L);
            }

            page.setLastUpdate(now);
            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page);
        }

        ixriTra.editor().updateNumberOfPages(context, ixriTra.getNumberOfPages() + 2L);

        if (fileList != null && fileList.length > 0) {
            List<File> files = new ArrayList<>();
            for (String fileAdd : fileList) {
                File file = new File(fileAdd);
                files.add(file);
            }

            // Files are sorted by last-modified time; the first half goes on the left page and the
            // rest on the right.
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return Long.compare(o1.lastModified(), o2.lastModified());
                }
            });
            boolean disproportionateWhitePages = false;
            // With an odd count of 3 or more, the middle file joins the left page when it is
            // closer in time to the file before it. With times 0, 10 and 100 the gaps are 10
            // before and 90 after, so the files at 0 and 10 go left and the one at 100 goes right.
            // Without this rule, only the first file would go left.
            if (files.size() > 1 && files.size() % 2 == 1) {
                File middleImages = files.get(files.size() / 2);
                File beforeMiddleImages = files.get(files.size() / 2 - 1);
                File afterMiddleImages = files.get(files.size() / 2 + 1);

                long middleImagesVsBeforeMiddleImagesTimestamp = Math.abs(middleImages.lastModified() - beforeMiddleImages.lastModified());
                long middleImagesVsAfterMiddleImagesTimestamp = Math.abs(middleImages.lastModified() - afterMiddleImages.lastModified());
                if (middleImagesVsAfterMiddleImagesTimestamp > middleImagesVsBeforeMiddleImagesTimestamp) {
                    disproportionateWhitePages = true;
                }

            }
            for (int index = 0; index < files.size(); index++) {

                CollectionMediaDescriptorDatabase.Page pageInsert = new CollectionMediaDescriptorDatabase.Page();
                pageInsert.setIxriTraId(ixriTra.getIxriTraId());
                pageInsert.setFilePath(files.get(index).getAbsolutePath());

                boolean leftPage = false;

                if (disproportionateWhitePages) {
                    leftPage = index <= (files.size() / 2);
                } else {
                    leftPage = index < (files.size() / 2);
                }

                if (leftPage) {
                    pageInsert.setPageIndex(startPage + 2L);
                } else {
                    pageInsert.setPageIndex(startPage + 1L + 2L);
                }
                // A single panorama file fills the new spread as a two-page item on the left
                // index. Any other single file stays a one-page item on the right page.
                if (files.size() == 1) {
                    if (isPanorama(context, fileList[0])) {
                        pageInsert.setSpread(2L);
                        pageInsert.setPageIndex(startPage + 2L);
                    } else {
                        pageInsert.setSpread(1L);
                    }
                } else {
                    pageInsert.setSpread(1L);
                }
                pageInsert.setLastUpdate(now);
                pageInsert.setPageType(CollectionMediaDescriptorDatabase.PageType.BOOK);
                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, pageInsert);
            }
        }
        // The first empty page is recomputed after the shift and the inserts.
        ixriTra.editor().updateFirstEmptyPage(context);
        return ixriTra;

    }

    /**
     * Removes the spread at startPage and closes the gap: its rows are deleted, rows from
     * startPage+2 on move two indices down, and the page count drops by 2. Example: startPage 3
     * deletes pages 3 and 4 and moves pages 5 to 11 to 3 to 9.
     */
    public CollectionMediaDescriptorDatabase.IxriTra deletePageSpread(Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra, final int startPage) {

        int[] deleteIndex = getPageIndexList(startPage);
        List<CollectionMediaDescriptorDatabase.Page> deletePages = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTra.getIxriTraId(), deleteIndex);

        for (CollectionMediaDescriptorDatabase.Page deletePage : deletePages) {
            Log.d(TAG, "deletePageSpread: ++ " + deletePage.getPageIndex());
            CollectionMediaDescriptorDatabase.Pages.delete(context, deletePage.getId());
        }

        List<Integer> shiftPages = new ArrayList<>();

        for (int index = startPage + 2; index < ixriTra.getNumberOfPages(); index++) {
            shiftPages.add(index);
        }

        int[] indexS = new int[shiftPages.size()];
        for (int index = 0; index < shiftPages.size(); index++) {
            indexS[index] = shiftPages.get(index);
        }

        List<CollectionMediaDescriptorDatabase.Page> shiftPageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTra.getIxriTraId(), indexS);

        long now = System.currentTimeMillis();
        for (CollectionMediaDescriptorDatabase.Page page : shiftPageList) {
            if (page.getPageIndex() > startPage) {
                page.setPageIndex(page.getPageIndex() - 2L);
            }
            page.setLastUpdate(now);
            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page);
        }
        ixriTra.editor().updateNumberOfPages(context, ixriTra.getNumberOfPages() - 2L);
        ixriTra.editor().updateFirstEmptyPage(context);
        return ixriTra;

    }

    /**
     * Moves the spread at indexFrom to indexTo and shifts the spreads in between by two to fill
     * the gap. Forward, from 1 to 5: pages 3 to 6 become 1 to 4, then pages 1 and 2 become 5 and
     * 6. Backward, from 5 to 1: pages 1 to 4 become 3 to 6, then pages 5 and 6 become 1 and 2.
     * Both indices must lie between 0 and the page count minus 1, otherwise nothing changes.
     */
    public IxriTra movePageSpread(Context context, IxriTra ixriTra, int indexFrom, int indexTo) {
        int numberOfPages = 0;
        if (ixriTra.getNumberOfPages() != null) {
            numberOfPages = ixriTra.getNumberOfPages().intValue();
        }
        long lastUpdate = 0l;
        if (indexFrom > -1 && indexTo > -1 && indexFrom < numberOfPages && indexTo < numberOfPages) {
            // The moved rows are read before the shift, and the shifted range leaves out indexFrom
            // and indexFrom+1, so those rows are not moved twice.
            int[] pages = getPageIndexList(indexFrom);
            List<Page> pageList = Pages.queryAll(context, ixriTra.getIxriTraId(), pages);
            List<Integer> updateList = new ArrayList<>();
            int pageVector = 0;
            if (indexFrom < indexTo) {
                pageVector = -2;
                for (int page = indexFrom + 2; page < indexTo + 2; page ++) {
                    if (page >= 0) {
                        updateList.add(page);
                    }
                }

            } else {
                pageVector = 2;
                for (int page = indexTo; page < indexFrom; page ++) {
                    if (page >= 0) {
                        updateList.add(page);
                    }
                }
            }

            if (!updateList.isEmpty()) {
                int[] updatePages = new int[updateList.size()];
                for (int i = 0; i < updateList.size(); i ++) {
                    updatePages[i] = updateList.get(i);
                }
                List<Page> pages2 = Pages.queryAll(context, ixriTra.getIxriTraId(), updatePages);
                lastUpdate = System.currentTimeMillis();
                for (Page page : pages2) {
                    page.setPageIndex(page.getPageIndex() + pageVector);
                    page.setLastUpdate(lastUpdate);
                    Pages.insertOrUpdate(context, page);
                }
            }

            // Rows at indexFrom go to indexTo and the other rows to indexTo+1. When there is
            // nothing to shift, as when both indices are equal, lastUpdate stays 0 for these rows.
            for (Page page : pageList) {
                if (page.getPageIndex().intValue() == indexFrom) {
                    page.setPageIndex((long) indexTo);
                } else {
                    page.setPageIndex((long) (indexTo + 1));
                }
                page.setLastUpdate(lastUpdate);
                Pages.insertOrUpdate(context, page);
            }

            ixriTra.editor().updateFirstEmptyPage(context);
        }

        return ixriTra;
    }

    /**
     * Lays out the spread at startPage without drawing it and saves the page rows. When
     * alternatives[i] is true, that page moves to its next layout, so a stored index of 1 becomes
     * 2. The layout runs unless the preferences hold true under a key built from the book id,
     * newest row update, start page, alternative indices, row count, page emptiness, page count
     * and style. This method writes false under that key when it is done.
     */
    public List<Page> createPageRect(Context context, String ixriTraId, int startPage, boolean[] alternatives, List<Page> pages) {
        IxriTra ixriTra = PhotoBooks.query(context, ixriTraId);
        // When pages is null, the spread's rows are queried. A list the caller passes is changed
        // in place and returned.
        if (pages == null) {
            pages = Pages.queryAll(context, ixriTraId, getPageIndexList(startPage));
        }

        LayoutEngine.Params params = new LayoutEngine.Params();
        int[] alternativeIndexList = new int[] {0 ,0};
        long lastUpdate = 0;
        for (Page page : pages) {
            if (page.getPageIndex() == startPage) {
                alternativeIndexList[0] = page.getAlternativeIndex() != null ? page.getAlternativeIndex().intValue() : 0;
                if (lastUpdate < page.getLastUpdate()) {
                    lastUpdate = page.getLastUpdate();
                }

                params.getPageList().add(page);
            }

            if (page.getPageIndex() == startPage + 1) {
                alternativeIndexList[1] = page.getAlternativeIndex() != null ? page.getAlternativeIndex().intValue() : 0;
                if (lastUpdate < page.getLastUpdate()) {
                    lastUpdate = page.getLastUpdate();
                }

                params.getPageList().add(page);
            }
        }

        for (int i = 0; i < 2; i ++) {
            if (alternatives[i]) {
                alternativeIndexList[i] += 1;
            }
        }

        params.setAlternativeIndexList(alternativeIndexList);

        boolean[] pageEmpty = Pages.isPageEmpty(ixriTra, startPage, pages);
        long numberOfPages = 0l;
        if (ixriTra.getNumberOfPages() != null) {
            numberOfPages = ixriTra.getNumberOfPages();
        }

        String key = ixriTraId + lastUpdate + startPage + alternativeIndexList[0] + alternativeIndexList[1] + pages.size() +
                pageEmpty[0] + pageEmpty[1] + numberOfPages + (ixriTra.getStyle() != null ? ixriTra.getStyle() : Style.WHITE);
        //生成Page
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean contains = preferences.getBoolean(key, false);
        if (contains) {
            Log.i(TAG, "createPageBitmapSync: --- already has bitmap");
        } else {
            params.setContext(context);
            params.setStartPage(startPage);
            params.setStyle(ixriTra.getStyle() != null ? ixriTra.getStyle() : Style.WHITE);
            params.setEngineFromIxriTra(ixriTra);
            LayoutEngine.createPage(params);
        }

        // New alternative indices are written to the rows only when a change was requested.
        // Otherwise the rows are saved as the layout left them.
        if (alternatives[0] || alternatives[1]) {
            for (Page page : pages) {
                if (page.getPageIndex() == startPage) {
                    page.setAlternativeIndex((long)alternativeIndexList[0]);
                    Pages.insertOrUpdate(context, page, false);
                }

                if (page.getPageIndex() == (startPage + 1)) {
                    page.setAlternativeIndex((long)alternativeIndexList[1]);
                    Pages.insertOrUpdate(context, page, false);
                }
            }
        } else {
            for (Page page : pages) {
                if (page.getPageIndex() == startPage || page.getPageIndex() == (startPage + 1)) {
                    try {
                        Pages.insertOrUpdate(context, page, false);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        Log.printStackTrace(e);
                    }
                }
            }
        }

        preferences.edit().putBoolean(key, false).commit();

        return pages;
    }
    /**
     * Same as createPageRect, but it draws the spread onto a canvas cleared to white and does not
     * use the preference key. With no canvas it draws on the given bitmap, or on a new 720 by 360
     * bitmap when none is given. When a canvas is given, the bitmap argument is only returned, so
     * the returned bitmap can be null. Returns {bitmap, pages}.
     */
    public Object[] createPageBitmap(Context context, String ixriTraId, int startPage, boolean[] alternatives, List<Page> pages, Bitmap bitmap, Canvas canvas) {
        IxriTra ixriTra = PhotoBooks.query(context, ixriTraId);
        if (pages == null) {
            pages = Pages.queryAll(context, ixriTraId, getPageIndexList(startPage));
        }

        LayoutEngine.Params params = new LayoutEngine.Params();
        int[] alternativeIndexList = new int[] {0 ,0};
        long lastUpdate = 0;
        for (Page page : pages) {
            if (page.getPageIndex() == startPage) {
                alternativeIndexList[0] = page.getAlternativeIndex() != null ? page.getAlternativeIndex().intValue() : 0;
                if (lastUpdate < page.getLastUpdate()) {
                    lastUpdate = page.getLastUpdate();
                }

                params.getPageList().add(page);
            }

            if (page.getPageIndex() == startPage + 1) {
                alternativeIndexList[1] = page.getAlternativeIndex() != null ? page.getAlternativeIndex().intValue() : 0;
                if (lastUpdate < page.getLastUpdate()) {
                    lastUpdate = page.getLastUpdate();
                }

                params.getPageList().add(page);
            }
        }

        for (int i = 0; i < 2; i ++) {
            if (alternatives[i]) {
                alternativeIndexList[i] += 1;
            }
        }

        params.setAlternativeIndexList(alternativeIndexList);

        long numberOfPages = 0l;
        if (ixriTra.getNumberOfPages() != null) {
            numberOfPages = ixriTra.getNumberOfPages();
        }

        Log.d(TAG, "createPageBitmapSync: numberOfPages = " + numberOfPages);

        if (canvas == null) {
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(720, 360, Bitmap.Config.ARGB_8888);
            }
            canvas = new Canvas(bitmap);
        }
        canvas.drawColor(Color.WHITE);
        params.setCanvas(canvas);

        //生成Page
        params.setContext(context);
        params.setStartPage(startPage);
        params.setStyle(ixriTra.getStyle() != null ? ixriTra.getStyle() : Style.WHITE);
        params.setEngineFromIxriTra(ixriTra);

        LayoutEngine.createPage(params);

        if (alternatives[0] || alternatives[1]) {
            for (Page page : pages) {
                if (page.getPageIndex() == startPage) {
                    page.setAlternativeIndex((long)alternativeIndexList[0]);
                    Pages.insertOrUpdate(context, page, false);
                }

                if (page.getPageIndex() == (startPage + 1)) {
                    page.setAlternativeIndex((long)alternativeIndexList[1]);
                    Pages.insertOrUpdate(context, page, false);
                }
            }
        } else {
            for (Page page : pages) {
                if (page.getPageIndex() == startPage || page.getPageIndex() == (startPage + 1)) {
                    try {
                        Pages.insertOrUpdate(context, page, false);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        Log.printStackTrace(e);
                    }
                }
            }
        }

        return new Object[] {bitmap, pages};
    }

    /**
     * Reads IxriTraParameters.json from the assets line by line and parses it. Each parsed set
     * then gets the static settings: page limits when both are positive, the layout engine version
     * when it is positive, single-page start, and spread facing and split collage from lay-flat
     * mode. Once reading and parsing succeed, the parsed list is returned as it is, empty or null
     * included; defaultReturn is returned only when they throw.
     */
    public static List<IxriTraParameters> loadIxriTraParameters(Context context, List<IxriTraParameters> defaultReturn) {
        Log.d(TAG, "loadIxriTraParameters: +");
        try {
            AssetManager assets = context.getAssets();
            InputStream open = assets.open("IxriTraParameters.json");
            StringBuilder builder = new StringBuilder();

            BufferedReader reader = new BufferedReader(new InputStreamReader(open));
            String s;
            while ((s = reader.readLine()) != null) {
                builder.append(s);
            }
            reader.close();
            open.close();

            String json = builder.toString();

            List<IxriTraParameters> ixriTraParameters = IxriTraParameters.fromJson(json);

            Log.d(TAG, "loadIxriTraParameters: - " + ixriTraParameters);

            if (ixriTraParameters != null && ixriTraParameters.size() > 0) {
                try {
                    for (IxriTraParameters ixriTraParameter : ixriTraParameters) {
                        android.util.Log.i(TAG, "loadIxriTraParameters: ixriTraParameter.getMinimumPageLimit(): " + ixriTraParameter.getMinimumPageLimit() +
                                ", ixriTraParameter.getMaximumPageLimit(): " + ixriTraParameter.getMaximumPageLimit());

                        try {
                            if (minimumPageLimit > 0 && maximumPageLimit > 0) {
                                android.util.Log.i(TAG, "loadIxriTraParameters: minimumPageLimit: " + minimumPageLimit +
                                        ", maximumPageLimit: " + maximumPageLimit);
                                // When the asset's two limits compare equal here, both become the
                                // static minimum. Otherwise both static limits are copied, so an
                                // asset with 20 and 60 and statics of 24 and 36 gives 24 and 36.
                                if (ixriTraParameter.getMinimumPageLimit() == ixriTraParameter.getMaximumPageLimit()) {
                                    ixriTraParameter.setMinimumPageLimit(minimumPageLimit);
                                    ixriTraParameter.setMaximumPageLimit(minimumPageLimit);
                                } else {
                                    ixriTraParameter.setMinimumPageLimit(minimumPageLimit);
                                    ixriTraParameter.setMaximumPageLimit(maximumPageLimit);
                                }
                            }
                        } catch (Throwable e) {e.printStackTrace();}
                        try {
                            if (layoutEngineVersion != null && layoutEngineVersion > 0) {
                                ixriTraParameter.setLayoutEngineVersion(layoutEngineVersion);
                            }
                        } catch (Throwable e) {e.printStackTrace();}

                        try {
                            ixriTraParameter.setStartWithSinglePage(isStartWithSinglePage());
                        } catch (Throwable e) {e.printStackTrace();}
                        try {
                            ixriTraParameter.setSpreadFacingPages(isLayFlatBook());
                        } catch (Throwable e) {e.printStackTrace();}
                        try {
                            ixriTraParameter.setSplitSpreadCollage(!isLayFlatBook());
                        } catch (Throwable e) {e.printStackTrace();}
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return ixriTraParameters;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "loadIxriTraParameters: --");
        return defaultReturn;
    }

    /**
     * Validates every book on the shared AsyncTask thread pool, so the caller does not wait.
     */
    public void validateAllPhotoBooks(final Context context) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                List<IxriTra> photoBooks = PhotoBooks.queryAll(context);
                for (IxriTra ixriTra : photoBooks) {
                    ixriTra.editor().validate(context);
                }

                return null;
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Like validateAllPhotoBooks but for collections; here each failure, out-of-memory included,
     * is logged and the loop goes on.
     */
    public void validateAllCollections(final Context context) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                List<Collection> collections = CollectionMediaDescriptorDatabase.Collections.queryAll(context);
                for (Collection collection : collections) {
                    try {
                        collection.editor().validate(context);
                    } catch (OutOfMemoryError | Exception e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * True when the image is more than 2.25 times wider than tall, judged from its decoded bounds
     * only. It returns false for EXIF orientations rotated by 90 or 270 degrees, for a missing
     * file, and on any error. Example: 4000 by 1600 gives 2.5, which is true; 3000 by 1500 gives
     * 2.0, which is false.
     */
    public static boolean isPanorama(Context context, String filepath) {
        try {
            if (MediaUtils.isImageFileExists(filepath)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decoding bounds only reads the width and height without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filepath, options);
                int orientation = MediaUtils.getOrientation(context, filepath);
                if (orientation == ExifInterface.ORIENTATION_UNDEFINED ||
                        orientation == ExifInterface.ORIENTATION_NORMAL ||
                        orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL ||
                        orientation == ExifInterface.ORIENTATION_ROTATE_180 ||
                        orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL ||
                        orientation == ExifInterface.ORIENTATION_TRANSPOSE ||
                        orientation == ExifInterface.ORIENTATION_TRANSVERSE) {
                    return 1.0f * options.outWidth / options.outHeight > 2.25f;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Overrides the builder settings for engine version 4 books. It turns off the single start and
     * end pages, and merged single photos and split spread collages except on manual select-all
     * books. It clears the sweet spot and average settings and allows one photo on dissimilar
     * pages. It sets the collage page minimum and maximum to 1 and the spread maximum to 2, the
     * sub collection index to -1, and the next page to 0.
     */
    private void updateBuildParamForPocketMemory(IxriTra ixriTra, NativePageBuilder.BuildParams buildParams) {
        try {
            buildParams.setStartWithSinglePage(false);
            buildParams.setEndWithSinglePage(false);
            buildParams.setMergingSinglePhoto(false);
            buildParams.setSplitSpreadCollage(false);
            android.util.Log.i(TAG, "updateBuildParamForPocketMemory: +");
            if (ixriTra != null) {
                Log.i(TAG, "updateBuildParamForPocketMemory: ixriTra.getType(): " + ixriTra.getType());
                if (ixriTra.getType() == Type.MANUAL_SELECT_ALL) {
                    buildParams.setMergingSinglePhoto(true);
                    buildParams.setSplitSpreadCollage(true);
                }

            }
            buildParams.setSweetSpotPages(0);
            buildParams.setMaximumSweetSpotPages(0);
            buildParams.setMinimumSweetSpotPages(0);
            buildParams.setAveragePhotosPrePage(-1);
            buildParams.setPhotoRetentionRate(-1.0F);
            buildParams.setCoverCandidateMode(NativePageBuilder.COVER_CANDIDATE_MODE_DEFAULT);
            buildParams.setCollagePageMinimum(1);
            buildParams.setCollagePageMaximum(1);
            buildParams.setCollagePageSpreadMaximum(2);
            buildParams.setOperationSubCollectionIndex(-1);
            buildParams.setMedianCalculationMode(1);
            buildParams.setSupportFoodSpreadCollage(true);//添加食物拼图
            buildParams.setNextPage(0);
            buildParams.setDissimilarPageMaximumPhotos(1);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * For engine version 4 books, requests the layout of each spread that starts at an odd page
     * below the parameters' maximum page limit and fixes it on the main thread. A maximum of 24
     * checks spreads 1, 3 and so on up to 23. A missing limit throws at once and the whole check
     * is skipped.
     */
    private void checkInvalidLayout(final Context context, final IxriTra ixriTra) {

        try {
            // check only odd page
            List<Integer> previewPageNumberList = new ArrayList<Integer>();
            int maximumPageLimit = ixriTra.getIxriTraParameters().getMaximumPageLimit().intValue();
            for(int i = 1; i < maximumPageLimit; i = i + 2) {
                previewPageNumberList.add(i);
            }

            android.util.Log.i(TAG, "checkInvalidLayout: previewPageNumberList.size(): " + previewPageNumberList.size());

            // lay out each spread on the check-layout handler, then fix it on the main thread
            for (final Integer pageNumber : previewPageNumberList) {
                try {
                    // The layout runs on the check-layout thread, and its callback receives only
                    // the rows that have a source rect. Each fix is posted to the main looper, so
                    // rows are changed there one spread at a time, in posting order.
                    createPageRectList(context, ixriTra.getIxriTraId(), pageNumber, new boolean[] { false, false }, new OnPageRectCreateCallback() {
                        @Override
                        public void onRectCreated(final List<Page> pageList) {

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        // two pages: the left one must end at 0.5, the right one must start at 0.5
                                        if (pageNumber >= 1 && pageList != null && pageList.size() == 2) {
                                            for (int index = 0; index < pageList.size(); index++) {
                                                Page page = pageList.get(index);
                                                try {
                                                    Page.Rect rect;

                                                    // left page
                                                    if (index == 0) {

                                                        // if Right != 0.5 => change to -0.025 to 0.5
                                                        if (page.getLayoutRect().getRight() != 0.5) {
                                                            android.util.Log.i(TAG, "checkInvalidLayout: 2 photo Left BEFORE run: pageNumber: " + pageNumber + ", page.getFilePath(): " + page.getFilePath() + ", page.getPageType(): " + page.getPageType() + ", page.getLayoutRect(): " + page.getLayoutRect());
                                                            rect = page.getLayoutRect();
                                                            rect.setLeft(-0.025f).setRight(0.5d);
                                                            page.setPageIndex(pageNumber.longValue());
                                                            Pages.insertOrUpdate(context, page);
                                                            android.util.Log.i(TAG, "checkInvalidLayout:  2 photo Left AFTER run: pageNumber: " + pageNumber + ", page.getFilePath(): " + page.getFilePath() + ", page.getPageType(): " + page.getPageType() + ", page.getLayoutRect(): " + page.getLayoutRect());
                                                        }
                                                    }
                                                    // right page
                                                    else {
                                                        // if Left != 0.5 => change to 0.5 to 1.025
                                                        if (page.getLayoutRect().getLeft() != 0.5) {
                                                            android.util.Log.i(TAG, "checkInvalidLayout: 2 photo Right BEFORE run: pageNumber: " + pageNumber + ", page.getFilePath(): " + page.getFilePath() + ", page.getPageType(): " + page.getPageType() + ", page.getLayoutRect(): " + page.getLayoutRect());
                                                            rect = page.getLayoutRect();
                                                            rect.setLeft(0.5d).setRight(1.025f);
                                                            page.setPageIndex(pageNumber.longValue() + 1);
                                                            Pages.insertOrUpdate(context, page);
                                                            android.util.Log.i(TAG, "checkInvalidLayout:  2 photo Right AFTER run: pageNumber: " + pageNumber + ", page.getFilePath(): " + page.getFilePath() + ", page.getPageType(): " + page.getPageType() + ", page.getLayoutRect(): " + page.getLayoutRect());
                                                        }
                                                    }

                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            // if pageList.size() == 1
                                        } else if (pageNumber >= 1 && pageList != null && pageList.size() == 1) {
                                            Page tempPage = pageList.get(0);
                                            // if Left > 0 || Right < 1
                                            if (tempPage.getLayoutRect().getLeft() > 0 ||
                                                    tempPage.getLayoutRect().getRight() < 1) {
                                                android.util.Log.i(TAG, "checkInvalidLayout: 1 photo BEFORE run: pageNumber: " + pageNumber + ", page.getFilePath(): " + tempPage.getFilePath() + ", page.getPageType(): " + tempPage.getPageType() + ", page.getLayoutRect(): " + tempPage.getLayoutRect());
                                                Page.Rect rect = tempPage.getLayoutRect();
                                                rect.setLeft(-0.025f).setRight(1.025f);
                                                tempPage.setPageIndex(pageNumber.longValue());
                                                // Spread 2 marks the row as spanning both pages of
                                                // the spread.
                                                tempPage.setSpread(2L);
                                                Pages.insertOrUpdate(context, tempPage);
                                                android.util.Log.i(TAG, "checkInvalidLayout: 1 photo AFTER run: pageNumber: " + pageNumber + ", page.getFilePath(): " + tempPage.getFilePath() + ", page.getPageType(): " + tempPage.getPageType() + ", page.getLayoutRect(): " + tempPage.getLayoutRect());
                                            }
                                        }

                                        // more than three pages: delete every page after the third
                                        if (pageNumber >= 1 && pageList != null && pageList.size() > 3) {
                                            List<Page> removingPageList = new ArrayList<>();
                                            for (int index = 0; index < pageList.size(); index++) {
                                                try {
                                                    if (index >= 3) {
                                                        removingPageList.add(pageList.get(index));
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            if (removingPageList.size() > 0) {
                                                for (Page removingPage : removingPageList) {
                                                    try {
                                                        Pages.delete(context, removingPage.getId());
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                    try {
                                                        android.util.Log.i(TAG, "run: REMOVED PHOTO: removingPage: " + removingPage.getFilePath());
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }

                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Queues createPageRectSync on the check-layout thread, so the callback runs on that thread
     * and not on the caller's.
     */
    public void createPageRectList(final Context context, final String collectionId, final int startPage, final boolean[] alternative, final OnPageRectCreateCallback pageRectCreateCallback) {
        try {
            handlerCheckLayout.post(new Runnable() {
                @Override
                public void run() {
                    createPageRectSync(context, collectionId, startPage, alternative, pageRectCreateCallback);
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Lays out the spread at startPage and reports its rows that have a source rect. A spread with
     * a map feature row is not laid out: only its requested alternative indices move on, and the
     * map and location text rects are read from MapFeature. Any other spread has its alternative
     * indices incremented, is laid out by LayoutEngine unless the preference key holds true, and
     * has its rows saved.
     */
    public void createPageRectSync(Context context, String collectionId, int startPage, boolean[] alternative, OnPageRectCreateCallback pageRectCreateCallback) {
        System.currentTimeMillis();
        IxriTra ixriTra = PhotoBooks.query(context, collectionId);
        LayoutEngine.Params params;
        List<Page> pageList = Pages.queryAll(context, collectionId, IxriTraEngine.getPageIndexList(startPage));
        params = new LayoutEngine.Params();
        params.setEngineFromIxriTra(ixriTra);
        int[] alternativeIndexList = new int[2];
        long lastUpdate = 0;
        boolean feature = false;
        int spread = 0;
        for (Page page : pageList) {
            android.util.Log.d(TAG, "createPageRectSync: " + page.getPageType() + " " + page.getSourceRect() + " " + page.getLayoutRect());
            if (page.getPageType() == PageType.FEATURE_MAP) {
                feature = true;
            }
            if (page.getPageIndex() == startPage) {
                alternativeIndexList[0] = page.getAlternativeIndex() == null ? 0 : page.getAlternativeIndex().intValue();
                if (lastUpdate < page.getLastUpdate()) {
                    lastUpdate = page.getLastUpdate();
                }
                params.getPageList().add(page);
            }
            if (page.getPageIndex() == startPage + 1) {
                alternativeIndexList[1] = page.getAlternativeIndex() == null ? 0 : page.getAlternativeIndex().intValue();
                if (lastUpdate < page.getLastUpdate()) {
                    lastUpdate = page.getLastUpdate();
                }
                params.getPageList().add(page);
            }
            // A row spanning two pages makes both pages use the higher alternative index, so 1 and
            // 3 become 3 and 3.
            if (page.getSpread() > 1) {
                alternativeIndexList[0] = alternativeIndexList[1] = Math.max(alternativeIndexList[0], alternativeIndexList[1]);
                spread = 1;
            }
        }
        android.util.Log.d(TAG, "createPageRectSync: alternativeIndexList = " + Arrays.toString(alternativeIndexList));
        if (feature) {
            for (int index = 0; index < 2; index++) {
                if (alternative[index]) {
                    alternativeIndexList[index]++;
                }
            }
            if ((alternative[0] || alternative[1])) {
                for (Page page : pageList) {
                    if (page.getPageIndex() == startPage) {
                        page.setAlternativeIndex((long) alternativeIndexList[0]);
                    }
                    if (page.getPageIndex() == startPage + 1) {
                        page.setAlternativeIndex((long) alternativeIndexList[1]);
                    }
                    if (page.getPageType() == PageType.FEATURE_MAP) {
                        android.util.Log.d(TAG, "createPageRectSync: FEATURE_MAP page.getAlternativeIndex() = " + page.getAlternativeIndex());
                        float[] map = MapFeature.getInstance().getMap(context, page.getAlternativeIndex().intValue());
                        Page.Rect rect = new Page.Rect();
                        // MapFeature gives a rect for one page, so x is mapped into the right half
                        // of the spread: 0.2 becomes 0.5 + 0.1 = 0.6.
                        rect.setLeft(0.5d + map[0] * 0.5f);
                        rect.setTop(map[1]);
                        rect.setRight(0.5d + map[2] * 0.5f);
                        rect.setBottom(map[3]);
                        page.setLayoutRect(rect);
                    }
                    if (page.getPageType() == PageType.FEATURE_LOCATION_TEXT) {
                        android.util.Log.d(TAG, "createPageRectSync: FEATURE_LOCATION_TEXT page.getAlternativeIndex() = " + page.getAlternativeIndex());
                        float[] map = MapFeature.getInstance().getMapText(context, page.getAlternativeIndex().intValue());
                        Page.Rect rect = new Page.Rect();
                        rect.setLeft(0.5d + map[0] * 0.5f);
                        rect.setTop(map[1]);
                        rect.setRight(0.5d + map[2] * 0.5f);
                        rect.setBottom(map[3]);
                        page.setLayoutRect(rect);
                    }
                    Pages.insertOrUpdate(context, page, false);
                }
            }
            // Only rows with a source rect are passed to the callback.
            if (pageRectCreateCallback != null) {
                List<Page> resultList = new ArrayList<>();
                for (Page page : pageList) {
                    if (page.getSourceRect() != null) {
                        resultList.add(page);
                    }
                    android.util.Log.d(TAG, "createPageRectSync: " + feature + " " + page.getPageIndex() + " " + page.getSourceRect() + " " + page.getPreferRect() + " " + page.getLayoutRect());
                }
                pageRectCreateCallback.onRectCreated(resultList);
            }
        } else {
            // For a spread with a two-page row, any request moves both indices on together.
            // Otherwise only the requested pages move.
            if (spread != 0) {
                if ((alternative[0] || alternative[1])) {
                    for (int index = 0; index < 2; index++) {
                        alternativeIndexList[index]++;
                    }
                }
            } else {
                for (int index = 0; index < 2; index++) {
                    if (alternative[index]) {
                        alternativeIndexList[index]++;
                    }
                }
            }
            params.setAlternativeIndexList(alternativeIndexList);
            boolean[] isPageEmpty = Pages.isPageEmpty(ixriTra, startPage, pageList);
            long numberOfPages = ixriTra.getNumberOfPages() != null ?
                    ixriTra.getNumberOfPages() : 0;
            String key = collectionId + lastUpdate + startPage + alternativeIndexList[0] + alternativeIndexList[1] + pageList.size() + isPageEmpty[0] + isPageEmpty[1] + numberOfPages + (ixriTra.getStyle() != null ? ixriTra.getStyle() : Style.WHITE);
            SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
            boolean ext = pref.getBoolean(key, false);
            if (!ext) {
                params.setContext(context);
                params.setStartPage(startPage);
                params.setStyle(ixriTra.getStyle() != null ? ixriTra.getStyle() : Style.WHITE);
                params.setEngineFromIxriTra(ixriTra);
                LayoutEngine.createPage(params);
            } else {
                android.util.Log.i(TAG, "createPageRectSync: --- already has cached");
            }
            android.util.Log.d(TAG, "createPageRectSync: alternativeIndexList = " + Arrays.toString(alternativeIndexList));
            if (alternative[0] || alternative[1]) {
                for (Page page : params.getPageList()) {
                    // Rows that span two pages get the higher of the two indices.
                    if (page.getSpread() > 1) {
                        page.setAlternativeIndex((long)Math.max(alternativeIndexList[0], alternativeIndexList[1]));
                        Pages.insertOrUpdate(context, page, false);
                    } else {
                        if (page.getPageIndex() == startPage) {
                            page.setAlternativeIndex((long) alternativeIndexList[0]);
                            Pages.insertOrUpdate(context, page, false);
                        }
                        if (page.getPageIndex() == startPage + 1) {
                            page.setAlternativeIndex((long) alternativeIndexList[1]);
                            Pages.insertOrUpdate(context, page, false);
                        }
                    }
                }
            } else {

                for (Page page : params.getPageList()) {
                    if (page.getPageIndex() == startPage || page.getPageIndex() == startPage + 1) {
                        try {
                            Pages.insertOrUpdate(context, page, false);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (pageRectCreateCallback != null) {
                List<Page> resultList = new ArrayList<>();
                for (Page page : params.getPageList()) {
                    if (page.getSourceRect() != null) {
                        resultList.add(page);
                    }
                    android.util.Log.d(TAG, "createPageRectSync: " + page.getPageIndex() + " " + page.getSourceRect() + " " + page.getPreferRect() + " " + page.getLayoutRect());
                }
                pageRectCreateCallback.onRectCreated(resultList);
            }
            // The key is written with false after the rows are saved.
            pref.edit().putBoolean(key, false).commit();
        }
    }

    public interface OnPageRectCreateCallback {
        void onRectCreated(List<Page> pageList);
    }

    /**
     * Both limits must be above 0 for loadIxriTraParameters to apply them, and they affect only
     * parameter sets loaded after this call.
     */
    public static void updatePageLimit(long minimumPageLimit, long maximumPageLimit) {

        android.util.Log.i(TAG, "updatePageLimit: minimumPageLimit: " + minimumPageLimit + ", maximumPageLimit: " + maximumPageLimit);
        IxriTraEngine.minimumPageLimit = minimumPageLimit;
        IxriTraEngine.maximumPageLimit = maximumPageLimit;

    }

    public static Long getLayoutEngineVersion() {

        android.util.Log.i(TAG, "getLayoutEngineVersion: layoutEngineVersion: " + layoutEngineVersion);
        return layoutEngineVersion;

    }

    public static void setLayoutEngineVersion(Long layoutEngineVersion) {
        IxriTraEngine.layoutEngineVersion = layoutEngineVersion;
    }

    public static boolean isStartWithSinglePage() {
        return startWithSinglePage;
    }

    public static void setStartWithSinglePage(boolean startWithSinglePage) {
        IxriTraEngine.startWithSinglePage = startWithSinglePage;
    }

    public static boolean isLayFlatBook() {
        return layFlatBook;
    }

    public static void setLayFlatBook(boolean layFlatBook) {
        IxriTraEngine.layFlatBook = layFlatBook;
    }

    /**
     * Static, so every request shares it; performFacade resets it at the start of each request.
     */
    public static boolean isRemaking() {
        return remaking;
    }

    public static void setRemaking(boolean remaking) {
        IxriTraEngine.remaking = remaking;
    }

    /**
     * Page indices of the spread that starts at startPage. 4 gives {4, 5}, -1 gives {0}, and
     * anything below -1 gives an empty array.
     */
    public static int[] getPageIndexList(int startPage) {
        if (startPage >= 0) {
            return new int[]{startPage, startPage + 1};
        } else if (startPage >= -1) {
            return new int[]{startPage + 1};
        }
        return new int[0];
    }}
