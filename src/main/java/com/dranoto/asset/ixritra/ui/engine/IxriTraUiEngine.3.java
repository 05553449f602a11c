package com.dranoto.asset.ixritra.ui.engine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import androidx.lifecycle.LiveData;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v2.ixritra.LayoutEngine;
import com.dranoto.v3.ixritra.layout.FunkyColorUtils;
import com.dranoto.v3.ixritra.style.Font;
import java.util.List;

/**
 * Applies user edits, such as backgrounds, filters, covers, titles and fonts, to the current
 * ixritra and to copies matched within its collection.
 */
public class IxriTraUiEngine {
    private static final String TAG;
    private CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection;
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;

    /**
     * Picks the background for pageIndex in this order: auto, then a fixed colour, then a graphic.
     * A graphic falls back to the cover layout's page colour when the page has no graphic. A null
     * builder does nothing.
     */
    public void setPageBackground(Context context, int pageIndex, PageViewBuilder pageViewBuilder) {
        try {
            Log.i(TAG, "setPageBackground: +");
            if (pageViewBuilder != null) {
                Log.i(TAG, "setPageBackground: + pageIndex: " + pageIndex + ", pageViewBuilder: " + pageViewBuilder.getStartPage());
                if (getInstance().isAutoPageBackground(context, pageIndex)) {
                    Log.i(TAG, "setPageBackground: AUTO bg");
                    if (!LayoutEngine.isAnalysing()) {
                        // Record the page first so the async callback above can tell whether its
                        // result still belongs to this builder.
                        pageViewBuilder.setStartPage(pageIndex);
                        // Clear any drawable so the background colour set next is the one that
                        // shows.
                        pageViewBuilder.setBackground(null);
                        // The return value is applied at once, and onReady may later replace it
                        // with the computed colour for the same page.
                        pageViewBuilder.setBackgroundColor(getInstance().getAutoPageBackground(context, pageIndex, new FunkyColorUtils.Callback() {
                            @Override
                            public void onReady(int pageNo, int pageBgColor) {
                                // The builder can be handed another page before this callback
                                // fires, so a colour computed for an older pageNo is dropped
                                // instead of painting over the current page.
                                if (pageViewBuilder.getStartPage() == pageNo) {
                                    pageViewBuilder.setBackground(null);
                                    pageViewBuilder.setBackgroundColor(pageBgColor);
                                    Log.d(TAG, "setPageBackground: AUTO bg onReady: 1: startPage: " + pageViewBuilder.getStartPage() + " " + pageNo + ", color: " + pageBgColor);
                                } else {
                                    Log.d(TAG, "setPageBackground: AUTO bg onReady: SKIP 1: startPage: " + pageViewBuilder.getStartPage() + " " + pageNo);
                                }
                            }
                        }));
                    } else {
                        // While layout analysis runs the auto colour is not computed. The page
                        // graphic is used if there is one, otherwise the cover layout's page
                        // colour.
                        if (getInstance().getGraphicPageBackground(context, pageIndex) != null) {
                            pageViewBuilder.setBackground(getInstance().getGraphicPageBackground(context, pageIndex));
                            // White is the colour set behind a graphic drawable.
                            pageViewBuilder.setBackgroundColor(Color.WHITE);
                            Log.i(TAG, "setPageBackground: AUTO bg, isAnalysing, exist graphic");
                        } else {
                            if (getIxriTra() != null) {
                                CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(context, getIxriTra().getCoverTemplate());
                                if (coverLayout != null) {
                                    Log.i(TAG, "setPageBackground: " + coverLayout.getName());
                                    // Drawable and colour both take the cover layout's page
                                    // colour, so the two stay in step.
                                    pageViewBuilder.setBackground(new ColorDrawable(coverLayout.getPageColor()));
                                    pageViewBuilder.setBackgroundColor(coverLayout.getPageColor());
                                    Log.i(TAG, "setPageBackground: Auto bg, isAnalysing, not exist graphic, coverLayout.getName(): " + coverLayout.getName() + ", coverLayout.getPageColor(): " + coverLayout.getPageColor());
                                }
                            }
                        }
                    }
                } else if (getInstance().isColorPageBackground(context, pageIndex)) {
                    // Both the drawable and the colour come from the same stored page colour.
                    pageViewBuilder.setBackground(new ColorDrawable(getInstance().getColorPageBackground(context, pageIndex)));
                    pageViewBuilder.setBackgroundColor(getInstance().getColorPageBackground(context, pageIndex));
                    Log.i(TAG, "setPageBackground: COLOR bg color: " + getInstance().getColorPageBackground(context, pageIndex));
                } else {
                    Log.i(TAG, "setPageBackground: GRAPHIC bg");
                    if (getInstance().getGraphicPageBackground(context, pageIndex) != null) {
                        Log.i(TAG, "setPageBackground: GRAPHIC bg, exist graphic");
                        pageViewBuilder.setBackground(getInstance().getGraphicPageBackground(context, pageIndex));
                        pageViewBuilder.setBackgroundColor(Color.WHITE);
                    } else {
                        if (getIxriTra() != null) {
                            CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(context, getIxriTra().getCoverTemplate());
                            if (coverLayout != null) {
                                pageViewBuilder.setBackground(new ColorDrawable(coverLayout.getPageColor()));
                                pageViewBuilder.setBackgroundColor(coverLayout.getPageColor());
                                Log.i(TAG, "setPageBackground: GRAPHIC bg, not exist graphic, coverLayout.getName(): " + coverLayout.getName() + ", coverLayout.getPageColor(): " + coverLayout.getPageColor());
                            }
                        } else {
                            Log.i(TAG, "setPageBackground: GRAPHIC bg getIxriTra is null!");
                        }
                    }
                }
            }
            Log.i(TAG, "setPageBackground: -");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    public void updateBackgroundColor(Context context, String hex) {
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            Log.d(TAG, "updateBackgroundColor: >> " + hex);
            String value = hex.replace("#", "");
            Log.d(TAG, "updateBackgroundColor: >> " + value);
            // Parsing as long and then narrowing lets eight hex digits with alpha fit. For
            // example, "#FF000000" becomes 0xFF000000, which is -16777216 as an int, where
            // Integer.parseInt would overflow. A null, empty or non-hex string throws here, and
            // this method has no catch.
            int bookBackground = (int) Long.parseLong(value, 16);
            ixriTra.editor().updateBookBackground(context, new CollectionMediaDescriptorDatabase.ColorOption.Rgb(bookBackground));
            getInstance().updateUserEditStatusToSaved(context, "updateBackgroundColor string");
        }
    }

    public void updateBackgroundColor(Context context, int color) {
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            Log.d(TAG, "updateBackgroundColor: >> " + color);
            ixriTra.editor().updateBookBackground(context, new CollectionMediaDescriptorDatabase.ColorOption.Rgb(color));
            // update user edit
            getInstance().updateUserEditStatusToSaved(context, "updateBackgroundColor int");
        }
    }

    /**
     * Writes one colour to every page through updateColorPageBackground, then marks the user edit
     * as saved. Nothing is done when there is no ixritra or no page count.
     */
    public void updateAllIxritraBackgroundColor(Context context, int color, String hex) {
        try {
            CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
            if (ixriTra != null && ixriTra.getNumberOfPages() != null) {
                int numberOfPages = ixriTra.getNumberOfPages().intValue();
                // Pages are walked in pairs from -1. With numberOfPages 4, i is -1, 1 and 3. A
                // non-spread pair also updates i + 1, so indices -1 to 4 are written, and i + 1
                // can equal numberOfPages.
                for (int i = -1; i < numberOfPages; i = i + 2) {
                    String ixriTraId = getIxriTra().getIxriTraId();
                    boolean isSpread = false;
                    List<CollectionMediaDescriptorDatabase.Page> pages = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTraId, new int[]{i});
                    for (CollectionMediaDescriptorDatabase.Page page : pages) {
                        // A page with a spread above 1 covers both halves of the pair, so only
                        // index i is written for it.
                        if (page.getSpread() > 1) {
                            isSpread = true;
                            break;
                        }
                    }
                    if (isSpread) {
                        updateColorPageBackground(context, color, i, hex);
                    } else {
                        updateColorPageBackground(context, color, i, hex);
                        updateColorPageBackground(context, color, i + 1, hex);
                    }
                }
                // update user edit
                getInstance().updateUserEditStatusToSaved(context, "updateAllIxritraBackgroundColor");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the book-level background to this ixritra and, when allowed, to its siblings. The
     * user edit is marked as saved even when there are no siblings.
     */
    public void updateAllIxritraBackgroundColor(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, int color) {
        if (ixriTra != null) {
            try {
                ixriTra.editor().updateBookBackground(context, new CollectionMediaDescriptorDatabase.ColorOption.Rgb(color));
                // Copies in the same collection are only updated when edits are not limited to the
                // current ixritra.
                if (!isUpdateCurrentIxriTraOnly()) {
                    CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), true);
                    if (collection != null) {
                        for (CollectionMediaDescriptorDatabase.IxriTra pb : collection.getIxriTraList()) {
                            // Sibling photobooks are matched by equal request time, and a book
                            // whose time is null is never matched.
                            if (pb != null && pb.getRequestTime() != null && ixriTra.getRequestTime() != null && pb.getRequestTime().equals(ixriTra.getRequestTime())) {
                                Log.i(TAG, "updateAllIxritraBackgroundColor: >>");
                                pb.editor().updateBookBackground(context, new CollectionMediaDescriptorDatabase.ColorOption.Rgb(color));
                            }
                        }
                    }
                }
                // update user edit
                getInstance().updateUserEditStatusToSaved(context, "updateAllIxritraBackgroundColor");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void updateBackgroundColorAuto(Context context) {
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            Log.i(TAG, "updateBackgroundColorToAuto: >>");
            ixriTra.editor().updateBookBackground(context, CollectionMediaDescriptorDatabase.ColorOption.AUTO_CONTRAST);
            // update user edit
            getInstance().updateUserEditStatusToSaved(context, "updateBackgroundColorAuto");
        }
    }

    public boolean isBackgroundColorAuto() {
        boolean ret = false;
        if (getIxriTra() != null) {
            CollectionMediaDescriptorDatabase.ColorOption colorOption = getIxriTra().getBookAllPageBackground();
            Log.d(TAG, "isBackgroundColorAuto: " + colorOption);
            // Compared by reference, so only the shared AUTO_CONTRAST instance counts as auto.
            if (colorOption != null && colorOption == CollectionMediaDescriptorDatabase.ColorOption.AUTO_CONTRAST) {
                ret = true;
            }
        }
        return ret;
    }

    public void updateBackgroundColorDefault(Context context) {
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            Log.i(TAG, "updateBackgroundColorDefault: >>");
            ixriTra.editor().updateBookBackground(context, CollectionMediaDescriptorDatabase.ColorOption.THEME);
        }
    }

    public void updateAllIxritraBackgroundColorDefault(Context context) {
        try {
            CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
            if (ixriTra != null && ixriTra.getNumberOfPages() != null) {
                int numberOfPages = ixriTra.getNumberOfPages().intValue();
                for (int i = -1; i < numberOfPages; i = i + 2) {
                    String ixriTraId = getIxriTra().getIxriTraId();
                    boolean isSpread = false;
                    List<CollectionMediaDescriptorDatabase.Page> pages = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTraId, new int[]{i});
                    for (CollectionMediaDescriptorDatabase.Page page : pages) {
                        if (page.getSpread() > 1) {
                            isSpread = true;
                            break;
                        }
                    }
                    // Same pairing as the colour loop, but each page is reset through the graphic
                    // path with the "theme" tag.
                    if (isSpread) {
                        updateGraphicPageBackground(context, Color.BLACK, i, "theme");
                    } else {
                        updateGraphicPageBackground(context, Color.BLACK, i, "theme");
                        updateGraphicPageBackground(context, Color.BLACK, i + 1, "theme");
                    }
                }

                getInstance().updateUserEditStatusToSaved(context, "updateAllIxritraBackgroundColorDefault");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public boolean isBackgroundColorDefault() {
        boolean ret = false;
        if (getIxriTra() != null) {
            CollectionMediaDescriptorDatabase.ColorOption colorOption = getIxriTra().getBookAllPageBackground();
            Log.d(TAG, "isBackgroundColorDefault: " + colorOption);
            // Compared by reference against the shared THEME instance.
            if (colorOption != null && colorOption == CollectionMediaDescriptorDatabase.ColorOption.THEME) {
                ret = true;
            }
        }
        return ret;
    }

    public void toggleBookFilter(Context context) {
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            CollectionMediaDescriptorDatabase.Filter filter = ixriTra.getBookAllPhotoFilter();
            if (filter != null) {
                switch (filter) {
                    // NONE and THEME both toggle to AUTO and AUTO toggles to NONE. Any other value
                    // leaves the filter as it is.
                    case NONE:
                    case THEME:
                        ixriTra.editor().updateBookFilter(context, CollectionMediaDescriptorDatabase.Filter.AUTO);
                        break;
                    case AUTO:
                        ixriTra.editor().updateBookFilter(context, CollectionMediaDescriptorDatabase.Filter.NONE);
                        break;
                }
            } else {
                // A book with no filter set yet toggles to AUTO.
                ixriTra.editor().updateBookFilter(context, CollectionMediaDescriptorDatabase.Filter.AUTO);
            }
        }
    }

    public CollectionMediaDescriptorDatabase.Filter getFilter(Context context, CollectionMediaDescriptorDatabase.Page page) {
        if (page != null) {
            // first check page level filter
            if (page.getFilter() != null && page.getFilter().equalsIgnoreCase("true")) {
                return CollectionMediaDescriptorDatabase.Filter.AUTO;
            } else if (page.getFilter() != null && page.getFilter().equalsIgnoreCase("false")) {
                // filter is false
                return CollectionMediaDescriptorDatabase.Filter.NONE;
            }
        }
        // second check the ixritra level filter
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null && ixriTra.getBookAllPhotoFilter() != null) {
            Log.d(TAG, "getFilter: " + ixriTra.getBookAllPhotoFilter());
            return ixriTra.getBookAllPhotoFilter();
        } else {
            // With no ixritra or no book-level filter, the result is NONE.
            return CollectionMediaDescriptorDatabase.Filter.NONE;
        }
    }

    public void updateCoverImage(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String coverImage, int coverIndex) {
        Log.i(TAG, "updateCoverImage: " + coverIndex);
        if (ixriTra != null) {
            try {
                ixriTra.editor().updateBookCoverPhoto(context, coverIndex, coverImage);

                // update other ixritra
                CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), true);
                // Siblings with the same request time get the new cover even when edits are
                // limited to the current ixritra; only the collection write below checks that
                // flag.
                if (collection != null) {
                    for (CollectionMediaDescriptorDatabase.IxriTra pb : collection.getIxriTraList()) {
                        if (pb != null && pb.getRequestTime() != null && ixriTra.getRequestTime() != null && pb.getRequestTime().equals(ixriTra.getRequestTime())) {
                            pb.editor().updateBookCoverPhoto(context, coverIndex, coverImage);
                        }
                    }
                    // Only cover index 0 is also written as the collection's cover photo, and only
                    // when edits are not limited to the current ixritra.
                    if (coverIndex == 0 && !isUpdateCurrentIxriTraOnly()) {
                        collection.editor().updateCoverPhoto(context, coverImage);
                    }
                }
                // update user edit
                getInstance().updateUserEditStatusToSaved(context, "updateCoverImage");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void updateTitle(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String title) {
        if (ixriTra != null) {
            try {
                Log.i(TAG, "updateTitle: ixriTra.getTitle(): " + ixriTra.getTitle() + ", title: " + title);
                ixriTra.editor().updateTitle(context, title);

                // update other ixritra
                CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), true);
                // Siblings with the same request time get the title whatever
                // isUpdateCurrentIxriTraOnly returns; only the collection title write below
                // checks it.
                if (collection != null) {
                    for (CollectionMediaDescriptorDatabase.IxriTra pb : collection.getIxriTraList()) {
                        if (pb != null && pb.getRequestTime() != null && ixriTra.getRequestTime() != null && pb.getRequestTime().equals(ixriTra.getRequestTime())) {
                            pb.editor().updateTitle(context, title);
                        }
                    }
                    if (!isUpdateCurrentIxriTraOnly()) {
                        collection.editor().updateTile(context, title);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void updateSubTitle(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String subTitle) {
        if (ixriTra != null) {
            try {
                ixriTra.editor().updateSubTitle(context, subTitle);

                // update other ixritra
                CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), true);
                // Siblings with the same request time get the subtitle whatever the flag is; only
                // the collection write below checks it.
                if (collection != null) {
                    for (CollectionMediaDescriptorDatabase.IxriTra pb : collection.getIxriTraList()) {
                        if (pb != null && pb.getRequestTime() != null && ixriTra.getRequestTime() != null && pb.getRequestTime().equals(ixriTra.getRequestTime())) {
                            pb.editor().updateSubTitle(context, subTitle);
                        }
                    }
                    if (!isUpdateCurrentIxriTraOnly()) {
                        collection.editor().updateSubTile(context, subTitle);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void updateTitleTypeToUser(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        try {
            Log.i(TAG, "updateTitleTypeToUser: ");
            if (ixriTra != null && ixriTra.getSourceCollectionId() != null) {
                CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra = CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), true);
                // The title type is only switched to "user" once the collection status is
                // COMPLETED. Otherwise the status is only logged.
                if (collectionWithIxriTra != null && collectionWithIxriTra.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                    // The collection is loaded again without photobooks, and that copy is the one
                    // written back through insertOrUpdate.
                    CollectionMediaDescriptorDatabase.Collection collectionWithoutIxriTra = CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId());
                    if (collectionWithoutIxriTra != null) {
                        collectionWithoutIxriTra.setTitleType("user");
                        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, collectionWithoutIxriTra);
                        Log.i(TAG, "updateTitleTypeToUser: updated to user: getTitleType: " + collectionWithoutIxriTra.getTitleType());
                    } else {
                        Log.i(TAG, "updateTitleTypeToUser: collectionWithoutIxriTra is null!");
                    }
                } else if (collectionWithIxriTra != null) {
                    Log.i(TAG, "updateTitleTypeToUser: collectionWithIxriTra.getCurrentStatus(): " + collectionWithIxriTra.getCurrentStatus());
                } else {
                    Log.i(TAG, "updateTitleTypeToUser: collectionWithIxriTra is null!");
                }
            } else {
                Log.i(TAG, "updateTitleTypeToUser: ixriTra is null!");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public LiveData<List<CollectionMediaDescriptorDatabase.IxriTra>> getIxriTraListLiveData(Context context, int limit, int offset, boolean showAll, boolean showDeleted) {
        return CollectionMediaDescriptorDatabase.PhotoBooks.queryAll(context, limit, offset, showAll, showDeleted);
    }

    public LiveData<List<CollectionMediaDescriptorDatabase.IxriTra>> getIxriTraListLiveData(Context context, int limit, boolean sizeFilter, boolean showPublic, boolean showPrivate) {
        // When sizeFilter is false the query is made without it; when true the flag is passed
        // through.
        if (sizeFilter)
            return CollectionMediaDescriptorDatabase.PhotoBooks.queryAll(context, limit, sizeFilter, showPublic, showPrivate);
        else
            return CollectionMediaDescriptorDatabase.PhotoBooks.queryAll(context, limit, showPublic, showPrivate);
    }

    public LiveData<List<CollectionMediaDescriptorDatabase.IxriTra>> getIxriTraListLiveData(Context context, int limit, boolean showAll, boolean showDeleted) {
        return CollectionMediaDescriptorDatabase.PhotoBooks.queryAll(context, limit, showAll, showDeleted);
    }

    public void updateFont(Context context, Font font) {
        if (getIxriTra() != null) {
            getIxriTra().editor().updateFont(context, Font.toJson(font));
        }

        try {
            // This uses the collection field and updates every ixritra in it with no
            // request-time match, unlike the overload that takes a ixritra.
            if (!isUpdateCurrentIxriTraOnly() && collection != null) {
                for (CollectionMediaDescriptorDatabase.IxriTra pb : collection.getIxriTraList()) {
                    if (pb != null) {
                        Log.i(TAG, "updateFont: Font.toJson(font): " + Font.toJson(font));
                        pb.editor().updateFont(context, Font.toJson(font));
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void updateFont(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, Font font) {
        // The log line has its own try, so a failure while serialising the font for logging does
        // not stop the update below from running.
        try {
            Log.i(TAG, "updateFont: Font.toJson(font): " + Font.toJson(font));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            if (ixriTra != null) {
                ixriTra.editor().updateFont(context, Font.toJson(font));

                // Sibling copies are written only when edits are not limited to the current
                // ixritra. A null collection is only logged.
                if (!isUpdateCurrentIxriTraOnly()) {
                    CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), true);
                    if (collection != null) {
                        for (CollectionMediaDescriptorDatabase.IxriTra pb : collection.getIxriTraList()) {
                            if (pb != null && pb.getRequestTime() != null && ixriTra.getRequestTime() != null && pb.getRequestTime().equals(ixriTra.getRequestTime())) {
                                pb.editor().updateFont(context, Font.toJson(font));
                            }
                        }
                    } else {
                        Log.i(TAG, "updateFont: collection is null!");
                    }
                }
            } else {
                Log.i(TAG, "updateFont: ixritra is null!");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the ixritra font's typeface, or null when there is no ixritra, no font, an
     * unparsable font, or any failure.
     */
    public Typeface getTypeFace(Context context, CollectionMediaDescriptorDatabase.Page page) {
        Typeface typeface = null;
        try {
            if (getIxriTra() != null && getIxriTra().getFont() != null) {
                Font font = Font.fromJson(getIxriTra().getFont());
                if (font != null) {
                    typeface = font.getTypeface(context);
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
}
