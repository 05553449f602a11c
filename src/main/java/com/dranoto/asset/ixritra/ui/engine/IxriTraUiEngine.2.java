package com.dranoto.asset.ixritra.ui.engine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.CollectionWithIxriTra;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Collections;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.ColorOption;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.ColorOption.Rgb;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra;
import com.dranoto.v3.ixritra.layout.FunkyColorUtils;
import com.dranoto.v3.ixritra.layout.FunkyColorUtils.Callback;
import java.util.List;

/**
 * Reads and writes page background settings for the book returned by getIxriTra() and saves each
 * change through Pages.insertOrUpdate; failures are printed and swallowed, never thrown to the
 * caller.
 */
public class IxriTraUiEngine {
    /**
     * Returned when a pair has no RGB background; being a non-final int field, it holds 0 until
     * something assigns it.
     */
    public static int PAGE_COLOR_NONE;
    private static final String TAG = IxriTraUiEngine.class.getSimpleName();

    /**
     * Sets the theme background and the given text color on the current book's pages, and with
     * isApplyAll also on the pages of its sibling books.
     */
    public void updateAllGraphicPageBackground(Context context, boolean isApplyAll, int textColor1, String pageBgSettingType) {
        try {
            if (getIxriTra() != null) {
                List<Page> pageList = Pages.queryAll(context, getIxriTra().getIxriTraId());
                // A null list only skips the current book; the sibling step below still runs when
                // isApplyAll is set.
                if(pageList == null){
                    Log.i(TAG, "updateAllGraphicPageBackground: pageList is null! ");
                }else{
                    Log.i(TAG, "updateAllGraphicPageBackground: pageList.size: " + pageList.size());

                    for(Page page : pageList){
                        try{
                            // Applies when the incoming type is "user" (any case) or the page's
                            // stored type is not "user", null included; a page already set by the
                            // user is only overwritten by another "user" call.
                            if((pageBgSettingType != null && pageBgSettingType.equalsIgnoreCase("user"))
                                    || (page.getPageBgSettingType() != null && !page.getPageBgSettingType().equalsIgnoreCase("user"))
                                    || page.getPageBgSettingType() == null
                            ){
                                ColorOption pageBackground = ColorOption.THEME;
                                page.setPageBackground(pageBackground);
                                page.setTextColor(textColor1);

                                // Stores the incoming type, so after a "user" call the page is
                                // kept out of later non-user updates; a null type clears that
                                // mark.
                                page.setPageBgSettingType(pageBgSettingType);
                                // Each page is saved as soon as it is changed, so a failure on a
                                // later page leaves earlier pages already saved.
                                Pages.insertOrUpdate(context, page, false);

                                Log.i(TAG, "updateAllGraphicPageBackground: pageList page: " +
                                        "PageIndex: " + page.getPageIndex() + ", " +
                                        "PageType: " + page.getPageType() + ", " +
                                        "page: FilePath: " + page.getFilePath() + ", " +
                                        "colorOption: " + pageBackground + ", " +
                                        "pageBgSettingType: " + pageBgSettingType
                                );
                            }
                        }catch (Throwable e){
                            e.printStackTrace();
                        }


                    }
                }

            }

            // Without isApplyAll, only the current book's pages are changed.
            if(!isApplyAll) return;

            // apply the theme background to the sibling photo books of the same request
            CollectionWithIxriTra collectionWithIxriTra = Collections.query(context, getIxriTra().getSourceCollectionId(), true);
            if(collectionWithIxriTra != null){
                List<IxriTra> ixriTraList = collectionWithIxriTra.getIxriTraList();
                for(IxriTra ixriTra : ixriTraList){
                    // A sibling is another book with the same non-null request time; the current
                    // book is excluded by its id, so it is never written twice.
                    if(ixriTra != null
                            && ixriTra.getRequestTime() != null
                            && getIxriTra() != null
                            && getIxriTra().getRequestTime() != null
                            && ixriTra.getRequestTime().equals(getIxriTra().getRequestTime())
                            && !ixriTra.getIxriTraId().equals(getIxriTra().getIxriTraId())
                    ){
                        Log.i(TAG, "updateAllGraphicPageBackground: >>");
                        List<Page> pageList = Pages.queryAll(context, ixriTra.getIxriTraId());
                        if(pageList == null){
                            Log.i(TAG, "updateAllGraphicPageBackground: pageList is null! ");
                            continue;
                        }
                        Log.i(TAG, "updateAllGraphicPageBackground: pageList.size: " + pageList.size());

                        // Sibling pages are overwritten without the "user" check, and their
                        // setting type is left as it was.
                        for(Page page : pageList){
                            try{
                                ColorOption pageBackground = ColorOption.THEME;
                                page.setPageBackground(pageBackground);
                                page.setTextColor(textColor1);

                                Pages.insertOrUpdate(context, page, false);

                                Log.i(TAG, "updateAllGraphicPageBackground: pageList page: " +
                                        "PageIndex: " + page.getPageIndex() + ", " +
                                        "PageType: " + page.getPageType() + ", " +
                                        "page: FilePath: " + page.getFilePath() + ", " +
                                        "colorOption: " + pageBackground
                                );
                            }catch (Throwable e){
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }


        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public boolean isColorPageBackground(Context context, int selectedIndex) {
        boolean ret = false;
        try {
            if (getIxriTra() != null) {

                // Reads the pair that starts at selectedIndex, so 4 reads pages 4 and 5.
                List<Page> pageList = Pages.queryAll(context, getIxriTra().getIxriTraId(), new int[]{selectedIndex, selectedIndex + 1});
                if(pageList == null){
                    Log.i(TAG, "isColorPageBackground: pageList is null! , pageIndex: " + selectedIndex);
                }else{
                    Log.i(TAG, "isColorPageBackground: pageList.size: " + pageList.size() + ", pageIndex: " + selectedIndex);

                    for(Page page : pageList){
                        try{
                            if(page.getPageBackground() != null){
                                ColorOption pageBackground = page.getPageBackground();
                                Log.i(TAG, "isColorPageBackground: pageBackground: " + pageBackground);
                                if(pageBackground != null
                                        && pageBackground instanceof Rgb
                                ){
                                    Log.i(TAG, "isColorPageBackground: return true");
                                    // True as soon as either page of the pair has an RGB
                                    // background.
                                    return true; //force stop immediately
                                }
                            }else{
                                Log.i(TAG, "isColorPageBackground: page.getPageBackground() is null!");
                            }

                        }catch (Throwable e){
                            e.printStackTrace();
                        }
                    }
                }

            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "isColorPageBackground: return false");
        return ret;
    }

    public int getColorPageBackground(Context context, int selectedIndex) {
        // Stays PAGE_COLOR_NONE when neither page of the pair has an RGB background; otherwise the
        // first RGB page in list order decides.
        int result = PAGE_COLOR_NONE;
        try {
            if (getIxriTra() != null) {
                List<Page> pageList = Pages.queryAll(context, getIxriTra().getIxriTraId(), new int[]{selectedIndex, selectedIndex + 1});

                if(pageList == null){
                    Log.i(TAG, "getColorPageBackground: pageList is null! , pageIndex: " + selectedIndex);
                }else{
                    Log.i(TAG, "getColorPageBackground: pageList.size: " + pageList.size() + ", pageIndex: " + selectedIndex);

                    for(Page page : pageList){
                        try{
                            if(page.getPageBackground() != null){
                                ColorOption pageBackground = page.getPageBackground();
                                Log.i(TAG, "getColorPageBackground: pageBackground: " + pageBackground);
                                if(pageBackground != null
                                        && pageBackground instanceof Rgb
                                ){

                                    Rgb pageBackroundRgb = (Rgb) pageBackground;
                                    Log.i(TAG, "getColorPageBackground: pageBackroundRgb.getColor(): " + pageBackroundRgb.getColor());
                                    return pageBackroundRgb.getColor();
                                }
                            }else{
                                Log.i(TAG, "getColorPageBackground: page.getPageBackground() is null!");
                            }

                        }catch (Throwable e){
                            e.printStackTrace();
                        }
                    }
                }

            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sets one RGB background on the pair starting at pageIndex and picks black or white text for
     * it.
     */
    public void updateColorPageBackground(Context context, int selectedColor, int pageIndex, String pageBgSettingType) {
        try {
            if (getIxriTra() == null) {
                return;
            }

            List<Page> pageList = Pages.queryAll(context, getIxriTra().getIxriTraId(), new int[]{pageIndex, pageIndex + 1});
            if(pageList == null){
                Log.i(TAG, "updateColorPageBackground: pageList is null! , pageIndex: " + pageIndex);
                return;
            }

            Log.i(TAG, "updateColorPageBackground: pageList.size: " + pageList.size() + ", selectedColor: " + selectedColor + ", pageIndex: " + pageIndex);

            for(Page page : pageList){

                try{
                    if((pageBgSettingType != null && pageBgSettingType.equalsIgnoreCase("user"))
                            || (page.getPageBgSettingType() != null && !page.getPageBgSettingType().equalsIgnoreCase("user"))
                            || page.getPageBgSettingType() == null
                    ){
                        ColorOption pageBackground = new Rgb(selectedColor);
                        page.setPageBackground(pageBackground);

                        // The text color defaults to black and switches to white when isWhiteText
                        // says so; if that check throws, the page still saves with black text.
                        try{
                            page.setTextColor(Color.BLACK);
                            if(isWhiteText(selectedColor)){
                                page.setTextColor(Color.WHITE);
                            }
                        }catch (Throwable e){
                            e.printStackTrace();
                        }

                        page.setPageBgSettingType(pageBgSettingType);
                        Pages.insertOrUpdate(context, page, false);

                        Log.i(TAG, "updateColorPageBackground: pageList page: " +
                                "PageIndex: " + page.getPageIndex() + ", " +
                                "PageType: " + page.getPageType() + ", " +
                                "page: FilePath: " + page.getFilePath() + ", " +
                                "colorOption: " + pageBackground + ", " +
                                "pageBgSettingType: " + pageBgSettingType
                        );
                    }
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }

        } catch (Throwable e) {

            e.printStackTrace();
        }

    }
    /**
     * Same as updateColorPageBackground, but for every page of the book.
     */
    public void updateAllColorPageBackground(Context context, int selectedColor, String pageBgSettingType) {
        try {
            if (getIxriTra() == null) {
                return;
            }

            List<Page> pageList = Pages.queryAll(context, getIxriTra().getIxriTraId());
            if(pageList == null){
                Log.i(TAG, "updateColorPageBackground: pageList is null! ");
                return;
            }
            Log.i(TAG, "updateColorPageBackground: pageList.size: " + pageList.size() + ", selectedColor: " + selectedColor);

            for(Page page : pageList){

                try{
                    if((pageBgSettingType != null && pageBgSettingType.equalsIgnoreCase("user"))
                            || (page.getPageBgSettingType() != null && !page.getPageBgSettingType().equalsIgnoreCase("user"))
                            || page.getPageBgSettingType() == null
                    ){
                        ColorOption pageBackground = new Rgb(selectedColor);
                        page.setPageBackground(pageBackground);

                        try{
                            page.setTextColor(Color.BLACK);
                            if(isWhiteText(selectedColor)){
                                page.setTextColor(Color.WHITE);
                            }
                        }catch (Throwable e){
                            e.printStackTrace();
                        }

                        page.setPageBgSettingType(pageBgSettingType);
                        Pages.insertOrUpdate(context, page, false);

                        Log.i(TAG, "updateColorPageBackground: pageList page: " +
                                "PageIndex: " + page.getPageIndex() + ", " +
                                "PageType: " + page.getPageType() + ", " +
                                "page: FilePath: " + page.getFilePath() + ", " +
                                "colorOption: " + pageBackground + ", " +
                                "pageBgSettingType: " + pageBgSettingType
                        );
                    }
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }

        } catch (Throwable e) {

            e.printStackTrace();
        }

    }

    /**
     * True when either page of the pair uses AUTO_CONTRAST.
     */
    public boolean isAutoPageBackground(Context context, int selectedIndex) {
        boolean ret = false;
        try {
            if (getIxriTra() != null) {
                List<Page> pageList = Pages.queryAll(context, getIxriTra().getIxriTraId(), new int[]{selectedIndex, selectedIndex + 1});
                if(pageList == null){
                    Log.i(TAG, "isAutoPageBackground: pageList is null! , pageIndex: " + selectedIndex);
                }else{
                    Log.i(TAG, "isAutoPageBackground: pageList.size: " + pageList.size() + ", pageIndex: " + selectedIndex);

                    // There is no per-page catch here, so a failure on one page ends the whole
                    // check with false.
                    for(Page page : pageList){
                        if(page.getPageBackground() != null){
                            ColorOption pageBackground = page.getPageBackground();
                            Log.i(TAG, "isAutoPageBackground: pageBackground: " + pageBackground);
                            // Compares by identity, so only the shared AUTO_CONTRAST instance
                            // counts.
                            if(pageBackground != null
                                    && pageBackground == ColorOption.AUTO_CONTRAST
                            ){
                                return true; //force stop immediately
                            }
                        }else{
                            Log.i(TAG, "isAutoPageBackground: page.getPageBackground() is null!");
                        }
                    }
                }

            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ret;
    }

    // the computed color is delivered asynchronously through the callback
    public int getAutoPageBackground(Context context, int selectedIndex, Callback callback) {
        try {
            if(getIxriTra() != null){
                FunkyColorUtils.calculateAverageComplimentColor(context, getIxriTra().getIxriTraId(), selectedIndex, callback);
                // The color is computed asynchronously, so the return value is always -1 and the
                // real color arrives only through the callback.
                return -1;

            }else{
                return -1;
            }

        } catch (Throwable e) {
            e.printStackTrace();

            return -1;
        }
    }
    /**
     * Same as the overload above, also passing useRaceline to the color calculation.
     */
    public int getAutoPageBackground(Context context, int selectedIndex, boolean useRaceline, Callback callback) {
        try {
            if(getIxriTra() != null){
                FunkyColorUtils.calculateAverageComplimentColor(context, getIxriTra().getIxriTraId(), selectedIndex, useRaceline, callback);
                return -1;

            }else{
                return -1;
            }

        } catch (Throwable e) {
            e.printStackTrace();

            return -1;
        }
    }
    public Drawable getAutoPageBackgroundDrawable(Context context, int pageIndex, Callback callback) {
        Drawable result;
        try {
            if(getIxriTra() != null){
                FunkyColorUtils.calculateAverageComplimentColor(context, getIxriTra().getIxriTraId(), pageIndex, callback);
                // Returns right away, before the color is computed; -1 is 0xFFFFFFFF, opaque white
                // in ARGB, and no reference to this drawable is kept, so it stays white.
                result = new ColorDrawable(-1);

            }else{
                return null;
            }

        } catch (Throwable e) {
            e.printStackTrace();

            return null;
        }

        return result;
    }

    /**
     * Marks the pair starting at pageIndex as AUTO_CONTRAST, then sets its text color once the
     * computed color arrives.
     */
    public void updateAutoPageBackground(Context context, int pageIndex, String pageBgSettingType, Callback callback) {
        try {
            if (getIxriTra() == null) {
                return;
            }

            List<Page> pageList = Pages.queryAll(context, getIxriTra().getIxriTraId(), new int[]{pageIndex, pageIndex + 1});
            if(pageList == null){
                Log.i(TAG, "updateAutoPageBackground: pageList is null! , pageIndex: " + pageIndex);
                return;
            }
            Log.i(TAG, "updateAutoPageBackground: pageList.size: " + pageList.size() + ", pageIndex: " + pageIndex);

            for(Page page : pageList){
                try{
                    if((pageBgSettingType != null && pageBgSettingType.equalsIgnoreCase("user"))
                            || (page.getPageBgSettingType() != null && !page.getPageBgSettingType().equalsIgnoreCase("user"))
                            || page.getPageBgSettingType() == null
                    ){
                        // Only the background option is stored now; text color is set later, once
                        // the computed color reaches the callback below.
                        ColorOption pageBackground = ColorOption.AUTO_CONTRAST;
                        page.setPageBackground(pageBackground);
                        page.setPageBgSettingType(pageBgSettingType);
                        Pages.insertOrUpdate(context, page, false);

                        Log.i(TAG, "updateAutoPageBackground: pageList page: " +
                                "PageIndex: " + page.getPageIndex() + ", " +
                                "PageType: " + page.getPageType() + ", " +
                                "page: FilePath: " + page.getFilePath() + ", " +
                                "colorOption: " + pageBackground + ", " +
                                "pageBgSettingType: " + pageBgSettingType
                        );
                    }
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }
            // Runs over the whole list loaded above, including pages the "user" check left alone,
            // so their text color still follows the computed color; the caller's callback fires
            // once per page, for example twice for a two-page pair.
            getAutoPageBackground(context, pageIndex, new Callback() {
                @Override
                public void onReady(int pageIndex, int flatColor) {
                    for(Page page : pageList){
                        try{
                            page.setTextColor(Color.BLACK);
                            if(isWhiteText(flatColor)){
                                Log.i(TAG, "updateAutoPageBackground: onReady: WHITE");
                                page.setTextColor(Color.WHITE);
                            }
                            Pages.insertOrUpdate(context, page, false);

                            Log.i(TAG, "updateAutoPageBackground: pageList page: " +
                                    "PageIndex: " + page.getPageIndex() + ", " +
                                    "PageType: " + page.getPageType() + ", " +
                                    "page: FilePath: " + page.getFilePath() + ", " +
                                    "color: " + flatColor
                            );

                            if (callback != null) {
                                callback.onReady(pageIndex, flatColor);
                            }

                        }catch (Throwable e){
                            e.printStackTrace();
                        }
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Marks every page as AUTO_CONTRAST, then recomputes text color pair by pair.
     */
    public void updateAllAutoPageBackground(Context context, String pageBgSettingType, Callback callback) {
        try {
            if (getIxriTra() == null) {
                return;
            }

            List<Page> pageList = Pages.queryAll(context, getIxriTra().getIxriTraId());
            if(pageList == null){
                Log.i(TAG, "updateAutoPageBackground: pageList is null! ");
            }else{
                Log.i(TAG, "updateAutoPageBackground: pageList.size: " + pageList.size());

                for(Page page : pageList){
                    try{
                        if((pageBgSettingType != null && pageBgSettingType.equalsIgnoreCase("user"))
                                || (page.getPageBgSettingType() != null && !page.getPageBgSettingType().equalsIgnoreCase("user"))
                                || page.getPageBgSettingType() == null
                        ){
                            ColorOption pageBackground = ColorOption.AUTO_CONTRAST;
                            page.setPageBackground(pageBackground);
                            page.setPageBgSettingType(pageBgSettingType);
                            Pages.insertOrUpdate(context, page, false);

                            Log.i(TAG, "updateAutoPageBackground: pageList page: " +
                                    "PageIndex: " + page.getPageIndex() + ", " +
                                    "PageType: " + page.getPageType() + ", " +
                                    "page: FilePath: " + page.getFilePath() + ", " +
                                    "colorOption: " + pageBackground + ", " +
                                    "pageBgSettingType: " + pageBgSettingType
                            );
                        }
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                }
            }
            // Text colors are recomputed for every page pair, not just the pages whose background
            // changed above.
            updateAllPageTextColor(context, callback);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    private void updateAllPageTextColor(Context context, Callback callback) {
        try {
            // Nothing runs when the page count is null or not positive.
            if (getIxriTra() != null && getIxriTra().getNumberOfPages() != null) {
                int numOfPages = getIxriTra().getNumberOfPages();
                if(numOfPages > 0){
                    // Steps through page pairs starting at -3 by twos, each call covering {i,
                    // i+1}; with 6 pages, i takes -3, -1, 1, 3, 5, so the pairs are {-3,-2},
                    // {-1,0}, {1,2}, {3,4} and {5,6}.
                    for(int i = -3; i < numOfPages; i = i + 2){
                        try{
                            Log.i(TAG, "updateAllPageTextColor: i: " + i);
                            // Copies the loop variable because the anonymous callback can only
                            // capture an effectively final local; it fixes the pair this callback
                            // rewrites.
                            int pageIndex = i;
                            getAutoPageBackground(context, i, new Callback() {
                                @Override
                                public void onReady(int readyIndex, int flatColor) {
                                    try{
                                        // Reloads the pair when the color arrives, so the saved
                                        // text color is applied to the current stored pages; a
                                        // null result ends this callback in the catch below
                                        // without notifying the caller.
                                        List<Page> pageList = Pages.queryAll(context, getIxriTra().getIxriTraId(), new int[]{pageIndex, pageIndex + 1});
                                        for(Page page : pageList){
                                            try{
                                                page.setTextColor(Color.BLACK);
                                                if(isWhiteText(flatColor)){
                                                    page.setTextColor(Color.WHITE);
                                                }
                                                Pages.insertOrUpdate(context, page, false);

                                                Log.i(TAG, "updateAllPageTextColor: pageList page: " +
                                                        "PageIndex: " + page.getPageIndex() + ", " +
                                                        "PageType: " + page.getPageType() + ", " +
                                                        "page: FilePath: " + page.getFilePath() + ", " +
                                                        "color: " + flatColor
                                                );
                                            }catch (Throwable e){
                                                e.printStackTrace();
                                            }
                                        }

                                        // Here the caller's callback fires once per pair, unlike
                                        // updateAutoPageBackground, where it fires once per page.
                                        if (callback != null) {
                                            callback.onReady(readyIndex, flatColor);
                                        }
                                    }catch (Throwable e){
                                        e.printStackTrace();
                                    }

                                }
                            });

                        }catch (Throwable e){
                            e.printStackTrace();
                        }

                    }
                }

            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
