package com.dranoto.asset.ixritra.ui.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.ImageView;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.ixritra.layout.FunkyColorUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * This class holds the logic on the IxriTra UI sections
 *
 */

public class IxriTraUiEngine {

    private static final String TAG = IxriTraUiEngine.class.getSimpleName();

    private long selectedPageIdForSwap = -1;
    /**
     * The getter returns this list itself, so callers that add to it or clear it change the
     * engine's state. setSwapImageList replaces the reference.
     */
    private List<ImageView> swapImageList = new ArrayList<>();

    private int enableCaptionIndex = -5;

    private int layoutEngineVersion = 13;

    private int layoutEngineVersionNoText = 14;

    /**
     * Every failure here is printed and swallowed, so the caller cannot tell whether a page was
     * removed or the count was changed.
     */
    public void validateBookNumOfPages(Context context, boolean isInsert) {
        try {
            Log.i(TAG, "validateBookNumOfPages: +");

            CollectionMediaDescriptorDatabase.CollectionWithIxriTra ixriTraObj =
                    getCollectionWithIxriTra();
            // Pages are trimmed only once the collection reports COMPLETED with progress of at
            // least 100. A null collection or any earlier state just logs and returns.
            if(ixriTraObj != null &&
                    ixriTraObj.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED &&
                    ixriTraObj.getCurrentProgress() >= 100) {
            } else {
                Log.i(TAG, "validateBookNumOfPages: ? collectionWithIxriTra: " + ixriTraObj);
                if(ixriTraObj != null) {
                    Log.i(TAG, "validateBookNumOfPages: ?? collectionWithIxriTra.getCurrentStatus(): " +
                            ixriTraObj.getCurrentStatus() +
                    ", collectionWithIxriTra.getCurrentProgress(): " + ixriTraObj.getCurrentProgress());
                }
                Log.i(TAG, "validateBookNumOfPages: -");
                return;
            }

        if(ixriTraObj != null) {
            List<CollectionMediaDescriptorDatabase.IxriTra> ixriTraList
                    = ixriTraObj.getIxriTraList();
            for(CollectionMediaDescriptorDatabase.IxriTra ixriTra : ixriTraList) {
                // This per-book catch prints the failure and moves on to the next book.
                try {
                    // Entries with a null book or a null request time are skipped. While
                    // getInstance().getIxriTra() or its request time is null, every entry is
                    // skipped.
                    if(ixriTra != null && ixriTra.getRequestTime() != null &&
                            getInstance().getIxriTra() != null && getInstance().getIxriTra().getRequestTime() != null) {
                    } else {
                        continue;
                    }
                    // Only the entry whose request time equals that of
                    // getInstance().getIxriTra() is validated; every other entry in the list is
                    // skipped.
                    if(ixriTra.getRequestTime().equals(getInstance().getIxriTra().getRequestTime())) {
                    } else {
                        continue;
                    }

                    // The stored page count minus one is both what gets saved at the end and what
                    // decides the rest by its parity. For example, 22 stored pages give numOfPage
                    // 21, which is odd, so the page at index 20 is removed and 21 is saved. 21
                    // stored pages give 20, which is even, and nothing changes.
                    long numOfPage = ixriTra.getNumberOfPages() - 1;
                    Log.i(TAG, "validateBookNumOfPages: book.getIxriTraId: " + ixriTra.getIxriTraId() +
                            ", numOfPage: "+ numOfPage+", book.getMinimumPageLimit(): "+ixriTra.getMinimumPageLimit());

                    // The cast applies to numOfPage before the subtraction, so numOfPage 21 gives
                    // index 20.
                    int lastPageIndex = (int) numOfPage - 1;
                    Log.i(TAG, "validateBookNumOfPages: lastPageIndex: " + lastPageIndex);
                    List<CollectionMediaDescriptorDatabase.Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTra.getIxriTraId(), new int[]{lastPageIndex});
                    // With no page at lastPageIndex the book is skipped before the parity test, so
                    // its stored count stays as it is, odd or even.
                    if (pageList == null || pageList.size() <= 0) {
                        Log.i(TAG, "validateBookNumOfPages: pageList is null or 0!");
                        continue;
                    }
                    // An even count leaves the book untouched: no page is removed and
                    // updateNumberOfPages is not called.
                    if (numOfPage % 2 == 0) {
                        Log.i(TAG, "validateBookNumOfPages: > EVEN pageList: " + pageList.size());
                        continue;
                    }
                    Log.i(TAG, "validateBookNumOfPages: > ODD pageList: " + pageList.size());
                    for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                        try {
                            Log.i(TAG, "validateBookNumOfPages: >> ODD " +
                                    "removing page.index: " + page.getPageIndex()+", page.getFilePath(): "+page.getFilePath());
                            // Each removal has its own catch, so one failing page does not stop
                            // the others. The reduced count below is still stored even if a
                            // removal failed.
                            onRemoveMediaConfirmed(context, page);
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }

                    }
                    // * Store the reduced number of pages once the last pages are removed
                    ixriTra.editor().updateNumberOfPages(context, numOfPage);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }
            Log.i(TAG, "validateBookNumOfPages: -");
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Replaces the image with a copy downscaled by 12, which looks blurred once the
     * ImageView stretches it back to its size.
     */
    public void addBlurEffectWithDownscaledBitmap(Context context, ImageView inputImageView) {
        try {
            if(inputImageView != null) {

                // A drawable that is not a BitmapDrawable throws ClassCastException here, and a
                // null drawable fails at getBitmap(). Both are caught below and the view keeps its
                // image.
                BitmapDrawable drawable = (BitmapDrawable) inputImageView.getDrawable();
                Log.i(TAG, "addBlurEffectWithDownscaledBitmap: imageView.getWidth(): " +
                        inputImageView.getWidth() + ", imageView.getHeight(): " +
                        inputImageView.getHeight() + ", drawable.getBitmap().getWidth(): "
                        + drawable.getBitmap().getWidth() + ", drawable.getBitmap().getHeight(): " +
                        drawable.getBitmap().getHeight());
                // Division truncates, so a 1200x900 bitmap becomes 100x75. A side shorter than 12
                // pixels becomes 0, which createScaledBitmap rejects, leaving the view unchanged.
                // Passing false skips bilinear filtering while shrinking.
                Bitmap xScaledBitmap = Bitmap.createScaledBitmap
                        (drawable.getBitmap(), (int)(drawable.getBitmap().getWidth() / 12.0f),
                                (int)(drawable.getBitmap().getHeight() / 12.0f), false);

                // draw blurred image
                inputImageView.setImageBitmap(xScaledBitmap);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }


    public long getSelectedPageIdForSwap() {
        return selectedPageIdForSwap;
    }

    public void setSelectedPageIdForSwap(long selectedPageIdForSwap) {
        this.selectedPageIdForSwap = selectedPageIdForSwap;
    }

    public List<ImageView> getSwapImageList() {
        return swapImageList;
    }

    public void setSwapImageList(List<ImageView> swapImageList) {
        this.swapImageList = swapImageList;
    }

    public int getEnableCaptionIndex() {
        return enableCaptionIndex;
    }

    public void setEnableCaptionIndex(int enableCaptionIndex) {
        this.enableCaptionIndex = enableCaptionIndex;
    }

    /**
     * Update the layout engine versions used with and without text
     * @param layoutEngineVer version used with text
     * @param layoutEngineVerNoText version used without text
     */
    public void updateLayoutEngineVersion(int layoutEngineVer, int layoutEngineVerNoText) {
        // Both versions are overwritten together. There is no call that changes only one of them.
        layoutEngineVersion = layoutEngineVer;
        layoutEngineVersionNoText = layoutEngineVerNoText;
    }

    /**
     * The page, or both pages in dual page view, take the THEME background under the "user"
     * priority rule below.
     */
    public void updateGraphicPageBackground(Context context,int pageIndex,
                                            int pageTextColor, final String pageBgSettingType,
                                            boolean isDualPageView) {
        int[] pageIndexList = new int[]{pageIndex};

        try {

            if(getIxriTra() == null) {
                return;
            }
            if(isDualPageView) {
                // In dual page view the page after pageIndex is updated with it. A query that
                // finds only one of the two still updates that one.
                pageIndexList = new int[]{pageIndex, pageIndex + 1};
            }
            final List<CollectionMediaDescriptorDatabase.Page> pageList =
                    CollectionMediaDescriptorDatabase.Pages.queryAll(context,
                            getIxriTra().getIxriTraId(), pageIndexList);
            // A null result ends the call. An empty list falls through and changes nothing.
            if(pageList == null) {
                Log.i(TAG, "updateGraphicPageBackground: pageList is null! " +
                        ", pageIndex: " + pageIndex);
                return;
            }
            Log.i(TAG, "updateGraphicPageBackground: " +
                    "getIxriTra().getIxriTraId(): " + getIxriTra().getIxriTraId()+
                    ", pageList.size: " +
                    pageList.size() + ", pageIndex: " + pageIndex);
            for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                try {
                    // Only BOOK and IMAGE pages take a background. Other page types in the range
                    // are left as they are.
                    if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK ||
                            page.getPageType() == CollectionMediaDescriptorDatabase.PageType.IMAGE) {
                    } else {
                        continue;
                    }

                    // * ALWAYS make sure that background color setting of "user" is always prioritize first
                    // perf 1 if new pageBgSetting is user, then always set even will overwrite prev
                    if(pageBgSettingType != null &&
                            pageBgSettingType.equalsIgnoreCase("user")) {

                    // perf 2 if prev pageBgSetting is set and is not "user", then set
                    } else if(page.getPageBgSettingType() != null &&
                            !page.getPageBgSettingType().equalsIgnoreCase("user")){

                        // perf 3 if prev pageBgSetting is not set, then set
                    } else if(page.getPageBgSettingType() == null) {
                    } else {
                        // This is reached only when the new type is not "user" and the page
                        // already holds "user", compared case-insensitively. An update of another
                        // type therefore never replaces a background the user chose. A null new
                        // type can still be applied, and it is then stored as null.
                        continue;
                    }

                    // THEME is the value isGraphicPageBackground tests for, so after this save it
                    // reports true for this page or spread.
                    CollectionMediaDescriptorDatabase.ColorOption colorOption = CollectionMediaDescriptorDatabase.ColorOption.THEME;
                    page.setPageBackground(colorOption);
                    page.setPageBgSettingType(pageBgSettingType);
                    // Each page is written as soon as it is changed, so pages earlier in the list
                    // stay saved if a later one throws.
                    CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page, false);
                    Log.i(TAG ,"updateGraphicPageBackground: pageList page: " +
                            "PageIndex: " + page.getPageIndex()+
                            ", PageType: "+page.getPageType()+
                            ", page: FilePath: "+page.getFilePath()+
                            ", colorOption: "+colorOption+
                            ", pageTextColor: "+pageTextColor+
                            ", pageBgSettingType: "+pageBgSettingType);
                } catch(Throwable th) {
                    th.printStackTrace();
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pages are first saved with AUTO_CONTRAST under the "user" priority rule. Then
     * getAutoPageBackground is asked for the color of pageIndex.
     */
    public void updateAutoPageBackground(final Context context,final int pageIndex,
                                         final String pageBgSettingType,
                                         boolean isDualPageView, FunkyColorUtils.Callback callback) {
        int[] pageIndexList = new int[]{pageIndex};

        try {

            if(getIxriTra() == null) {
                return;
            }
            if(isDualPageView) {
                pageIndexList = new int[]{pageIndex, pageIndex + 1};
            }
            final List<CollectionMediaDescriptorDatabase.Page> pageList =
                    CollectionMediaDescriptorDatabase.Pages.queryAll(context,
                            getIxriTra().getIxriTraId(), pageIndexList);
            // A null result ends the call before getAutoPageBackground is reached. An empty list
            // still reaches it.
            if(pageList == null) {
                Log.i(TAG, "updateAutoPageBackground: pageList is null! , " +
                        "pageIndex: " + pageIndex);
                return;
            }
            Log.i(TAG, "updateAutoPageBackground: pageList.size: " +
                    pageList.size() + ", pageIndex: " + pageIndex);
            for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                try {
                    if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK ||
                            page.getPageType() == CollectionMediaDescriptorDatabase.PageType.IMAGE) {
                    } else {
                        continue;
                    }

                    // * ALWAYS make sure that background color setting of "user" is always prioritize first
                    // perf 1 if new pageBgSetting is user, then always set even will overwrite prev
                    if(pageBgSettingType != null &&
                            pageBgSettingType.equalsIgnoreCase("user")) {

                        // perf 2 if prev pageBgSetting is set and is not "user", then set
                    } else if(page.getPageBgSettingType() != null &&
                            !page.getPageBgSettingType().equalsIgnoreCase("user")){

                        // perf 3 if prev pageBgSetting is not set, then set
                    } else if(page.getPageBgSettingType() == null) {
                    } else {
                        continue;
                    }

                    // AUTO_CONTRAST is the value isAutoPageBackground tests for, so after this
                    // save it reports true for this page or spread.
                    CollectionMediaDescriptorDatabase.ColorOption colorOption = CollectionMediaDescriptorDatabase.ColorOption.AUTO_CONTRAST;
                    page.setPageBackground(colorOption);
                    page.setPageBgSettingType(pageBgSettingType);
                    CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page, false);
                    Log.i(TAG ,"updateAutoPageBackground: pageList page: " +
                            "PageIndex: " + page.getPageIndex()+
                            ", PageType: "+page.getPageType()+
                            ", page: FilePath: "+page.getFilePath()+
                            ", colorOption: "+colorOption+
                            ", pageBgSettingType: "+pageBgSettingType);
                } catch(Throwable th) {
                    th.printStackTrace();
                }
            }

            // auto-compute the color, then save the pages again
            getAutoPageBackground(context, pageIndex, new FunkyColorUtils.Callback() {

                @Override
                public void onReady(int idx, int color) {
                    for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                        try {
                            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page, false);
                            Log.i(TAG, "updateAutoPageBackground: pageList " +
                                    "page: PageIndex: " + page.getPageIndex() +
                                    ", PageType: " + page.getPageType() +
                                    ", page: FilePath: " + page.getFilePath() +
                                    ", color: " + color);
                            if (callback != null) {
                                callback.onReady(idx, color);
                            }
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception ex) {
            // Only Exception is caught here, unlike the sibling methods, so an Error thrown in
            // this method reaches the caller.
            ex.printStackTrace();
        }
    }

    /*
     * Sets a fixed RGB page background, like updateAutoPageBackground does for the auto background
     */
    public void updateColorPageBackground(Context context, int selectedColor,
                                          int pageIndex, final String pageBgSettingType,
                                          boolean isDualPageView) {
        // The same "user" priority and page type rules as in updateGraphicPageBackground decide
        // which pages take the color.
        int[] pageIndexList = new int[]{pageIndex};

        try {

            if(getIxriTra() == null) {
                return;
            }
            if(isDualPageView) {
                pageIndexList = new int[]{pageIndex, pageIndex + 1};
            }
            final List<CollectionMediaDescriptorDatabase.Page> pageList =
                    CollectionMediaDescriptorDatabase.Pages.queryAll(context,
                            getIxriTra().getIxriTraId(), pageIndexList);
            if(pageList == null) {
                Log.i(TAG, "updateColorPageBackground: pageList is null! " +
                        ", pageIndex: " + pageIndex);
                return;
            }
            Log.i(TAG, "updateColorPageBackground: pageList.size: " +
                    pageList.size() + ", selectedColor: "+selectedColor+", pageIndex: " + pageIndex);
            for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                try {
                    if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK ||
                            page.getPageType() == CollectionMediaDescriptorDatabase.PageType.IMAGE) {
                    } else {
                        continue;
                    }

                    // * ALWAYS make sure that background color setting of "user" is always prioritize first
                    // perf 1 if new pageBgSetting is user, then always set even will overwrite prev
                    if(pageBgSettingType != null &&
                            pageBgSettingType.equalsIgnoreCase("user")) {

                        // perf 2 if prev pageBgSetting is set and is not "user", then set
                    } else if(page.getPageBgSettingType() != null &&
                            !page.getPageBgSettingType().equalsIgnoreCase("user")){

                        // perf 3 if prev pageBgSetting is not set, then set
                    } else if(page.getPageBgSettingType() == null) {
                    } else {
                        continue;
                    }

                    // Any Rgb value makes isColorPageBackground return true, whatever the color. A
                    // new instance is made for each page.
                    CollectionMediaDescriptorDatabase.ColorOption.Rgb colorOption =
                            new CollectionMediaDescriptorDatabase.ColorOption.Rgb(selectedColor);
                    page.setPageBackground(colorOption);
                    page.setPageBgSettingType(pageBgSettingType);
                    CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page, false);

                    Log.i(TAG ,"updateColorPageBackground: pageList page: " +
                            "PageIndex: " + page.getPageIndex()+
                            ", PageType: "+page.getPageType()+
                            ", page: FilePath: "+page.getFilePath()+
                            ", colorOption: "+colorOption+
                            ", pageBgSettingType: "+pageBgSettingType);
                } catch(Throwable th) {
                    th.printStackTrace();
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns true as soon as one BOOK or IMAGE page in the range has AUTO_CONTRAST. A missing
     * book, a null page list, no match or any exception all give false. There is no per-page catch
     * here, so an exception on one page ends the scan with false.
     */
    public boolean isAutoPageBackground(Context context, int pageIndex, boolean isDualPageView) {
        try {
            Log.i(TAG, "isAutoPageBackground: + pageIndex: "+pageIndex+", isSpread: "+isDualPageView);
            if(getIxriTra() == null) {
                Log.i(TAG, "isAutoPageBackground: ixritra is null!");
                Log.i(TAG, "isAutoPageBackground: return false");
                return false;
            }
            int[] pageIndexList = new int[]{pageIndex};

            if(isDualPageView) {
                pageIndexList = new int[]{pageIndex, pageIndex+1};
            }

            // Only the first index is logged. In dual page view the query also covers pageIndex +
            // 1.
            Log.i(TAG, "isAutoPageBackground: pageIndexList.length: "+pageIndexList.length+", " +
                    "pageIndexList[0]: "+pageIndexList[0]);
            List<CollectionMediaDescriptorDatabase.Page> pageList =
                    CollectionMediaDescriptorDatabase.Pages.queryAll(context, getIxriTra().getIxriTraId(), pageIndexList);
            if(pageList != null) {
                Log.i(TAG, "isAutoPageBackground: pageList.size: "+pageList.size());
                for(CollectionMediaDescriptorDatabase.Page page : pageList) {
                    if(page.getPageBackground() != null &&
                            (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK ||
                            page.getPageType() == CollectionMediaDescriptorDatabase.PageType.IMAGE)) {
                        CollectionMediaDescriptorDatabase.ColorOption colorOption =
                                page.getPageBackground();

                        Log.i(TAG, "isAutoPageBackground: pageBackground: " +
                                "" + colorOption);
                        if(colorOption != null &&
                                colorOption == CollectionMediaDescriptorDatabase.ColorOption.AUTO_CONTRAST) {
                            return true;
                        }
                    } else {
                        Log.i(TAG, "isAutoPageBackground: page.getPageBackground() is null!");
                    }
                }
            } else {
                Log.i(TAG, "isAutoPageBackground: pageList is null! , " +
                        "pageIndex: " + pageIndex);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        Log.i(TAG, "isAutoPageBackground: return false");
        return false;
    }

    /**
     * Returns true as soon as one BOOK or IMAGE page in the range has an Rgb background, whatever
     * its color. A page that throws is skipped and the scan goes on. A missing book or a null list
     * gives false.
     */
    public boolean isColorPageBackground(Context context, int pageIndex, boolean isDualPageView) {
        try {
            Log.i(TAG, "isColorPageBackground: + pageIndex: "+pageIndex+", isSpread: "+isDualPageView);
            if(getIxriTra() == null) {
                Log.i(TAG, "isColorPageBackground: return false");
                return false;
            }
            int[] pageIndexList = new int[]{pageIndex};

            if(isDualPageView) {
                pageIndexList = new int[]{pageIndex, pageIndex+1};
            }
            Log.i(TAG, "isColorPageBackground: pageIndexList.length: "+pageIndexList.length+", " +
                    "pageIndexList[0]: "+pageIndexList[0]);
            List<CollectionMediaDescriptorDatabase.Page> pageList =
                    CollectionMediaDescriptorDatabase.Pages.queryAll(context, getIxriTra().getIxriTraId(), pageIndexList);
            if(pageList !=null) {
                Log.i(TAG, "isColorPageBackground: pageList.size: "+pageList.size());
                for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                    try {
                        if(page.getPageBackground() != null &&
                                (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK ||
                                page.getPageType() == CollectionMediaDescriptorDatabase.PageType.IMAGE)) {
                            CollectionMediaDescriptorDatabase.ColorOption colorOption =
                                    page.getPageBackground();

                            Log.i(TAG, "isColorPageBackground: pageBackground: " +
                                    "" + colorOption);
                            if(colorOption != null &&
                                    colorOption instanceof CollectionMediaDescriptorDatabase.ColorOption.Rgb) {
                                Log.i(TAG, "isColorPageBackground: return true");
                                return true;
                            }
                        } else {
                            Log.i(TAG, "isColorPageBackground: page.getPageBackground() is null!");
                        }
                    } catch(Throwable th) {
                        th.printStackTrace();
                    }
                }
            } else {
                Log.i(TAG, "isColorPageBackground: pageList is null! , " +
                        "pageIndex: " + pageIndex);
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        Log.i(TAG, "isColorPageBackground: return false");
        return false;
    }

    /**
     * Returns true as soon as one BOOK or IMAGE page in the range has the THEME background. A page
     * that throws is skipped. A missing book or a null list gives false.
     */
    public boolean isGraphicPageBackground(Context context, int pageIndex, boolean isDualPageView) {
        try {
            if(getIxriTra() == null) {
                Log.i(TAG, "isGraphicPageBackground: return false");
                return false;
            }
            int[] pageIndexList = new int[]{pageIndex};

            if(isDualPageView) {
                pageIndexList = new int[]{pageIndex, pageIndex+1};
            }
            List<CollectionMediaDescriptorDatabase.Page> pageList =
                    CollectionMediaDescriptorDatabase.Pages.
                            queryAll(context, getIxriTra().getIxriTraId(), pageIndexList);
            if(pageList != null) {
                Log.i(TAG, "isGraphicPageBackground: pageList.size: "+pageList.size()+", " +
                        "pageIndex: " + pageIndex);
                for(CollectionMediaDescriptorDatabase.Page page : pageList) {
                    try {
                        if(page.getPageBackground() != null &&
                                (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK ||
                                page.getPageType() == CollectionMediaDescriptorDatabase.PageType.IMAGE)) {
                            CollectionMediaDescriptorDatabase.ColorOption colorOption =
                                    page.getPageBackground();

                            Log.i(TAG, "isGraphicPageBackground: pageBackground: " +
                                    "" + colorOption);
                            if(colorOption != null &&
                                    colorOption == CollectionMediaDescriptorDatabase.ColorOption.THEME) {
                                Log.i(TAG, "isGraphicPageBackground: return true");
                                return true;
                            }
                        } else {
                            Log.i(TAG, "isGraphicPageBackground: page.getPageBackground() is null!");
                        }
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            } else {
                Log.i(TAG, "isGraphicPageBackground: pageList is null! , " +
                        "pageIndex: " + pageIndex);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        Log.i(TAG, "isGraphicPageBackground: return false");
        return false;
    }



}
