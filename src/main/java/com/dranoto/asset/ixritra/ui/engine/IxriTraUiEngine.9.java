package com.dranoto.asset.ixritra.ui.engine;

import ai.ixritra.product.lib.internal.InternalGpsClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;
import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.screen.PageControllerBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ee.br.PowerConnectionReceiverForAlbumStory;
import com.dranoto.v3.gps.model.Element;
import com.dranoto.v3.gps.model.Product;
import com.dranoto.v3.gps.model.Rect;
import com.dranoto.v3.gps.model.Source;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds UI-side options for the photo book screens and the helpers below. Each setter returns this
 * so calls can be chained.
 */
public class IxriTraUiEngine {
    private static final String TAG;
    private BookOptionClickAdapter bookOptionClickAdapter;
    public int templateSelectionColor;
    public boolean updateCurrentIxriTraOnly = false;

    /**
     * The isCheckJpg flag is wrapped in a new one-element array. Anything the client writes into
     * that array is never read back here.
     */
    public Product createJson(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String templateId, String templateName, int imageWidth, int imageHeight, Rect imageRect, int albumType, int preProcess, Rect fullBleedHeaderRect, float saturation, boolean isJapanFormat, Map<Integer, List<Element>> templateImagesMap, boolean isCheckJpg) {
        return InternalGpsClient.INSTANCE.createJson(context, ixriTra, templateId, templateName, imageWidth, imageHeight, imageRect, albumType, preProcess, fullBleedHeaderRect, saturation, isJapanFormat, templateImagesMap, new boolean[]{isCheckJpg});
    }

    public void pushSource(Context context, CollectionMediaDescriptorDatabase.Page page, Source.AwsS3Source awsSources) {
        InternalGpsClient.INSTANCE.pushSource(context, page, awsSources);
    }

    public BookOptionClickAdapter getBookOptionClickAdapter() {
        return this.bookOptionClickAdapter;
    }

    public IxriTraUiEngine setBookOptionClickAdapter(BookOptionClickAdapter bookOptionClickAdapter2) {
        this.bookOptionClickAdapter = bookOptionClickAdapter2;
        return this;
    }

    public int getTemplateSelectionColor() {
        return this.templateSelectionColor;
    }

    public IxriTraUiEngine setTemplateSelectionColor(int templateSelectionColor2) {
        this.templateSelectionColor = templateSelectionColor2;
        return this;
    }

    public void checkDuplicatedCollection(Context context, List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> collections) {
        Log.i(TAG, "checkDuplicatedCollection: +");
        if (collections == null) {
            return;
        }
        // Locks on the list itself, so only callers that synchronize on the same list are kept out
        // while it is scanned.
        synchronized (collections) {
            try {
                if (collections.size() <= 1) {
                    return;
                }
                // Deletions are gathered first and done after the scan, so the list is never
                // changed while the indices i and j walk it.
                List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> needToDeleteCollections = new ArrayList<>();
                Log.i(TAG, "checkDuplicatedCollection: collections.size(): " + collections.size());
                // Compares every pair once. The lower index of each matching pair is kept and the
                // higher one is queued. With three matching entries, entry 2 is queued twice (by
                // i=0 and by i=1), so the delete steps below can run again for it.
                for (int i = 0; i < collections.size() - 1; i++) {
                    for (int j = i + 1; j < collections.size(); j++) {
                        try {
                            Log.i(TAG, "checkDuplicatedCollection: collections.get(" + i + ").getTitle(): " + collections.get(i).getTitle());
                            Log.i(TAG, "checkDuplicatedCollection: collections.get(" + j + ").getTitle(): " + collections.get(j).getTitle());
                            // Titles must be equal or both null
                            if ((collections.get(i).getTitle() == null || collections.get(j).getTitle() == null || !collections.get(i).getTitle().equals(collections.get(j).getTitle())) && (collections.get(i).getTitle() != null || collections.get(j).getTitle() != null)) {
                                continue;
                            }
                            Log.i(TAG, "checkDuplicatedCollection: collections.get(" + i + ").getSubtitle(): " + collections.get(i).getSubtitle());
                            Log.i(TAG, "checkDuplicatedCollection: collections.get(" + j + ").getSubtitle(): " + collections.get(j).getSubtitle());
                            // Subtitles must be equal or both null
                            if ((collections.get(i).getSubtitle() == null || collections.get(j).getSubtitle() == null || !collections.get(i).getSubtitle().equals(collections.get(j).getSubtitle())) && (collections.get(i).getSubtitle() != null || collections.get(j).getSubtitle() != null)) {
                                continue;
                            }
                            // This logging try is kept apart so a null photo count does not abort
                            // the pair before the real comparison below.
                            try {
                                Log.i(TAG, "checkDuplicatedCollection: collections.get(" + i + ").getNumberOfPhotos(): " + collections.get(i).getNumberOfPhotos().intValue());
                                Log.i(TAG, "checkDuplicatedCollection: collections.get(" + j + ").getNumberOfPhotos(): " + collections.get(j).getNumberOfPhotos().intValue());
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            // A null photo count throws here. The inner catch then skips just this
                            // pair, and the scan goes on.
                            if (collections.get(i).getNumberOfPhotos().intValue() != collections.get(j).getNumberOfPhotos().intValue()) {
                                continue;
                            }
                            Log.i(TAG, "checkDuplicatedCollection: >>> j: " + j);
                            needToDeleteCollections.add(collections.get(j));
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
                Log.i(TAG, "checkDuplicatedCollection: needToDeleteCollections.size: " + needToDeleteCollections.size());
                if (needToDeleteCollections.size() > 0) {
                    for (CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection : needToDeleteCollections) {
                        try {
                            // Only the first photo book of a duplicate is deleted. This is done
                            // before its collection, each step in its own try, so one failure does
                            // not block the other.
                            if (collection != null && collection.getIxriTraList() != null && collection.getIxriTraList().size() > 0 && collection.getIxriTraList().get(0) != null) {
                                CollectionMediaDescriptorDatabase.IxriTra ixriTra = (CollectionMediaDescriptorDatabase.IxriTra) collection.getIxriTraList().get(0);
                                if (ixriTra != null && ixriTra.getIxriTraId() != null) {
                                    Log.i(TAG, "checkDuplicatedCollection: >> deleteIxriTra: " + ixriTra.getIxriTraId());
                                    deleteIxriTra(context, ixriTra.getIxriTraId(), true);
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        try {
                            if (collection != null && collection.getCollection() != null && collection.getCollectionId() != null) {
                                Log.i(TAG, "checkDuplicatedCollection: >>> deleteCollection: " + collection.getCollectionId());
                                deleteCollection(context, collection.getCollection());
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isUpdateCurrentIxriTraOnly() {
        return this.updateCurrentIxriTraOnly;
    }

    public IxriTraUiEngine setUpdateCurrentIxriTraOnly(boolean updateCurrentIxriTraOnly2) {
        this.updateCurrentIxriTraOnly = updateCurrentIxriTraOnly2;
        return this;
    }

    /**
     * Returns the lowest empty page index, or -2 when there is no photo book, no page count, no
     * empty page, or an error. A page counts as filled only if it has type BOOK and a non-null
     * file path.
     */
    public int getFirstEmptyPageIndexForLayflatBook(Context context, boolean isStartWithSinglePage) {
        int resultPageIndex;
        Log.i(TAG, "getFirstEmptyPageIndexForLayflatBook: isStartWithSinglePage: " + isStartWithSinglePage);
        try {
            if (getIxriTra() != null && getIxriTra().getIxriTraId() != null && getIxriTra().getNumberOfPages() != null) {
                // This is the index of the last page, not the count. Ten pages give numOfPages =
                // 9.
                int numOfPages = getIxriTra().getNumberOfPages().intValue() - 1;
                Log.i(TAG, "getFirstEmptyPageIndexForLayflatBook: numOfPages: " + numOfPages);
                // Page 0 is checked alone, then spreads (i, i+1) from 1 in steps of 2, then the
                // last page alone. With numOfPages = 9, it checks 0, then 1-2, 3-4 and 5-6 (the
                // loop stops before 7), then 8.
                if (isStartWithSinglePage) {
                    int numOfPhoto = 0;
                    List<CollectionMediaDescriptorDatabase.Page> firstPageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, getIxriTra().getIxriTraId(), new int[]{0});
                    for (CollectionMediaDescriptorDatabase.Page page : firstPageList) {
                        if (!(page == null || page.getPageType() != CollectionMediaDescriptorDatabase.PageType.BOOK || page.getFilePath() == null)) {
                            numOfPhoto++;
                        }
                    }
                    Log.i(TAG, "getFirstEmptyPageIndexForLayflatBook: firstPageIndex: " + 0 + ", numOfPhoto: " + numOfPhoto);
                    if (numOfPhoto == 0) {
                        Log.i(TAG, "getFirstEmptyPageIndexForLayflatBook: return firstPageIndex: " + 0);
                        return 0;
                    }
                    int i = 1;
                    while (i < numOfPages - 2) {
                        int numOfPhoto2 = 0;
                        for (CollectionMediaDescriptorDatabase.Page page2 : CollectionMediaDescriptorDatabase.Pages.queryAll(context, getIxriTra().getIxriTraId(), new int[]{i, i + 1})) {
                            if (!(page2 == null || page2.getPageType() != CollectionMediaDescriptorDatabase.PageType.BOOK || page2.getFilePath() == null)) {
                                numOfPhoto2++;
                            }
                        }
                        int pageIndex = i;
                        Log.i(TAG, "getFirstEmptyPageIndexForLayflatBook: pageIndex: " + pageIndex + ", numOfPhoto: " + numOfPhoto2);
                        if (numOfPhoto2 == 0) {
                            Log.i(TAG, "getFirstEmptyPageIndexForLayflatBook: return pageIndex: " + pageIndex);
                            return pageIndex;
                        }
                        i += 2;
                    }
                    int lastPageIndex = numOfPages - 1;
                    int numOfPhoto3 = 0;
                    for (CollectionMediaDescriptorDatabase.Page page3 : CollectionMediaDescriptorDatabase.Pages.queryAll(context, getIxriTra().getIxriTraId(), new int[]{lastPageIndex})) {
                        if (!(page3 == null || page3.getPageType() != CollectionMediaDescriptorDatabase.PageType.BOOK || page3.getFilePath() == null)) {
                            numOfPhoto3++;
                        }
                    }
                    Log.i(TAG, "getFirstEmptyPageIndexForLayflatBook: lastPageIndex: " + lastPageIndex + ", numOfPhoto: " + numOfPhoto3);
                    if (numOfPhoto3 == 0) {
                        Log.i(TAG, "getFirstEmptyPageIndexForLayflatBook: return lastPageIndex: " + lastPageIndex);
                        return lastPageIndex;
                    }
                } else {
                    // Without a single opening page, page 0 is never checked. Spreads run from 1
                    // while i < numOfPages: with numOfPages = 9, that is 1-2, 3-4, 5-6 and 7-8.
                    int i2 = 1;
                    while (true) {
                        if (i2 >= numOfPages) {
                            break;
                        }
                        int numOfPhoto4 = 0;
                        for (CollectionMediaDescriptorDatabase.Page page4 : CollectionMediaDescriptorDatabase.Pages.queryAll(context, getIxriTra().getIxriTraId(), new int[]{i2, i2 + 1})) {
                            if (!(page4 == null || page4.getPageType() != CollectionMediaDescriptorDatabase.PageType.BOOK || page4.getFilePath() == null)) {
                                numOfPhoto4++;
                            }
                        }
                        Log.i(TAG, "getFirstEmptyPageIndexForLayflatBook: pageIndex: " + i2 + ", numOfPhoto: " + numOfPhoto4);
                        if (numOfPhoto4 == 0) {
                            resultPageIndex = i2;
                            Log.i(TAG, "getFirstEmptyPageIndexForLayflatBook: return pageIndex: " + resultPageIndex);
                            return resultPageIndex;
                        }
                        i2 += 2;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getFirstEmptyPageIndexForLayflatBook: there is no empty page! return -2");
        return -2;
    }

    /**
     * Clicks the image view showing the top-left photo, or the top-right photo when isArabic is
     * set. It only acts while no page is selected.
     */
    public void selectLeftTopPhoto(Context context, int pageIndex, boolean isLayflat, PageControllerBuilder controllerBuilder, boolean isArabic) {
        try {
            Log.i(TAG, "selectLeftTopPhoto: pageIndex: " + pageIndex);
            List<CollectionMediaDescriptorDatabase.Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, getInstance().getIxriTra().getIxriTraId(), isLayflat ? new int[]{pageIndex, pageIndex + 1} : new int[]{pageIndex});
            if (pageList == null || pageList.size() <= 0) {
                Log.i(TAG, "selectLeftTopPhoto: pageList is null!");
            } else {
                // The image list is 2 for an even page and 1 for an odd page. Layflat always uses
                // 3, overriding both.
                int imageListType = 2;
                if (pageIndex % 2 != 0) {
                    imageListType = 1;
                }
                if (isLayflat) {
                    imageListType = 3;
                }
                Log.i(TAG, "selectLeftTopPhoto: pageList.get(0).getPageIndex(): " + pageList.get(0).getPageIndex());
                if (controllerBuilder != null && controllerBuilder.getImageList(imageListType) != null && controllerBuilder.getImageList(imageListType).size() > 0 && controllerBuilder.getSelectedPageList().size() == 0) {
                    List<ImageView> imageViewList = controllerBuilder.getImageList(imageListType);
                    Log.i(TAG, "selectLeftTopPhoto: imageViewList.size(): " + imageViewList.size());
                    // With a single image view there is nothing to choose, so index 0 is clicked
                    // directly. With several views but only one page row, nothing is clicked.
                    if (imageViewList.size() > 1) {
                        if (pageList != null && pageList.size() > 1) {
                            String leftTopPhotoFilePath = null;
                            int leftTopPhotoPageIndex = 0;
                            for (int i = 0; i < pageList.size(); i++) {
                                try {
                                    // The first page with both a file and a layout rect seeds the
                                    // candidate. Later pages replace it only if they win the
                                    // comparison below.
                                    if (pageList.get(i).getFilePath() != null && pageList.get(i).getLayoutRect() != null && leftTopPhotoFilePath == null) {
                                        leftTopPhotoFilePath = pageList.get(i).getFilePath();
                                    } else {
                                        if (pageList.get(i).getFilePath() == null || pageList.get(i).getLayoutRect() == null) {
                                            continue;
                                        }
                                        if (isArabic) {
                                            // Right-to-left layout: the right-most, then top-most photo comes first
                                            if (!(pageList.get(i).getLayoutRect().getRight() > pageList.get(leftTopPhotoPageIndex).getLayoutRect().getRight() || (pageList.get(i).getLayoutRect().getRight() == pageList.get(leftTopPhotoPageIndex).getLayoutRect().getRight() && pageList.get(i).getLayoutRect().getTop() < pageList.get(leftTopPhotoPageIndex).getLayoutRect().getTop()))) {
                                                continue;
                                            }
                                            leftTopPhotoFilePath = pageList.get(i).getFilePath();
                                        } else {
                                            // Smaller left edge wins. On a tie, the smaller top
                                            // wins.
                                            if (!(pageList.get(i).getLayoutRect().getLeft() < pageList.get(leftTopPhotoPageIndex).getLayoutRect().getLeft() || (pageList.get(i).getLayoutRect().getLeft() == pageList.get(leftTopPhotoPageIndex).getLayoutRect().getLeft() && pageList.get(i).getLayoutRect().getTop() < pageList.get(leftTopPhotoPageIndex).getLayoutRect().getTop()))) {
                                                continue;
                                            }
                                            leftTopPhotoFilePath = pageList.get(i).getFilePath();
                                        }
                                    }
                                    leftTopPhotoPageIndex = i;
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                            Log.i(TAG, "selectLeftTopPhoto: leftTopPhotoFilePath: " + leftTopPhotoFilePath);
                            if (leftTopPhotoFilePath != null) {
                                // If no view's tag matches the file path, index 0 is clicked. If
                                // several match, the last one wins.
                                int leftTopImageIndex = 0;
                                for (int i = 0; i < imageViewList.size(); i++) {
                                    try {
                                        if (leftTopPhotoFilePath.equals(imageViewList.get(i).getTag(R.id.current_image_filepath))) {
                                            leftTopImageIndex = i;
                                        }
                                    } catch (Throwable e2) {
                                        e2.printStackTrace();
                                    }
                                }
                                Log.i(TAG, "selectLeftTopPhoto: leftTopImageIndex: " + leftTopImageIndex);
                                controllerBuilder.getImageList(imageListType).get(leftTopImageIndex).performClick();
                            }
                        }
                    } else {
                        Log.i(TAG, "selectLeftTopPhoto: leftTopImageIndex is 0");
                        controllerBuilder.getImageList(imageListType).get(0).performClick();
                    }
                }
            }
        } catch (Throwable e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Shows the discarded-photo count at most once per photo book, and only for the
     * MANUAL_SELECT_ALL event type. toastText must be a format string taking one integer.
     */
    public void showDiscardPhotoToast(Context context, String toastText) {
        try {
            Log.i(TAG, "showDiscardPhotoToast: +");
            if (getInstance().getCollectionWithIxriTra() == null || getInstance().getCollectionWithIxriTra().getEventType() == null) {
                Log.i(TAG, "showDiscardPhotoToast: collection is null!");
            } else if (getInstance().getCollectionWithIxriTra().getEventType().equals("MANUAL_SELECT_ALL")) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (getIxriTra() != null) {
                    // The preference key is per photo book and defaults to true, so each new photo
                    // book gets one chance.
                    String prefsId = getIxriTra().getIxriTraId() + "_isNeedToShowDiscardPhotos";
                    Log.i(TAG, "showDiscardPhotoToast: id: " + prefsId);
                    boolean isNeedToShowDiscardPhotos = sharedPrefs.getBoolean(prefsId, true);
                    Log.i(TAG, "showDiscardPhotoToast: isNeedToShow: " + isNeedToShowDiscardPhotos);
                    if (isNeedToShowDiscardPhotos) {
                        int numOfPhoto = getInstance().getCollectionWithIxriTra().getNumberOfPhotos().intValue();
                        int selectedPhotoCount = getInstance().getIxriTra().getSelectedPhotoCount().intValue();
                        // For example, 50 photos in the collection with 42 selected gives 8
                        // discarded.
                        int numOfDiscardedPhoto = numOfPhoto - selectedPhotoCount;
                        Log.i(TAG, "showDiscardPhotoToast: numOfPhoto: " + numOfPhoto + ", selectedPhotoCount: " + selectedPhotoCount + ", numOfDiscardedPhoto: " + numOfDiscardedPhoto);
                        if (numOfDiscardedPhoto > 0) {
                            PowerConnectionReceiverForAlbumStory.showToast(context, String.format(toastText, new Object[]{Integer.valueOf(Math.max(0, numOfDiscardedPhoto))}), 1);
                        }
                        // The flag is cleared even when nothing was discarded, so a later discard
                        // in the same photo book shows no toast.
                        sharedPrefs.edit().putBoolean(prefsId, false).commit();
                    }
                } else {
                    Log.i(TAG, "isDiscardedPhotoInManualUseAll: getIxriTra() is null!");
                }
            } else {
                Log.i(TAG, "showDiscardPhotoToast: not manual use all case!");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the background is dark enough for white text. Alpha is ignored, and any
     * error gives false (dark text).
     */
    public boolean isWhiteText(int bgColor) {
        Log.i(TAG, "isWhiteText: bgColor: " + bgColor);
        boolean isWhiteText = false;
        try {
            int red = Color.red(bgColor);
            int green = Color.green(bgColor);
            int blue = Color.blue(bgColor);
            // Uses the weighted sum 0.299 R + 0.587 G + 0.114 B, which ranges from 0 to 255. Pure
            // blue gives 255 × 0.114 ≈ 29.1, so the text is white. Grey 128,128,128 gives 128, so
            // the text is not white.
            float luminance = ((((float) red) * 0.299f) + (((float) green) * 0.587f)) + (((float) blue) * 0.114f);
            Log.i(TAG, "isWhiteText: red: " + red + ", green: " + green + ", blue: " + blue + ", threshold: " + luminance);
            if (luminance < 124.95) {
                isWhiteText = true;
            }
            return isWhiteText;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public interface BookOptionClickAdapter {
        void onClickBookInfoIcon();
    }
}
