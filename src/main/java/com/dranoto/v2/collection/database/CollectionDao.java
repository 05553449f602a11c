/*
 * Declares the data-access contract for collections, their IxriTra records, media, pages and page
 * elements, with no method bodies of its own. Most calls name a collection by its String
 * collectionId, while some page calls take a Long pageId instead. Reads come in two forms: plain
 * List or object results read at call time, and LiveData holders that observers watch. Writes are
 * single-field update methods keyed by id, alongside whole-object insert and update overloads.
 */
package com.dranoto.v2.collection.database;

import androidx.lifecycle.LiveData;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.AddingSpreadPromptStatus;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Collection;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.CollectionWithIxriTra;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.ColorOption;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.CurationMode;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Filter;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Media;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PageElementExtra;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PageType;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Status;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.UserEditStatus;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.ViewState;

import java.util.List;
import java.util.Set;

public interface CollectionDao
{

    /**
     * Collection operations, create, update, delete, query.
     */

    public void insert(Collection collection);

    public List<Collection> getAllCollectionList();

    public LiveData<List<Collection>> getAllCollectionListListData();

    public LiveData<List<Collection>> getAllCollectionListListData(int limit, ViewState viewState);

    public List<Collection> getAllCollectionListByEventType(String event_type);

    public List<Collection> getAllCollectionListByEventType(String event_type, int limit, ViewState viewState);

    public LiveData<List<Collection>> getAllCollectionList(String event_type);

    public List<Collection> queryForDuplicate(long startTime, long endTime, String event_type);

    public Collection getCollection(String collectionId);

    public List<Collection> getCollections(List<String> collectionIds);

    public List<CollectionWithIxriTra> getCollectionByViewState(ViewState viewState);

    public LiveData<Collection> getCollectionLiveData(String collectionId);

    public List<CollectionWithIxriTra> getAllCollectionWithIxriTraList();

    public LiveData<List<CollectionWithIxriTra>> getAllCollectionWithIxriTraListListData();

    public LiveData<List<CollectionWithIxriTra>> getAllCollectionWithIxriTraListListData(int limit, ViewState viewState);

    public LiveData<List<CollectionWithIxriTra>> getAllCollectionWithIxriTraList(String event_type);

    public List<Long> getAllCollectionStartTimeList(String eventType);

    public CollectionWithIxriTra getCollectionWithIxriTra(String collectionId);

    public LiveData<CollectionWithIxriTra> getCollectionWithIxriTraLiveData(String collectionId);

    /**
     * Each of these updates takes a collectionId and one new value, while update(Collection) below
     * takes a whole object.
     */
    public void updateCoverPhoto(String collectionId, String coverMediaId);

    public void updateTitle(String collectionId, String title);

    public void updateSubTitle(String collectionId, String subTitle);

    public void updateCollectionTitle(String collectionId, String title);

    public void updateCollectionSubTitle(String collectionId, String subTitle);

    /**
     * Takes a boxed Long, unlike the primitive long of updateCurrentRequestTime, so null fits this
     * signature.
     */
    public void updateLastModified(String collectionId, Long lastModified);

    public void updateSelectedPhotoCount(String collectionId, Long selectedPhotoCount);

    public void updateCoverAspectRatio(String collectionId, float coverAspectRatio);

    public void updateCoverTemplate(String collectionId, String coverTemplate);

    public void updateFavourite(String collectionId, boolean isFavourite);

    public void updateAddingSpreadPromptStatus(String collectionId, AddingSpreadPromptStatus addingSpreadPromptStatus);

    public void updateCurrentStatus(String collectionId, Status status);

    public void updateCurrentProgress(String collectionId, float currentProgress);

    public void updateUserEditStatus(String collectionId, UserEditStatus userEditStatus);

    public void updateCurrentRequestTime(String collectionId, long currentRequestTime);

    public void updateCurationMode(String collectionId, CurationMode curationMode);

    public void update(Collection collection);

    public void deleteCollection(String collectionId);

    public int deleteIncomplete();

    public int pauseIncomplete();


    /**
     * Photo book operations, create, update, delete, query.
     */

    public void insert(IxriTra ixriTra);

    public void update(IxriTra ixriTra);

    public void updateBookBackground(String collectionId, ColorOption background);

    public void updateBookFilter(String collectionId, Filter filter);

    public void updateFont(String collectionId, String fontName);

    public void updateShowPageNumber(String collectionId, String showPageNumber);

    public void updateFirstEmptyPage(String collectionId, Long firstEmptyPage);

    public void updateNumberOfPages(String collectionId, Long numberOfMedia);

    public void deleteIxriTra(String collectionId);

    public void deleteIxriTraForSameRequestTime(String collectionId);

    public void pauseIxriTraForSameRequestTime(String collectionId);

    public void pauseIxriTra(String collectionId);

    public void updateProductId(String collectionId, String productId);

    public IxriTra getIxriTra(String collectionId);

    public List<IxriTra> getAllIxriTra();

    /**
     * getAllIxriTra and its LastModifiedOnly and WithoutEmptyPage variants share one overload
     * pattern: a limit alone, a limit plus an int offset, or a limit plus a boolean
     * onlyShowModified. The type of the second argument, int or boolean, decides which overload
     * runs.
     */
    public LiveData<List<IxriTra>> getAllIxriTra(int limit);

    public LiveData<List<IxriTra>> getAllIxriTra(int limit, int offset);

    public LiveData<List<IxriTra>> getAllIxriTra(int limit, boolean onlyShowModified);

    public LiveData<List<IxriTra>> getAllIxriTraLastModifiedOnly(int limit);

    public LiveData<List<IxriTra>> getAllIxriTraLastModifiedOnly(int limit, int offset);

    public LiveData<List<IxriTra>> getAllIxriTraLastModifiedOnly(int limit, boolean onlyShowModified);

    public LiveData<List<IxriTra>> getAllIxriTraWithoutEmptyPage(int limit);

    public LiveData<List<IxriTra>> getAllIxriTraWithoutEmptyPage(int limit, int offset);

    public LiveData<List<IxriTra>> getAllIxriTraWithoutEmptyPage(int limit, boolean onlyShowModified);

    public LiveData<List<IxriTra>> getAllIxriTraWithoutEmptyPageLastModifiedOnly(int limit);

    public LiveData<List<IxriTra>> getAllIxriTraWithoutEmptyPageLastModifiedOnly(int limit, int offset);

    public LiveData<List<IxriTra>> getAllIxriTraWithoutEmptyPageLastModifiedOnly(int limit, boolean onlyShowModified);

    /**
     * Takes the page id as a String, whereas getPage(Long) and deletePage(Long) take a Long.
     */
    public void updatePageAspectRatio(String pageId, float aspectRatio);

    /**
     * Media operations, create, update, delete, query.
     */

    public void insert(Media media);

    public List<Media> getMediaList(String collectionId);

    public List<Media> getMediaList(List<String> mediaIds);

    public LiveData<List<Media>> getMediaListLiveData(String collectionId);

    public Media getMedia(String collectionId, String mediaId);

    /**
     * Batch form of insert that takes a whole list of media.
     */
    public void insert(List<Media> media);

    public void update(Media media);

    /**
     * The ids arrive as a Set, so each media id appears at most once per call.
     */
    public void deleteCollectionMedia(String collectionId, final Set<String> mediaIds);

    /**
     * Page operations, create, update, delete, query.
     */

    public long insert(Page page);

    public void update(Page page);

    public Page getPage(Long pageId);

    /**
     * The two single-page lookups by collection order their arguments differently: (String,
     * PageType, int) here and (String, int, PageType, int) below. Because the types differ,
     * swapping the arguments fails to compile rather than calling the other method.
     */
    public Page getPage(String collectionId, PageType pageType, int pageIndex);

    public List<Page> getPage(String collectionId, PageType pageType);

    public Page getPage(String collectionId, int pageIndex, PageType pageType, int displayOrder);

    public List<Page> getPageList(String collectionId, PageType pageType);

    public List<Page> getPageList(String collectionId);

    /**
     * An int array of page indexes selects several pages at once; the LiveData form below takes
     * the same array.
     */
    public List<Page> getPageList(String collectionId, int[] pageIndexArray);

    public LiveData<List<Page>> getPageListLiveData(String collectionId, int[] pageIndexArray);

    public List<Integer> queryNonPageIndexList(String collectionId);

    public int querySelectedPhotoCount(String collectionId);

    public void disablePage(String collectionId, int pageIndex);

    public void deletePage(String collectionId);

    public void deletePage(Long pageId);

    /**
     * Third deletePage overload, taking a set of media ids along with the collection, next to the
     * by-collection and by-Long-id forms.
     */
    public void deletePage(String collectionId, Set<String> media);

    /**
     * PageElement operations.
     */
    public void updatePageElementText(Long pageId, String valueInString);

    public void updatePageElementExtra(Long pageId, PageElementExtra elementExtra);

}
