package com.dranoto.asset.ixritra.ui.engine;

import ai.ixritra.product.lib.internal.InternalIxriTraEngine;
import ai.ixritra.product.lib.internal.IxriTraEngine;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.screen.CoverLayoutSetting;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.LayoutEngine;
import com.dranoto.v3.feature.MapFeature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IxriTraUiEngine {
    private static final String TAG;

    private final IxriTraEngine ixriTraEngine = InternalIxriTraEngine.INSTANCE;

    /**
     * Start pages equal to this value or one below it use layoutEngineVersion instead of the
     * no-text version.
     */
    private int enableCaptionIndex = -5;
    private int layoutEngineVersion = 13;
    private int layoutEngineVersionNoText = 14;

    public interface OnPageRectCreateCallback {
        void onRectCreated(final List<CollectionMediaDescriptorDatabase.Page> pageList);
    }

    public interface OnPageListCallback {
        void onPageList(final List<CollectionMediaDescriptorDatabase.Page> pageList);
    }

    /**
     * Lays out the pages at startPage and startPage + 1, moves the alternative layout forward on
     * each side flagged in changeNextPage, saves the pages and passes the ones with a source rect
     * to the callback. changeNextPage needs at least two entries. The queried photo book is used
     * without a null check.
     */
    public void createPageRectSync(final Context context, final String ixriTraId, int startPage, boolean changeNextPage[], OnPageRectCreateCallback callback) {
        System.currentTimeMillis();
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(context, ixriTraId);
        List<CollectionMediaDescriptorDatabase.Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTraId, getPageIndexList(startPage));
        LayoutEngine.Params params = new LayoutEngine.Params();
        params.setEngineFromIxriTra(ixriTra);
        // Slot 0 belongs to startPage and slot 1 to startPage + 1. A page that is missing or has a
        // null index leaves its slot at 0.
        int[] alternativeIndexes = {0, 0};
        boolean isFeatureMode = false;
        // The newest lastUpdate of the two pages, used in the cache key.
        long lastUpdate = 0;
        boolean hasSpread = false;

        for (CollectionMediaDescriptorDatabase.Page page : pageList) {
            Log.d(TAG, "createPageRectSync: " + page.getPageType() + " " + page.getSourceRect() + " " + page.getLayoutRect());
            if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.FEATURE_MAP) {
                isFeatureMode = true;
            }
            if (page.getPageIndex() == startPage) {
                alternativeIndexes[0] = page.getAlternativeIndex() != null ? page.getAlternativeIndex().intValue() : 0;
                if (lastUpdate < page.getLastUpdate()) {
                    lastUpdate = page.getLastUpdate();
                }
                params.getPageList().add(page);
            }
            if (page.getPageIndex() == startPage + 1) {
                alternativeIndexes[1] = page.getAlternativeIndex() != null ? page.getAlternativeIndex().intValue() : 0;
                if (lastUpdate < page.getLastUpdate()) {
                    lastUpdate = page.getLastUpdate();
                }
                params.getPageList().add(page);
            }
            try {
                Log.i(TAG, "createPageRectSync: startPage: " + startPage + ", numOfPages: " + ixriTra.getNumberOfPages() + ", IxriTraEngine.isLayFlatBook(): " + com.dranoto.v2.ixritra.IxriTraEngine.isLayFlatBook());
                // Start page -1 is the first single page and numberOfPages - 2 is the last single
                // page, e.g. 8 in a 10-page book. These never get a spread. Only other pages in a
                // lay-flat book are forced to spread 2.
                if (startPage == -1 && ixriTra.isStartWithSinglePage()) {
                    // CASE1: first single page! startPage == -1
                    Log.i(TAG, "createPageRectSync: first single page!");
                } else if (startPage == ixriTra.getNumberOfPages() - 2 && ixriTra.isStartWithSinglePage()) {
                    // CASE2: last single page! numOfPage - 1 == startPage, note: startPage + 1
                    Log.i(TAG, "createPageRectSync: last single page!");
                } else if (com.dranoto.v2.ixritra.IxriTraEngine.isLayFlatBook()) {
                    Log.i(TAG, "createPageRectSync: spread for layflat book!");
                    page.setSpread(2l);
                }
            } catch(Throwable e) {
                e.printStackTrace();
            }
            // A spread on either page switches the non-map branch to moving both indexes together.
            if (page.getSpread() > 1) {
                hasSpread = true;
            }

            if (page.getSpread() > 1) {
                // Engine versions 13 and 14 keep the larger index on the left page and reset the
                // right one, e.g. [1,3] becomes [3,0]. Other versions give both pages the same
                // index, so [1,3] becomes [3,3]. Running this again on later pages gives the same
                // result.
                if (ixriTra.getLayoutEngineVersion() == 13 || ixriTra.getLayoutEngineVersion() == 14){
                    //spread page of engine version 13 or 14, using left page alternative index
                    alternativeIndexes[0] = Math.max(alternativeIndexes[0], alternativeIndexes[1]);
                    alternativeIndexes[1] = 0;
                } else {
                    //general single, spread page, using both page the same alternative index
                    alternativeIndexes[0] = Math.max(alternativeIndexes[0], alternativeIndexes[1]);
                    alternativeIndexes[1] = alternativeIndexes[0];
                }
            }


        }
        Log.d(TAG, "createPageRectSync: alternativeIndexList = " + Arrays.toString(alternativeIndexes));
        // Feature-map mode bumps each flagged side on its own, even for spreads. It never runs the
        // layout engine: rects come from MapFeature.
        if (isFeatureMode) {
            for (int i = 0; i < 2; i++) {
                if (changeNextPage[i]) {
                    alternativeIndexes[i]++;
                }
            }
            if (changeNextPage[0] || changeNextPage[1]) {
                for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                    if (page.getPageIndex() == startPage) {
                        page.setAlternativeIndex((long) alternativeIndexes[0]);
                    }
                    if (page.getPageIndex() == startPage + 1) {
                        page.setAlternativeIndex((long) alternativeIndexes[1]);
                    }
                    if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.FEATURE_MAP) {
                        Log.d(TAG, "createPageRectSync: FEATURE_MAP page.getAlternativeIndex() = " + page.getAlternativeIndex());
                        // Only pages at startPage or startPage + 1 are in pageList, and both of
                        // those have just had their index set.
                        float[] p = MapFeature.getInstance().getMap(context, page.getAlternativeIndex().intValue());

                        CollectionMediaDescriptorDatabase.Page.Rect rect = new CollectionMediaDescriptorDatabase.Page.Rect();
                        // Horizontal values are halved and shifted by 0.5, which maps -1..1 onto
                        // 0..1, e.g. -1 gives 0 and 0.2 gives 0.6. Vertical values are copied
                        // unchanged.
                        rect.setLeft(p[0] * 0.5f + 0.5);
                        rect.setTop(p[1]);
                        rect.setRight(p[2] * 0.5f + 0.5);
                        rect.setBottom(p[3]);
                        page.setLayoutRect(rect);
                    }
                    if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.FEATURE_LOCATION_TEXT) {
                        Log.d(TAG, "createPageRectSync: FEATURE_LOCATION_TEXT page.getAlternativeIndex() = " + page.getAlternativeIndex());
                        float[] p = MapFeature.getInstance().getMapText(context, page.getAlternativeIndex().intValue());

                        CollectionMediaDescriptorDatabase.Page.Rect rect = new CollectionMediaDescriptorDatabase.Page.Rect();
                        rect.setLeft(p[0] * 0.5f + 0.5);
                        rect.setTop(p[1]);
                        rect.setRight(p[2] * 0.5f + 0.5);
                        rect.setBottom(p[3]);
                        page.setLayoutRect(rect);
                    }
                    // Every page in the list is saved, not only map pages.
                    CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page, false);
                }
            }

            if (callback != null) {
                List<CollectionMediaDescriptorDatabase.Page> list = new ArrayList<>();
                for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                    // Pages without a source rect are left out, so the callback may get an empty
                    // list.
                    if (page.getSourceRect() != null) {
                        list.add(page);
                    }
                    Log.d(TAG, "createPageRectSync: " + isFeatureMode + " " + page.getPageIndex() + " " + page.getSourceRect() + " " + page.getPreferRect() + " " + page.getLayoutRect());
                }
                callback.onRectCreated(list);
            }
        } else {
            //handle spread type in layout engine
            if (hasSpread) {
                // With a spread, any change moves both indexes together so the two halves stay on
                // the same alternative, e.g. [3,0] becomes [4,1] and [3,3] becomes [4,4]. Without
                // a spread, only the flagged side moves.
                if (changeNextPage[0] || changeNextPage[1]) {
                    for (int i = 0; i < 2; i++) {
                        //change next spread page if anyone of the page is changed.
                        alternativeIndexes[i] = alternativeIndexes[i] + 1;
                    }
                }
            } else {
                for (int i = 0; i < 2; i++) {
                    if (changeNextPage[i]) {
                        alternativeIndexes[i] = alternativeIndexes[i] + 1;
                    }
                }
            }

            params.setAlternativeIndexList(alternativeIndexes);

            // The empty flags use the same slot order as alternativeIndexes.
            boolean isPageEmpty[] = CollectionMediaDescriptorDatabase.Pages.isPageEmpty(ixriTra, startPage, pageList);
            // A null page count becomes 0 in the key.
            long numberOfPages = ixriTra.getNumberOfPages() != null ? ixriTra.getNumberOfPages() : 0;
            // The key joins the book id, latest page timestamp, start page, both alternative
            // indexes, page count, both empty flags, book size and style, so changing any of them
            // gives a new key. A null style counts as WHITE here and in the params.
            String key = ixriTraId + lastUpdate + startPage + alternativeIndexes[0] + alternativeIndexes[1]
                    + pageList.size() + isPageEmpty[0] + isPageEmpty[1] + numberOfPages + (ixriTra.getStyle() != null ? ixriTra.getStyle() : CollectionMediaDescriptorDatabase.Style.WHITE);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            boolean assumeSame = sp.getBoolean(key, false);

            if (!assumeSame) {
                params.setContext(context);
                params.setStartPage(startPage);
                params.setStyle(ixriTra.getStyle() != null ? ixriTra.getStyle() : CollectionMediaDescriptorDatabase.Style.WHITE);

                boolean isSupportNoTextLayout = false;
                try {
                    // If the manifest meta-data flag is missing or the lookup fails, no-text
                    // layouts stay off.
                    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (ai.metaData != null) {
                        isSupportNoTextLayout = ai.metaData.getBoolean("support.no.text.layout", false);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "createPageRectSync: supportNoTextLayout: " + isSupportNoTextLayout);

                if (isSupportNoTextLayout) {
                    try {
                        boolean isCaption = false;
                        for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                            // A caption page counts only if its text is not empty.
                            if ((page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) &&
                                    (page.getText() != null) &&
                                    (page.getText().length() > 0)) {
                                isCaption = true;
                            }
                        }
                        int engineVersion = layoutEngineVersionNoText;
                        //for cover + caption
                        if ((startPage == enableCaptionIndex || startPage == enableCaptionIndex - 1) || isCaption) {
                            engineVersion = layoutEngineVersion;
                        }
                        params.setEngineVersion(engineVersion);
                        Log.i(TAG, "createPageRectSync: startPage: " + startPage + ", enableCaptionIndex: " + enableCaptionIndex + ", params.getEngineVersion(): " + params.getEngineVersion() + ", isCaption: " + isCaption);
                    } catch (Throwable e) {
                        // If version selection fails, the engine settings come from the photo
                        // book.
                        e.printStackTrace();
                        params.setEngineFromIxriTra(ixriTra);
                    }
                } else {
                    params.setEngineFromIxriTra(ixriTra);
                }

                try {
                    // Layout errors are swallowed. The pages are still saved and reported below.
                    LayoutEngine.createPage(params);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                Log.i(TAG, "createPageBitmapSync: --- already has bitmap");
            }

            Log.d(TAG, "createPageRectSync: alternativeIndexList = " + Arrays.toString(alternativeIndexes));

            if (changeNextPage[0] || changeNextPage[1]) {
                // Holds only the pages added for startPage and startPage + 1.
                for (CollectionMediaDescriptorDatabase.Page page : params.getPageList()) {
                    if (page.getSpread() > 1) {
                        //handle spread page type
                        if (ixriTra.getLayoutEngineVersion() == 13 || ixriTra.getLayoutEngineVersion() == 14){
                            //left page keeps the alternative index, right page is reset
                            if(page.getPageIndex() == startPage) {
                                page.setAlternativeIndex((long) (alternativeIndexes[0]));
                                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page, false);
                            }
                            if(page.getPageIndex() == startPage + 1) {
                                page.setAlternativeIndex(0L);
                                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page, false);
                            }

                        } else {
                            //general single, spread page, using both page the same alternative index
                            page.setAlternativeIndex((long) Math.max(alternativeIndexes[0], alternativeIndexes[1]));
                            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page, false);
                        }
                    } else {
                        if(page.getPageIndex() == startPage) {
                            page.setAlternativeIndex((long) (alternativeIndexes[0]));
                            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page, false);
                        }
                        if(page.getPageIndex() == startPage + 1) {
                            page.setAlternativeIndex((long) (alternativeIndexes[1]));
                            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page, false);
                        }
                    }
                }
            } else {
                // With no change, only the two shown pages are saved, one at a time, so one
                // failure does not stop the other.
                for (CollectionMediaDescriptorDatabase.Page page : params.getPageList()) {
                    if (page.getPageIndex() != startPage && page.getPageIndex() != startPage + 1) {
                        continue;
                    }
                    try {
                        Log.i(TAG, "createPageRectSync: SAVINGTEST >> insertOrUpdate");
                        CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page, false);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }


            if (callback != null) {
                List<CollectionMediaDescriptorDatabase.Page> list = new ArrayList<>();
                for (CollectionMediaDescriptorDatabase.Page page : params.getPageList()) {
                    if (page.getSourceRect() != null) {
                        list.add(page);
                    }
                    Log.d(TAG, "createPageRectSync: " + page.getPageIndex() + " " + page.getSourceRect() + " " + page.getPreferRect() + " " + page.getLayoutRect());
                }
                callback.onRectCreated(list);
            }

            sp.edit().putBoolean(key, false).commit();
        }
    }

    private void drawDrawable(final Context context, Canvas canvas, int x, int y, int drawableId) {
        Drawable drawable = context.getResources().getDrawable(drawableId);

        drawable.getMinimumWidth();
        int w = drawable.getMinimumWidth() / 4;
        int h = drawable.getMinimumHeight() / 4;

        drawable.setBounds(x - w, y - h,
                x + w, y + h);
        drawable.draw(canvas);
    }

    /**
     * Maps a start page to the page indexes it shows. For a book of 10 pages that starts with a
     * single page, 8 gives {8}. Otherwise 4 gives {4,5}, -1 gives {0}, and anything below -1 gives
     * an empty array.
     */
    public int[] getPageIndexList(int startPage) {
        if (isSingleLastPage(startPage)) {
            return new int[]{startPage};
        }
        if (startPage >= 0) {
            return new int[]{startPage, startPage + 1};
        } else if (startPage >= -1) {
            return new int[]{startPage + 1};
        } else {
            return new int[]{};
        }
    }

    /**
     * True only when the book starts with a single page, startPage > 0 and startPage equals
     * numberOfPages - 2, e.g. 8 for 10 pages. It is false when there is no book or page count, and
     * on any exception.
     */
    private boolean isSingleLastPage(int startPage) {
        try {
            Log.i(TAG, "isSingleLastPage: startPage: " + startPage);
            if (getIxriTra() != null) {
                if (getIxriTra().isStartWithSinglePage()) {
                    // CASE2: last single page! numOfPage - 1 == startPage, note: startPage + 1
                    if (startPage > 0 && getIxriTra().getNumberOfPages() != null) {
                        long numOfPage = getIxriTra().getNumberOfPages() - 1;
                        int lastPageIndex = (int) numOfPage - 1;
                        Log.i(TAG, "isSingleLastPage: numOfPage: " + numOfPage + ", lastPageIndex: " + lastPageIndex);
                        if (lastPageIndex > 0 && startPage == lastPageIndex) {
                            Log.i(TAG, "isSingleLastPage: return true!");
                            return true;
                        }
                    }
                } else {
                    Log.i(TAG, "isSingleLastPage: getIxriTra().isStartWithSinglePage() is false");
                }
            } else {
                Log.i(TAG, "isSingleLastPage: getIxriTra() is null!");
            }
        } catch(Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "isSingleLastPage: return false!");
        return false;
    }

    /**
     * Delegates to the engine, then marks the user's edit status as saved.
     */
    public void updateAlternative(final Context context, String ixriTraId, int startPage, boolean isChange[]) {
        Log.i(TAG, "updateAlternative: ");
        ixriTraEngine.updateAlternative(context, ixriTraId, startPage, isChange);
        getInstance().updateUserEditStatusToSaved(context, "updateAlternative");
    }

    public void deletePageSpread(final Context context, int pageIndex) {
        deletePageSpread(context, getIxriTra(), pageIndex);
    }

    /**
     * Deletes through the v2 engine, then marks the edit status as saved.
     */
    public void deletePageSpread(final Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra, int pageIndex) {
        com.dranoto.v2.ixritra.IxriTraEngine.getInstance().deletePageSpread(context, ixriTra, pageIndex);
        getInstance().updateUserEditStatusToSaved(context, "deletePageSpread");
    }

    public void addPhoto(final Context context, int startPage) {
        addPhoto(context, getIxriTra(), startPage);
    }

    public void updatePhoto(final Context context, int startPage, int tappedPageIndex, int totalPages) {
        Log.i(TAG, "updatePhoto: startPage: " + startPage);
        try {
            startMediaPickerWithNearestFilePath(context, getIxriTra(), startPage, tappedPageIndex, totalPages,
                    10011);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The book, page index and spread width (1 or 2) of the current add, set before the picker
     * opens.
     */
    private CollectionMediaDescriptorDatabase.IxriTra addIxriTra;
    private int addPageIndex = -1;
    private int addPageSpread = 1; // 1 for normal page addition, 2 for spread page
    private ArrayList<String> presentedPhotosInTheBook = new ArrayList<>();

    /**
     * Collects distinct file paths of pages with index 0 or more, then opens the picker for the
     * room left on startPage. That room is 9 photos, or 18 for a spread, minus its BOOK pages;
     * e.g. a spread holding 5 photos leaves 13.
     */
    public void addPhotoWithAlreadyPresented(final Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra, int startPage) {
        try {

            // Cleared on every call so paths from an earlier book or call do not remain.
            presentedPhotosInTheBook.clear();

            getPageList(context, new OnPageListCallback() {
                @Override
                public void onPageList(List<CollectionMediaDescriptorDatabase.Page> pageListAll) {
                    if (pageListAll != null) {
                        Log.i(TAG, "addPhotoWithAlreadyPresented: onPageList: pageListAll.size: " + pageListAll.size());
                        for (CollectionMediaDescriptorDatabase.Page pageItem : pageListAll) {
                            if (pageItem != null) {
                                Long pageIndex = pageItem.getPageIndex();
                                // Pages with a null or negative index are not counted as
                                // presented.
                                if (pageIndex != null && pageIndex >= 0) {
                                    // Each path is added once, and null paths are skipped.
                                    if (!presentedPhotosInTheBook.contains(pageItem.getFilePath())) {
                                        if (pageItem.getFilePath() != null) {
                                            Log.i(TAG, "onPageList: page.getFilePath(): " + pageItem.getFilePath());
                                            presentedPhotosInTheBook.add(pageItem.getFilePath());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    Log.i(TAG, "addPhotoWithAlreadyPresented: onPageList: presentedPhotosInTheBook.size: " + presentedPhotosInTheBook.size());

                    List<CollectionMediaDescriptorDatabase.Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTra.getIxriTraId()
                            , new int[]{startPage});

                    //set the default value for adding photos to a single page
                    addIxriTra = ixriTra;
                    addPageIndex = startPage;
                    addPageSpread = 1;

                    int maxPhotos = 9;
                    int canAdd;
                    if (pageList != null) {
                        Log.i(TAG, "addPhotoWithAlreadyPresented: startPage: " + startPage + ", pageList: " + pageList.size());
                        int bookPhotosCount = 0;
                        if (!pageList.isEmpty()) {
                            // Spread width is taken from the first page only.
                            if (pageList.get(0).getSpread() > 1) {
                                addPageSpread = 2; //spread page
                                maxPhotos = 18;
                            }
                            for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                                Log.i(TAG, "addPhotoWithAlreadyPresented: page.getPageType(): " + page.getPageType());
                                if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK) {
                                    bookPhotosCount++;
                                }
                            }
                        }
                        canAdd = Math.max(0, maxPhotos - bookPhotosCount);
                    } else {
                        Log.i(TAG, "addPhotoWithAlreadyPresented: startPage: " + startPage + ", pageList is null!");
                        // With no page list, nothing is counted and the full 9 is offered.
                        canAdd = 9;
                    }

                    // This branch only runs when canAdd is 0.
                    if (canAdd <= 0) {
                        //No photo can be added
                        if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.SARAH) {
                            ImageViewUtils.showToast(context, String.format("写真の配置は最大%d枚まで", canAdd));
                        } else if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX) {
                            Context viewContext = context;
                            ImageViewUtils.showToast(context, String.format(viewContext.getResources().getString(R.string.txt_exceeded_the_maximum_of__d_photos_), canAdd));
                        } else if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {
                            Context viewContext = context;
                            ImageViewUtils.showToast(context, String.format(viewContext.getResources().getString(R.string.txt_exceeded_the_maximum_of__d_photos_), canAdd));
                        } else {
                            Context viewContext = context;
                            ImageViewUtils.showToast(context, String.format(viewContext.getResources().getString(R.string.txt_exceeded_the_maximum_of__d_photos_), maxPhotos));
                        }
                    } else {
                        // Uses the same request code 10011 as updatePhoto.
                        IxriTraUiEngine.this.startMediaPickerWithNearestFilePath(context, ixriTra, startPage, canAdd,
                                10011);
                    }
                }
        });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
