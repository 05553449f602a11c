package com.dranoto.asset.ixritra.ui.engine;
import ai.ixritra.product.lib.internal.InternalIxriTraEngine;
import ai.ixritra.product.lib.internal.IxriTraEngine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;

import com.dranoto.as.ai.api.collection.MvCollectionEngine;
import com.dranoto.as.ai.api.common.MvCollection;
import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.screen.CoverLayoutSetting;
import com.dranoto.asset.ixritra.ui.screen.ResourceStore;
import com.dranoto.asset.ixritra.ui.screen.ScopeConstantStore;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.internal.as.ai.api.curation.CurationEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PageType;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra;
import com.dranoto.v2.ee.EventEngine;
import com.dranoto.v2.ee.service.EventEngineServiceEventsOnlyV3;
import com.dranoto.v2.ee.service.FaceEventsService;
import com.dranoto.v2.utils.AlbumStoryUtils;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the editing state shared between a picker launch and its result: the pending add target
 * and spread, the page awaiting replacement, and the collection progress.
 */
public class IxriTraUiEngine {
    private static final String TAG;
    public static final CollectionMediaDescriptorDatabase.IxriTraParameters PHOTO_BOOK_PARAMETERS;
    private final IxriTraEngine ixriTraEngine = InternalIxriTraEngine.INSTANCE;
    private final Handler handler;
    private Adapter adapter;
    private ResourceStore resourceStore = new ResourceStore();
    private ScopeConstantStore scopeConstantStore = new ScopeConstantStore();
    private CollectionMediaDescriptorDatabase.IxriTra addIxriTra;
    private int addPageIndex = -1;
    private int addPageSpread = 1;
    private Page replacePage;
    private ExRunnable runnable;
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    private boolean reverseListing;

    private float collectionEngineProgress = 0;
    private Runnable runnableCollectionEngineProgress;
    private UserDataAnalyticsAdapter userDataAnalyticsAdapter;

    public interface UserDataAnalyticsAdapter {
        void logEvent(String event);

        void logEvent(String event, String key, String value);

        void logEventSelectContent(String contentType, String itemId);
    }

    public void addPhoto(Context context, IxriTra ixriTra, int startPage) {
        addIxriTra = ixriTra;
        addPageIndex = startPage;
        addPageSpread = 1;
        // A spread of two pages holds up to 18 photos, a single page up to 9.
        int limit = 9;
        int max;
        try {
            List<Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(
                    context, ixriTra.getIxriTraId(), new int[]{startPage});
            if (pageList != null) {
                Log.i(TAG, "addPhoto: startPage: " + startPage + ", pageList: " + pageList.size());
                int count = 0;
                if (!pageList.isEmpty()) {
                    // Only the first entry decides whether this is a spread. The addPageSpread set
                    // here is later passed to ixriTraEngine.onAddPhoto.
                    if (pageList.get(0).getSpread() > 1) {
                        addPageSpread = 2;
                        limit = 18;
                    } else {
                        limit = 9;
                    }
                    for (Page page : pageList) {
                        Log.i(TAG, "addPhoto: page.getPageType(): " + page.getPageType());
                        if (page.getPageType() == PageType.BOOK) {
                            ++count;
                        }
                    }
                } else {
                    limit = 9;
                }
                // The room left is the page's capacity minus its entries of type BOOK, floored at
                // 0. For example, a two-page spread with 5 BOOK entries leaves 18 - 5 = 13 picks,
                // and a full single page leaves 0. Entries of other page types do not use up
                // capacity.
                max = Math.max(0, limit - count);
            } else {
                Log.i(TAG, "addPhoto: startPage: " + startPage + ", pageList is null!");
                // With no page list there is nothing to count, so the single-page limit of 9 is
                // offered in full.
                max = 9;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed query also falls back to 9 picks rather than blocking the add.
            max = 9;
        }
        // When there is no room, the picker is never opened and only a toast is shown.
        if (max <= 0) {
            if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.SARAH) {
                ImageViewUtils.showToast(context, String.format("写真の配置は最大%d枚まで", max));
            } else if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX) {
                ImageViewUtils.showToast(context, String.format(context.getResources().getString(R.string.txt_exceeded_the_maximum_of__d_photos_), max));
            } else if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {
                ImageViewUtils.showToast(context, String.format(context.getResources().getString(R.string.txt_exceeded_the_maximum_of__d_photos_), max));
            } else {
                ImageViewUtils.showToast(context, String.format(context.getResources().getString(R.string.txt_exceeded_the_maximum_of__d_photos_), limit));
            }
        } else {
            // Request code 10011 marks a photo add. The picker allows from 1 up to max items.
            startMediaPickerWithNearestFilePath(context, ixriTra, startPage, max, 10011);
        }
    }

    /**
     * A graphic is a single pick under request code 5001, with no capacity check.
     */
    public void addGraphic(Context context, IxriTra ixriTra, int startPage) {
        startMediaPickerWithNearestFilePath(context, ixriTra, startPage, 1, 5001);
    }

    /**
     * The nearest path lookup and the picker start are posted to the handler. context must be an
     * Activity for the cast. Nothing opens while no adapter is set.
     */
    private void startMediaPickerWithNearestFilePath(Context context, IxriTra ixriTra, int startPage, int max, int adapterActionPickerSingle) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String nearestFilePath = getNearestFilePath(context, ixriTra, startPage);
                if (adapter != null) {
                    adapter.startPickerBySingle((Activity) context, adapterActionPickerSingle, 1, max, nearestFilePath);
                }
            }
        };
        handler.post(r);
    }

    /**
     * Same as the overload above, but the minimum pick count is passed in instead of fixed at 1.
     */
    private void startMediaPickerWithNearestFilePath(Context context, IxriTra ixriTra, int startPage, int min, int max, int adapterActionPickerSingle) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String nearestFilePath = getNearestFilePath(context, ixriTra, startPage);
                if (adapter != null) {
                    adapter.startPickerBySingle((Activity) context, adapterActionPickerSingle, min, max, nearestFilePath);
                }
            }
        };
        handler.post(r);
    }

    /**
     * Probes page indices at growing distance diff from startPage, the lower side first, and
     * returns the file path of the first entry found. It returns null when the loop ends without a
     * hit.
     */
    public String getNearestFilePath(Context context, IxriTra ixriTra, int startPage) {
        int diff = 0;
        String nearestFilePath = null;
        while (true) {
            if (startPage - diff < 0 && startPage + diff > ixriTra.getNumberOfPages()) {
                break;
            }
            if (startPage - 1 >= 0) {
                List<Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context,
                        ixriTra.getIxriTraId(), new int[]{startPage - diff});
                if (pageList != null) {
                    if (!pageList.isEmpty()) {
                        nearestFilePath = pageList.get(0).getFilePath();
                        break;
                    }
                }
            }
            if (startPage + 1 <= ixriTra.getNumberOfPages()) {
                List<Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context,
                        ixriTra.getIxriTraId(), new int[]{startPage + diff});
                if (pageList != null) {
                    if (!pageList.isEmpty()) {
                        nearestFilePath = pageList.get(0).getFilePath();
                        break;
                    }
                }
            }
            ++diff;
        }
        Log.d(TAG, "addPhoto: " + nearestFilePath);
        return nearestFilePath;
    }

    /**
     * Consumes the book and page saved by addPhoto, then resets them. A second result without a
     * new addPhoto call is then rejected by the guard, because addPageIndex is -1.
     */
    public void onAddPhoto(Context context, String[] originFilePathList, Runnable callback) {
        onAddPhoto(context, originFilePathList, addIxriTra, addPageIndex, callback);
        addIxriTra = null;
        addPageIndex = -1;
    }

    /**
     * The spread used here is whatever the last addPhoto call left in addPageSpread, which is 1 if
     * it was never called.
     */
    public void onAddPhoto(Context context, String[] originFilePathList, int afterIndex, Runnable callback) {
        onAddPhoto(context, originFilePathList, getIxriTra(), afterIndex, callback);
    }

    private void onAddPhoto(Context context, String[] originFilePathList, IxriTra ixriTra, int afterIndex, Runnable callback) {
        // If the book is null, afterIndex is negative or there are no paths, nothing happens and
        // the callback is not run.
        if (ixriTra != null && afterIndex >= 0 && originFilePathList != null && originFilePathList.length > 0) {
            ixriTraEngine.onAddPhoto(context, originFilePathList, ixriTra, afterIndex, addPageSpread, callback);

            // The counts and the saved status are updated after the engine call returns.
            ixriTra.editor().updateSelectedPhotoCountAndFirstEmptyPage(context);
            IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(context, "onAddPhoto");
        }
    }

    /**
     * Runs on the handler. onNotFound runs only when no rect contains the point. onCompleted also
     * runs when a picker was launched instead of a candidate being chosen. The edit status is
     * saved in both cases.
     */
    public void replaceMedia(final float dpX, final float dpY, final Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra, final int startPage,
                             final Runnable onCompleted, final Runnable onNotFound, final boolean swipeDown) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int selectIndex = replaceMediaSync(dpX, dpY, context, ixriTra, startPage, swipeDown);
                Log.d(TAG, "run: replaceMediaSync = " + selectIndex);
                if (selectIndex < 0) {
                    if (onNotFound != null) {
                        onNotFound.run();
                    }
                } else {
                    if (onCompleted != null) {
                        onCompleted.run();
                    }
                }
                IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(context, "replaceMedia");
            }
        });
    }

    /**
     * Hit-tests the layout rects of the entries on startPage and startPage + 1. The return value
     * is the position in the queried list, not a page index, and is -1 when no rect contains the
     * point.
     */
    private int replaceMediaSync(float dpX, float dpY, Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, int startPage, boolean swipeDown) {
        List<Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTra.getIxriTraId(), new int[]{startPage, startPage + 1});
        int index = -1;
        for (int i = 0; i < pageList.size(); ++i) {
            Page page = pageList.get(i);
            if (page.getPageIndex() == startPage || page.getPageIndex() == startPage + 1) {
                Page.Rect rect = page.getLayoutRect();
                if (rect != null) {
                    RectF rectF = new RectF((float) rect.getLeft(), (float) rect.getTop(), (float) rect.getRight(), (float) rect.getBottom());
                    if (rectF.contains(dpX, dpY)) {
                        index = i;
                        break;
                    }
                }
            }
        }
        if (index >= 0) {
            Page page = pageList.get(index);
            List<String> replaceCandidates = page.getReplaceCandidates();
            if (replaceCandidates == null || replaceCandidates.isEmpty()) {
                // Candidates are computed only when the page has none, then cached on the page so
                // later swipes reuse the same order.
                replaceCandidates = AlbumStoryUtils.getReplaceSuggestionList(context, getCollection(), page.getFilePath());
                page.setReplaceCandidates(replaceCandidates);
            }
            if (replaceCandidates != null && !replaceCandidates.isEmpty()) {
                // Swiping down steps forward through the candidates, swiping up steps back.
                if (page.getReplacePath() != null && !page.getReplacePath().isEmpty()) {
                    int pickedIndex = replaceCandidates.indexOf(page.getReplacePath());
                    if (swipeDown) {
                        if (pickedIndex < 0) {
                            page.setReplacePath("");
                        } else {
                            if ((pickedIndex + 1) < replaceCandidates.size()) {
                                page.setReplacePath(replaceCandidates.get(pickedIndex + 1));
                            } else {
                                page.setReplacePath("");
                                // The page is remembered so that updateReplaceMedia can store
                                // whatever the picker (request code 10010, exactly one item)
                                // returns.
                                replacePage = page;
                                if (adapter != null) {
                                    adapter.startPickerBySingle((Activity) context, 10010, 1, 1, page.getFilePath());
                                }
                            }
                        }
                    } else {
                        if (pickedIndex < 0) {
                            page.setReplacePath(replaceCandidates.get(replaceCandidates.size() - 1));
                        } else if (pickedIndex == 0) {
                            page.setReplacePath("");
                        } else {
                            page.setReplacePath(replaceCandidates.get(pickedIndex - 1));
                        }
                    }
                } else {
                    if (swipeDown) {
                        page.setReplacePath(replaceCandidates.get(0));
                    } else {
                        page.setReplacePath("");
                        replacePage = page;
                        if (adapter != null) {
                            adapter.startPickerBySingle((Activity) context, 10010, 1, 1, page.getFilePath());
                        }
                    }
                }
                page.setLastUpdate(System.currentTimeMillis());

                // A fresh Page carrying only the id, replace path, candidates and update time is
                // written, not the queried page.
                Page newPage = new Page();
                newPage.setId(page.getId());
                newPage.setReplacePath(page.getReplacePath());
                newPage.setReplaceCandidates(page.getReplaceCandidates());
                newPage.setLastUpdate(page.getLastUpdate());
                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, newPage);

            } else {
                // With no candidates at all, a swipe in either direction goes straight to the
                // picker.
                page.setReplacePath("");
                replacePage = page;
                if (adapter != null) {
                    adapter.startPickerBySingle((Activity) context, 10010, 1, 1, page.getFilePath());
                }
            }
        }
        return index;
    }

    /**
     * Returns {RectF, file path, id} for the first entry on startPage or startPage + 1 whose
     * layout rect contains the point, or null when none does. Nothing is deleted here.
     */
    public Object[] removeMedia(float dpX, float dpY, Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, int startPage) {
        List<Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTra.getIxriTraId(), new int[]{startPage, startPage + 1});
        for (int i = 0; i < pageList.size(); ++i) {
            Page page = pageList.get(i);
            if (page.getPageIndex() == startPage || page.getPageIndex() == startPage + 1) {
                Page.Rect rect = page.getLayoutRect();
                if (rect != null) {
                    RectF rectF = new RectF((float) rect.getLeft(), (float) rect.getTop(), (float) rect.getRight(), (float) rect.getBottom());
                    if (rectF.contains(dpX, dpY)) {
                        return new Object[]{rectF, page.getFilePath(), page.getId()};
                    }
                }
            }
        }
        return null;
    }


    /**
     * Does nothing until replaceMediaSync has set replacePage. replacePage is not cleared
     * afterwards, so later calls write to the same page again.
     */
    public void updateReplaceMedia(Context context, String targetPath) {
        Log.d(TAG, "updateReplaceMedia: " + targetPath + " " + replacePage);
        if (replacePage != null) {
            Page newPage = new Page();
            newPage.setId(replacePage.getId());
            newPage.setReplacePath(targetPath);
            newPage.setLastUpdate(System.currentTimeMillis());
            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, newPage);
        }
    }

    public IxriTraUiEngine setAdapter(Adapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public ResourceStore getResourceStore() {
        return resourceStore;
    }

    /**
     * The reverse-listing flag is stored before the engine starts. It selects engine version 200
     * instead of 100. Progress is forwarded, but completion and every other event are dropped.
     */
    public void prepareCollections(Context context, boolean reverseListing) {
        setReverseListing(reverseListing);
        MvCollectionEngine engine = MvCollectionEngine.BUILDER.create();
        engine.setContext(context);
        if (reverseListing) {
            engine.setEngineVersion(200);
        } else {
            engine.setEngineVersion(100);
        }
        engine.setCallback(new MvCollectionEngine.Callback() {
            @Override
            public void onProgressUpdate(float progress) {
                Log.d(TAG, "onProgressUpdate: " + progress + " " + runnableCollectionEngineProgress);
                collectionEngineProgress = progress;
                if (runnableCollectionEngineProgress != null) {
                    runnableCollectionEngineProgress.run();
                }
            }

            @Override
            public void onComplete(List<MvCollection> list) {
            }

            @Override
            public void onError() {
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onResume() {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
            }
        });
        engine.start();
    }

    /**
     * Like the overload above, but completion is forwarded to callback, and any exception it
     * throws is printed and swallowed.
     */
    public void prepareCollections(Context context, boolean reverseListing, final MvCollectionEngine.Callback callback) {
        setReverseListing(reverseListing);
        MvCollectionEngine engine = MvCollectionEngine.BUILDER.create();
        engine.setContext(context);
        if (reverseListing) {
            engine.setEngineVersion(200);
        } else {
            engine.setEngineVersion(100);
        }
        engine.setCallback(new MvCollectionEngine.Callback() {
            @Override
            public void onComplete(List<MvCollection> list) {
                try {
                    if (callback != null) {
                        callback.onComplete(list);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProgressUpdate(float progress) {
                Log.d(TAG, "onProgressUpdate: " + progress + " " + runnableCollectionEngineProgress);
                collectionEngineProgress = progress;
                if (runnableCollectionEngineProgress != null) {
                    runnableCollectionEngineProgress.run();
                }
            }

            @Override
            public void onError() {
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onResume() {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
            }
        });
        engine.start();
    }

    public boolean isReverseListing() {
        return reverseListing;
    }

    public void setReverseListing(boolean reverseListing) {
        this.reverseListing = reverseListing;
    }

    public void prepareFaceCollections(Context context) {
        Log.i(TAG, "prepareFaceCollections: startAlbumFaceEventsOnly");
        EventEngine.startAlbumFaceEventsOnly(context);
    }

    /**
     * Replaces the progress listener on every call; it is run on each later progress update. The
     * float progress is truncated, so 42.7 is returned as 42.
     */
    public int getPrepareCollectionsProgress(Context context, Runnable runnableCollectionEngineProgress) {
        this.runnableCollectionEngineProgress = runnableCollectionEngineProgress;
        return (int) collectionEngineProgress;
    }

    public int getPrepareThingsProgress(Context context, Runnable runnable) {
        return EventEngineServiceEventsOnlyV3.getCurrentThingsProgress(context, runnable);
    }

    public int getPreparePeopleProgress(Context context, Runnable runnable) {
        return FaceEventsService.getCurrentFacesProgress(context, runnable);
    }

    /**
     * Clears the current book first. The curation engine is started only for a collection that is
     * not COMPLETED, and any Throwable is printed and swallowed.
     */
    public void setCurrentCollectionV4(Context context, CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection,
                                       List<CollectionMediaDescriptorDatabase.IxriTraParameters> parametersList) {
        Log.d(TAG, "setCurrentCollectionV4: + ");
        ixriTra = null;
        if (collection != null) {
            try {
                Log.d(TAG, "setCurrentCollectionV4: collection.getCollectionId():" + collection.getCollectionId());
                setCollection(context, collection);
                if (collection.getCurrentStatus() != CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                    startIxriTraEngine(context, collection, parametersList);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "setCurrentCollectionV4: -");
    }

    public void setCurrentCollection(Context context, CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection,
                                     List<CollectionMediaDescriptorDatabase.IxriTraParameters> parametersList, boolean forceStart) {
        ixriTra = null;
        try {
            if (collection != null) {
                Log.i(TAG, "setCurrentCollection: + " + collection + ", collection.getCollectionId(): " + collection.getCollectionId());
            } else {
                Log.i(TAG, "setCurrentCollection: collection is null!");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        setCollection(context, collection);
        // This reads as forceStart || (collection != null && not COMPLETED). forceStart with a
        // null collection still calls startIxriTraEngine, which then does nothing.
        if (forceStart || collection != null && collection.getCurrentStatus() != CollectionMediaDescriptorDatabase.Status.COMPLETED) {
            startIxriTraEngine(context, collection, parametersList);
        }
        Log.d(TAG, "setCurrentCollection: -");
    }

    public void setCurrentCollection(Context context, CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection, boolean forceStart) {
        ixriTra = null;
        setCurrentCollection(context, collection, loadIxriTraParameters(context), forceStart);
    }

    public List<CollectionMediaDescriptorDatabase.IxriTraParameters> loadIxriTraParameters(Context context) {
        // Fully qualified because the imported IxriTraEngine belongs to another package.
        // PHOTO_BOOK_PARAMETERS is passed as a one-element list.
        return com.dranoto.v2.ixritra.IxriTraEngine.loadIxriTraParameters(context,
                Arrays.asList(new CollectionMediaDescriptorDatabase.IxriTraParameters[]{PHOTO_BOOK_PARAMETERS}));
    }

    public void startIxriTraEngine(Context context, CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection,
                                     List<CollectionMediaDescriptorDatabase.IxriTraParameters> parametersList) {
        if (collection != null) {
            try {
                CurationEngine engine = new CurationEngine();
                engine.setContext(context);
                // The request time is stamped before the engine starts. Failures are printed and
                // swallowed.
                collection.getCollection().editor().updateCurrentRequestTime(context, System.currentTimeMillis());
                engine.setCollection(collection.getCollection());
                engine.setIxriTraParametersList(parametersList);
                engine.start();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public ScopeConstantStore getScopeConstantStore() {
        return scopeConstantStore;
    }

    public IxriTraUiEngine setScopeConstantStore(ScopeConstantStore scopeConstantStore) {
        this.scopeConstantStore = scopeConstantStore;
        return this;
    }

    public UserDataAnalyticsAdapter getUserDataAnalyticsAdapter() {
        return userDataAnalyticsAdapter;
    }

    public IxriTraUiEngine setUserDataAnalyticsAdapter(UserDataAnalyticsAdapter userDataAnalyticsAdapter) {
        this.userDataAnalyticsAdapter = userDataAnalyticsAdapter;
        return this;
    }

    /**
     * Picker bridge supplied by the host. actionPickerSingle carries the request code: 10011 add
     * photos, 5001 add graphic, 10010 replace.
     */
    public interface Adapter {
        String[] getPathList(Intent data);

        void startPickerBySingle(Activity activity, int actionPickerSingle, int minPickCount, int maxPickCount, String invalidPath);
    }
}
