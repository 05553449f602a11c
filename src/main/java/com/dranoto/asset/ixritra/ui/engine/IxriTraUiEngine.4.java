package com.dranoto.asset.ixritra.ui.engine;

import ai.ixritra.product.lib.internal.InternalIxriTraEngine;
import ai.ixritra.product.lib.internal.IxriTraEngine;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.dsg.mams.image.cache.ImageCache;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.LayoutEngine;
import com.dranoto.v3.ixritra.style.Font;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton that holds the collection being edited and renders page spreads. Reads
 * and writes of the collection go through getCollection(), getCollectionWithIxriTra() and
 * setCollectionInternal(), which all lock on this.
 */
public class IxriTraUiEngine {
    private static final String TAG;
    private static final IxriTraUiEngine INSTANCE;
    private final IxriTraEngine ixriTraEngine = InternalIxriTraEngine.INSTANCE;

    private final Handler handler;

    private CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection;

    public static IxriTraUiEngine getInstance() {
        return INSTANCE;
    }

    private CollectionMediaDescriptorDatabase.Collection getCollection() {
        synchronized (this) {
            CollectionMediaDescriptorDatabase.CollectionWithIxriTra result = null;
            if (collection != null) {
                result = collection;
                return result.getCollection();
            }
            return null;
        }
    }

    public CollectionMediaDescriptorDatabase.CollectionWithIxriTra getCollectionWithIxriTra() {
        synchronized (this) {
            CollectionMediaDescriptorDatabase.CollectionWithIxriTra result = null;
            if (collection != null) {
                result = collection;
            }
            return result;
        }
    }

    /**
     * The open photo book is always updated. The other books in the collection are updated only
     * when isUpdateCurrentIxriTraOnly() is false.
     */
    public void updateShowPageNumber(Context context, boolean showPageNumber) {
        if (getIxriTra() != null) {
            getIxriTra().editor().updateShowPageNumber(context, showPageNumber);
        }
        if (!isUpdateCurrentIxriTraOnly()) {
            // A local copy keeps the loop on one collection even if setCollection replaces it
            // meanwhile.
            CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = this.collection;
            if (collection != null) {
                List<CollectionMediaDescriptorDatabase.IxriTra> ixriTraList = collection.getIxriTraList();
                for (CollectionMediaDescriptorDatabase.IxriTra pb : ixriTraList) {
                    if (pb != null) {
                        pb.editor().updateShowPageNumber(context, showPageNumber);
                    }
                }
            }
        }
    }

    /**
     * Returns null when the book or its font is missing, when the font JSON does not give a Font
     * or Typeface, or when any error is thrown.
     */
    public Typeface getTypeFaceFromIxriTra(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        try {
            if (ixriTra != null && ixriTra.getFont() != null) {
                String fontJson = ixriTra.getFont();
                Font font = Font.fromJson(fontJson);
                if (font != null) {
                    Typeface typeface = font.getTypeface(context);
                    if (typeface != null) {
                        return typeface;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public void onRemoveMediaConfirmed(Context context, CollectionMediaDescriptorDatabase.Page page) {
        ixriTraEngine.onRemoveMediaConfirmed(context, page);

        if (getIxriTra() != null) {
            getIxriTra().editor().updateSelectedPhotoCountAndFirstEmptyPage(context);
        }

        getInstance().updateUserEditStatusToSaved(context, "onRemoveMediaConfirmed");
    }

    /**
     * Deletes the page rows for photoId, recounts the book's photos and first empty page, then
     * marks the edit status as saved.
     */
    public void onRemoveMediaConfirmed(Long photoId, Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, int pageIndex) {
        CollectionMediaDescriptorDatabase.Pages.delete(context, photoId);
        ixriTra.editor().updateSelectedPhotoCountAndFirstEmptyPage(context);

        getInstance().updateUserEditStatusToSaved(context, "onRemoveMediaConfirmed");
    }

    /**
     * One flag per query run. The flag is a one-element array so the observer created inside
     * start() sees a later cancel(). After cancel() that run's observer still receives LiveData
     * changes but no longer stores them or calls the callback.
     */
    public class ExRunnable implements Runnable {
        private boolean[] canceled = new boolean[]{false};
        private Context context;

        public ExRunnable(Context context) {
            Log.i(TAG, "ExRunnable: new - canceled[0]: " + canceled[0]);
            this.context = context;
        }

        public void run() {
            Log.i(TAG, "ExRunnable: run: start - canceled[0]:" + canceled[0]);
            start(this.context, canceled);
        }

        public void cancel() {
            Log.i(TAG, "ExRunnable: cancel - canceled[0] => true");
            canceled[0] = true;
        }
    }

    private Handler handlerQuery;
    private HandlerThread handlerThreadQuery;

    private ExRunnable runnable;
    private Observer<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> collectionObserver;

    private ImageCache imageCache;

    private LiveData<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> collectionLiveData;

    /**
     * Created on the first call and reused afterwards. Later calls ignore their context. Files
     * live in a "photo.book" folder under the app's external files directory.
     */
    public ImageCache getImageCache(Context context) {
        if (imageCache == null) {
            File ixriTraFolder = new File(context.getExternalFilesDir(null), "photo.book");
            ixriTraFolder.mkdirs();
            imageCache = new ImageCache(ixriTraFolder.getAbsolutePath(), 200);
        }
        return imageCache;
    }

    /**
     * Runs on the query thread. LiveData observers must be added and removed on the main thread,
     * so that work is posted to the main looper. The previous observer is removed before a new one
     * is registered, so at most one stays attached.
     */
    private void start(final Context context, final boolean[] canceled) {
        Log.d(TAG,"start: " + getCollection() + " " + Thread.currentThread().getName());
        if (getCollection() != null) {
            Log.i(TAG, "start: getCollection() != null case...");
            Runnable runnable2 = new Runnable() {
                public void run() {
                    Log.d(TAG, "start: run: " + collectionLiveData);
                    if (collectionLiveData != null) {
                        collectionLiveData.removeObserver(collectionObserver);
                        collectionLiveData = null;
                        collectionObserver = null;
                    }
                    // The collection is read again when this runs on the main thread, not when
                    // start() was called.
                    collectionLiveData = CollectionMediaDescriptorDatabase.Collections.queryLiveData(context, getCollection().getCollectionId());
                    collectionObserver = new Observer<CollectionMediaDescriptorDatabase.CollectionWithIxriTra>() {
                        public void onChanged(CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection) {
                            Log.i(TAG, "start: onChanged: canceled[0]: " + canceled[0]);
                            // Updates that arrive after this run was cancelled are dropped, so an
                            // older query cannot overwrite a collection set later.
                            if (!canceled[0]) {
                                setCollectionInternal(collection);
                                if (getCollection() != null && callback != null) {
                                    callback.onCollectionUpdated(getCollectionWithIxriTra());
                                }
                            }

                        }
                    };
                    collectionLiveData.observeForever(collectionObserver);
                }
            };
            new Handler(Looper.getMainLooper()).post(runnable2);
        } else {
            Log.i(TAG, "start: getCollection() is null case...");
            Runnable runnable3 = new Runnable() {
                public void run() {
                    if (collectionLiveData != null) {
                        collectionLiveData.removeObserver(collectionObserver);
                        collectionLiveData = null;
                    }
                }
            };
            new Handler(Looper.getMainLooper()).post(runnable3);
        }
        // Gives the callback the current collection right away, on the query thread, before the
        // LiveData delivers its first value.
        if (getCollection() != null) {
            OnCollectionUpdateCallback callback = this.callback;
            if (callback != null) {
                callback.onCollectionUpdated(getCollectionWithIxriTra());
            }
        }
    }

    /**
     * The new collection is stored before the query restarts, so getters return it at once.
     * Cancelling the old runnable stops its observer from overwriting this value. Each call starts
     * a fresh HandlerThread, named with the current time, and quits the previous one.
     */
    public IxriTraUiEngine setCollection(final Context context, CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection) {
        if (collection != null) {
            Log.d(TAG, "setCollection: " + collection + " " + collection.getCollectionId());
        } else {
            Log.i(TAG, "setCollection: collection is null case!");
        }

        setCollectionInternal(collection);


        if (runnable != null) {
            runnable.cancel();
        }

        if (handlerThreadQuery != null) {
            handlerThreadQuery.quit();
        }
        handlerThreadQuery = new HandlerThread("QUERY_" + System.currentTimeMillis());
        handlerThreadQuery.start();
        handlerQuery = new Handler(handlerThreadQuery.getLooper());
        handlerQuery.removeCallbacks(runnable);
        runnable = new ExRunnable(context);
        handlerQuery.post(runnable);

        return this;
    }

    private void setCollectionInternal(CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection) {
        synchronized (this) {
            if (collection != null) {
                Log.d(TAG, "setCollectionInternal: " + collection + " " + collection.getCollectionId());
            }
            this.collection = collection;
        }
    }

    public IxriTraUiEngine setCallback(OnCollectionUpdateCallback callback) {
        this.callback = callback;
        return this;
    }


    /**
     * The callback runs on the handler's thread and only when a collection and callback are both
     * set. Otherwise nothing is called.
     */
    public void getMediaList(final Context context) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getCollection() != null && callback != null) {
                    callback.onCollectionUpdated(getCollectionWithIxriTra());
                }
            }
        });
    }


    public void getMediaList(final Context context, final OnMediaListCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The callback is not invoked when there is no book, no source collection id
                    // or no callback. Errors are printed and the callback is not invoked either.
                    if (getIxriTra() != null && getIxriTra().getSourceCollectionId() != null && callback != null) {
                        Log.i(TAG, "getMediaList: run: start queryAll");
                        List<CollectionMediaDescriptorDatabase.Media> medias =
                                CollectionMediaDescriptorDatabase.Medias.queryAll(context, getIxriTra().getSourceCollectionId());
                        callback.onMediaList(medias);
                    } else {
                        Log.i(TAG, "getMediaList: run: getIxriTra(): " + getIxriTra() + ", callback: " + callback);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * No checks here. A null callback or a failed query ends in the catch, and the callback is
     * never invoked.
     */
    public void getMediaList(final Context context, String collectionId, final OnMediaListCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "getMediaList: run: start queryAll");
                    List<CollectionMediaDescriptorDatabase.Media> medias =
                            CollectionMediaDescriptorDatabase.Medias.queryAll(context, collectionId);
                    callback.onMediaList(medias);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void getMediaPathList(final Context context, final CollectionMediaDescriptorDatabase.IxriTra p, final OnMediaPathListCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (p != null && p.getIxriTraId() != null && callback != null) {
                        Log.i(TAG, "getMediaPathList: run: start queryAll IXRITRA ID: " + p.getIxriTraId());
                        List<String> mediaPathList = new ArrayList<>();
                        List<Integer> pageIndexList = new ArrayList<>();

                        pageIndexList.clear();
                        // Collect the start index of every spread so that all page photo paths are gathered
                        int numOfPage = -1;
                        if (p.getNumberOfPages() != null) {
                            numOfPage = p.getNumberOfPages().intValue();
                        }
                        // Builds the first index of each two-page spread, starting at -1 in steps
                        // of 2. For example, 6 pages gives -1, 1, 3, 5. When the page count is
                        // null, numOfPage stays -1, no spread is queried, and only the cover
                        // photos are collected.
                        for (int i = -1; i < numOfPage; i += 2) {
                            pageIndexList.add(Integer.valueOf(i));
                        }

                        if (pageIndexList.size() > 0) {
                            for (int j = 0; j < pageIndexList.size(); j++) {
                                int[] pageArrayIndexes = getPageIndexList(((Integer) pageIndexList.get(j)).intValue());
                                List<CollectionMediaDescriptorDatabase.Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, p.getIxriTraId(), pageArrayIndexes);

                                if (pageList != null && pageList.size() > 0) {
                                    Log.i(TAG, "getMediaPathList: run: pageList.size: " + pageList.size());
                                    for (CollectionMediaDescriptorDatabase.Page page : pageList) {

                                        if (page != null && page.getFilePath() != null) {
                                            Log.i(TAG, "getMediaPathList: run: page.getFilePath(): " + page.getFilePath());
                                            mediaPathList.add(page.getFilePath());
                                        }
                                    }
                                }
                            }
                        }
                        // Cover photos 0 and 1 are appended after all page photos, so they always
                        // come last in the list.
                        if (p.getBookCoverPhoto(context, 0) != null) {
                            mediaPathList.add(p.getBookCoverPhoto(context, 0));
                        }
                        if (p.getBookCoverPhoto(context, 1) != null) {
                            mediaPathList.add(p.getBookCoverPhoto(context, 1));
                        }

                        Log.i(TAG, "getMediaPathList: run: mediaPathList.size: " + mediaPathList.size());
                        callback.onMediaPathList(mediaPathList);
                    } else {
                        Log.i(TAG, "getMediaPathList: FAIL run: ixriTra: " + p + ", callback: " + callback);

                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void getPageList(final Context context, final OnPageListCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getIxriTra() != null && callback != null) {
                    List<CollectionMediaDescriptorDatabase.Page> pageList =
                            CollectionMediaDescriptorDatabase.Pages.queryAll(context, getIxriTra().getIxriTraId());
                    callback.onPageList(pageList);
                }
            }
        });
    }

    public void getPageList(final Context context, final CollectionMediaDescriptorDatabase.PageType pageType, final OnPageListCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getIxriTra() != null && callback != null) {
                    List<CollectionMediaDescriptorDatabase.Page> pageList =
                            CollectionMediaDescriptorDatabase.Pages.queryAll(context, getIxriTra().getIxriTraId(), pageType);
                    callback.onPageList(pageList);
                }
            }
        });
    }

    public void createPageBitmap(final Context context, final String collectionId, final int pageIndex,
                                 final boolean[] nextAlternativeIndexes, final OnPageBitmapCreateCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                createPageBitmapSync(context, collectionId, pageIndex, nextAlternativeIndexes, callback, null);
            }
        });
    }

    public void createPageRectList(final Context context, final String collectionId, final int pageIndex,
                                   final boolean[] nextAlternativeIndexes, final OnPageRectCreateCallback rectCreateCallback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                createPageRectSync(context, collectionId, pageIndex, nextAlternativeIndexes, rectCreateCallback);
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread, unlike the handler-posted queries.
     */
    public boolean[] isPageEmpty(final Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra, final int pageIndex) {
        boolean[] result = null;
        result = CollectionMediaDescriptorDatabase.Pages.isPageEmpty(context, ixriTra, pageIndex);
        return result;
    }

    public long getMaxLastUpdate(Context context, String collectionId, int pageIndex) {
        Log.d(TAG,"getMaxLastUpdate: " + pageIndex);
        long maxLastUpdate = 0;
        int[] indexList = getPageIndexList(pageIndex);
        List<CollectionMediaDescriptorDatabase.Page> pageList =
                CollectionMediaDescriptorDatabase.Pages.queryAll(context, collectionId, indexList);

        Log.d(TAG,"getMaxLastUpdate: " + pageList);
        for (CollectionMediaDescriptorDatabase.Page page : pageList) {
            // Only the two pages of the spread, pageIndex and pageIndex + 1, count. The result is
            // 0 when neither exists.
            if (page.getPageIndex() == pageIndex || page.getPageIndex() == pageIndex + 1) {
                if (maxLastUpdate < page.getLastUpdate()) {
                    maxLastUpdate = page.getLastUpdate();
                }
            }
        }
        return maxLastUpdate;
    }
    /**
     * Renders one two-page spread into a 720x360 bitmap, one 360x360 half per page.
     * nextAlternativeIndexes must have at least two entries. Each true entry moves that page to
     * its next layout alternative and saves the new index.
     */
    public Bitmap createPageBitmapSync(Context context, String collectionId, int pageIndex, boolean[] nextAlternativeIndexes, OnPageBitmapCreateCallback pageBitmapCreateCallback, OnPageRectCreateCallback pageRectCreateCallback) {
        Bitmap result = null;

        System.currentTimeMillis();
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(context, collectionId);
        List<CollectionMediaDescriptorDatabase.Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context,
                collectionId, getPageIndexList(pageIndex));

        LayoutEngine.Params params = new LayoutEngine.Params();
        long lastUpdate = 0;
        // A page that is missing or has no stored alternative keeps index 0.
        int[] pageAlternativeIndexList = new int[]{0, 0};

        params.setEngineFromIxriTra(ixriTra);
        for (CollectionMediaDescriptorDatabase.Page p : pageList) {
            if (p.getPageIndex() == pageIndex) {
                pageAlternativeIndexList[0] = p.getAlternativeIndex() != null ? p.getAlternativeIndex().intValue() : 0;
                if (lastUpdate < p.getLastUpdate()) {
                    lastUpdate = p.getLastUpdate();
                }
                params.getPageList().add(p);
            }
            if (p.getPageIndex() == pageIndex + 1) {
                pageAlternativeIndexList[1] = p.getAlternativeIndex() != null ? p.getAlternativeIndex().intValue() : 0;
                if (lastUpdate < p.getLastUpdate()) {
                    lastUpdate = p.getLastUpdate();
                }
                params.getPageList().add(p);
            }
        }

        // For example, a stored alternative of 2 with nextAlternativeIndexes[0] true renders and
        // saves alternative 3 for the left page.
        for (int i = 0; i < 2; i++) {
            if (nextAlternativeIndexes[i]) {
                pageAlternativeIndexList[i]++;
            }
        }
        params.setAlternativeIndexList(pageAlternativeIndexList);

        boolean[] isPageEmptyArray = CollectionMediaDescriptorDatabase.Pages.isPageEmpty(ixriTra, pageIndex, pageList);
        // A null page count is treated as 0, so the delete icon below is not drawn.
        long numberOfPages = 0;
        if (ixriTra.getNumberOfPages() != null) {
            numberOfPages = ixriTra.getNumberOfPages().longValue();
        }
        Log.d(TAG,"createPageBitmapSync: numberOfPages = " + numberOfPages);
        // The key covers everything that changes the picture: newest page edit time, both
        // alternatives, page count, empty flags, book length and style. Any edit therefore misses
        // the cache and triggers a fresh render.
        String cacheKey = "" + collectionId
                + lastUpdate
                + pageIndex
                + pageAlternativeIndexList[0]
                + pageAlternativeIndexList[1]
                + pageList.size()
                + isPageEmptyArray[0]
                + isPageEmptyArray[1]
                + numberOfPages
                + (ixriTra.getStyle() != null ? ixriTra.getStyle() : CollectionMediaDescriptorDatabase.Style.WHITE)
                ;
        result = getImageCache(context).getSync(cacheKey, 720, 360);
        if (result == null) {
            result = Bitmap.createBitmap(720, 360, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            // -1 is 0xFFFFFFFF, opaque white, which is drawn before the layout engine paints the
            // pages.
            canvas.drawColor(-1);
            params.setCanvas(canvas);
            params.setContext(context);
            params.setStartPage(pageIndex);
            params.setStyle(ixriTra.getStyle() != null ? ixriTra.getStyle() : CollectionMediaDescriptorDatabase.Style.WHITE);
            params.setEngineFromIxriTra(ixriTra);
            LayoutEngine.createPage(params);

            if (isPageEmptyArray[0]) {
                // The add-photo icon is centred in the empty half: x = 180 for the left page, x =
                // 540 for the right page, y = 180.
                drawDrawable(context, canvas, canvas.getWidth() / 4, canvas.getHeight() / 2, R.drawable.uilib_add_photo);
            }

            if (isPageEmptyArray[1]) {
                drawDrawable(context, canvas, canvas.getWidth() * 3 / 4, canvas.getHeight() / 2, R.drawable.uilib_add_photo);
            }

            // The delete icon is drawn only when both pages are empty and the book has more than
            // 21 pages (numberOfPages - 1 > 20).
            if (isPageEmptyArray[0] && isPageEmptyArray[1] && numberOfPages - 1 > 20) {
                drawDrawable(context, canvas, canvas.getWidth() / 2, canvas.getHeight() / 2, R.drawable.uilib_delete_photo);
            }
        } else {
            Log.i(TAG, "createPageBitmapSync: --- already has bitmap");
        }
        // The bitmap goes to the callback before the page rows are written back, so the UI does
        // not wait on the database.
        if (pageBitmapCreateCallback != null) {
            pageBitmapCreateCallback.onBitmapCreated(result);
        }

        // Saves the advanced alternative indexes so the next render starts from them. Exceptions
        // from these writes are not caught and reach the caller. Writes in the else branch are
        // caught and only printed.
        if (nextAlternativeIndexes[0] || nextAlternativeIndexes[1]) {
            for (CollectionMediaDescriptorDatabase.Page p : pageList) {
                if (p.getPageIndex() == pageIndex) {
                    p.setAlternativeIndex(Long.valueOf(pageAlternativeIndexList[0]));
                    CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, p, false);
                }
                if (p.getPageIndex() == pageIndex + 1) {
                    p.setAlternativeIndex(Long.valueOf(pageAlternativeIndexList[1]));
                    CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, p, false);
                }
            }
        } else {
            for (CollectionMediaDescriptorDatabase.Page p : pageList) {
                if (p.getPageIndex() == pageIndex || p.getPageIndex() == pageIndex + 1) {
                    try {
                        CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, p, false);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        if (pageRectCreateCallback != null) {
            pageRectCreateCallback.onRectCreated(pageList);
        }
        // The bitmap is pushed under the same key even on a cache hit.
        getImageCache(context).push(cacheKey, 720, 360, result);

        return result;
    }

    public interface OnCollectionUpdateCallback {
        void onCollectionUpdated(CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection);
    }

    public interface OnPageBitmapCreateCallback {
        void onBitmapCreated(Bitmap bitmap);
    }

    public interface OnPageListCallback {
        void onPageList(List<CollectionMediaDescriptorDatabase.Page> pageList);
    }

    public interface OnPageRectCreateCallback {
        void onRectCreated(List<CollectionMediaDescriptorDatabase.Page> pageList);
    }

    public interface OnMediaListCallback {
        void onMediaList(List<CollectionMediaDescriptorDatabase.Media> mediaList);
    }

    public interface OnMediaPathListCallback {
        void onMediaPathList(List<String> mediaPathList);
    }

    private OnCollectionUpdateCallback callback;

}
