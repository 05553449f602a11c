package com.dranoto.asset.ixritra.ui.engine;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import com.dranoto.asset.ixritra.ui.items.CartBookItem;
import com.dranoto.asset.ixritra.ui.items.CreditCardItem;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Collection;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.CollectionWithIxriTra;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Collections;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.ColorOption;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Filter;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Medias;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTraParameters;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Status;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Type;
import com.dranoto.v3.collection.CollectionEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds UI-side state for the photo book screens: listener interfaces, checked collection ids,
 * cart and credit card selections, and helpers that edit pages and cover templates.
 */
public class IxriTraUiEngine {

    private static final String TAG;

    public List<String> checkedCollectionIdList = new ArrayList<>();
    private boolean isGroupCollectionsMode;

    private CollectionWithIxriTra collection;
    private IxriTra ixriTra;

    private ArrangeClickAdapter arrangeClickAdapter;
    private PageClickAdapter pageClickAdapter;
    private EditPageClickAdapter editPageClickAdapter;
    private CaptionClickAdapter captionClickAdapter;
    private ListClickAdapter listClickAdapter;
    private CoverPhotoEditAdapter coverPhotoEditAdapter;

    private DownloadTemplateAdapter downloadTemplateAdapter;
    private CheckExistCoverAdapter checkExistCoverAdapter;

    public interface PageClickAdapter {
        void onClickPage(int position);
        void onLongClickPhoto();
        void onClickPerfectClear();
        void onClickColoringPages();

        void onClickEditCover();
    }

    public interface CoverPhotoEditAdapter {
        void onClickPhoto();
        void onClickDipWarning();
        void onAnalysisUpdate(int qualityScore);
        void onAnalysisComplete();
    }

    public interface EditPageClickAdapter {
        void onSelectePhoto(Page page);
        void onUnSelectePhoto();
        void onClickAddButton();
        void onAddedPhoto(int position);
    }

    public interface CaptionClickAdapter {
        void onClickCaption();
    }

    public interface ArrangeClickAdapter {
        void onSwapAction(long position1, long position2, ImageView imageView1, ImageView imageView2);
    }
    public interface DownloadTemplateAdapter {
        void onStartedDownload(String templateId);
        void onProgressDownload(String templateId, int progress);
        void onFinishedDownload(String templateId);
        void onErrorDownload(String templateId, int errorCode);
    }

    public interface CheckExistCoverAdapter {
        void onFinishedDownload(String templateId);
        void onErrorDownload(String templateId, int errorCode);
    }

    public PageClickAdapter getPageClickAdapter() {
        return pageClickAdapter;
    }

    /**
     * The adapter setters return this so they can be chained.
     */
    public IxriTraUiEngine setPageClickAdapter(PageClickAdapter pageClickAdapter) {
        this.pageClickAdapter = pageClickAdapter;
        return this;
    }

    public EditPageClickAdapter getEditPageClickAdapter() {
        return editPageClickAdapter;
    }

    public IxriTraUiEngine setEditPageClickAdapter(EditPageClickAdapter editPageClickAdapter) {
        this.editPageClickAdapter = editPageClickAdapter;
        return this;
    }

    public CaptionClickAdapter getCaptionClickAdapter() {
        return captionClickAdapter;
    }

    public IxriTraUiEngine setCaptionClickAdapter(CaptionClickAdapter captionClickAdapter) {
        this.captionClickAdapter = captionClickAdapter;
        return this;
    }

    public CoverPhotoEditAdapter getCoverPhotoEditAdapter() {
        return coverPhotoEditAdapter;
    }

    public IxriTraUiEngine setCoverPhotoEditAdapter(CoverPhotoEditAdapter coverPhotoEditAdapter) {
        this.coverPhotoEditAdapter = coverPhotoEditAdapter;
        return this;
    }

    public DownloadTemplateAdapter getDownloadTemplateAdapter () {
        return downloadTemplateAdapter;
    }

    public IxriTraUiEngine setDownloadTemplateAdapter (DownloadTemplateAdapter downloadTemplateAdapter) {
        this.downloadTemplateAdapter = downloadTemplateAdapter;
        return this;
    }

    public CheckExistCoverAdapter getCheckExistCoverAdapter() {
        return checkExistCoverAdapter;
    }

    public IxriTraUiEngine setCheckExistCoverAdapter(CheckExistCoverAdapter checkExistCoverAdapter) {
        this.checkExistCoverAdapter = checkExistCoverAdapter;
        return this;
    }

    public ArrangeClickAdapter getArrangeClickAdapter() {
        return arrangeClickAdapter;
    }

    public IxriTraUiEngine setArrangeClickAdapter(ArrangeClickAdapter arrangeClickAdapter) {
        this.arrangeClickAdapter = arrangeClickAdapter;
        return this;
    }

    public boolean isGroupCollectionsMode() {
        return isGroupCollectionsMode;
    }

    public void setGroupCollectionsMode(boolean isGroupCollectionsMode) {
        this.isGroupCollectionsMode = isGroupCollectionsMode;
    }

    public List<String> getCheckedCollectionIdList() {
        return checkedCollectionIdList;
    }

    /**
     * Keeps the given list itself, so later changes through add, remove or clear show in the
     * caller's list. Passing null turns those three into no-ops.
     */
    public void setCheckedCollectionIdList(List<String> checkedCollectionIdList) {
        this.checkedCollectionIdList = checkedCollectionIdList;
    }

    /**
     * Ignores ids already present and does nothing while the list is null.
     */
    public void addCheckedCollectionIdList(String collectionId) {
        if (checkedCollectionIdList != null && !checkedCollectionIdList.contains(collectionId)) {
            checkedCollectionIdList.add(collectionId);
        }
    }

    /**
     * Removes one occurrence of the id. A missing id or a null list is ignored.
     */
    public void removeCheckedCollectionIdList(String collectionId) {
        if (checkedCollectionIdList != null && checkedCollectionIdList.contains(collectionId)) {
            checkedCollectionIdList.remove(collectionId);
        }
    }

    public void clearCheckedCollectionIdList() {
        if (checkedCollectionIdList != null) {
            checkedCollectionIdList.clear();
        }
    }

    /**
     * These collection operations pass straight to the shared v2 IxriTraEngine instance and
     * return what it returns.
     */
    public Collection groupCollectionsById(Context context,  List<String> collectionsIdList) {
        com.dranoto.v2.ixritra.IxriTraEngine ixriTraEngine = com.dranoto.v2.ixritra.IxriTraEngine.getInstance();
        return ixriTraEngine.groupCollectionsById(context, collectionsIdList);
    }

    public Collection groupCollections(Context context,  List<Collection> collectionList) {
        com.dranoto.v2.ixritra.IxriTraEngine ixriTraEngine = com.dranoto.v2.ixritra.IxriTraEngine.getInstance();
        return ixriTraEngine.groupCollections(context, collectionList);
    }

    public List<Collection> unGroupCollection(Context context,  String parentIdList) {
        com.dranoto.v2.ixritra.IxriTraEngine ixriTraEngine = com.dranoto.v2.ixritra.IxriTraEngine.getInstance();
        return ixriTraEngine.unGroupCollection(context, parentIdList);
    }

    public Collection hideCollection(Context context,  Collection collection) {
        com.dranoto.v2.ixritra.IxriTraEngine ixriTraEngine = com.dranoto.v2.ixritra.IxriTraEngine.getInstance();
        return ixriTraEngine.hideCollection(context, collection);
    }

    public Collection unHideCollection(Context context,  Collection collection) {
        com.dranoto.v2.ixritra.IxriTraEngine ixriTraEngine = com.dranoto.v2.ixritra.IxriTraEngine.getInstance();
        return ixriTraEngine.unHideCollection(context, collection);
    }

    public Collection deleteCollection(Context context,  Collection collection) {
        com.dranoto.v2.ixritra.IxriTraEngine ixriTraEngine = com.dranoto.v2.ixritra.IxriTraEngine.getInstance();
        return ixriTraEngine.deleteCollection(context, collection);
    }

    public ListClickAdapter getListClickAdapter() {
        return listClickAdapter;
    }

    public IxriTraUiEngine setListClickAdapter(ListClickAdapter listClickAdapter) {
        this.listClickAdapter = listClickAdapter;
        return this;
    }


    private OnActivityResultCallback onActivityResultCallback;
    public interface OnActivityResultCallback{
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public OnActivityResultCallback getOnActivityResultCallback() {
        return onActivityResultCallback;
    }

    public IxriTraUiEngine setOnActivityResultCallback(OnActivityResultCallback onActivityResultCallback) {
        this.onActivityResultCallback = onActivityResultCallback;
        return this;
    }

    public interface ListClickAdapter {
        void onClickDelete(View view, int pos);
        void onCloseSlide(int pos);
        void onTouchDownRearrangeHandle(int pos);
        void onTouchUpRearrangeHandle(int pos);
        void onClickUngroup(int pos,  String ungroupCollection);
        void onCheckedChanged(int pos, String collectionId);
    }

    private ArrayList<CartBookItem> cartBookItemList = new ArrayList<>();

    public ArrayList<CartBookItem> getCartBookItemList () {
        return cartBookItemList;
    }

    /**
     * Keeps the given list itself rather than a copy. The PDF queue and presented-photo setters do
     * the same.
     */
    public IxriTraUiEngine setCartBookItemList (ArrayList<CartBookItem> list) {
        cartBookItemList = list;
        return this;
    }

    private CartBookItem currentBookItem;

    public CartBookItem getCurrentBookItem () {
        return currentBookItem;
    }

    /**
     * Logs the item, or that it is null, before storing it.
     */
    public IxriTraUiEngine setCurrentBookItem (CartBookItem item) {
        if (item != null) {
            Log.i(TAG, "setCurrentBookItem: currentBookItem: "
                    + item.toString());
        } else {
            Log.i(TAG, "setCurrentBookItem: currentBookItem is null");
        }
        currentBookItem = item;
        return this;
    }

    private CreditCardItem currentCreditCardItem;

    public CreditCardItem getCurrentCreditCardItem () {
        return currentCreditCardItem;
    }

    public IxriTraUiEngine setCurrentCreditCardItem (CreditCardItem item) {
        currentCreditCardItem = item;
        return this;
    }

    private List<File> uploadPDFQueue = new ArrayList<>();

    public List<File> getUploadPDFQueue () {
        return uploadPDFQueue;
    }

    public IxriTraUiEngine setUploadPDFQueue (List<File> pdfList) {
        uploadPDFQueue = pdfList;
        return this;
    }

    private ArrayList<String> presentedPhotosInTheBook = new ArrayList<String>();

    public ArrayList<String> getPresentedPhotosInTheBook() {
        return presentedPhotosInTheBook;
    }

    public void setPresentedPhotosInTheBook(ArrayList<String> photoRelativePathArrayList) {
        presentedPhotosInTheBook = photoRelativePathArrayList;
    }

    /**
     * Flags are stored as the strings "true" or "false", and rotation as its float text, so 90f
     * becomes "90.0". A null page is ignored.
     */
    public void updatePageElement(Context context, Page page, boolean flip, float rotation, boolean filter, Page.Rect normalizedBitmapRect) {
        if (page != null) {
            page.setFlip(flip ? "true" : "false");
            page.setRotate(rotation + "");
            page.setFilter(filter ? "true" : "false");
            page.setPreferRect(normalizedBitmapRect);
            // Persist only the edited fields through a fresh copy of the page
            Page pageTmp = new Page();
            pageTmp.setId(page.getId());
            pageTmp.setFlip(page.getFlip());
            pageTmp.setRotate(page.getRotate());
            pageTmp.setFilter(page.getFilter());
            pageTmp.setPreferRect(page.getPreferRect());
            pageTmp.setQualityScore(page.getQualityScore());
            Pages.insertOrUpdate(context, pageTmp);
        }
    }

    /**
     * Same as the boolean overload, except the filter string is stored as given.
     */
    public void updatePageElement(Context context, Page page, boolean flip, float rotation, String filter, Page.Rect normalizedBitmapRect) {
        if (page != null) {
            page.setFlip(flip ? "true" : "false");
            page.setRotate(rotation + "");
            page.setFilter(filter);
            page.setPreferRect(normalizedBitmapRect);
            Page pageTmp = new Page();
            pageTmp.setId(page.getId());
            pageTmp.setFlip(page.getFlip());
            pageTmp.setRotate(page.getRotate());
            pageTmp.setFilter(page.getFilter());
            pageTmp.setPreferRect(page.getPreferRect());
            pageTmp.setQualityScore(page.getQualityScore());
            Pages.insertOrUpdate(context, pageTmp);
        }
    }

    /**
     * Does nothing when there is no current book.
     */
    public void updateCoverPageElement(Context context, boolean flip, float rotation, String filter, Page.Rect normalizedBitmapRect, int type) {
        IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            ixriTra.editor().updateCoverPageElement(context, flip, rotation, filter, normalizedBitmapRect, type);
        }
    }

    public Page getCoverPage(Context context, int coverType) {
        return getCoverPage(context, getIxriTra(), coverType);
    }

    /**
     * Errors are caught and printed, and the method then returns whatever page had been assigned
     * so far, which can be null. A null book yields a new empty Page instead.
     */
    public Page getCoverPage(Context context, IxriTra ixriTra, int coverType) {
        if (ixriTra != null) {
            Page page = null;
            try {
                // A book with an id reads its stored cover page for the given cover type, then
                // replaces that page's file path with the book's cover photo for the same type.
                if (ixriTra.getIxriTraId() != null) {
                    page = Pages.queryCoverPage(context, ixriTra.getIxriTraId(), coverType);
                    page.setFilePath(ixriTra.getBookCoverPhoto(context, coverType));
                } else {
                    // A book without an id has no stored cover page. A fresh Page carries only the
                    // source collection's cover photo path, or no path when that collection is not
                    // found.
                    page = new Page();
                    Collection collection = Collections.query(context, ixriTra.getSourceCollectionId());
                    if (collection != null) {
                        Log.i(TAG, "getCoverPage: collection.getCoverPhoto(): "
                                + collection.getCoverPhoto());
                        page.setFilePath(collection.getCoverPhoto());
                    } else {
                        Log.i(TAG, "getCoverPage: collection is null!");
                    }
                }
            } catch (Throwable e ) {
                e.printStackTrace();
            }
            return page;
        } else {
            Log.i(TAG, "getCoverPage: ixriTra is null!");
        }
        return new Page();
    }

    /**
     * Returns how many entries in the list qualify as books. A null or empty list yields 0.
     */
    public int getNumberOfBook(Context context, List<CollectionWithIxriTra> collectionList) {
        Log.i(TAG, "getNumberOfBook: ");
        int result = 0;
        if (collectionList != null && collectionList.size() > 0) {
            Log.i(TAG, "getNumberOfBook: collectionList.size() : " + collectionList.size());
            for (int i = 0; i < collectionList.size(); i++) {
                CollectionWithIxriTra collection = collectionList.get(i);
                Log.i(TAG, "getNumberOfBook: collection.getFirstEmptyPage(): "
                        + collection.getFirstEmptyPage());
                // Starts at -2, so a collection with no first empty page value still passes the !=
                // -1 test below and is counted.
                int firstEmptyPage = -2;
                if (collection != null && collection.getFirstEmptyPage() != null) {
                    firstEmptyPage = collection.getFirstEmptyPage();
                }
                Log.i(TAG, "getNumberOfBook: firstEmptyPage: " + firstEmptyPage
                        + " " + (firstEmptyPage != -1) + ", status: " + collection.getCurrentStatus()
                        + ", pages: " + collection.getNumberOfPages());
                // A collection counts as a book only when its status is COMPLETED, it has more
                // than 20 pages, and its first empty page is not -1. For example, 21 pages counts
                // but exactly 20 does not.
                if (collection != null &&
                                collection.getCurrentStatus() == Status.COMPLETED
                        && collection.getNumberOfPages() > 20L &&
                        firstEmptyPage != -1) {
                    result = result + 1;
                }
            }
        }
        return result;
    }

    /**
     * ixriTra must not be null, because these three editor calls are made without a check.
     */
    public void updateFavourite(Context context, IxriTra ixriTra, boolean isFavourite) {
        ixriTra.editor().updateFavourite(context, isFavourite);
    }

    public void updateBookBackground(Context context, IxriTra ixriTra, ColorOption colorOption) {
        ixriTra.editor().updateBookBackground(context, colorOption);
    }

    public void updateBookFilter(Context context, IxriTra ixriTra, Filter filter) {
        ixriTra.editor().updateBookFilter(context, filter);
    }

    /**
     * Always updates the current book, then every book of its source collection whose request time
     * equals the current one. Books with a null request time on either side are skipped.
     */
    public void updateCoverTemplate(Context context, String coverTemplate) {
        try {
            IxriTra ixriTra = getIxriTra();
            if (ixriTra != null) {
                ixriTra.editor().updateCoverTemplate(context, coverTemplate);
                CollectionWithIxriTra collectionWithIxriTra
                        = Collections.query(context, ixriTra.getSourceCollectionId(), true);
                if (collectionWithIxriTra != null) {
                    // Apply the template to every book of the collection made by the same request
                    for (IxriTra ixriTraTmp : collectionWithIxriTra.getIxriTraList()) {
                        if (ixriTraTmp != null) {
                            // Each sibling has its own catch, so one failing update does not stop
                            // the rest of the loop.
                            try {
                                if (ixriTraTmp.getRequestTime() != null && ixriTra.getRequestTime() != null
                                        && ixriTraTmp.getRequestTime().equals(ixriTra.getRequestTime())) {
                                    Log.i(TAG, "updateCoverTemplate: coverTemplate: "
                                            + coverTemplate);
                                    ixriTraTmp.editor().updateCoverTemplate(context, coverTemplate);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else {
                Log.i(TAG, "updateCoverTemplate: ixriTra is null!");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Siblings are touched only when isUpdateAll is true. Unlike the two-argument form, an
     * exception in one sibling ends the loop, and the outer catch prints it.
     */
    public void updateCoverTemplate(Context context, String coverTemplate, boolean isUpdateAll) {
        try {
            IxriTra ixriTra = getIxriTra();
            if (ixriTra != null) {
                ixriTra.editor().updateCoverTemplate(context, coverTemplate);
                if (isUpdateAll) {
                    CollectionWithIxriTra collectionWithIxriTra
                            = Collections.query(context, ixriTra.getSourceCollectionId(), true);
                    if (collectionWithIxriTra != null) {
                        for (IxriTra ixriTraTmp : collectionWithIxriTra.getIxriTraList()) {
                            if (ixriTraTmp != null
                                    && ixriTraTmp.getRequestTime() != null
                                    && ixriTra.getRequestTime() != null
                                    && ixriTraTmp.getRequestTime().equals(ixriTra.getRequestTime())) {
                                Log.i(TAG, "updateCoverTemplate: coverTemplate: "
                                        + coverTemplate);
                                ixriTraTmp.editor().updateCoverTemplate(context, coverTemplate);
                            }
                        }
                    }
                }
            } else {
                Log.i(TAG, "updateCoverTemplate: ixriTra is null!");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Whether siblings sharing the request time are also updated depends on
     * isUpdateCurrentIxriTraOnly(). A null book is only logged.
     */
    public void updateCoverTemplate(Context context, IxriTra ixriTra, String coverTemplate) {
        try {
            if (ixriTra != null) {
                ixriTra.editor().updateCoverTemplate(context, coverTemplate);
                if (!isUpdateCurrentIxriTraOnly()) {
                    CollectionWithIxriTra collection
                            = Collections.query(context, ixriTra.getSourceCollectionId(), true);
                    if (collection != null) {
                        for (IxriTra ixriTraTmp : collection.getIxriTraList()) {
                            if (ixriTraTmp != null
                                    && ixriTraTmp.getRequestTime() != null
                                    && ixriTra.getRequestTime() != null
                                    && ixriTraTmp.getRequestTime().equals(ixriTra.getRequestTime())) {
                                Log.i(TAG, "updateCoverTemplate: coverTemplate: "
                                        + coverTemplate);
                                ixriTraTmp.editor().updateCoverTemplate(context, coverTemplate);
                            }
                        }
                    }
                }
            } else {
                Log.i(TAG, "updateCoverTemplate: ixriTra is null!");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the event-typed overload below, fixed to FAST_MANUAL and without returning the
     * collection.
     */
    public void onManualCollection(Context context, String[] mediaPathArray,
                                   List<IxriTraParameters> ixriTraParametersList) {
        Log.i(TAG, "onManualCollection: ++");
        Collection collection
                = CollectionEngine.createCollection(context,
                Arrays.asList(mediaPathArray), -1L, -1L, Type.FAST_MANUAL.name(), null);
        collection.setType(Type.FAST_MANUAL);
        Collections.insertOrUpdate(context, collection);
        Medias.insert(context, collection.getMediaList());
        CollectionWithIxriTra collectionWithIxriTra
                = Collections.query(context, collection.getCollectionId(), true);
        getInstance().setCurrentCollectionV4(context,
                collectionWithIxriTra, ixriTraParametersList);
    }

    /**
     * Uses the stored book parameters.
     */
    public void onManualCollection(Context context, String[] mediaPathArray) {
        List<IxriTraParameters> ixriTraParametersList = loadIxriTraParameters(context);
        onManualCollection(context, mediaPathArray, ixriTraParametersList);
    }

    /**
     * Loads the stored book parameters and, unlike the void overload taking the same arguments,
     * returns the created collection.
     */
    public Collection onManualCollectionV2(Context context,
                                      String[] mediaPathArray, Type eventType) {
        List<IxriTraParameters> ixriTraParametersList = loadIxriTraParameters(context);
        return onManualCollection(context, mediaPathArray, ixriTraParametersList, eventType);
    }

    public void onManualCollection(Context context,
                                   String[] mediaPathArray, Type eventType) {
        List<IxriTraParameters> ixriTraParametersList = loadIxriTraParameters(context);
        onManualCollection(context, mediaPathArray, ixriTraParametersList, eventType);
    }

    /**
     * The collection is stored before its media and before the re-query, because the query by id
     * reads it back as a CollectionWithIxriTra for setCurrentCollectionV4. A null path array or
     * event type throws before anything is stored.
     */
    public Collection onManualCollection(Context context, String[] mediaPathArray,
    List<IxriTraParameters> ixriTraParametersList, Type eventType) {
        Log.i(TAG, "onManualCollection: eventType: " + eventType);
        Collection collection
                = CollectionEngine.createCollection(context,
                Arrays.asList(mediaPathArray), -1L, -1L, eventType.name(), null);
        // The type is set on the object before it is stored, so the stored collection carries
        // eventType whatever createCollection assigned.
        collection.setType(eventType);
        Collections.insertOrUpdate(context, collection);
        Medias.insert(context, collection.getMediaList());
        CollectionWithIxriTra collectionWithIxriTra
                = Collections.query(context, collection.getCollectionId(), true);
        getInstance().setCurrentCollectionV4(context,
                collectionWithIxriTra, ixriTraParametersList);
        return collection;
    }

}
