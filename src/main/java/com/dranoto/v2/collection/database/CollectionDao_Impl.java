/*
 * Reads and writes collections, their media, the books built from them and those books' page
 * elements through a RoomDatabase's SQLite connection. Each of the four tables has a Reader lambda
 * that builds an object from a cursor row by column name, and a values method that flattens an
 * object back into ContentValues; CollectionMediaDescriptorDatabase turns enums, lists and rects
 * into text and back. Public methods assemble SQL from the shared fragments and hand it, with
 * arguments, to query, execute, insert or update. Those helpers turn Booleans into 1 or 0 and run
 * every write inside a transaction. LiveData methods wrap the same blocking reads in live(),
 * naming the tables whose writes make them re-run.
 */
package com.dranoto.v2.collection.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.AddingSpreadPromptStatus;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Collection;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.CollectionWithIxriTra;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.ColorOption;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.CurationMode;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Filter;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTraParameters;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTraStyleParameters;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Media;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PageElementExtra;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PageType;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Status;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.StyleProperty;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.StyleType;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.UserEditStatus;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.ViewState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * CollectionDao written by hand against the four tables that CollectionDatabase_Impl creates
 * (Media, Collection, photo_book, Page). No Room annotation processor runs on this database, so
 * this class stands where the generated one would. Writes run inside a Room transaction so that
 * the invalidation tracker refreshes the LiveData queries when they end.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CollectionDao_Impl implements CollectionDao {
    // Tables named to the invalidation tracker by live(); a LiveData re-runs its query after a
    // write ends on any table in its array.
    private static final String[] T_COLLECTION = {"Collection"};
    // Used where withIxriTra also reads photo_book, so a change to a book refreshes a collection
    // list even when no Collection row changed.
    private static final String[] T_COLLECTION_BOOK = {"Collection", "photo_book"};
    private static final String[] T_BOOK = {"photo_book"};
    private static final String[] T_MEDIA = {"Media"};
    private static final String[] T_PAGE = {"Page"};
    // Keeps FAST_MANUAL collections always, and others only with at least the first bound number
    // of photos and the given view state. Callers bind their limit argument here, so it is a photo
    // minimum, not a row cap: limit 20 keeps a collection of 25 photos in that state and drops one
    // of 12.
    private static final String COLLECTION_VALID = " (`type` = 'FAST_MANUAL' OR (`number_of_photos` >= ? AND `view_state` = ?)) ";
    private static final String COLLECTION_ORDER = " ORDER BY `event_start_time` DESC";
    private static final String BOOK_ORDER = " ORDER BY `request_time` DESC";
    // Both NULL and 0 fail, so only a book with a positive last_modified passes.
    private static final String BOOK_LAST_MODIFIED = " `last_modified` IS NOT NULL AND `last_modified` > 0 ";
    // A NULL or negative first_empty_page counts as no empty page; 0 or more names one and fails
    // the test.
    private static final String BOOK_NO_EMPTY_PAGE = " (`first_empty_page` IS NULL OR `first_empty_page` < 0) ";
    // Books still NEW or ON_PROGRESS whose user edit status is NULL or NEW; shared by
    // deleteIncomplete and pauseIncomplete so both act on the same rows.
    private static final String BOOK_INCOMPLETE = " `current_status` IN ('NEW', 'ON_PROGRESS')"
            + " AND (`user_editing_status` IS NULL OR `user_editing_status` = 'NEW')";
    // Page index first, then position within the page, with the row id breaking ties so that the
    // LIMIT 1 queries always pick the same row.
    private static final String PAGE_ORDER = " ORDER BY `page_index`, `item_order`, `_id`";

    // Every read goes through its query method, and every write through its open helper's writable
    // database inside its transaction.
    private final RoomDatabase __db;

    public CollectionDao_Impl(RoomDatabase __db) {
        this.__db = __db;
    }

    // Empty, because enums, lists, rects and extras are turned to and from text by
    // CollectionMediaDescriptorDatabase helpers in the readers and value builders below.
    public static List<Class<?>> getRequiredConverters() {
        return java.util.Collections.emptyList();
    }

    /* ---------------------------------------------------------------- Collection */

    @Override
    public void insert(Collection collection) {
        // The row id returned by the insert helper is dropped here; unlike the book insert, the
        // Collection object is not given its new _id.
        insert("Collection", collectionValues(collection));
    }

    @Override
    public List<Collection> getAllCollectionList() {
        return query("SELECT * FROM `Collection`" + COLLECTION_ORDER, COLLECTION);
    }

    @Override
    public LiveData<List<Collection>> getAllCollectionListListData() {
        // Re-reads the whole table whenever a write touching Collection ends.
        return live(T_COLLECTION, () -> getAllCollectionList());
    }

    @Override
    public LiveData<List<Collection>> getAllCollectionListListData(int limit, ViewState viewState) {
        // Binds limit and the view state's text into COLLECTION_VALID's two placeholders, in that
        // order.
        return live(T_COLLECTION, () -> query("SELECT * FROM `Collection` WHERE" + COLLECTION_VALID
                + COLLECTION_ORDER, COLLECTION, limit, name(viewState)));
    }

    @Override
    public List<Collection> getAllCollectionListByEventType(String event_type) {
        // Exact match on event_type; a null type binds NULL, which equals no row.
        return query("SELECT * FROM `Collection` WHERE `event_type` = ?" + COLLECTION_ORDER, COLLECTION, event_type);
    }

    @Override
    public List<Collection> getAllCollectionListByEventType(String event_type, int limit, ViewState viewState) {
        // Arguments follow the placeholders: the event type, then the photo minimum, then the view
        // state.
        return query("SELECT * FROM `Collection` WHERE `event_type` = ? AND" + COLLECTION_VALID + COLLECTION_ORDER,
                COLLECTION, event_type, limit, name(viewState));
    }

    @Override
    public LiveData<List<Collection>> getAllCollectionList(String event_type) {
        return live(T_COLLECTION, () -> getAllCollectionListByEventType(event_type));
    }

    /**
     * Collections of the event type whose time range overlaps [startTime, endTime]: the start
     * falls inside, the end falls inside, or the range encloses the stored one.
     */
    @Override
    public List<Collection> queryForDuplicate(long startTime, long endTime, String event_type) {
        // Binding order follows the three clauses: start twice, end twice, then start and end.
        // With a stored range of 100–200, a query of 150–300 matches the first clause, 50–180 the
        // second and 50–250 only the third, while 250–300 matches none.
        return query("SELECT * FROM `Collection` WHERE `event_type` = ? AND "
                        + "((? >= `event_start_time` AND ? <= `event_end_time`) OR "
                        + "(? >= `event_start_time` AND ? <= `event_end_time`) OR "
                        + "(? <= `event_start_time` AND ? >= `event_end_time`))",
                COLLECTION, event_type, startTime, startTime, endTime, endTime, startTime, endTime);
    }

    @Override
    public Collection getCollection(String collectionId) {
        // first() turns an empty result into null.
        return first(query("SELECT * FROM `Collection` WHERE `collection_id` = ? LIMIT 1", COLLECTION, collectionId));
    }

    @Override
    public List<Collection> getCollections(List<String> collectionIds) {
        // One placeholder per id. toArray() gives an Object[], which fills the varargs parameter
        // itself, so each id binds to its own mark. An empty list yields IN (), which SQLite
        // accepts and which matches nothing.
        return query("SELECT * FROM `Collection` WHERE `collection_id` IN (" + marks(collectionIds.size()) + ")"
                + COLLECTION_ORDER, COLLECTION, collectionIds.toArray());
    }

    @Override
    public List<CollectionWithIxriTra> getCollectionByViewState(ViewState viewState) {
        // Filters on view state only, with no photo minimum and no FAST_MANUAL exception, then
        // attaches each collection's books.
        return withIxriTra(query("SELECT * FROM `Collection` WHERE `view_state` = ?" + COLLECTION_ORDER,
                COLLECTION, name(viewState)));
    }

    @Override
    public LiveData<Collection> getCollectionLiveData(String collectionId) {
        return live(T_COLLECTION, () -> getCollection(collectionId));
    }

    @Override
    public List<CollectionWithIxriTra> getAllCollectionWithIxriTraList() {
        // Two reads, all collections and then all books, joined in memory by withIxriTra.
        return withIxriTra(getAllCollectionList());
    }

    @Override
    public LiveData<List<CollectionWithIxriTra>> getAllCollectionWithIxriTraListListData() {
        return live(T_COLLECTION_BOOK, () -> getAllCollectionWithIxriTraList());
    }

    @Override
    public LiveData<List<CollectionWithIxriTra>> getAllCollectionWithIxriTraListListData(int limit, ViewState viewState) {
        // Same filter as the plain-collection version; the photo_book read happens inside the
        // callable, so it re-runs as well.
        return live(T_COLLECTION_BOOK, () -> withIxriTra(query("SELECT * FROM `Collection` WHERE" + COLLECTION_VALID
                + COLLECTION_ORDER, COLLECTION, limit, name(viewState))));
    }

    @Override
    public LiveData<List<CollectionWithIxriTra>> getAllCollectionWithIxriTraList(String event_type) {
        return live(T_COLLECTION_BOOK, () -> withIxriTra(getAllCollectionListByEventType(event_type)));
    }

    @Override
    public List<Long> getAllCollectionStartTimeList(String eventType) {
        // Oldest first, the reverse of COLLECTION_ORDER; a NULL start time stays in the list as a
        // null element.
        return query("SELECT `event_start_time` FROM `Collection` WHERE `event_type` = ? ORDER BY `event_start_time`",
                c -> c.isNull(0) ? null : c.getLong(0), eventType);
    }

    @Override
    public CollectionWithIxriTra getCollectionWithIxriTra(String collectionId) {
        Collection collection = getCollection(collectionId);
        // Reuses the list join for a single collection; returns null when the id has no row,
        // before any book is read.
        return collection == null ? null : withIxriTra(Arrays.asList(collection)).get(0);
    }

    @Override
    public LiveData<CollectionWithIxriTra> getCollectionWithIxriTraLiveData(String collectionId) {
        return live(T_COLLECTION_BOOK, () -> getCollectionWithIxriTra(collectionId));
    }

    @Override
    public void updateCoverPhoto(String collectionId, String coverMediaId) {
        execute("UPDATE `Collection` SET `cover_photo` = ? WHERE `collection_id` = ?", coverMediaId, collectionId);
    }

    @Override
    public void updateTitle(String collectionId, String title) {
        // Title and subtitle here change the photo_book row matched by photo_book_id, while
        // updateCollectionTitle changes the Collection row.
        updateBook("title", title, collectionId);
    }

    @Override
    public void updateSubTitle(String collectionId, String subTitle) {
        updateBook("subtitle", subTitle, collectionId);
    }

    @Override
    public void updateCollectionTitle(String collectionId, String title) {
        execute("UPDATE `Collection` SET `title` = ? WHERE `collection_id` = ?", title, collectionId);
    }

    @Override
    public void updateCollectionSubTitle(String collectionId, String subTitle) {
        execute("UPDATE `Collection` SET `subtitle` = ? WHERE `collection_id` = ?", subTitle, collectionId);
    }

    @Override
    public void updateLastModified(String collectionId, Long lastModified) {
        // Stored as given; a null or 0 makes BOOK_LAST_MODIFIED drop the book from the
        // last-modified lists.
        updateBook("last_modified", lastModified, collectionId);
    }

    @Override
    public void updateSelectedPhotoCount(String collectionId, Long selectedPhotoCount) {
        updateBook("selected_photo_count", selectedPhotoCount, collectionId);
    }

    @Override
    public void updateCoverAspectRatio(String collectionId, float coverAspectRatio) {
        updateBook("cover_aspect_ratio", coverAspectRatio, collectionId);
    }

    @Override
    public void updateCoverTemplate(String collectionId, String coverTemplate) {
        updateBook("cover_template", coverTemplate, collectionId);
    }

    @Override
    public void updateFavourite(String collectionId, boolean isFavourite) {
        // args() binds the boolean as 1 or 0, the form that the favourite test in books() compares
        // against.
        updateBook("favourite", isFavourite, collectionId);
    }

    @Override
    public void updateAddingSpreadPromptStatus(String collectionId, AddingSpreadPromptStatus addingSpreadPromptStatus) {
        // name() converts through CollectionMediaDescriptorDatabase.enumToString, the same helper
        // every enum column uses.
        updateBook("adding_spread_prompt_status", name(addingSpreadPromptStatus), collectionId);
    }

    @Override
    public void updateCurrentStatus(String collectionId, Status status) {
        updateBook("current_status", name(status), collectionId);
    }

    @Override
    public void updateCurrentProgress(String collectionId, float currentProgress) {
        updateBook("current_progress", currentProgress, collectionId);
    }

    @Override
    public void updateUserEditStatus(String collectionId, UserEditStatus userEditStatus) {
        updateBook("user_editing_status", name(userEditStatus), collectionId);
    }

    @Override
    public void updateCurrentRequestTime(String collectionId, long currentRequestTime) {
        execute("UPDATE `Collection` SET `current_request_time` = ? WHERE `collection_id` = ?",
                currentRequestTime, collectionId);
    }

    @Override
    public void updateCurationMode(String collectionId, CurationMode curationMode) {
        updateBook("curation_mode", name(curationMode), collectionId);
    }

    @Override
    public void update(Collection collection) {
        // Matches on _id, so the object must carry the id its row was stored under; a null id
        // binds NULL, which equals no row, and nothing changes. Every column is rewritten from the
        // object.
        update("Collection", "_id", collection.get_id(), collectionValues(collection));
    }

    @Override
    public void deleteCollection(String collectionId) {
        execute("DELETE FROM `Collection` WHERE `collection_id` = ?", collectionId);
    }

    /**
     * Books still being made (NEW or ON_PROGRESS) that the user has not saved or ordered.
     */
    @Override
    public int deleteIncomplete() {
        // Returns how many rows were deleted, as read through changes() in execute().
        return execute("DELETE FROM `photo_book` WHERE" + BOOK_INCOMPLETE);
    }

    @Override
    public int pauseIncomplete() {
        // Moves the same rows as deleteIncomplete into STOPPED instead of removing them, and
        // returns how many changed.
        return execute("UPDATE `photo_book` SET `current_status` = 'STOPPED' WHERE" + BOOK_INCOMPLETE);
    }

    /* ---------------------------------------------------------------- photo_book */

    @Override
    public void insert(IxriTra ixriTra) {
        // Keeps the row id from the insert and gives it to the object only when it had none. A
        // later update(IxriTra), which matches on _id, then finds this row.
        Long id = insert("photo_book", ixriTraValues(ixriTra));
        if (ixriTra.get_id() == null) {
            ixriTra.set_id(id);
        }
    }

    @Override
    public void update(IxriTra ixriTra) {
        update("photo_book", "_id", ixriTra.get_id(), ixriTraValues(ixriTra));
    }

    @Override
    public void updateBookBackground(String collectionId, ColorOption background) {
        // Written in the text form colorOptionToString makes, which the IXRITRA reader parses back
        // with colorOptionFromString.
        updateBook("book_all_page_background", CollectionMediaDescriptorDatabase.colorOptionToString(background), collectionId);
    }

    @Override
    public void updateBookFilter(String collectionId, Filter filter) {
        updateBook("book_all_photo_filter", name(filter), collectionId);
    }

    @Override
    public void updateFont(String collectionId, String fontName) {
        updateBook("font_value", fontName, collectionId);
    }

    @Override
    public void updateShowPageNumber(String collectionId, String showPageNumber) {
        updateBook("show_page_number_value", showPageNumber, collectionId);
    }

    @Override
    public void updateFirstEmptyPage(String collectionId, Long firstEmptyPage) {
        // A NULL or negative value here lets the book into the without-empty-page lists through
        // BOOK_NO_EMPTY_PAGE.
        updateBook("first_empty_page", firstEmptyPage, collectionId);
    }

    @Override
    public void updateNumberOfPages(String collectionId, Long numberOfMedia) {
        updateBook("number_of_pages", numberOfMedia, collectionId);
    }

    @Override
    public void deleteIxriTra(String collectionId) {
        execute("DELETE FROM `photo_book` WHERE `photo_book_id` = ?", collectionId);
    }

    /**
     * Deletes the book and every other book made for the same collection in the same request.
     */
    @Override
    public void deleteIxriTraForSameRequestTime(String collectionId) {
        // Binds the id three times: once for the direct match, then once for each subquery in
        // SAME_REQUEST. For book B of collection C requested at time 500, every book of C with
        // request time 500 is deleted, B included.
        execute("DELETE FROM `photo_book` WHERE `photo_book_id` = ? OR " + SAME_REQUEST, collectionId, collectionId, collectionId);
    }

    @Override
    public void pauseIxriTraForSameRequestTime(String collectionId) {
        // Only books of that group that are still NEW or ON_PROGRESS become STOPPED; finished or
        // already stopped books keep their status.
        execute("UPDATE `photo_book` SET `current_status` = 'STOPPED' WHERE `current_status` IN ('NEW', 'ON_PROGRESS')"
                + " AND (`photo_book_id` = ? OR " + SAME_REQUEST + ")", collectionId, collectionId, collectionId);
    }

    // Matches the books that share both request_time and source_collection_id with the given book.
    // If no book has that id, both subqueries give NULL, no comparison is true, and no row passes.
    // As a compile-time constant, it can be declared after the methods that use it.
    private static final String SAME_REQUEST =
            "(`request_time` = (SELECT `request_time` FROM `photo_book` WHERE `photo_book_id` = ?)"
            + " AND `source_collection_id` = (SELECT `source_collection_id` FROM `photo_book` WHERE `photo_book_id` = ?))";

    @Override
    public void pauseIxriTra(String collectionId) {
        // A book that is finished or already STOPPED is left unchanged.
        execute("UPDATE `photo_book` SET `current_status` = 'STOPPED' WHERE `photo_book_id` = ?"
                + " AND `current_status` IN ('NEW', 'ON_PROGRESS')", collectionId);
    }

    @Override
    public void updateProductId(String collectionId, String productId) {
        updateBook("product_id", productId, collectionId);
    }

    @Override
    public IxriTra getIxriTra(String collectionId) {
        return first(query("SELECT * FROM `photo_book` WHERE `photo_book_id` = ? LIMIT 1", IXRITRA, collectionId));
    }

    @Override
    public List<IxriTra> getAllIxriTra() {
        return query("SELECT * FROM `photo_book`" + BOOK_ORDER, IXRITRA);
    }

    /*
     * The list queries below take a row limit first. The int after it is an offset (SQLite reads
     * the -1 of the one-int forms as 0); the boolean keeps only the favourite books.
     */

    @Override
    public LiveData<List<IxriTra>> getAllIxriTra(int limit) {
        return books("", BOOK_ORDER, limit, -1, false);
    }

    @Override
    public LiveData<List<IxriTra>> getAllIxriTra(int limit, int offset) {
        return books("", BOOK_ORDER, limit, offset, false);
    }

    @Override
    public LiveData<List<IxriTra>> getAllIxriTra(int limit, boolean onlyShowModified) {
        return books("", BOOK_ORDER, limit, -1, onlyShowModified);
    }

    @Override
    public LiveData<List<IxriTra>> getAllIxriTraLastModifiedOnly(int limit) {
        // Sorted by last_modified rather than by request_time, to match the filter.
        return books(" AND" + BOOK_LAST_MODIFIED, LAST_MODIFIED_ORDER, limit, -1, false);
    }

    @Override
    public LiveData<List<IxriTra>> getAllIxriTraLastModifiedOnly(int limit, int offset) {
        return books(" AND" + BOOK_LAST_MODIFIED, LAST_MODIFIED_ORDER, limit, offset, false);
    }

    @Override
    public LiveData<List<IxriTra>> getAllIxriTraLastModifiedOnly(int limit, boolean onlyShowModified) {
        return books(" AND" + BOOK_LAST_MODIFIED, LAST_MODIFIED_ORDER, limit, -1, onlyShowModified);
    }

    @Override
    public LiveData<List<IxriTra>> getAllIxriTraWithoutEmptyPage(int limit) {
        return books(" AND" + BOOK_NO_EMPTY_PAGE, BOOK_ORDER, limit, -1, false);
    }

    @Override
    public LiveData<List<IxriTra>> getAllIxriTraWithoutEmptyPage(int limit, int offset) {
        return books(" AND" + BOOK_NO_EMPTY_PAGE, BOOK_ORDER, limit, offset, false);
    }

    @Override
    public LiveData<List<IxriTra>> getAllIxriTraWithoutEmptyPage(int limit, boolean onlyShowModified) {
        return books(" AND" + BOOK_NO_EMPTY_PAGE, BOOK_ORDER, limit, -1, onlyShowModified);
    }

    @Override
    public LiveData<List<IxriTra>> getAllIxriTraWithoutEmptyPageLastModifiedOnly(int limit) {
        // BOOK_NO_EMPTY_PAGE ends in a space and BOOK_LAST_MODIFIED starts with one, so the bare
        // AND joins them as separate words.
        return books(" AND" + BOOK_NO_EMPTY_PAGE + "AND" + BOOK_LAST_MODIFIED, LAST_MODIFIED_ORDER, limit, -1, false);
    }

    @Override
    public LiveData<List<IxriTra>> getAllIxriTraWithoutEmptyPageLastModifiedOnly(int limit, int offset) {
        return books(" AND" + BOOK_NO_EMPTY_PAGE + "AND" + BOOK_LAST_MODIFIED, LAST_MODIFIED_ORDER, limit, offset, false);
    }

    @Override
    public LiveData<List<IxriTra>> getAllIxriTraWithoutEmptyPageLastModifiedOnly(int limit, boolean onlyShowModified) {
        return books(" AND" + BOOK_NO_EMPTY_PAGE + "AND" + BOOK_LAST_MODIFIED, LAST_MODIFIED_ORDER, limit, -1, onlyShowModified);
    }

    // Declared after its first use; as a static constant it is set before any instance method
    // runs.
    private static final String LAST_MODIFIED_ORDER = " ORDER BY `last_modified` DESC";

    // The leading WHERE 1 lets every optional part start with AND, whether or not the favourite
    // test is present. For example, favouriteOnly with the last-modified filter gives WHERE 1 AND
    // `favourite` = 1 AND `last_modified` IS NOT NULL ... ORDER BY `last_modified` DESC LIMIT ?
    // OFFSET ?.
    private LiveData<List<IxriTra>> books(String where, String order, int limit, int offset, boolean favouriteOnly) {
        final String sql = "SELECT * FROM `photo_book` WHERE 1"
                + (favouriteOnly ? " AND `favourite` = 1" : "") + where + order + " LIMIT ? OFFSET ?";
        // The SQL text is built once per call, while limit and offset are captured and bound again
        // each time the tracker re-runs the query.
        return live(T_BOOK, () -> query(sql, IXRITRA, limit, offset));
    }

    @Override
    public void updatePageAspectRatio(String pageId, float aspectRatio) {
        // Writes page_aspect_ratio on the photo_book row whose photo_book_id equals the given id.
        updateBook("page_aspect_ratio", aspectRatio, pageId);
    }

    /* ---------------------------------------------------------------- Media */

    @Override
    public void insert(Media media) {
        insert("Media", mediaValues(media));
    }

    @Override
    public List<Media> getMediaList(String collectionId) {
        // There is no ORDER BY, so rows come in whatever order SQLite returns them.
        return query("SELECT * FROM `Media` WHERE `collection_id` = ?", MEDIA, collectionId);
    }

    @Override
    public List<Media> getMediaList(List<String> mediaIds) {
        return query("SELECT * FROM `Media` WHERE `collection_id` IN (" + marks(mediaIds.size()) + ")",
                MEDIA, mediaIds.toArray());
    }

    @Override
    public LiveData<List<Media>> getMediaListLiveData(String collectionId) {
        return live(T_MEDIA, () -> getMediaList(collectionId));
    }

    @Override
    public Media getMedia(String collectionId, String mediaId) {
        // The media id is compared with file_path; first() gives null when the pair is absent.
        return first(query("SELECT * FROM `Media` WHERE `collection_id` = ? AND `file_path` = ? LIMIT 1",
                MEDIA, collectionId, mediaId));
    }

    @Override
    public void insert(List<Media> media) {
        // An outer transaction around the per-item inserts, each of which opens its own nested
        // one. If any insert throws, setTransactionSuccessful is skipped and the outer
        // endTransaction rolls back the rows already written: with five items and a failure on the
        // third, none of them stay.
        __db.beginTransaction();
        try {
            for (Media m : media) {
                insert(m);
            }
            __db.setTransactionSuccessful();
        } finally {
            // Only this outer end leaves the transaction, so live queries refresh once for the
            // whole list rather than once per item.
            __db.endTransaction();
        }
    }

    @Override
    public void update(Media media) {
        // Keyed on _collection_media_id, not on the collection id or the file path.
        update("Media", "_collection_media_id", media.get_collectionMediaId(), mediaValues(media));
    }

    @Override
    public void deleteCollectionMedia(String collectionId, Set<String> mediaIds) {
        // The collection id comes first, then the set's ids in iteration order, matching the
        // placeholders marks() writes for the set's size.
        List<Object> args = new ArrayList<>();
        args.add(collectionId);
        args.addAll(mediaIds);
        execute("DELETE FROM `Media` WHERE `collection_id` = ? AND `file_path` IN (" + marks(mediaIds.size()) + ")",
                args.toArray());
    }

    /* ---------------------------------------------------------------- Page */

    @Override
    public long insert(Page page) {
        // Returns the new row's id from the shared insert helper.
        return insert("Page", pageValues(page));
    }

    @Override
    public void update(Page page) {
        update("Page", "_id", page.getId(), pageValues(page));
    }

    @Override
    public Page getPage(Long pageId) {
        return first(query("SELECT * FROM `Page` WHERE `_id` = ? LIMIT 1", PAGE, pageId));
    }

    /**
     * Cover elements all stand at page index -1, so the last argument picks the element by its
     * item order.
     */
    @Override
    public Page getPage(String collectionId, PageType pageType, int pageIndex) {
        // When several rows match, PAGE_ORDER decides which row LIMIT 1 keeps: the lowest page
        // index, then the lowest _id.
        return first(query("SELECT * FROM `Page` WHERE `photo_book_id` = ? AND `page_type` = ? AND `item_order` = ?"
                + PAGE_ORDER + " LIMIT 1", PAGE, collectionId, name(pageType), pageIndex));
    }

    @Override
    public List<Page> getPage(String collectionId, PageType pageType) {
        // Delegates to getPageList, with the same filter and order.
        return getPageList(collectionId, pageType);
    }

    @Override
    public Page getPage(String collectionId, int pageIndex, PageType pageType, int displayOrder) {
        // pageIndex is compared with page_index, and displayOrder with item_order.
        return first(query("SELECT * FROM `Page` WHERE `photo_book_id` = ? AND `page_index` = ? AND `page_type` = ?"
                + " AND `item_order` = ?" + PAGE_ORDER + " LIMIT 1", PAGE, collectionId, pageIndex, name(pageType), displayOrder));
    }

    @Override
    public List<Page> getPageList(String collectionId, PageType pageType) {
        return query("SELECT * FROM `Page` WHERE `photo_book_id` = ? AND `page_type` = ?" + PAGE_ORDER,
                PAGE, collectionId, name(pageType));
    }

    @Override
    public List<Page> getPageList(String collectionId) {
        return query("SELECT * FROM `Page` WHERE `photo_book_id` = ?" + PAGE_ORDER, PAGE, collectionId);
    }

    @Override
    public List<Page> getPageList(String collectionId, int[] pageIndexArray) {
        // The collection id takes the first slot and each index takes the slot after it, so args
        // lines up with one mark per index. For example, indices {2, 5} give [id, 2, 5] for IN
        // (?,?).
        Object[] args = new Object[pageIndexArray.length + 1];
        args[0] = collectionId;
        for (int i = 0; i < pageIndexArray.length; i++) {
            args[i + 1] = pageIndexArray[i];
        }
        // args is already an Object[], so it fills the varargs parameter directly instead of
        // becoming a single element.
        return query("SELECT * FROM `Page` WHERE `photo_book_id` = ? AND `page_index` IN ("
                + marks(pageIndexArray.length) + ")" + PAGE_ORDER, PAGE, args);
    }

    @Override
    public LiveData<List<Page>> getPageListLiveData(String collectionId, int[] pageIndexArray) {
        return live(T_PAGE, () -> getPageList(collectionId, pageIndexArray));
    }

    /**
     * The distinct indices of the book pages that hold something.
     */
    @Override
    public List<Integer> queryNonPageIndexList(String collectionId) {
        // Only BOOK rows with an index of 0 or more count, so cover elements at -1 never appear;
        // the results are ascending and each index appears once.
        return query("SELECT DISTINCT `page_index` FROM `Page` WHERE `photo_book_id` = ? AND `page_type` = 'BOOK'"
                + " AND `page_index` >= 0 ORDER BY `page_index`", c -> c.getInt(0), collectionId);
    }

    /**
     * The number of distinct photos placed on the book pages and the cover.
     */
    @Override
    public int querySelectedPhotoCount(String collectionId) {
        // COUNT always yields one row, so get(0) always finds one. IFNULL counts a NULL enable as
        // enabled, rows set to 0 by disablePage drop out, and the same file on two pages counts
        // once.
        return query("SELECT COUNT(DISTINCT `file_path`) FROM `Page` WHERE `photo_book_id` = ?"
                        + " AND `page_type` IN ('BOOK', 'COVER') AND `file_path` IS NOT NULL AND IFNULL(`enable`, 1) != 0",
                c -> c.getInt(0), collectionId).get(0);
    }

    @Override
    public void disablePage(String collectionId, int pageIndex) {
        // Disables every element of that page instead of deleting it, which takes its photos out
        // of querySelectedPhotoCount.
        execute("UPDATE `Page` SET `enable` = 0 WHERE `photo_book_id` = ? AND `page_index` = ?", collectionId, pageIndex);
    }

    @Override
    public void deletePage(String collectionId) {
        execute("DELETE FROM `Page` WHERE `photo_book_id` = ?", collectionId);
    }

    @Override
    public void deletePage(Long pageId) {
        execute("DELETE FROM `Page` WHERE `_id` = ?", pageId);
    }

    @Override
    public void deletePage(String collectionId, Set<String> media) {
        // Same argument layout as deleteCollectionMedia: the book id, then one file path per mark.
        List<Object> args = new ArrayList<>();
        args.add(collectionId);
        args.addAll(media);
        execute("DELETE FROM `Page` WHERE `photo_book_id` = ? AND `file_path` IN (" + marks(media.size()) + ")",
                args.toArray());
    }

    @Override
    public void updatePageElementText(Long pageId, String valueInString) {
        execute("UPDATE `Page` SET `text` = ? WHERE `_id` = ?", valueInString, pageId);
    }

    @Override
    public void updatePageElementExtra(Long pageId, PageElementExtra elementExtra) {
        // Serialized to text by pageElementExtraToString; PAGE reads it back with
        // pageElementExtraFromString.
        execute("UPDATE `Page` SET `page_element_extra` = ? WHERE `_id` = ?",
                CollectionMediaDescriptorDatabase.pageElementExtraToString(elementExtra), pageId);
    }

    /* ---------------------------------------------------------------- rows */

    private interface Reader<T> {
        /**
         * Builds one object from the cursor's current row; query() calls it once for each row
         * after moveToNext.
         */
        T read(Cursor cursor);
    }

    // Each column is looked up by name, so a missing column throws from getColumnIndexOrThrow
    // instead of shifting values. NULL integer columns become null Longs, not 0.
    private static final Reader<Collection> COLLECTION = c -> {
        Collection o = new Collection();
        o.set_id(getLong(c, "_id"));
        o.setCollectionId(getString(c, "collection_id"));
        o.setType(CollectionMediaDescriptorDatabase.typeFromString(getString(c, "type")));
        o.setCoverPhoto(getString(c, "cover_photo"));
        o.setTitleType(getString(c, "title_type"));
        o.setTitle(getString(c, "title"));
        o.setSubtitle(getString(c, "subtitle"));
        o.setNumberOfPhotos(getLong(c, "number_of_photos"));
        o.setEventStartTime(getLong(c, "event_start_time"));
        o.setEventEndTime(getLong(c, "event_end_time"));
        o.setEventType(getString(c, "event_type"));
        o.setAnalysisType(getString(c, "analysis_type"));
        // Lists are stored as JSON text and parsed back here.
        o.setAddressList(CollectionMediaDescriptorDatabase.stringListFromJson(getString(c, "address_list")));
        o.setSubCollectionIdList(CollectionMediaDescriptorDatabase.stringListFromJson(getString(c, "sub_collection_id_list")));
        o.setViewState(CollectionMediaDescriptorDatabase.viewStateFromString(getString(c, "view_state")));
        o.setCurrentRequestTime(getLong(c, "current_request_time"));
        return o;
    };

    // The inverse of COLLECTION: the same columns, written in the form the reader parses, _id
    // included.
    private static ContentValues collectionValues(Collection o) {
        ContentValues v = new ContentValues();
        v.put("_id", o.get_id());
        v.put("collection_id", o.getCollectionId());
        v.put("type", name(o.getType()));
        v.put("cover_photo", o.getCoverPhoto());
        v.put("title_type", o.getTitleType());
        v.put("title", o.getTitle());
        v.put("subtitle", o.getSubtitle());
        v.put("number_of_photos", o.getNumberOfPhotos());
        v.put("event_start_time", o.getEventStartTime());
        v.put("event_end_time", o.getEventEndTime());
        v.put("event_type", o.getEventType());
        v.put("analysis_type", o.getAnalysisType());
        v.put("address_list", CollectionMediaDescriptorDatabase.stringListToJson(o.getAddressList()));
        v.put("sub_collection_id_list", CollectionMediaDescriptorDatabase.stringListToJson(o.getSubCollectionIdList()));
        v.put("view_state", name(o.getViewState()));
        v.put("current_request_time", o.getCurrentRequestTime());
        return v;
    }

    // Fills up to three objects from one row: the book, its IxriTraParameters and, when any style
    // column is set, its IxriTraStyleParameters.
    private static final Reader<IxriTra> IXRITRA = c -> {
        IxriTra o = new IxriTra();
        o.set_id(getLong(c, "_id"));
        o.setSourceCollectionId(getString(c, "source_collection_id"));
        o.setIxriTraId(getString(c, "photo_book_id"));
        o.setCurrentStatus(CollectionMediaDescriptorDatabase.statusFromString(getString(c, "current_status")));
        o.setCurrentProgress(getDouble(c, "current_progress"));
        o.setRequestTime(getLong(c, "request_time"));
        o.setRetryCount(getLong(c, "retry_count"));
        o.setTitleType(getString(c, "title_type"));
        o.setTitle(getString(c, "title"));
        o.setSubtitle(getString(c, "subtitle"));
        o.setBookCoverPhoto(getString(c, "book_cover_photo"));
        o.setNumberOfPages(getLong(c, "number_of_pages"));
        o.setMedianSubCollection(getLong(c, "median_sub_collection"));
        o.setStyle(CollectionMediaDescriptorDatabase.styleFromString(getString(c, "style")));
        o.setBookCoverPhotoSetBy(getString(c, "book_cover_photo_set_by"));
        o.setSelectedPhotoCount(getLong(c, "selected_photo_count"));
        o.setFirstEmptyPage(getLong(c, "first_empty_page"));
        // The nullable form, so a NULL favourite stays null.
        o.setFavourite(getBoolean(c, "favourite"));
        String background = getString(c, "book_all_page_background");
        o.setBookAllPageBackground(CollectionMediaDescriptorDatabase.colorOptionFromString(background));
        o.setBookAllPhotoFilter(CollectionMediaDescriptorDatabase.filterFromString(getString(c, "book_all_photo_filter")));
        o.setLastModified(getLong(c, "last_modified"));
        o.setUserEditStatus(CollectionMediaDescriptorDatabase.userEditStatusFromString(getString(c, "user_editing_status")));
        o.setProductId(getString(c, "product_id"));
        o.setAddingSpreadPromptStatus(CollectionMediaDescriptorDatabase
                .addingSpreadPromptStatusFromString(getString(c, "adding_spread_prompt_status")));

        // A fresh parameters object, so that columns read with a fallback keep its initial value
        // when they are NULL.
        IxriTraParameters p = new IxriTraParameters();
        p.setCurationMode(CollectionMediaDescriptorDatabase.curationModeFromString(getString(c, "curation_mode")));
        p.setType(CollectionMediaDescriptorDatabase.typeFromString(getString(c, "type")));
        p.setStoryMode(CollectionMediaDescriptorDatabase.storyModeFromString(getString(c, "story_mode")));
        p.setMinimumPageLimit(getLong(c, "minimum_page_limit"));
        p.setMaximumPageLimit(getLong(c, "maximum_page_limit"));
        p.setMinimumSweetSpotLimit(getLong(c, "minimum_sweet_spot_limit"));
        p.setMaximumSweetSpotLimit(getLong(c, "maximum_sweet_spot_limit"));
        p.setSweetSpotLimit(getLong(c, "sweet_spot_limit"));
        p.setAveragePhotosPerPage(getLong(c, "average_photos_per_page"));
        // Passing the getter's value as the default means a NULL column leaves the field as
        // constructed; 0 gives false and any other number gives true.
        p.setEnableLocationFeature(getBoolean(c, "enable_location_feature", p.isEnableLocationFeature()));
        p.setFillEmptyPageForFixedMode(getBoolean(c, "fill_empty_page_for_fixed_mode", p.isFillEmptyPageForFixedMode()));
        // Set only when a value is stored; otherwise the initial value of the parameters object
        // stays.
        if (getLong(c, "layout_engine_version") != null) {
            p.setLayoutEngineVersion(getLong(c, "layout_engine_version"));
        }
        if (getLong(c, "layout_engine_use_alternative_set") != null) {
            p.setLayoutEngineUseAlternativeSet(getLong(c, "layout_engine_use_alternative_set"));
        }
        p.setStartWithSinglePage(getBoolean(c, "start_with_single_page", p.isStartWithSinglePage()));
        p.setEndWithSinglePage(getBoolean(c, "end_with_single_page", p.isEndWithSinglePage()));
        p.setCheckNeedExtraMerge(getBoolean(c, "check_need_extra_merge", p.isCheckNeedExtraMerge()));
        p.setSplitSpreadCollage(getBoolean(c, "split_spread_collage", p.isSplitSpreadCollage()));
        p.setIgnorePanorama(getBoolean(c, "ignore_panorama", p.isIgnorePanorama()));
        Long coverCandidateMode = getLong(c, "cover_candidate_mode");
        // The stored long is narrowed to int; NULL keeps the current mode.
        p.setCoverCandidateMode(coverCandidateMode != null ? coverCandidateMode.intValue() : p.getCoverCandidateMode());
        Double pageAspectRatio = getDouble(c, "page_aspect_ratio");
        // Read as a double and narrowed to float; NULL keeps the initial ratio.
        p.setPageAspectRatio(pageAspectRatio != null ? pageAspectRatio.floatValue() : p.getPageAspectRatio());
        Double coverAspectRatio = getDouble(c, "cover_aspect_ratio");
        p.setCoverAspectRatio(coverAspectRatio != null ? coverAspectRatio.floatValue() : p.getCoverAspectRatio());
        o.setIxriTraParameters(p);

        String coverTemplate = getString(c, "cover_template");
        StyleProperty font = styleProperty(getString(c, "font_type"), getString(c, "font_value"));
        StyleProperty showPageNumber = styleProperty(getString(c, "show_page_number_type"), getString(c, "show_page_number_value"));
        // The style object is built only when at least one of the three parts exists; otherwise
        // setIxriTraStyleParameters is not called.
        if (coverTemplate != null || font != null || showPageNumber != null) {
            IxriTraStyleParameters s = new IxriTraStyleParameters();
            s.setCoverTemplate(coverTemplate);
            s.setFont(font);
            s.setShowPageNumber(showPageNumber);
            o.setIxriTraStyleParameters(s);
        }
        return o;
    };

    // Rebuilds a style property from its type and value columns, and returns null only when both
    // are NULL. A value without a type gives a property with a null type, and a type text that is
    // not a StyleType constant name makes valueOf throw IllegalArgumentException.
    private static StyleProperty styleProperty(String type, String value) {
        if (type == null && value == null) {
            return null;
        }
        StyleProperty property = new StyleProperty();
        property.setType(type != null ? StyleType.valueOf(type) : null);
        property.setValue(value);
        return property;
    }

    // Flattens a book, its parameters and its style parameters into the columns of one row, the
    // inverse of IXRITRA.
    private static ContentValues ixriTraValues(IxriTra o) {
        ContentValues v = new ContentValues();
        v.put("_id", o.get_id());
        v.put("source_collection_id", o.getSourceCollectionId());
        v.put("photo_book_id", o.getIxriTraId());
        v.put("current_status", name(o.getCurrentStatus()));
        v.put("current_progress", o.getCurrentProgress());
        v.put("request_time", o.getRequestTime());
        v.put("retry_count", o.getRetryCount());
        v.put("title_type", o.getTitleType());
        v.put("title", o.getTitle());
        v.put("subtitle", o.getSubtitle());
        v.put("book_cover_photo", o.getBookCoverPhoto());
        v.put("number_of_pages", o.getNumberOfPages());
        v.put("median_sub_collection", o.getMedianSubCollection());
        v.put("style", name(o.getStyle()));
        v.put("book_cover_photo_set_by", o.getBookCoverPhotoSetBy());
        v.put("selected_photo_count", o.getSelectedPhotoCount());
        v.put("first_empty_page", o.getFirstEmptyPage());
        v.put("favourite", o.getFavourite());
        v.put("book_all_page_background", CollectionMediaDescriptorDatabase.colorOptionToString(o.getBookAllPageBackground()));
        v.put("book_all_photo_filter", name(o.getBookAllPhotoFilter()));
        v.put("last_modified", o.getLastModified());
        v.put("user_editing_status", name(o.getUserEditStatus()));
        v.put("product_id", o.getProductId());
        v.put("adding_spread_prompt_status", name(o.getAddingSpreadPromptStatus()));
        IxriTraParameters p = o.getIxriTraParameters();
        // Without parameters these columns are left out entirely: an update keeps their stored
        // values, and an insert leaves them to the table's defaults.
        if (p != null) {
            v.put("curation_mode", name(p.getCurationMode()));
            v.put("type", name(p.getType()));
            v.put("story_mode", name(p.getStoryMode()));
            v.put("minimum_page_limit", p.getMinimumPageLimit());
            v.put("maximum_page_limit", p.getMaximumPageLimit());
            v.put("minimum_sweet_spot_limit", p.getMinimumSweetSpotLimit());
            v.put("maximum_sweet_spot_limit", p.getMaximumSweetSpotLimit());
            v.put("sweet_spot_limit", p.getSweetSpotLimit());
            v.put("average_photos_per_page", p.getAveragePhotosPerPage());
            v.put("enable_location_feature", p.isEnableLocationFeature());
            v.put("fill_empty_page_for_fixed_mode", p.isFillEmptyPageForFixedMode());
            v.put("layout_engine_version", p.getLayoutEngineVersion());
            v.put("layout_engine_use_alternative_set", p.getLayoutEngineUseAlternativeSet());
            v.put("start_with_single_page", p.isStartWithSinglePage());
            v.put("end_with_single_page", p.isEndWithSinglePage());
            v.put("check_need_extra_merge", p.isCheckNeedExtraMerge());
            v.put("split_spread_collage", p.isSplitSpreadCollage());
            v.put("ignore_panorama", p.isIgnorePanorama());
            v.put("cover_candidate_mode", p.getCoverCandidateMode());
            v.put("page_aspect_ratio", p.getPageAspectRatio());
            v.put("cover_aspect_ratio", p.getCoverAspectRatio());
        }
        IxriTraStyleParameters s = o.getIxriTraStyleParameters();
        // Style columns are always written, as NULL when absent, so updating a book that has no
        // style parameters clears them.
        v.put("cover_template", s != null ? s.getCoverTemplate() : null);
        StyleProperty font = s != null ? s.getFont() : null;
        v.put("font_type", font != null ? name(font.getType()) : null);
        v.put("font_value", font != null ? font.getValue() : null);
        StyleProperty showPageNumber = s != null ? s.getShowPageNumber() : null;
        v.put("show_page_number_type", showPageNumber != null ? name(showPageNumber.getType()) : null);
        v.put("show_page_number_value", showPageNumber != null ? showPageNumber.getValue() : null);
        return v;
    }

    // Reads one Media row; ids and groups stay null where the column is NULL.
    private static final Reader<Media> MEDIA = c -> {
        Media o = new Media();
        o.set_collectionMediaId(getLong(c, "_collection_media_id"));
        o.setCollectionId(getString(c, "collection_id"));
        o.setSimilarityGroup(getLong(c, "similarity_group"));
        o.setRoughSimilarityGroup(getLong(c, "rough_similarity_group"));
        o.setLocationGroup(getLong(c, "location_group"));
        o.setMicroTimeGroup(getLong(c, "micro_time_group"));
        o.setSubCollection(getLong(c, "sub_collection"));
        o.setIsCoverCandidate(getLong(c, "is_cover_candidate"));
        o.setFilePath(getString(c, "file_path"));
        return o;
    };

    // Includes _collection_media_id, the key that update(Media) matches on.
    private static ContentValues mediaValues(Media o) {
        ContentValues v = new ContentValues();
        v.put("_collection_media_id", o.get_collectionMediaId());
        v.put("collection_id", o.getCollectionId());
        v.put("similarity_group", o.getSimilarityGroup());
        v.put("rough_similarity_group", o.getRoughSimilarityGroup());
        v.put("location_group", o.getLocationGroup());
        v.put("micro_time_group", o.getMicroTimeGroup());
        v.put("sub_collection", o.getSubCollection());
        v.put("is_cover_candidate", o.getIsCoverCandidate());
        v.put("file_path", o.getFilePath());
        return v;
    }

    // Most columns are read with a null check; text_color and quality_score are read straight from
    // the cursor without an isNull test.
    private static final Reader<Page> PAGE = c -> {
        Page o = new Page();
        o.setId(getLong(c, "_id"));
        o.setIxriTraId(getString(c, "photo_book_id"));
        o.setFilePath(getString(c, "file_path"));
        o.setPageIndex(getLong(c, "page_index"));
        o.setSpread(getLong(c, "spread"));
        o.setLastUpdate(getLong(c, "last_update"));
        o.setAlternativeIndex(getLong(c, "alternative_index"));
        o.setReplacePath(getString(c, "replace_path"));
        // Rects and rect lists come from JSON text through CollectionMediaDescriptorDatabase.
        o.setLayoutRect(CollectionMediaDescriptorDatabase.rectFromJson(getString(c, "layout_rect")));
        o.setSourceRect(CollectionMediaDescriptorDatabase.rectFromJson(getString(c, "source_rect")));
        o.setPreferRect(CollectionMediaDescriptorDatabase.rectFromJson(getString(c, "prefer_rect")));
        o.setPhotoRect(CollectionMediaDescriptorDatabase.rectFromJson(getString(c, "photo_rect")));
        o.setSalientFaceRegionList(CollectionMediaDescriptorDatabase.rectListFromJson(getString(c, "salient_face_region_list")));
        o.setReplaceCandidates(CollectionMediaDescriptorDatabase.stringListFromJson(getString(c, "replace_candidates")));
        o.setFlip(getString(c, "flip"));
        o.setRotate(getString(c, "rotate"));
        o.setFilter(getString(c, "filter"));
        o.setPageType(CollectionMediaDescriptorDatabase.pageTypeFromString(getString(c, "page_type")));
        o.setPageElementExtra(CollectionMediaDescriptorDatabase.pageElementExtraFromString(getString(c, "page_element_extra")));
        o.setItemOrder(getLong(c, "item_order"));
        // A NULL enable reads as null here, while the SQL in querySelectedPhotoCount counts it as
        // enabled.
        o.setEnable(getBoolean(c, "enable"));
        o.setText(getString(c, "text"));
        o.setLayoutHint(getLong(c, "layout_hint"));
        o.setPageBackground(CollectionMediaDescriptorDatabase.colorOptionFromString(getString(c, "page_background")));
        o.setTextColor(c.getInt(c.getColumnIndexOrThrow("text_color")));
        o.setPageBgSettingType(getString(c, "page_bg_setting_type"));
        o.setQualityScore(c.getFloat(c.getColumnIndexOrThrow("quality_score")));
        return o;
    };

    // The inverse of PAGE; it writes the same columns, including _id, the key that update(Page)
    // matches on.
    private static ContentValues pageValues(Page o) {
        ContentValues v = new ContentValues();
        v.put("_id", o.getId());
        v.put("photo_book_id", o.getIxriTraId());
        v.put("file_path", o.getFilePath());
        v.put("page_index", o.getPageIndex());
        v.put("spread", o.getSpread());
        v.put("last_update", o.getLastUpdate());
        v.put("alternative_index", o.getAlternativeIndex());
        v.put("replace_path", o.getReplacePath());
        v.put("layout_rect", CollectionMediaDescriptorDatabase.rectToJson(o.getLayoutRect()));
        v.put("source_rect", CollectionMediaDescriptorDatabase.rectToJson(o.getSourceRect()));
        v.put("prefer_rect", CollectionMediaDescriptorDatabase.rectToJson(o.getPreferRect()));
        v.put("photo_rect", CollectionMediaDescriptorDatabase.rectToJson(o.getPhotoRect()));
        v.put("salient_face_region_list", CollectionMediaDescriptorDatabase.rectListToJson(o.getSalientFaceRegionList()));
        v.put("replace_candidates", CollectionMediaDescriptorDatabase.stringListToJson(o.getReplaceCandidates()));
        v.put("flip", o.getFlip());
        v.put("rotate", o.getRotate());
        v.put("filter", o.getFilter());
        v.put("page_type", name(o.getPageType()));
        v.put("page_element_extra", CollectionMediaDescriptorDatabase.pageElementExtraToString(o.getPageElementExtra()));
        v.put("item_order", o.getItemOrder());
        v.put("enable", o.isEnable());
        v.put("text", o.getText());
        v.put("layout_hint", o.getLayoutHint());
        v.put("page_background", CollectionMediaDescriptorDatabase.colorOptionToString(o.getPageBackground()));
        v.put("text_color", o.getTextColor());
        v.put("page_bg_setting_type", o.getPageBgSettingType());
        v.put("quality_score", o.getQualityScore());
        return v;
    }

    /**
     * Pairs each collection with the books made from it (photo_book.source_collection_id).
     */
    private List<CollectionWithIxriTra> withIxriTra(List<Collection> collections) {
        // Every collection gets a list up front, so a collection with no books ends with an empty
        // list, not null.
        Map<String, List<IxriTra>> books = new HashMap<>();
        for (Collection collection : collections) {
            books.put(collection.getCollectionId(), new ArrayList<IxriTra>());
        }
        // Reads every book once, oldest request first, so each collection's list keeps that order.
        // Books whose source is not among the given collections are skipped, and two collections
        // with the same id share one list.
        for (IxriTra ixriTra : query("SELECT * FROM `photo_book` ORDER BY `request_time`", IXRITRA)) {
            List<IxriTra> list = books.get(ixriTra.getSourceCollectionId());
            if (list != null) {
                list.add(ixriTra);
            }
        }
        List<CollectionWithIxriTra> result = new ArrayList<>();
        for (Collection collection : collections) {
            CollectionWithIxriTra item = new CollectionWithIxriTra();
            item.setCollection(collection);
            item.setIxriTraList(books.get(collection.getCollectionId()));
            result.add(item);
        }
        return result;
    }

    /* ---------------------------------------------------------------- SQL helpers */

    private static String name(Enum<?> item) {
        // Every enum column goes through this one helper, so all of them share the same text form.
        return CollectionMediaDescriptorDatabase.enumToString(item);
    }

    // Builds the placeholder list for an IN clause: 3 gives ?,?,? and 0 gives an empty string.
    private static String marks(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.toString();
    }

    // Null for an empty list; used by the single-row getters.
    private static <T> T first(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    // Copies the arguments, turning each Boolean into 1 or 0 and leaving the others unchanged:
    // [true, "a", 5L] becomes [1, "a", 5L].
    private static Object[] args(Object[] args) {
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            out[i] = args[i] instanceof Boolean ? (((Boolean) args[i]) ? 1 : 0) : args[i];
        }
        return out;
    }

    private <T> List<T> query(String sql, Reader<T> reader, Object... args) {
        // Room's check that this blocking read is not made inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        Cursor cursor = __db.query(new SimpleSQLiteQuery(sql, args(args)));
        try {
            // getCount sizes the list, the reader runs once per row as moveToNext walks them, and
            // the cursor is closed even if a reader throws.
            List<T> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                result.add(reader.read(cursor));
            }
            return result;
        } finally {
            cursor.close();
        }
    }

    private <T> LiveData<T> live(String[] tables, Callable<T> computeFunction) {
        // The tracker runs computeFunction while the LiveData is active, and again after writes
        // end on any named table; false means the callable runs outside a transaction.
        return __db.getInvalidationTracker().createLiveData(tables, false, computeFunction);
    }

    private int execute(String sql, Object... args) {
        __db.assertNotSuspendingTransaction();
        // Holding a transaction keeps the connection, so changes() below runs on the same
        // connection that ran the statement.
        __db.beginTransaction();
        try {
            SupportSQLiteDatabase db = __db.getOpenHelper().getWritableDatabase();
            db.execSQL(sql, args(args));
            // changes() counts the rows touched by the last INSERT, UPDATE or DELETE on this
            // connection, here the statement just run; the count is 0 if no row comes back.
            Cursor cursor = db.query("SELECT changes()");
            int changes;
            try {
                changes = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            } finally {
                cursor.close();
            }
            __db.setTransactionSuccessful();
            return changes;
        } finally {
            __db.endTransaction();
        }
    }

    private void updateBook(String column, Object value, String ixriTraId) {
        // The column name is spliced into the SQL text, so callers pass only fixed names, while
        // the value and the id are bound. Rows are matched on photo_book_id.
        execute("UPDATE `photo_book` SET `" + column + "` = ? WHERE `photo_book_id` = ?", value, ixriTraId);
    }

    private long insert(String table, ContentValues values) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Returns the id of the new row.
            long id = __db.getOpenHelper().getWritableDatabase().insert(table, SQLiteDatabase.CONFLICT_ABORT, values);
            __db.setTransactionSuccessful();
            return id;
        } finally {
            __db.endTransaction();
        }
    }

    // Rewrites the row whose key column equals id. The key name goes into the WHERE text and the
    // id is bound, so a null id matches no row.
    private void update(String table, String key, Long id, ContentValues values) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __db.getOpenHelper().getWritableDatabase().update(table, SQLiteDatabase.CONFLICT_ABORT, values,
                    "`" + key + "` = ?", new Object[]{id});
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    private static Long getLong(Cursor c, String column) {
        // Throws IllegalArgumentException when the result has no such column; SQL NULL becomes
        // null.
        int index = c.getColumnIndexOrThrow(column);
        return c.isNull(index) ? null : c.getLong(index);
    }

    private static Double getDouble(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        return c.isNull(index) ? null : c.getDouble(index);
    }

    private static String getString(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        return c.isNull(index) ? null : c.getString(index);
    }

    private static Boolean getBoolean(Cursor c, String column) {
        Long value = getLong(c, column);
        // 0 reads as false, any other number as true (2 gives true), and NULL stays null.
        return value == null ? null : value != 0;
    }

    private static boolean getBoolean(Cursor c, String column, boolean defaultValue) {
        Boolean value = getBoolean(c, column);
        // Falls back to defaultValue only when the column is NULL.
        return value == null ? defaultValue : value;
    }
}
