package com.dranoto.v2.ixritra;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.dranoto.pb.NativePageBuilder.Media;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.CurationMode;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PageType;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTraParameters;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PhotoBooks;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Status;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Style;
import com.dranoto.v3.feature.MapFeature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IxriTraEngine {

    private static final String TAG;

    /**
     * Static, so the limits are shared by every engine instance. They are set through
     * updatePageLimit.
     */
    private static Long minimumPageLimit;
    private static Long maximumPageLimit;

    private static Long layoutEngineVersion;

    private static boolean startWithSinglePage;
    public static boolean layFlatBook;
    private static boolean remaking;

    /**
     * Runs the layout work. It must be assigned before createPageRectList or checkInvalidLayout is
     * used.
     */
    private Handler handlerCheckLayout;

    /**
     * Visits every odd start page below the book's maximum and repairs each spread. Two pages are
     * forced to meet at 0.5, a lone page is stretched across both sides, and pages past the third
     * are deleted. Layout runs on handlerCheckLayout and the repairs run on the main thread.
     * Errors are printed and skipped, so one bad spread does not stop the others.
     */
    private void checkInvalidLayout(final Context context, final IxriTra ixriTra) {

        try {
            // check only odd page
            List<Integer> previewPageNumberList = new ArrayList<Integer>();
            // A null maximum throws here, and the outer catch ends the whole check.
            int maximumPageLimit = ixriTra.getIxriTraParameters().getMaximumPageLimit().intValue();
            // E.g. a maximum of 24 checks pages 1, 3, ..., 23, which is 12 spreads.
            for(int i = 1; i < maximumPageLimit; i = i + 2) {
                previewPageNumberList.add(i);
            }

            Log.i(TAG, "checkInvalidLayout: previewPageNumberList.size(): " + previewPageNumberList.size());

            // lay out each spread on the check-layout handler, then fix it on the main thread
            for (final Integer pageNumber : previewPageNumberList) {
                try {
                    // Both flags false, so stored alternatives are reused rather than advanced.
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
                                                            Log.i(TAG, "checkInvalidLayout: 2 photo Left BEFORE run: pageNumber: " + pageNumber + ", page.getFilePath(): " + page.getFilePath() + ", page.getPageType(): " + page.getPageType() + ", page.getLayoutRect(): " + page.getLayoutRect());
                                                            rect = page.getLayoutRect();
                                                            // The left page bleeds 0.025 past the outer edge and
                                                            // stops exactly at the fold.
                                                            rect.setLeft(-0.025f).setRight(0.5d);
                                                            // Re-stamps the index so this page sits on the left
                                                            // side of the spread.
                                                            page.setPageIndex(pageNumber.longValue());
                                                            Pages.insertOrUpdate(context, page);
                                                            Log.i(TAG, "checkInvalidLayout:  2 photo Left AFTER run: pageNumber: " + pageNumber + ", page.getFilePath(): " + page.getFilePath() + ", page.getPageType(): " + page.getPageType() + ", page.getLayoutRect(): " + page.getLayoutRect());
                                                        }
                                                    }
                                                    // right page
                                                    else {
                                                        // if Left != 0.5 => change to 0.5 to 1.025
                                                        if (page.getLayoutRect().getLeft() != 0.5) {
                                                            Log.i(TAG, "checkInvalidLayout: 2 photo Right BEFORE run: pageNumber: " + pageNumber + ", page.getFilePath(): " + page.getFilePath() + ", page.getPageType(): " + page.getPageType() + ", page.getLayoutRect(): " + page.getLayoutRect());
                                                            rect = page.getLayoutRect();
                                                            rect.setLeft(0.5d).setRight(1.025f);
                                                            // The right page is re-stamped to pageNumber + 1 and
                                                            // bleeds 0.025 past the right edge.
                                                            page.setPageIndex(pageNumber.longValue() + 1);
                                                            Pages.insertOrUpdate(context, page);
                                                            Log.i(TAG, "checkInvalidLayout:  2 photo Right AFTER run: pageNumber: " + pageNumber + ", page.getFilePath(): " + page.getFilePath() + ", page.getPageType(): " + page.getPageType() + ", page.getLayoutRect(): " + page.getLayoutRect());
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
                                                Log.i(TAG, "checkInvalidLayout: 1 photo BEFORE run: pageNumber: " + pageNumber + ", page.getFilePath(): " + tempPage.getFilePath() + ", page.getPageType(): " + tempPage.getPageType() + ", page.getLayoutRect(): " + tempPage.getLayoutRect());
                                                Page.Rect rect = tempPage.getLayoutRect();
                                                // Stretches the single page over both sides with
                                                // 0.025 bleed each way.
                                                rect.setLeft(-0.025f).setRight(1.025f);
                                                tempPage.setPageIndex(pageNumber.longValue());
                                                // Spread 2 makes createPageRectSync tie both
                                                // alternative indices together for this spread.
                                                tempPage.setSpread(2L);
                                                Pages.insertOrUpdate(context, tempPage);
                                                Log.i(TAG, "checkInvalidLayout: 1 photo AFTER run: pageNumber: " + pageNumber + ", page.getFilePath(): " + tempPage.getFilePath() + ", page.getPageType(): " + tempPage.getPageType() + ", page.getLayoutRect(): " + tempPage.getLayoutRect());
                                            }
                                        }

                                        // more than three pages: delete every page after the third
                                        if (pageNumber >= 1 && pageList != null && pageList.size() > 3) {
                                            // pageList holds only pages with a source rect, so
                                            // entries 0 to 2 of that list are kept. This check
                                            // runs regardless of the size 1 and size 2 branches
                                            // above.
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
                                                    // Each deletion has its own try, so one failure does
                                                    // not stop the rest.
                                                    try {
                                                        Pages.delete(context, removingPage.getId());
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                    try {
                                                        Log.i(TAG, "run: REMOVED PHOTO: removingPage: " + removingPage.getFilePath());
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

    public void createPageRectList(final Context context, final String collectionId, final int startPage, final boolean[] alternative, final OnPageRectCreateCallback pageRectCreateCallback) {
        try {
            // If handlerCheckLayout is not set, the post throws, the catch prints it, and the
            // callback never fires.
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
     * Runs on the caller's thread; createPageRectList calls it from handlerCheckLayout.
     * alternative needs at least two entries: [0] asks for the next layout on startPage, [1] on
     * startPage + 1. A non-null callback is invoked on this same thread.
     */
    public void createPageRectSync(Context context, String collectionId, int startPage, boolean[] alternative, OnPageRectCreateCallback pageRectCreateCallback) {
        System.currentTimeMillis();
        IxriTra ixriTra = PhotoBooks.query(context, collectionId);
        LayoutEngine.Params params;
        // Loads only this spread's pages. getPageIndexList decides which indices are queried.
        List<Page> pageList = Pages.queryAll(context, collectionId, IxriTraEngine.getPageIndexList(startPage));
        params = new LayoutEngine.Params();
        params.setEngineFromIxriTra(ixriTra);
        int[] alternativeIndexList = new int[2];
        long lastUpdate = 0;
        boolean feature = false;
        int spread = 0;
        for (Page page : pageList) {
            Log.d(TAG, "createPageRectSync: " + page.getPageType() + " " + page.getSourceRect() + " " + page.getLayoutRect());
            if (page.getPageType() == PageType.FEATURE_MAP) {
                feature = true;
            }
            if (page.getPageIndex() == startPage) {
                // A null alternative index counts as 0.
                alternativeIndexList[0] = page.getAlternativeIndex() == null ? 0 : page.getAlternativeIndex().intValue();
                // Keeps the newest update time of the two pages for the cache key.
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
            // A page spanning both sides (spread above 1) ties the two halves to one alternative:
            // both entries take the larger index, e.g. {2, 0} becomes {2, 2}.
            if (page.getSpread() > 1) {
                alternativeIndexList[0] = alternativeIndexList[1] = Math.max(alternativeIndexList[0], alternativeIndexList[1]);
                spread = 1;
            }
        }
        Log.d(TAG, "createPageRectSync: alternativeIndexList = " + Arrays.toString(alternativeIndexList));
        // Spreads holding a map feature skip the layout engine. Only the map and location-text
        // rects are recomputed from the chosen alternative.
        if (feature) {
            for (int index = 0; index < 2; index++) {
                if (alternative[index]) {
                    alternativeIndexList[index]++;
                }
            }
            // With both flags false, feature pages keep their stored indices and rects, and
            // nothing is written.
            if ((alternative[0] || alternative[1])) {
                for (Page page : pageList) {
                    if (page.getPageIndex() == startPage) {
                        page.setAlternativeIndex((long) alternativeIndexList[0]);
                    }
                    if (page.getPageIndex() == startPage + 1) {
                        page.setAlternativeIndex((long) alternativeIndexList[1]);
                    }
                    if (page.getPageType() == PageType.FEATURE_MAP) {
                        Log.d(TAG, "createPageRectSync: FEATURE_MAP page.getAlternativeIndex() = " + page.getAlternativeIndex());
                        float[] map = MapFeature.getInstance().getMap(context, page.getAlternativeIndex().intValue());
                        Page.Rect rect = new Page.Rect();
                        // The feature rect is in single-page units and is placed on the right half
                        // of the spread: x becomes 0.5 + x * 0.5, so 0 maps to 0.5 and 1 maps to
                        // 1.0. Top and bottom pass through unchanged.
                        rect.setLeft(0.5d + map[0] * 0.5f);
                        rect.setTop(map[1]);
                        rect.setRight(0.5d + map[2] * 0.5f);
                        rect.setBottom(map[3]);
                        page.setLayoutRect(rect);
                    }
                    if (page.getPageType() == PageType.FEATURE_LOCATION_TEXT) {
                        Log.d(TAG, "createPageRectSync: FEATURE_LOCATION_TEXT page.getAlternativeIndex() = " + page.getAlternativeIndex());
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
            // On this path the callback gets every queried page that has a source rect, not the
            // params list.
            if (pageRectCreateCallback != null) {
                List<Page> resultList = new ArrayList<>();
                for (Page page : pageList) {
                    // Pages without a source rect are left out of the result.
                    if (page.getSourceRect() != null) {
                        resultList.add(page);
                    }
                    Log.d(TAG, "createPageRectSync: " + feature + " " + page.getPageIndex() + " " + page.getSourceRect() + " " + page.getPreferRect() + " " + page.getLayoutRect());
                }
                pageRectCreateCallback.onRectCreated(resultList);
            }
        } else {
            // On a spread the halves advance together: either flag bumps both indices, e.g. {2, 2}
            // with {true, false} becomes {3, 3}.
            if (spread != 0) {
                if ((alternative[0] || alternative[1])) {
                    for (int index = 0; index < 2; index++) {
                        alternativeIndexList[index]++;
                    }
                }
            } else {
                // Separate pages: each flag advances only its own side.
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
            // The cache key is a plain concatenation of every input that changes the layout:
            // collection, newest page update, start page, both alternative indices, page count,
            // both empty flags, book length and style (WHITE when unset). If any of them changes,
            // the key changes and the lookup below starts fresh.
            String key = collectionId + lastUpdate + startPage + alternativeIndexList[0] + alternativeIndexList[1] + pageList.size() + isPageEmpty[0] + isPageEmpty[1] + numberOfPages + (ixriTra.getStyle() != null ? ixriTra.getStyle() : Style.WHITE);
            SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
            // A missing key reads as false, so the layout engine runs unless this exact key holds
            // true.
            boolean ext = pref.getBoolean(key, false);
            if (!ext) {
                params.setContext(context);
                params.setStartPage(startPage);
                params.setStyle(ixriTra.getStyle() != null ? ixriTra.getStyle() : Style.WHITE);
                params.setEngineFromIxriTra(ixriTra);
                LayoutEngine.createPage(params);
            } else {
                Log.i(TAG, "createPageRectSync: --- already has cached");
            }
            Log.d(TAG, "createPageRectSync: alternativeIndexList = " + Arrays.toString(alternativeIndexList));
            // Writes the advanced indices back so the next request starts from them. A spread page
            // gets the larger of the two.
            if (alternative[0] || alternative[1]) {
                for (Page page : params.getPageList()) {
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

                // No alternative requested: saves the pages on startPage or startPage + 1. Each
                // save has its own try, so one failure does not skip the rest.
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
                    // Only pages with a source rect reach the callback.
                    if (page.getSourceRect() != null) {
                        resultList.add(page);
                    }
                    Log.d(TAG, "createPageRectSync: " + page.getPageIndex() + " " + page.getSourceRect() + " " + page.getPreferRect() + " " + page.getLayoutRect());
                }
                pageRectCreateCallback.onRectCreated(resultList);
            }
            // Stores false under the key with a synchronous commit, so a later read of the same
            // key still returns false.
            pref.edit().putBoolean(key, false).commit();
        }
    }

    /**
     * Receives only pages that have a source rect. When called from createPageRectSync, it runs on
     * the thread doing the layout.
     */
    public interface OnPageRectCreateCallback {
        void onRectCreated(List<Page> pageList);
    }

    public interface OnProgressUpdate {
        void onProgressUpdate(float progress);
        void onLabel(Media media);
        void onQuality(Media media);
    }

    public interface OnProgressUpdateCallback {
        void onProgressUpdate(float progress, Status status);
    }

    public static void updatePageLimit(Long minimumPageLimit, Long maximumPageLimit) {

        Log.i(TAG, "updatePageLimit: minimumPageLimit: " + minimumPageLimit + ", maximumPageLimit: " + maximumPageLimit);
        IxriTraEngine.minimumPageLimit = minimumPageLimit;
        IxriTraEngine.maximumPageLimit = maximumPageLimit;

    }

    public static Long getLayoutEngineVersion() {

        Log.i(TAG, "getLayoutEngineVersion: layoutEngineVersion: " + layoutEngineVersion);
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

    public static boolean isRemaking() {
        return remaking;
    }

    public static void setRemaking(boolean remaking) {
        IxriTraEngine.remaking = remaking;
    }

    /**
     * Page indices for a spread starting at startPage: 3 gives {3, 4}, -1 gives only {0}, and
     * anything below -1 gives an empty array.
     */
    public static int[] getPageIndexList(int startPage) {
        if (startPage >= 0) {
            return new int[]{startPage, startPage + 1};
        } else if (startPage >= -1) {
            return new int[]{startPage + 1};
        }
        return new int[0];
    }

    /**
     * Presets: basic allows at most 24 pages and recommended 36, both with FIXED curation. Other
     * fields keep the IxriTraParameters defaults.
     */
    static class Default {
        public static final IxriTraParameters PHOTO_BOOK_PARAMETERS_BASIC = new IxriTraParameters();
        public static final IxriTraParameters PHOTO_BOOK_PARAMETERS_RECOMMENDED = new IxriTraParameters();
        static {
            PHOTO_BOOK_PARAMETERS_BASIC.setCurationMode(CurationMode.FIXED);
            PHOTO_BOOK_PARAMETERS_BASIC.setMaximumPageLimit(24L);
            PHOTO_BOOK_PARAMETERS_RECOMMENDED.setCurationMode(CurationMode.FIXED);
            PHOTO_BOOK_PARAMETERS_RECOMMENDED.setMaximumPageLimit(36L);
        }
    }
}
