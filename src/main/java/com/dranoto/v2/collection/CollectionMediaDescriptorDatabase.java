/*
 * Stores and reads photo collections, their media, the photo books built from them (IxriTra) and
 * the page elements of those books. Static facades (Collections, Medias, Pages, PhotoBooks) pass
 * each call to the DAO from CollectionDatabase. Entity classes carry the data, column-name
 * interfaces feed DBUtils when it builds table schemas, and static helpers turn enums, rects,
 * lists and extras into strings and back. Each insertOrUpdate looks up the stored row first, then
 * either inserts or copies the incoming object's non-null fields onto the stored row by reflection
 * and updates it. Editor inner classes change a field in memory and then write that one column.
 * CollectionWithIxriTra groups a collection's books by request time to pick the current, saved or
 * backup books.
 */
package com.dranoto.v2.collection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dranoto.albumstory.utils.AlbumStoryUtils;
import com.dranoto.common.db.provider.ProviderConfig;
import com.dranoto.common.db.utils.DBUtils;
import com.dranoto.common.json.utils.JsonUtils;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mddb.database.ColumnType;
import com.dranoto.mddb.database.PrimaryKey;
import com.dranoto.mddb.provider.ColumnTypeEnum;
import com.dranoto.v2.collection.database.CollectionDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v2.ixritra.LayoutEngine;
import com.dranoto.v2.ixritra.Log;
import com.dranoto.v3.feature.MapFeature;
import com.dranoto.v3.ixritra.style.Font;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A namespace only: every member is static or a nested type. Each facade call gets the DAO again
 * through CollectionDatabase.getDatabase(context) instead of keeping a reference, so these calls
 * hold no state between invocations.
 */
public class CollectionMediaDescriptorDatabase {

    /**
     * Schema version number for the collection database. The create and alter helpers below build
     * their SQL from the column interfaces, not from this number.
     */
    public static final int DB_VERSION = 71;
    /**
     * One tag is shared by every nested class, for both the project Log wrapper and
     * android.util.Log, so all log lines from this file filter together.
     */
    private static final String TAG = CollectionMediaDescriptorDatabase.class.getSimpleName();

    /**
     * Facade for the collection table. Each method runs its DAO call on the calling thread and
     * returns the DAO result unchanged.
     */
    public static class Collections {

        public static final String COLLECTION_TABLE_NAME = "collection";
        /**
         * The provider name is the same for the collection, media and page tables. Only the table
         * name differs between the three ProviderConfig instances.
         */
        public static final ProviderConfig URI =
                new ProviderConfig("CollectionMediaDescriptorDatabaseProvider", COLLECTION_TABLE_NAME);
        /**
         * String values for the titleType fields of Collection and IxriTra, both stored as TEXT.
         */
        public static final String TITLE_TYPE_DEFAULT = "default";
        public static final String TITLE_TYPE_AUTO = "auto";
        public static final String TITLE_TYPE_USER = "user";

        /**
         * Builds the CREATE TABLE statement for the collection table from the constants and
         * annotations declared in CollectionColumns. A new column is added by adding a constant
         * there.
         */
        public static String getCreateQuery() {
            return DBUtils.getCreateQuery(CollectionColumns.class, COLLECTION_TABLE_NAME);
        }

        /**
         * Returns a list of statements rather than one, so a schema upgrade can add each
         * CollectionColumns column separately.
         */
        public static List<String> getAlterCreateQuery() {
            return DBUtils.getAlterCreateQuery(CollectionColumns.class, COLLECTION_TABLE_NAME);
        }

        /**
         * Removes the collection row whose collection_id matches. This method does not touch media
         * or page rows.
         */
        public static void delete(Context context, String collectionId) {
            CollectionDatabase.getDatabase(context).getCollectionDao().deleteCollection(collectionId);
        }

        /**
         * Writes only the cover column. Collection.Editor.updateCoverPhoto sets the in-memory
         * field before calling this, which keeps the object and the row in step.
         */
        public static void updateCoverPhoto(Context context, String collectionId, String coverPhoto) {
            CollectionDatabase.getDatabase(context).getCollectionDao().updateCoverPhoto(collectionId, coverPhoto);
        }

        public static void updateTitle(Context context, String collectionId, String title) {
            CollectionDatabase.getDatabase(context).getCollectionDao().updateCollectionTitle(collectionId, title);
        }

        public static void updateSubTitle(Context context, String collectionId, String subTitle) {
            CollectionDatabase.getDatabase(context).getCollectionDao().updateCollectionSubTitle(collectionId, subTitle);
        }

        /**
         * Stores the request time that CollectionWithIxriTra.getIxriTra compares with each book's
         * requestTime to pick the current book.
         */
        public static void updateCurrentRequestTime(Context context, String collectionId, long currentRequestTime) {
            CollectionDatabase.getDatabase(context).getCollectionDao()
                    .updateCurrentRequestTime(collectionId, currentRequestTime);
        }

        /**
         * Upsert keyed by collectionId, not by _id. The stored row is looked up first, so the
         * caller's _id never decides between insert and update.
         */
        public static void insertOrUpdate(final Context context, final Collection collection) {

            // The anonymous Runnable is invoked with run() directly, so the work happens
            // synchronously on the calling thread and no new thread is started.
            new Runnable() {
                @Override
                public void run() {
                    Collection c = CollectionDatabase.getDatabase(context).getCollectionDao()
                            .getCollection(collection.getCollectionId());
                    Log.d(TAG, "insertOrUpdate::run: 00 " + c + " " + collection.getEventStartTime() + " " + collection.getEventEndTime());
                    // No stored row yet: _id is cleared so the DAO insert gets a new key, whatever
                    // key the caller's object carried.
                    if (c == null) {
                        collection.set_id(null);
                        CollectionDatabase.getDatabase(context).getCollectionDao().insert(collection);
                    } else {
                        Log.d(TAG, "insertOrUpdate::run: 01 " + c.getEventStartTime() + " " + c.getEventEndTime());
                        // Copies every non-null field of the incoming collection onto the stored
                        // one. A null field keeps the stored value, so this path can never clear a
                        // column.
                        CollectionMediaDescriptorDatabase.putContentValues(collection, c);
                        Log.d(TAG, "insertOrUpdate::run: 02 " + c.getEventStartTime() + " " + c.getEventEndTime());
                        // The stored object is the one updated, so its own _id identifies the row.
                        CollectionDatabase.getDatabase(context).getCollectionDao().update(c);
                    }
                }
            }.run();
        }

        public static Collection query(final Context context, String collectionId) {
            return CollectionDatabase.getDatabase(context).getCollectionDao()
                    .getCollection(collectionId);
        }

        /**
         * Returns the collection joined with its photo books through getCollectionWithIxriTra.
         */
        public static CollectionWithIxriTra query(final Context context, String collectionId,
                                                    boolean withIxriTra) {
            return CollectionDatabase.getDatabase(context).getCollectionDao()
                    .getCollectionWithIxriTra(collectionId);
        }

        /**
         * Returns the DAO's LiveData directly. Callers observe it; reading its value before the
         * first emission gives null.
         */
        public static LiveData<CollectionWithIxriTra> queryLiveData(final Context context, String collectionId) {
            return
                    CollectionDatabase.getDatabase(context).getCollectionDao()
                            .getCollectionWithIxriTraLiveData(collectionId);
        }

        /**
         * Passes the event window and event type to the DAO, which decides what counts as a
         * duplicate.
         */
        public static List<Collection> queryForDuplicate(final Context context, long eventStartTimeMs,
                                                         long eventEndTimeMs, String evenType) {
            return CollectionDatabase.getDatabase(context).getCollectionDao()
                    .queryForDuplicate(eventStartTimeMs, eventEndTimeMs, evenType);
        }

        /**
         * With validCheck the DAO query also receives 20 and ViewState.DEFAULT. Without it every
         * collection is returned.
         */
        public static LiveData<List<CollectionWithIxriTra>> queryAll(final Context context, boolean yearBook, boolean validCheck) {
            if (validCheck) {
                return
                        CollectionDatabase.getDatabase(context).getCollectionDao()
                                .getAllCollectionWithIxriTraListListData(20, ViewState.DEFAULT);
            } else {
                return
                        CollectionDatabase.getDatabase(context).getCollectionDao()
                                .getAllCollectionWithIxriTraListListData();
            }
        }

        /**
         * Collections whose view state is HIDE, returned as a plain list rather than LiveData.
         */
        public static List<CollectionWithIxriTra> getAllHiddenCollections(Context context) {
            return CollectionDatabase.getDatabase(context).getCollectionDao()
                    .getCollectionByViewState(ViewState.HIDE);
        }

        /**
         * Synchronous list of bare Collection rows, without their books.
         */
        public static List<Collection> queryAll(Context context) {
            return CollectionDatabase.getDatabase(context).getCollectionDao()
                    .getAllCollectionList();
        }

        public static List<CollectionWithIxriTra> queryAllCollectionWithIxriTra(Context context) {
            return CollectionDatabase.getDatabase(context).getCollectionDao()
                    .getAllCollectionWithIxriTraList();
        }

        /**
         * Every collection that is not a location collection, the complement of queryAllLocations.
         */
        public static LiveData<List<CollectionWithIxriTra>> queryAllHighlights(Context context) {
            // The filter runs inside the Transformations.map function on every emission of the
            // source LiveData, so the highlight list is rebuilt each time the underlying query
            // emits. The mapping function runs on the main thread.
            return Transformations.map(CollectionDatabase.getDatabase(context).getCollectionDao()
                    .getAllCollectionWithIxriTraListListData(), collections -> {
                List<CollectionWithIxriTra> highlights = new ArrayList<>();
                for (CollectionWithIxriTra collection : collections) {
                    // The literal is on the left of equals, so a collection with a null event type
                    // counts as a highlight instead of throwing.
                    if (!"event_type_location".equals(collection.getEventType())) {
                        highlights.add(collection);
                    }
                }
                return highlights;
            });
        }

        /**
         * Same validCheck rule as queryAll: true adds 20 and ViewState.DEFAULT to the DAO query
         * for the given event type.
         */
        public static List<Collection> queryAllCollectionByEventType(Context context,
                                                                     final String eventType, boolean validCheck) {
            if (validCheck) {
                return CollectionDatabase.getDatabase(context).getCollectionDao()
                        .getAllCollectionListByEventType(eventType, 20, ViewState.DEFAULT);
            } else {
                return CollectionDatabase.getDatabase(context).getCollectionDao()
                        .getAllCollectionListByEventType(eventType);
            }
        }

        /**
         * The literal must match the one tested in queryAllHighlights, or the two lists stop being
         * complements.
         */
        public static LiveData<List<CollectionWithIxriTra>> queryAllLocations(Context context) {
            return CollectionDatabase.getDatabase(context).getCollectionDao()
                    .getAllCollectionWithIxriTraList("event_type_location");
        }

        /**
         * Looks up several collections in one DAO call by their collection ids.
         */
        public static List<Collection> queryAll(Context context, List<String> collectionIdList) {
            return CollectionDatabase.getDatabase(context).getCollectionDao()
                    .getCollections(collectionIdList);
        }

        /**
         * Builds a collection in memory only. The caller must pass it to insertOrUpdate to store
         * it. Type AUTO and view state DEFAULT are preset; title, cover and media are left empty.
         */
        public static Collection createNewCollection(Context context, long eventStartTimeMs,
                                                     long eventEndTimeMs, String eventType) {
            // Collection ids are file paths: the path of the next manual output file becomes the
            // new collection's id.
            AlbumStoryUtils.OutputFile outputFile =
                    AlbumStoryUtils.getNextManualVideoStoryOutputFilePath(context);
            Collection collection = new Collection();
            collection.setCollectionId(outputFile.getFilePath());
            collection.setType(Type.AUTO);
            collection.setEventStartTime(eventStartTimeMs);
            collection.setEventEndTime(eventEndTimeMs);
            collection.setEventType(eventType);
            collection.setViewState(ViewState.DEFAULT);

            return collection;
        }

        /**
         * Returns only start times of collections whose type column holds the literal passed here.
         */
        public static List<Long> getAllCollectionStartTimeList(Context context) {
            return CollectionDatabase.getDatabase(context).getCollectionDao()
                    .getAllCollectionStartTimeList("collection_type_basic");
        }

        /**
         * Column names for the fields of IxriTraStyleParameters.
         */
        public interface IxriTraStyleParametersColumns {
            public static final String COVER_TEMPLATE = "cover_template";
        }

        public interface IxriTraParametersColumns {
            @ColumnType(ColumnTypeEnum.TEXT)
            public static final String CURATION_MODE = "curation_mode";
            @ColumnType(ColumnTypeEnum.TEXT)
            public static final String TYPE = "type";
            @ColumnType(ColumnTypeEnum.TEXT)
            public static final String STORY_MODE = "story_mode";
            @ColumnType(ColumnTypeEnum.INTEGER)
            public static final String MINIMUM_PAGE_LIMIT = "minimum_page_limit";
            @ColumnType(ColumnTypeEnum.INTEGER)
            public static final String MAXIMUM_PAGE_LIMIT = "maximum_page_limit";
            @ColumnType(ColumnTypeEnum.INTEGER)
            public static final String MINIMUM_SWEET_SPOT_LIMIT = "minimum_sweet_spot_limit";
            @ColumnType(ColumnTypeEnum.INTEGER)
            public static final String MAXIMUM_SWEET_SPOT_LIMIT = "maximum_sweet_spot_limit";
            @ColumnType(ColumnTypeEnum.INTEGER)
            public static final String SWEET_SPOT_LIMIT = "sweet_spot_limit";
            @ColumnType(ColumnTypeEnum.INTEGER)
            public static final String AVERAGE_PHOTOS_PER_PAGE = "average_photos_per_page";
            public static final String ENABLE_LOCATION_FEATURE = "enable_location_feature";
            public static final String FILL_EMPTY_PAGE_FOR_FIXED_MODE = "fill_empty_page_for_fixed_mode";
            public static final String LAYOUT_ENGINE_VERSION = "layout_engine_version";
            public static final String LAYOUT_ENGINE_USE_ALTERNATIVE_SET = "layout_engine_use_alternative_set";
            public static final String START_WITH_SINGLE_PAGE = "start_with_single_page";
            public static final String END_WITH_SINGLE_PAGE = "end_with_single_page";
            public static final String CHECK_NEED_EXTRA_MERGE = "check_need_extra_merge";
            public static final String SPLIT_SPREAD_COLLAGE = "split_spread_collage";
            public static final String IGNORE_PANORAMA = "ignore_panorama";
            public static final String COVER_CANDIDATE_MODE = "cover_candidate_mode";
            @ColumnType(ColumnTypeEnum.REAL)
            public static final String PAGE_ASPECT_RATIO = "page_aspect_ratio";
            @ColumnType(ColumnTypeEnum.REAL)
            public static final String COVER_ASPECT_RATIO = "cover_aspect_ratio";
        }

        /**
         * Column names for the IxriTra book table, one per field of IxriTra in the same spelling
         * with underscores.
         */
        public interface IxriTraColumns {
            @PrimaryKey
            @ColumnType(ColumnTypeEnum.INTEGER)
            public static final String _ID = "_id";
            @ColumnType(ColumnTypeEnum.TEXT)
            public static final String PHOTO_BOOK_ID = "photo_book_id";
            @ColumnType(ColumnTypeEnum.INTEGER)
            public static final String REQUEST_TIME = "request_time";
            @ColumnType(ColumnTypeEnum.TEXT)
            public static final String CURRENT_STATUS = "current_status";
            @ColumnType(ColumnTypeEnum.REAL)
            public static final String CURRENT_PROGRESS = "current_progress";
            @ColumnType(ColumnTypeEnum.TEXT)
            public static final String TITLE_TYPE = "title_type";
            @ColumnType(ColumnTypeEnum.TEXT)
            public static final String TITLE = "title";
            @ColumnType(ColumnTypeEnum.TEXT)
            public static final String SUBTITLE = "subtitle";
            @ColumnType(ColumnTypeEnum.TEXT)
            public static final String BOOK_COVER_PHOTO = "book_cover_photo";
            @ColumnType(ColumnTypeEnum.TEXT)
            public static final String BOOK_COVER_PHOTO_SET_BY = "book_cover_photo_set_by";
            @ColumnType(ColumnTypeEnum.INTEGER)
            public static final String NUMBER_OF_PAGES = "number_of_pages";
            @ColumnType(ColumnTypeEnum.INTEGER)
            public static final String MEDIAN_SUB_COLLECTION = "median_sub_collection";
            @ColumnType(ColumnTypeEnum.TEXT)
            public static final String STYLE = "style";
            @ColumnType(ColumnTypeEnum.INTEGER)
            public static final String SELECTED_PHOTO_COUNT = "selected_photo_count";
            @ColumnType(ColumnTypeEnum.INTEGER)
            public static final String FIRST_EMPTY_PAGE = "first_empty_page";
            @ColumnType(ColumnTypeEnum.INTEGER)
            public static final String RETRY_COUNT = "retry_count";
            @ColumnType(ColumnTypeEnum.TEXT)
            public static final String SOURCE_COLLECTION_ID = "source_collection_id";
            public static final String FAVOURITE = "favourite";
            public static final String BOOK_ALL_PAGE_BACKGROUND = "book_all_page_background";
            public static final String BOOK_ALL_PHOTO_FILTER = "book_all_photo_filter";
            public static final String LAST_MODIFIED = "last_modified";
            public static final String USER_EDITING_STATUS = "user_editing_status";
            @ColumnType(ColumnTypeEnum.TEXT)
            public static final String PRODUCT_ID = "product_id";
            @ColumnType(ColumnTypeEnum.TEXT)
            public static final String ADDING_SPREAD_PROMPT_STATUS = "adding_spread_prompt_status";
        }

        /**
         * Read by getCreateQuery and getAlterCreateQuery to build the collection table, and by
         * Collection.createFromCursor to fill fields from a row.
         */
        public interface CollectionColumns {
            @PrimaryKey
            @ColumnType(ColumnTypeEnum.INTEGER)
            public static final String _ID = "_id";

            @ColumnType(ColumnTypeEnum.TEXT)
            public static final String COLLECTION_ID = "collection_id";
            @ColumnType(ColumnTypeEnum.TEXT)
            public static final String TYPE = "type";
            @ColumnType(ColumnTypeEnum.TEXT)
            public static final String COVER_PHOTO = "cover_photo";
            @ColumnType(ColumnTypeEnum.TEXT)
            public static final String TITLE = "title";
            @ColumnType(ColumnTypeEnum.TEXT)
            public static final String SUBTITLE = "subtitle";
            @ColumnType(ColumnTypeEnum.INTEGER)
            public static final String EVENT_START_TIME = "event_start_time";
            @ColumnType(ColumnTypeEnum.INTEGER)
            public static final String EVENT_END_TIME = "event_end_time";
            @ColumnType(ColumnTypeEnum.TEXT)
            public static final String ADDRESS_LIST = "address_list";
            @ColumnType(ColumnTypeEnum.INTEGER)
            public static final String NUMBER_OF_PHOTOS = "number_of_photos";
            @ColumnType(ColumnTypeEnum.TEXT)
            public static final String SUB_COLLECTION_ID_LIST = "sub_collection_id_list";
            @ColumnType(ColumnTypeEnum.TEXT)
            public static final String VIEW_STATE = "view_state";
            @ColumnType(ColumnTypeEnum.TEXT)
            public static final String TITLE_TYPE = "title_type";
            @ColumnType(ColumnTypeEnum.TEXT)
            public static final String EVENT_TYPE = "event_type";
            @ColumnType(ColumnTypeEnum.TEXT)
            public static final String ANALYSIS_TYPE = "analysis_type";
            public static final String CURRENT_REQUEST_TIME = "current_request_time";
        }
    }

    /**
     * Facade for the media table, which links a file path to a collection together with its
     * grouping columns.
     */
    public static class Medias {

        public static final String MEDIA_TABLE_NAME = "media";
        /**
         * Shares the provider name used by the collection and page tables.
         */
        public static final ProviderConfig URI = new ProviderConfig("CollectionMediaDescriptorDatabaseProvider", MEDIA_TABLE_NAME);

        /**
         * Selection string with two placeholders, bound in order to the collection id and then the
         * file path. That pair is the same key getMedia uses for lookups.
         */
        public static final String UNIQUE_ID_COLUMN = "collection_id = ? AND file_path = ?";

        /**
         * The extra argument 1 is also passed for the page table. The collection table uses the
         * two-argument form.
         */
        public static String getCreateQuery() {
            return DBUtils.getCreateQuery(MediaColumns.class, MEDIA_TABLE_NAME, 1);
        }

        public static List<String> getAlterCreateQuery() {
            return DBUtils.getAlterCreateQuery(MediaColumns.class, MEDIA_TABLE_NAME);
        }

        /**
         * Inserts the whole list in one DAO call on the calling thread, with no lookup for
         * existing rows, unlike insertOrUpdate.
         */
        public static void insert(final Context context, final List<Media> mediaList) {

            new Runnable() {
                @Override
                public void run() {
                    CollectionDatabase.getDatabase(context).getCollectionDao().insert(mediaList);
                }
            }.run();
        }

        /**
         * Upsert keyed by the pair collectionId and filePath, following the same pattern as
         * Collections.insertOrUpdate.
         */
        public static void insertOrUpdate(final Context context, final Media media) {

            new Runnable() {
                @Override
                public void run() {
                    Media collectionMedia = CollectionDatabase.getDatabase(context).getCollectionDao()
                            .getMedia(media.getCollectionId(), media.getFilePath());
                    if (collectionMedia == null) {
                        // Cleared so the insert gets a new generated key instead of the key the
                        // caller's object carried.
                        media.set_collectionMediaId(null);
                        CollectionDatabase.getDatabase(context).getCollectionDao().insert(media);
                    } else {
                        // Non-null fields of the incoming media overwrite the stored row's values.
                        // Null fields leave the stored values in place.
                        CollectionMediaDescriptorDatabase.putContentValues(media, collectionMedia);
                        CollectionDatabase.getDatabase(context).getCollectionDao().update(collectionMedia);
                    }
                }
            }.run();
        }

        /**
         * Media for a collection. A collection that lists sub-collection ids returns the media of
         * those sub-collections instead of media stored under its own id.
         */
        public static List<Media> queryAll(Context context, String collectionId) {
            Collection c = CollectionDatabase.getDatabase(context).getCollectionDao().getCollection(collectionId);
            if (c != null) {
                Log.d(TAG, "queryAll: " + collectionId + " " + c.getSubCollectionIdList());
                // For example, with sub-collection ids {a, b} the result is the media of a and b.
                // With a null or empty list it is the collection's own media.
                return c.getSubCollectionIdList() == null || c.getSubCollectionIdList().isEmpty() ?
                        CollectionDatabase.getDatabase(context).getCollectionDao().getMediaList(collectionId) :
                        CollectionDatabase.getDatabase(context).getCollectionDao().getMediaList(c.getSubCollectionIdList());
            } else {
                // A missing collection gives an empty mutable list, never null, so callers can
                // iterate without a null check.
                return new ArrayList<>();
            }
        }

        /**
         * Returns the media rows stored directly under collectionId, without the sub-collection
         * redirect of the two-argument overload.
         */
        public static List<Media> queryAll(final Context context, String collectionId, final Runnable onChanged) {
            return CollectionDatabase.getDatabase(context).getCollectionDao().getMediaList(collectionId);
        }

        /**
         * Looks up one media row by collection and file path, the same key as UNIQUE_ID_COLUMN.
         */
        public static Media query(Context context, String collectionId, String mediaPath) {
            return CollectionDatabase.getDatabase(context).getCollectionDao().getMedia(collectionId, mediaPath);
        }

        /**
         * Deletes the collection's media rows whose file path is in filePaths.
         * Collection.Editor.validate passes the paths of missing files.
         */
        public static void delete(Context context, String collectionId, Set<String> filePaths) {
            CollectionDatabase.getDatabase(context).getCollectionDao().deleteCollectionMedia(collectionId, filePaths);
        }

        /**
         * Combines four column interfaces, so one media table holds the collection link, the
         * shared media descriptor columns, the grouping columns and the cover-candidate flag.
         */
        public interface MediaColumns extends CollectionMediaColumns, MediaDescriptorDatabase.Medias.MediaColumns, GroupColumns, PageGroupColumns {
        }
    }

    /**
     * Facade for the page table. Each row is one element of a book page: photo, cover, caption,
     * page number or feature.
     */
    public static class Pages {

        public static final String PAGE_TABLE_NAME = "page";
        public static final ProviderConfig URI = new ProviderConfig("CollectionMediaDescriptorDatabaseProvider", PAGE_TABLE_NAME);

        /**
         * The table is built from the PageColumns constants declared at the outer level.
         */
        public static String getCreateQuery() {
            return DBUtils.getCreateQuery(PageColumns.class, PAGE_TABLE_NAME, 1);
        }

        public static List<String> getAlterCreateQuery() {
            return DBUtils.getAlterCreateQuery(PageColumns.class, PAGE_TABLE_NAME);
        }

        /**
         * Static synchronized, so calls on the Pages class lock run one at a time. The page is
         * first matched by file path to an element already in the book. Then it is inserted, or
         * merged into the row that has its id.
         */
        public static synchronized void insertOrUpdate(final Context context, final Page page) {

            new Runnable() {
                @Override
                public void run() {
                    // Dedupe step: when the book already has an element with the same file path on
                    // the same side, the incoming page takes that element's id, so the write below
                    // becomes an update instead of a second row.
                    try {
                        android.util.Log.i(TAG, "SAVINGTEST insertOrUpdate: + ");
                        // If the book row is missing, the dedupe step is skipped and the page is
                        // written by its own id.
                        IxriTra ixriTra = PhotoBooks.query(context, page.getIxriTraId());
                        if (ixriTra != null) {
                            List<Page> pages = Pages.queryAll(context, ixriTra.getIxriTraId());
                            if (pages != null) {
                                android.util.Log.i(TAG, "SAVINGTEST insertOrUpdate: 0 pages.size(): "
                                        + pages.size());
                                for (Page existPage : pages) {
                                    if (existPage != null && existPage.getFilePath() != null) {
                                        if (page != null && page.getFilePath() != null) {
                                            // a cover page and a book page may share the same photo
                                            if (existPage.getPageIndex() == -1 && page.getPageIndex() > -1
                                                    || existPage.getPageIndex() > -1 && page.getPageIndex() == -1) {
                                                android.util.Log
                                                        .i(TAG, "SAVINGTEST insertOrUpdate: run: 0 allow using the " +
                                                                "cover photo for another page.");
                                                continue;
                                            }
                                            // Reached only when both pages are covers or both are
                                            // book pages. If several stored elements match, the
                                            // last one in list order sets the id. Example: a
                                            // stored cover at -1 with path A and an incoming page
                                            // at index 3 with path A are skipped by the check
                                            // above, so the incoming page keeps its own id.
                                            if (existPage.getFilePath().equals(page.getFilePath())) {
                                                android.util.Log.i(TAG, "SAVINGTEST insertOrUpdate: 0 existPage.getId()" +
                                                        ": " + existPage.getId() + ", page.getId(): " + page.getId());
                                                page.setId(existPage.getId());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // Any failure in the dedupe, such as a null page index being unboxed in
                        // the comparison, ends the dedupe and falls through to the id lookup
                        // below.
                        e.printStackTrace();
                    }

                    // The log call is wrapped so that a failure while building the message cannot
                    // stop the save.
                    try {
                        android.util.Log.i(TAG, "SAVINGTEST insertOrUpdate: 1 START " +
                                "page.getFilePath(): " + page.getFilePath() + ", page.getId(): " + page.getId());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // The stored row is found by id, which may have just been taken from a
                    // matching element above.
                    Page p = CollectionDatabase.getDatabase(context).getCollectionDao()
                            .getPage(page.getId());
                    try {
                        android.util.Log.i(TAG, "SAVINGTEST insertOrUpdate: 2 PAGE: " + p);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    if (p == null) {
                        // Cleared so the DAO generates the key.
                        page.setId(null);
                        long id = CollectionDatabase.getDatabase(context).getCollectionDao().insert(page);
                        // The generated key is written back into the caller's page, so the caller
                        // can later update or delete this same row.
                        page.setId(id);
                        try {
                            android.util.Log.i(TAG, "SAVINGTEST insertOrUpdate: 3 INSERT: " + page.getFilePath() +
                                    ", page.getId: " + page.getId());
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Non-null fields of the caller's page overwrite the stored page, and
                        // preferRect is copied even when null. The stored object is then saved, so
                        // the caller's object does not receive the stored values it lacked.
                        CollectionMediaDescriptorDatabase.putContentValues(page, p);
                        CollectionDatabase.getDatabase(context).getCollectionDao()
                                .update(p);
                        try {
                            android.util.Log.i(TAG, "SAVINGTEST insertOrUpdate: 4 UPDATE: " + page.getFilePath() +
                                    ", page.getId: " + page.getId());
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    android.util.Log.i(TAG, "SAVINGTEST insertOrUpdate: - ");
                }
            }.run();
        }

        /**
         * Same write as the two-argument overload. Here the file-path dedupe runs only when
         * checkExistPage is true, and the write may move to a background thread.
         */
        public static synchronized void insertOrUpdate(final Context context, final Page page, boolean checkExistPage) {
            // Copied into a final local so the anonymous Runnable can read it.
            final boolean finalCheckExistPage = checkExistPage;
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // With false, the dedupe is skipped. The copy methods use this so that
                        // every source element gets its own row even when paths repeat.
                        if (finalCheckExistPage) {
                            android.util.Log.i(TAG, "SAVINGTEST insertOrUpdate: + ");
                            IxriTra ixriTra = PhotoBooks.query(context, page.getIxriTraId());
                            if (ixriTra != null) {
                                List<Page> pages = Pages.queryAll(context, ixriTra.getIxriTraId());
                                if (pages != null) {
                                    android.util.Log.i(TAG, "SAVINGTEST insertOrUpdate: 0 pages.size(): "
                                            + pages.size());
                                    for (Page existPage : pages) {
                                        if (existPage != null && existPage.getFilePath() != null) {
                                            if (page != null && page.getFilePath() != null) {
                                                // a cover page and a book page may share the same photo
                                                if (existPage.getPageIndex() == -1 && page.getPageIndex() > -1
                                                        || existPage.getPageIndex() > -1 && page.getPageIndex() == -1) {
                                                    android.util.Log
                                                            .i(TAG, "SAVINGTEST insertOrUpdate: run: 0 allow using the " +
                                                                    "cover photo for another page.");
                                                    continue;
                                                }
                                                if (existPage.getFilePath().equals(page.getFilePath())) {
                                                    android.util.Log.i(TAG, "SAVINGTEST insertOrUpdate: 0 existPage.getId()" +
                                                            ": " + existPage.getId() + ", page.getId(): " + page.getId());
                                                    page.setId(existPage.getId());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    try {
                        android.util.Log.i(TAG, "SAVINGTEST insertOrUpdate: 1 START " +
                                "page.getFilePath(): " + page.getFilePath() + ", page.getId(): " + page.getId());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    Page p = CollectionDatabase.getDatabase(context).getCollectionDao()
                            .getPage(page.getId());
                    try {
                        android.util.Log.i(TAG, "SAVINGTEST insertOrUpdate: 2 PAGE: " + p);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    if (p == null) {
                        page.setId(null);
                        long id = CollectionDatabase.getDatabase(context).getCollectionDao().insert(page);
                        page.setId(id);
                        try {
                            android.util.Log.i(TAG, "SAVINGTEST insertOrUpdate: 3 INSERT: " + page.getFilePath() +
                                    ", page.getId: " + page.getId());
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } else {
                        CollectionMediaDescriptorDatabase.putContentValues(page, p);
                        CollectionDatabase.getDatabase(context).getCollectionDao()
                                .update(p);
                        try {
                            android.util.Log.i(TAG, "SAVINGTEST insertOrUpdate: 4 UPDATE: " + page.getFilePath() +
                                    ", page.getId: " + page.getId());
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    android.util.Log.i(TAG, "SAVINGTEST insertOrUpdate: - ");
                }
            };
            // While LayoutEngine.isAnalysing() is true, the write is handed to an AsyncTask and
            // this method returns before it runs. The page's generated id is then not set when the
            // caller continues.
            if (LayoutEngine.isAnalysing()) {
                try {
                    AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // Exceptions inside the background write are caught and printed,
                                // so a failed save ends the task quietly.
                                runnable.run();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    };

                    // THREAD_POOL_EXECUTOR can run several queued tasks at once. The method's
                    // synchronized lock is released once the task is queued, so it does not order
                    // these background writes.
                    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                // Not analysing: the write runs synchronously, like the two-argument overload.
                runnable.run();
            }
        }

        /**
         * Elements of the given page indexes only, for example the one or two indexes from
         * getPageIndexList.
         */
        public static List<Page> queryAll(Context context, String ixriTraId, int[] pageIndexList) {
            return CollectionDatabase.getDatabase(context).getCollectionDao()
                    .getPageList(ixriTraId, pageIndexList);
        }

        /**
         * All elements of one book, covers and feature elements included.
         */
        public static List<Page> queryAll(Context context, String ixriTraId) {
            Log.d(TAG, "queryAll: " + ixriTraId);
            List<Page> pages = CollectionDatabase.getDatabase(context).getCollectionDao()
                    .getPageList(ixriTraId);
            return pages;
        }

        /**
         * All elements of one book that have the given page type.
         */
        public static List<Page> queryAll(Context context, String ixriTraId, PageType pageType) {
            Log.d(TAG, "queryAll: " + ixriTraId);
            List<Page> pages = CollectionDatabase.getDatabase(context).getCollectionDao()
                    .getPageList(ixriTraId, pageType);
            return pages;
        }

        /**
         * Deletes a single element by its row id. Editor.updateBookCoverPhoto uses it to drop the
         * old cover element.
         */
        public static void delete(final Context context, final Long id) {
            new Runnable() {
                @Override
                public void run() {
                    CollectionDatabase.getDatabase(context).getCollectionDao().deletePage(id);
                }
            }.run();
        }

        /**
         * Deletes every element that belongs to the book.
         */
        public static void delete(Context context, String ixriTraId) {
            CollectionDatabase.getDatabase(context).getCollectionDao().deletePage(ixriTraId);
        }

        /**
         * Deletes the book's elements whose file path is in filePaths. IxriTra.Editor.validate
         * passes the paths of missing files.
         */
        public static void delete(Context context, String ixriTraId, Set<String> filePaths) {
            CollectionDatabase.getDatabase(context).getCollectionDao().deletePage(ixriTraId, filePaths);
        }

        /**
         * Loads the elements at startPage and startPage + 1 and passes them to the three-argument
         * overload. ixriTra must be non-null here, since its id is read before that overload's
         * null check.
         */
        public static boolean[] isPageEmpty(Context context, IxriTra ixriTra, int startPage) {
            // Negative indexes are dropped before the query, so the cover position -1 is never
            // fetched here.
            int[] pageIndexList = getPageIndexList(startPage);

            return isPageEmpty(ixriTra, startPage,
                    CollectionDatabase.getDatabase(context).getCollectionDao()
                            .getPageList(ixriTra.getIxriTraId(), pageIndexList));
        }

        /**
         * Returns {left, right}: whether the page at startPage and the one at startPage + 1 can
         * still take content. A slot is open when its index lies inside the book and no stored
         * page occupies it. A stored page with spread > 1 on either side closes both slots. A null
         * ixriTra, or any exception, gives {false, false}. That includes a stored page with a
         * null index or spread, since both are unboxed in the loop.
         */
        public static boolean[] isPageEmpty(IxriTra ixriTra, int startPage, List<Page> pageList) {
            try {
                if (ixriTra != null) {
                    boolean leftPage, rightPage;

                    // Highest page index allowed: for a book of 10 pages this gives 9, and a null
                    // page count gives -1, which closes both slots.
                    long numberOfPages = (ixriTra.getNumberOfPages() != null ? ixriTra.getNumberOfPages() : 0) - 1;

                    // With numberOfPages 9 and startPage 8, the left slot is open (8 < 9) and the
                    // right slot is closed (9 < 9 fails).
                    leftPage = startPage >= 0 && startPage < numberOfPages;
                    rightPage = (startPage + 1) >= 0 && (startPage + 1) < numberOfPages;
                    try {
                        // A book that does not start with a single page lets the right slot reach
                        // the last index itself. In the example above, 9 <= 9 then opens the right
                        // slot. If the parameters object is null, this widening is skipped.
                        if (!ixriTra.isStartWithSinglePage()) {
                            rightPage = (startPage + 1) >= 0 && (startPage + 1) <= numberOfPages;

                            android.util.Log.i(TAG, "isPageEmpty: (startPage + 1): " +
                                    (startPage + 1) + ", numberOfPages: " + numberOfPages);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    boolean[] allow = {leftPage, rightPage};

                    // Each stored element can close one or both slots. An element with spread 1 at
                    // startPage closes only the left slot.
                    for (Page p : pageList) {
                        if (p.getPageIndex() == startPage) {
                            allow[0] = false;
                            // A spread above 1 means the element covers both facing pages, so it
                            // closes the other slot too.
                            if (p.getSpread() > 1) {
                                allow[1] = false;
                            }
                        }
                        if (p.getPageIndex() == (startPage + 1)) {
                            allow[1] = false;
                            if (p.getSpread() > 1) {
                                allow[0] = false;
                            }
                        }
                    }
                    return allow;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Reached for a null book or after any exception. Callers see both slots as closed.
            return new boolean[]{false, false};
        }

        /**
         * Writes only the extra column of one element by row id.
         * Page.Editor.updatePageElementExtra sets the field in memory first.
         */
        public static void updatePageElementExtra(Context context, Long pageId, PageElementExtra pageElementExtra) {
            CollectionDatabase.getDatabase(context).getCollectionDao()
                    .updatePageElementExtra(pageId, pageElementExtra);
        }

        /**
         * Looks up the single element at this exact page index, type and item order.
         */
        public static Page query(Context context, String ixriTraId, int pageIndex, PageType pageType, int itemOrder) {
            return CollectionDatabase.getDatabase(context).getCollectionDao().getPage(
                    ixriTraId,
                    pageIndex,
                    pageType,
                    itemOrder);
        }

        /**
         * All elements of one type in the book. For covers, that is one per item order.
         */
        public static List<Page> query(Context context, String ixriTraId, PageType pageType) {
            return CollectionDatabase.getDatabase(context).getCollectionDao()
                    .getPage(ixriTraId, pageType);
        }

        /**
         * Looks up one element of the given type by item order, without a page index.
         * queryCoverPage uses it with COVER.
         */
        public static Page query(Context context, String ixriTraId, PageType pageType, int index) {
            return CollectionDatabase.getDatabase(context).getCollectionDao()
                    .getPage(ixriTraId, pageType, index);
        }

        /**
         * Returns the cover element at the given item order. When none exists, it creates and
         * saves one with page index -1 and spread 1. A missing file path is filled from the book's
         * bookCoverPhoto field. The book must exist whenever either branch runs, or
         * ixriTra.bookCoverPhoto throws NullPointerException.
         */
        public static Page queryCoverPage(Context context, String ixriTraId, int index) {
            // Cover elements are found by type and item order, not by page index.
            Page page = query(context, ixriTraId, PageType.COVER, index);
            if (page == null) {
                IxriTra ixriTra = PhotoBooks.query(context, ixriTraId);
                page = new Page();
                page.setIxriTraId(ixriTraId);
                page.setPageType(PageType.COVER);
                // Index -1 marks a cover. insertOrUpdate uses this to let a cover and a book page
                // share one photo.
                page.setPageIndex(-1L);
                page.setItemOrder((long) index);
                page.setSpread(1L);
                page.setFilePath(ixriTra.bookCoverPhoto);
                // insertOrUpdate writes the generated id back into page, so the returned cover has
                // a row id that callers such as updateBookCoverPhoto can delete.
                Pages.insertOrUpdate(context, page);
            } else if (page.getFilePath() == null) {
                IxriTra ixriTra = PhotoBooks.query(context, ixriTraId);
                // Only the path is filled in. The element's other stored fields stay as they were.
                page.setFilePath(ixriTra.bookCoverPhoto);
                Pages.insertOrUpdate(context, page);
            }

            return page;
        }

        /**
         * Sets the enable state of elements at one page index through the DAO. No row is deleted.
         */
        public static void disable(Context context, String ixriTraId, int pageIndex) {
            CollectionDatabase.getDatabase(context).getCollectionDao()
                    .disablePage(ixriTraId, pageIndex);
        }

        /**
         * Writes only the text column of one element. Page.Editor.updatePageElementText sets the
         * field in memory first.
         */
        public static void updatePageElementText(Context context, Long pageId, String text) {
            CollectionDatabase.getDatabase(context).getCollectionDao()
                    .updatePageElementText(pageId, text);
        }

        /**
         * Lists the indexes of the two facing pages that start at startPage, dropping negative
         * ones. Example: 4 gives {4, 5}, -1 gives {0} and -2 gives an empty array.
         */
        public static int[] getPageIndexList(int startPage) {
            int[] pageIndexList;
            if (startPage >= 0) {
                pageIndexList = new int[]{
                        startPage,
                        startPage + 1
                };
            } else if (startPage + 1 >= 0) {
                pageIndexList = new int[]{
                        startPage + 1
                };
            } else {
                pageIndexList = new int[]{
                };
            }
            return pageIndexList;
        }
    }

    /**
     * Column names matching the fields of Page. Page.createFromCursor and Pages.getCreateQuery
     * both read this interface.
     */
    public interface PageColumns {
        @PrimaryKey(1)
        @ColumnType(ColumnTypeEnum.INTEGER)
        String _ID = "_id";
        @ColumnType(ColumnTypeEnum.TEXT)
        String PHOTO_BOOK_ID = "photo_book_id";
        @ColumnType(ColumnTypeEnum.TEXT)
        String FILE_PATH = "file_path";
        @ColumnType(ColumnTypeEnum.TEXT)
        String PAGE_TYPE = "page_type";
        /**
         * The constant name and its value differ in spelling. The value is the column that holds
         * Page.layoutHint.
         */
        String LAYOUT_HIT = "layout_hint";
        @ColumnType(ColumnTypeEnum.TEXT)
        String LAYOUT_RECT = "layout_rect";
        @ColumnType(ColumnTypeEnum.INTEGER)
        String SPREAD = "spread";
        @ColumnType(ColumnTypeEnum.TEXT)
        String FLIP = "flip";
        @ColumnType(ColumnTypeEnum.TEXT)
        String ROTATE = "rotate";
        @ColumnType(ColumnTypeEnum.TEXT)
        String FILTER = "filter";
        String PAGE_BACKGROUND = "page_background";
        @ColumnType(ColumnTypeEnum.TEXT)
        String SOURCE_RECT = "source_rect";
        String TEXT = "text";
        String PAGE_ELEMENT_EXTRA = "page_element_extra";
        String ENABLE = "enable";
        @ColumnType(ColumnTypeEnum.INTEGER)
        String PAGE_INDEX = "page_index";
        String ITEM_ORDER = "item_order";
        @ColumnType(ColumnTypeEnum.INTEGER)
        String TEXT_COLOR = "text_color";
        @ColumnType(ColumnTypeEnum.INTEGER)
        String LAST_UPDATE = "last_update";
        @ColumnType(ColumnTypeEnum.TEXT)
        String SALIENT_FACE_REGION_LIST = "salient_face_region_list";
        @ColumnType(ColumnTypeEnum.REAL)
        String QUALITY_SCORE = "quality_score";
        @ColumnType(ColumnTypeEnum.INTEGER)
        String ALTERNATIVE_INDEX = "alternative_index";
        @ColumnType(ColumnTypeEnum.TEXT)
        String REPLACE_PATH = "replace_path";
        @ColumnType(ColumnTypeEnum.TEXT)
        String REPLACE_CANDIDATES = "replace_candidates";
        @ColumnType(ColumnTypeEnum.TEXT)
        String PHOTO_RECT = "photo_rect";
        @ColumnType(ColumnTypeEnum.TEXT)
        String PREFER_RECT = "prefer_rect";
        @ColumnType(ColumnTypeEnum.TEXT)
        String PAGE_BG_SETTING_TYPE = "page_bg_setting_type";
    }

    /**
     * Added to the media table through Medias.MediaColumns. It holds Media.isCoverCandidate.
     */
    public interface PageGroupColumns {
        @ColumnType(ColumnTypeEnum.INTEGER)
        public static final String IS_COVER_CANDIDATE = "is_cover_candidate";
    }

    /**
     * Grouping columns of the media table, one per Long group field of Media.
     */
    public interface GroupColumns {
        @ColumnType(ColumnTypeEnum.INTEGER)
        public static final String SIMILARITY_GROUP = "similarity_group";
        @ColumnType(ColumnTypeEnum.INTEGER)
        public static final String LOCATION_GROUP = "location_group";
        @ColumnType(ColumnTypeEnum.INTEGER)
        public static final String ROUGH_SIMILARITY_GROUP = "rough_similarity_group";
        @ColumnType(ColumnTypeEnum.INTEGER)
        public static final String MICRO_TIME_GROUP = "micro_time_group";
        @ColumnType(ColumnTypeEnum.INTEGER)
        public static final String SUB_COLLECTION = "sub_collection";
    }

    /**
     * Links a media row to its collection. _collection_media_id is the generated key that
     * Media.getContentValues removes before writing.
     */
    public interface CollectionMediaColumns {
        @PrimaryKey(1)
        @ColumnType(ColumnTypeEnum.INTEGER)
        public static final String _COLLECTION_MEDIA_ID = "_collection_media_id";
        @ColumnType(ColumnTypeEnum.TEXT)
        public static final String COLLECTION_ID = "collection_id";
        @ColumnType(ColumnTypeEnum.TEXT)
        public static final String MEDIA_ID = "media_id";
    }

    /**
     * A null rect gives null, so an empty column stays null rather than holding the text "null".
     */
    public static String rectToJson(Page.Rect rect) {
        if (rect != null) {
            JSONObject jsonObject = JsonUtils.createJsonObject(rect);
            return jsonObject.toString();
        } else {
            return null;
        }
    }

    /**
     * Null or empty text gives null. Malformed JSON is printed and also gives null, so the caller
     * cannot tell it from an empty column.
     */
    public static Page.Rect rectFromJson(String json) {
        if (json != null && !json.isEmpty()) {
            Page.Rect rect = null;
            try {
                JSONObject jsonObject = new JSONObject(json);
                rect = (Page.Rect) JsonUtils.createObject(Page.Rect.class, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return rect;
        } else {
            return null;
        }
    }

    /**
     * Null list gives null. Otherwise the list is serialized through JsonUtils.
     */
    public static String rectListToJson(List<MediaDescriptorDatabase.Media.Rect> rectList) {
        if (rectList != null) {
            return JsonUtils.createJsonObject(rectList).toString();
        } else {
            return null;
        }
    }

    /**
     * Expects a JSON array. Null, empty or malformed text gives null, never an empty list.
     */
    public static List<MediaDescriptorDatabase.Media.Rect> rectListFromJson(String json) {
        if (json != null && !json.isEmpty()) {
            List<MediaDescriptorDatabase.Media.Rect> rectList = null;
            try {
                JSONArray jsonArray = new JSONArray(json);
                rectList = JsonUtils.createList(jsonArray, MediaDescriptorDatabase.Media.Rect.class,
                        new ArrayList<MediaDescriptorDatabase.Media.Rect>());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return rectList;
        } else {
            return null;
        }
    }

    /**
     * Null list gives null, keeping the column empty.
     */
    public static String stringListToJson(List<String> stringList) {
        if (stringList != null) {
            return JsonUtils.createJsonObject(stringList).toString();
        } else {
            return null;
        }
    }

    /**
     * Same rules as rectListFromJson: null, empty or malformed text gives null.
     */
    public static List<String> stringListFromJson(String json) {
        if (json != null && !json.isEmpty()) {
            List<String> stringList = null;
            try {
                JSONArray jsonArray = new JSONArray(json);
                stringList = JsonUtils.createList(jsonArray, String.class, new ArrayList<String>());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return stringList;
        } else {
            return null;
        }
    }

    /**
     * Stores the enum constant's name(), which is what the valueOf-based parsers below expect.
     */
    public static String enumToString(Enum<?> item) {
        if (item != null) {
            return item.name();
        } else {
            return null;
        }
    }

    /**
     * Null gives null. Any other text must be an exact constant name, or Enum.valueOf throws
     * IllegalArgumentException. The parsers for Status, Style, ViewState, StoryMode, CurationMode,
     * Filter, PageType and StyleType follow the same rule.
     */
    public static Type typeFromString(String string) {
        if (string != null) {
            return Type.valueOf(string);
        } else {
            return null;
        }
    }

    public static Status statusFromString(String string) {
        if (string != null) {
            return Status.valueOf(string);
        } else {
            return null;
        }
    }

    public static Style styleFromString(String string) {
        if (string != null) {
            return Style.valueOf(string);
        } else {
            return null;
        }
    }

    public static ViewState viewStateFromString(String string) {
        if (string != null) {
            return ViewState.valueOf(string);
        } else {
            return null;
        }
    }

    public static StoryMode storyModeFromString(String string) {
        if (string != null) {
            return StoryMode.valueOf(string);
        } else {
            return null;
        }
    }

    public static CurationMode curationModeFromString(String string) {
        if (string != null) {
            return CurationMode.valueOf(string);
        } else {
            return null;
        }
    }

    public static Filter filterFromString(String string) {
        if (string != null) {
            return Filter.valueOf(string);
        } else {
            return null;
        }
    }

    public static PageType pageTypeFromString(String string) {
        if (string != null) {
            return PageType.valueOf(string);
        } else {
            return null;
        }
    }

    /**
     * Parses by prefix through ColorOption.Builder rather than by enum name. An unknown prefix
     * gives null instead of throwing.
     */
    public static ColorOption colorOptionFromString(String string) {
        if (string != null) {
            return ColorOption.Builder.valueOf(string);
        } else {
            return null;
        }
    }

    public static StyleType styleTypeFromString(String string) {
        if (string != null) {
            return StyleType.valueOf(string);
        } else {
            return null;
        }
    }

    /**
     * Unlike the parsers above, an empty string also gives null. An unknown name still throws.
     */
    public static UserEditStatus userEditStatusFromString(String string) {
        if (string != null && !string.isEmpty()) {
            return UserEditStatus.valueOf(string);
        } else {
            return null;
        }
    }

    /**
     * The only parser that never throws. Null, empty or unknown text gives null.
     */
    public static AddingSpreadPromptStatus addingSpreadPromptStatusFromString(
            String string) {
        try {
            if (string != null && !string.isEmpty()) {
                return AddingSpreadPromptStatus.valueOf(string);
            } else {
                return null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The stored form is the option's prefix, with the hex color appended for Rgb. An option that
     * is not a ColorOptionImpl gives null.
     */
    public static String colorOptionToString(ColorOption colorOption) {
        if (colorOption != null) {
            return ColorOption.Builder.toString(colorOption);
        } else {
            return null;
        }
    }

    /**
     * Null gives null. Otherwise the map is serialized by PageElementExtra.toJsonString.
     */
    public static String pageElementExtraToString(PageElementExtra pageElementExtra) {
        if (pageElementExtra != null) {
            return pageElementExtra.toJsonString();
        } else {
            return null;
        }
    }

    /**
     * Null gives null. Empty or malformed text gives an empty map, since fromJsonString catches
     * the parse error.
     */
    public static PageElementExtra pageElementExtraFromString(String text) {
        if (text != null) {
            return PageElementExtra.fromJsonString(text);
        } else {
            return null;
        }
    }

    /**
     * Reflection merge used by Collections.insertOrUpdate. It walks the fields declared on from's
     * runtime class and copies each non-null value onto to, so fields that are null on from keep
     * to's values. The first IllegalAccessException stops the copy of the remaining fields.
     */
    public static void putContentValues(Collection from, Collection to) {
        try {
            Field[] fields = from.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                Object o = field.get(from);
                // Logs every field name and value, including null ones that are not copied.
                Log.d(TAG, "putContentValues: " + field.getName() + " = " + o);
                if (o != null) {
                    field.set(to, o);
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same merge for media. Each field has its own try, so a failure on one field still lets the
     * later fields copy.
     */
    public static void putContentValues(Media from, Media to) {
        try {
            Field[] fields = from.getClass().getDeclaredFields();
            for (Field field : fields) {
                try {
                    field.setAccessible(true);
                    Object o = field.get(from);
                    if (o != null) {
                        field.set(to, o);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Merge used by Pages.insertOrUpdate, with a per-field try as in the media variant. Primitive
     * fields such as textColor and qualityScore box to non-null values, so they always overwrite
     * the stored page.
     */
    public static void putContentValues(Page from, Page to) {
        try {
            Field[] fields = from.getClass().getDeclaredFields();
            for (Field field : fields) {
                try {
                    field.setAccessible(true);
                    Object o = field.get(from);
                    if (o != null) {
                        field.set(to, o);
                    }
                    // preferRect is copied even when null so that it can be cleared
                    if ("preferRect".equals(field.getName())) {
                        field.set(to, o);
                        android.util.Log.i(TAG, "putContentValues: field.getName(): " + field.getName() +
                                ", o: " + o + ", to.getPreferRect: " + to.getPreferRect());
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Facade for the photo book table. Methods take the book's text id, ixriTraId, never the
     * numeric _id.
     */
    public static class PhotoBooks {

        /**
         * Callers such as Pages.insertOrUpdate treat a null result as a missing book.
         */
        public static IxriTra query(final Context context, String ixriTraId) {
            IxriTra ixriTra =
                    CollectionDatabase.getDatabase(context).getCollectionDao().getIxriTra(ixriTraId);
            return ixriTra;
        }

        /**
         * Synchronous list of every book row.
         */
        public static List<IxriTra> queryAll(final Context context) {
            List<IxriTra> photoBooks = CollectionDatabase.getDatabase(context).getCollectionDao().getAllIxriTra();
            return photoBooks;
        }

        /**
         * Picks one of four DAO queries: lastModified selects the LastModifiedOnly variants and
         * empty=false selects the WithoutEmptyPage variants. minPages is passed to each.
         */
        public static LiveData<List<IxriTra>> queryAll(final Context context, int minPages,
                                                         boolean empty, boolean lastModified) {
            LiveData<List<IxriTra>> liveData;
            if (lastModified) {
                if (empty) {
                    liveData = CollectionDatabase.getDatabase(context).getCollectionDao()
                            .getAllIxriTraLastModifiedOnly(minPages);
                } else {
                    liveData = CollectionDatabase.getDatabase(context).getCollectionDao()
                            .getAllIxriTraWithoutEmptyPageLastModifiedOnly(minPages);
                }
            } else {
                if (empty) {
                    liveData = CollectionDatabase.getDatabase(context).getCollectionDao()
                            .getAllIxriTra(minPages);
                } else {
                    liveData = CollectionDatabase.getDatabase(context).getCollectionDao()
                            .getAllIxriTraWithoutEmptyPage(minPages);
                }
            }
            return liveData;
        }

        /**
         * Same four-way choice as the overload above, with limit passed to each DAO query as well.
         */
        public static LiveData<List<IxriTra>> queryAll(final Context context, int minPages, int limit,
                                                         boolean empty, boolean lastModified) {
            LiveData<List<IxriTra>> liveData;
            if (lastModified) {
                if (empty) {
                    liveData = CollectionDatabase.getDatabase(context).getCollectionDao()
                            .getAllIxriTraLastModifiedOnly(minPages, limit);
                } else {
                    liveData = CollectionDatabase.getDatabase(context).getCollectionDao()
                            .getAllIxriTraWithoutEmptyPageLastModifiedOnly(minPages, limit);
                }
            } else {
                if (empty) {
                    liveData = CollectionDatabase.getDatabase(context).getCollectionDao()
                            .getAllIxriTra(minPages, limit);
                } else {
                    liveData = CollectionDatabase.getDatabase(context).getCollectionDao()
                            .getAllIxriTraWithoutEmptyPage(minPages, limit);
                }
            }
            return liveData;
        }

        /**
         * Same four-way choice, with filterByFavourite passed to each DAO query in place of a
         * limit.
         */
        public static LiveData<List<IxriTra>> queryAll(final Context context, int minPages, boolean filterByFavourite,
                                                         boolean empty, boolean lastModified) {
            LiveData<List<IxriTra>> liveData;
            if (lastModified) {
                if (empty) {
                    liveData = CollectionDatabase.getDatabase(context).getCollectionDao()
                            .getAllIxriTraLastModifiedOnly(minPages, filterByFavourite);
                } else {
                    liveData = CollectionDatabase.getDatabase(context).getCollectionDao()
                            .getAllIxriTraWithoutEmptyPageLastModifiedOnly(minPages, filterByFavourite);
                }
            } else {
                if (empty) {
                    liveData = CollectionDatabase.getDatabase(context).getCollectionDao()
                            .getAllIxriTra(minPages, filterByFavourite);
                } else {
                    liveData = CollectionDatabase.getDatabase(context).getCollectionDao()
                            .getAllIxriTraWithoutEmptyPage(minPages, filterByFavourite);
                }
            }

            return liveData;
        }

        /**
         * Writes only the favourite column. IxriTra.Editor.updateFavourite sets the in-memory
         * field before calling this.
         */
        public static void updateFavourite(Context context, String ixriTraId, boolean favourite) {
            CollectionDatabase.getDatabase(context).getCollectionDao()
                    .updateFavourite(ixriTraId, favourite);
        }

        /**
         * Writes the book-wide page background. The DAO receives the ColorOption itself.
         */
        public static void updateBookBackground(Context context, String ixriTraId,
                                                ColorOption colorOption) {
            CollectionDatabase.getDatabase(context).getCollectionDao()
                    .updateBookBackground(ixriTraId, colorOption);
        }

        public static void updateBookFilter(Context context, String ixriTraId, Filter filter) {
            CollectionDatabase.getDatabase(context).getCollectionDao()
                    .updateBookFilter(ixriTraId, filter);
        }

        public static void updateLastModified(Context context, String ixriTraId,
                                              Long currentTimeMillis) {
            CollectionDatabase.getDatabase(context).getCollectionDao()
                    .updateLastModified(ixriTraId, currentTimeMillis);
        }

        /**
         * Writes the cover template column. Editor.updateCoverTemplate also stores it in
         * IxriTraStyleParameters in memory.
         */
        public static void updateCoverTemplate(Context context, String ixriTraId,
                                               String coverTemplate) {
            CollectionDatabase.getDatabase(context).getCollectionDao()
                    .updateCoverTemplate(ixriTraId, coverTemplate);
        }

        /**
         * Writes the book's own status. CollectionWithIxriTra.getCurrentStatus combines these
         * per-book values.
         */
        public static void updateCurrentStatus(Context context, String ixriTraId, Status status) {
            CollectionDatabase.getDatabase(context).getCollectionDao()
                    .updateCurrentStatus(ixriTraId, status);
        }

        public static void updateNumberOfPages(Context context, String ixriTraId, Long numberOfPages) {
            CollectionDatabase.getDatabase(context).getCollectionDao()
                    .updateNumberOfPages(ixriTraId, numberOfPages);
        }

        /**
         * Writes the value as given. Editor.updateCurrentProgress rounds it and writes only when
         * it grows.
         */
        public static void updateCurrentProgress(Context context, String ixriTraId,
                                                 float currentProgress) {
            CollectionDatabase.getDatabase(context).getCollectionDao()
                    .updateCurrentProgress(ixriTraId, currentProgress);
        }

        public static void updateCurationMode(Context context, String ixriTraId, CurationMode curationMode) {
            CollectionDatabase.getDatabase(context).getCollectionDao()
                    .updateCurationMode(ixriTraId, curationMode);
        }

        /**
         * Returns page indexes as the DAO computes them. Editor.updateFirstEmptyPage sorts the
         * list before scanning for a gap.
         */
        public static List<Integer> queryNonPageIndexList(Context context, String ixriTraId) {
            return CollectionDatabase.getDatabase(context).getCollectionDao()
                    .queryNonPageIndexList(ixriTraId);
        }

        /**
         * Stores -2 when Editor.updateFirstEmptyPage finds no gap.
         */
        public static void updateFirstEmptyPage(Context context, String ixriTraId, Long firstEmptyPage) {
            CollectionDatabase.getDatabase(context).getCollectionDao()
                    .updateFirstEmptyPage(ixriTraId, firstEmptyPage);
        }

        /**
         * The DAO's count is returned as an int. Editor.updateSelectedPhotoCount stores it as a
         * Long.
         */
        public static int querySelectedPhotoCount(Context context, String ixriTraId) {
            int count = CollectionDatabase.getDatabase(context).getCollectionDao()
                    .querySelectedPhotoCount(ixriTraId);
            return count;
        }

        public static void updateSelectedPhotoCount(Context context, String ixriTraId, Long selectedPhotoCount) {
            CollectionDatabase.getDatabase(context).getCollectionDao()
                    .updateSelectedPhotoCount(ixriTraId, selectedPhotoCount);
        }

        /**
         * Runs synchronously on the calling thread, so the book row exists before Editor.copy
         * starts copying pages into it.
         */
        public static void insert(final Context context, final IxriTra ixriTra) {

            new Runnable() {
                @Override
                public void run() {
                    CollectionDatabase.getDatabase(context).getCollectionDao().insert(ixriTra);
                }
            }.run();
        }

        /**
         * Writes the whole book object, not a single column.
         */
        public static void update(final Context context, final IxriTra ixriTra) {
            new Runnable() {
                @Override
                public void run() {
                    CollectionDatabase.getDatabase(context).getCollectionDao()
                            .update(ixriTra);
                }
            }.run();
        }

        public static void updateTitle(Context context, String ixriTraId, String title) {
            CollectionDatabase.getDatabase(context).getCollectionDao()
                    .updateTitle(ixriTraId, title);
        }

        public static void updateSubTitle(Context context, String ixriTraId, String subTitle) {
            CollectionDatabase.getDatabase(context).getCollectionDao()
                    .updateSubTitle(ixriTraId, subTitle);
        }

        /**
         * Stores the font text. Editor.updateFont also wraps it in a StyleProperty in memory.
         */
        public static void updateFont(Context context, String ixriTraId, String font) {
            CollectionDatabase.getDatabase(context).getCollectionDao()
                    .updateFont(ixriTraId, font);
        }

        /**
         * The value is the text "true" or "false". IxriTra.showPageNumber compares it ignoring
         * case.
         */
        public static void updateShowPageNumber(Context context, String ixriTraId, String showPageNumber) {
            CollectionDatabase.getDatabase(context).getCollectionDao()
                    .updateShowPageNumber(ixriTraId, showPageNumber);
        }

        public static void updateUserEditStatus(Context context, String ixriTraId,
                                                UserEditStatus userEditStatus) {
            CollectionDatabase.getDatabase(context).getCollectionDao()
                    .updateUserEditStatus(ixriTraId, userEditStatus);
        }

        public static void updatePageAspectRatio(Context context, String ixriTraId,
                                                 float pageAspectRatio) {
            CollectionDatabase.getDatabase(context).getCollectionDao()
                    .updatePageAspectRatio(ixriTraId, pageAspectRatio);
        }

        public static void updateCoverAspectRatio(Context context, String ixriTraId,
                                                  float coverAspectRatio) {
            CollectionDatabase.getDatabase(context).getCollectionDao()
                    .updateCoverAspectRatio(ixriTraId, coverAspectRatio);
        }

        public static void updateProductId(Context context, String ixriTraId, String productId) {
            CollectionDatabase.getDatabase(context).getCollectionDao()
                    .updateProductId(ixriTraId, productId);
        }

        public static void updateAddingSpreadPromptStatus(Context context, String ixriTraId, AddingSpreadPromptStatus addingSpreadPromptStatus) {
            CollectionDatabase.getDatabase(context).getCollectionDao()
                    .updateAddingSpreadPromptStatus(ixriTraId, addingSpreadPromptStatus);
        }

        /**
         * With the flag, the DAO call for books sharing this book's request time is used instead
         * of the single-book delete.
         */
        public static void delete(Context context, String ixriTraId, boolean deleteBookFromCurrentRequestTime) {
            if (deleteBookFromCurrentRequestTime) {
                CollectionDatabase.getDatabase(context).getCollectionDao()
                        .deleteIxriTraForSameRequestTime(ixriTraId);
            } else {
                CollectionDatabase.getDatabase(context).getCollectionDao().deleteIxriTra(ixriTraId);
            }
        }

        /**
         * Same choice as delete: the flag selects the DAO call for books with the same request
         * time.
         */
        public static void pause(Context context, String ixriTraId, boolean pauseBookFromCurrentRequestTime) {
            if (pauseBookFromCurrentRequestTime) {
                CollectionDatabase.getDatabase(context).getCollectionDao()
                        .pauseIxriTraForSameRequestTime(ixriTraId);
            } else {
                CollectionDatabase.getDatabase(context).getCollectionDao().pauseIxriTra(ixriTraId);
            }
        }

        /**
         * Returns the DAO's count of deleted rows.
         */
        public static int deleteIncomplete(Context context) {
            return CollectionDatabase.getDatabase(context).getCollectionDao().deleteIncomplete();
        }

        /**
         * Returns the DAO's count of paused rows.
         */
        public static int pauseIncomplete(Context context) {
            return CollectionDatabase.getDatabase(context).getCollectionDao().pauseIncomplete();
        }
    }

    /**
     * One photo book row. Most generation settings live in ixriTraParameters and are reached
     * through the delegating accessors below. Those accessors throw NullPointerException when
     * ixriTraParameters is null. getLayoutEngineVersion is the exception and returns null
     * instead.
     */
    public static class IxriTra {
        /**
         * Row key. Editor.copy clears it so the inserted copy gets a new key.
         */
        private Long _id;
        /**
         * Text key used by every PhotoBooks and Pages call. Editor.copy sets it to the next output
         * file path.
         */
        private String ixriTraId;
        /**
         * Books created by one request share this value. CollectionWithIxriTra picks the group
         * with the largest value.
         */
        private Long requestTime;
        private Status currentStatus;
        /**
         * Progress in the same units as Editor.updateCurrentProgress receives, rounded to a whole
         * number there.
         */
        private Double currentProgress;
        private String titleType;
        private String title;
        private String subtitle;
        /**
         * Fallback cover path. queryCoverPage fills missing cover element paths from it, and
         * getBookCoverPhoto falls back to it when the cover element's file is missing.
         */
        private String bookCoverPhoto;
        private String bookCoverPhotoSetBy;
        private Long numberOfPages;
        private Long medianSubCollection;
        private Style style;
        private Long selectedPhotoCount;
        /**
         * Index of the first page with no content, or -2 when Editor.updateFirstEmptyPage found
         * none.
         */
        private Long firstEmptyPage;
        private Long retryCount;
        /**
         * The collection the book was made from. getBookCoverPhoto reads its cover as the last
         * fallback for item order 0.
         */
        private String sourceCollectionId;
        private IxriTraParameters ixriTraParameters;
        private IxriTraStyleParameters ixriTraStyleParameters;
        private Boolean favourite;
        private ColorOption bookAllPageBackground;
        private Filter bookAllPhotoFilter;
        /**
         * Used as the tie-break when several books share the newest request time: the larger value
         * wins.
         */
        private Long lastModified;
        private UserEditStatus userEditStatus;
        private String productId;
        private AddingSpreadPromptStatus addingSpreadPromptStatus;

        public Long get_id() {
            return _id;
        }

        public void set_id(Long _id) {
            this._id = _id;
        }

        public String getSourceCollectionId() {
            return sourceCollectionId;
        }

        public void setSourceCollectionId(String sourceCollectionId) {
            this.sourceCollectionId = sourceCollectionId;
        }

        public String getIxriTraId() {
            return ixriTraId;
        }

        public void setIxriTraId(String ixriTraId) {
            this.ixriTraId = ixriTraId;
        }

        public Status getCurrentStatus() {
            return currentStatus;
        }

        public void setCurrentStatus(Status currentStatus) {
            this.currentStatus = currentStatus;
        }

        public Double getCurrentProgress() {
            return currentProgress;
        }

        public void setCurrentProgress(Double currentProgress) {
            this.currentProgress = currentProgress;
        }

        public Long getRequestTime() {
            return requestTime;
        }

        public void setRequestTime(Long requestTime) {
            this.requestTime = requestTime;
        }

        public Long getRetryCount() {
            return retryCount;
        }

        public void setRetryCount(Long retryCount) {
            this.retryCount = retryCount;
        }

        public String getTitleType() {
            return titleType;
        }

        public void setTitleType(String titleType) {
            this.titleType = titleType;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        /**
         * Returns the raw field without checking cover elements or the disk. The Context overload
         * does both.
         */
        @Deprecated
        public String getBookCoverPhoto() {
            return bookCoverPhoto;
        }

        /**
         * Looks up the cover path in three steps. The cover element's file is used if it exists on
         * disk. Otherwise bookCoverPhoto is used if that file exists. Otherwise, for item order 0
         * only, the source collection's cover is used. Anything else, or any exception, gives
         * null.
         */
        public String getBookCoverPhoto(Context context, int itemOrder) {
            String resultCoverPhoto = null;
            try {
                Page page = Pages.query(context, getIxriTraId(), PageType.COVER, itemOrder);
                if (page != null && page.getFilePath() != null && new File(page.getFilePath()).exists()) {
                    resultCoverPhoto = page.getFilePath();
                    android.util.Log.i(TAG, "getBookCoverPhoto: exist page.getFilePath(): " + page.getFilePath());
                } else if (bookCoverPhoto != null && new File(bookCoverPhoto).exists()) {
                    resultCoverPhoto = bookCoverPhoto;
                    android.util.Log.i(TAG, "getBookCoverPhoto: exist bookCoverPhoto " + bookCoverPhoto);
                } else {
                    if (itemOrder == 0) {
                        // fall back to the cover photo of the source collection
                        try {
                            // Reads the stored row again and uses its sourceCollectionId, not this
                            // object's field.
                            IxriTra ixriTra = PhotoBooks.query(context, getIxriTraId());
                            if (ixriTra == null) {
                                android.util.Log.i(TAG, "getBookCoverPhoto: ixriTra is null!");
                            } else {
                                Collection collection = Collections.query(context, ixriTra.sourceCollectionId);
                                if (collection == null) {
                                    android.util.Log.i(TAG, "getBookCoverPhoto: collection is null!");
                                } else {
                                    if (collection.getCoverPhoto() == null) {
                                        android.util.Log.i(TAG, "getBookCoverPhoto: collection.getCoverPhoto() " +
                                                "is null!");
                                    } else {
                                        // This path is returned without checking that the file
                                        // exists, unlike the two earlier steps.
                                        resultCoverPhoto = collection.getCoverPhoto();
                                        android.util.Log.i(TAG, "getBookCoverPhoto: exist collection.getCoverPhoto(): " +
                                                collection.getCoverPhoto());
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // The result is logged on every call, even when it is null.
            android.util.Log.i(TAG, "getBookCoverPhoto: index: " + itemOrder + ", resultCoverPhoto: " + resultCoverPhoto);
            return resultCoverPhoto;
        }

        @Deprecated
        public void setBookCoverPhoto(String bookCoverPhoto) {
            this.bookCoverPhoto = bookCoverPhoto;
        }

        public Long getNumberOfPages() {
            return numberOfPages;
        }

        public void setNumberOfPages(Long numberOfPages) {
            this.numberOfPages = numberOfPages;
        }

        public Long getMedianSubCollection() {
            return medianSubCollection;
        }

        public void setMedianSubCollection(Long medianSubCollection) {
            this.medianSubCollection = medianSubCollection;
        }

        public Style getStyle() {
            return style;
        }

        public void setStyle(Style style) {
            this.style = style;
        }

        public String getBookCoverPhotoSetBy() {
            return bookCoverPhotoSetBy;
        }

        public void setBookCoverPhotoSetBy(String bookCoverPhotoSetBy) {
            this.bookCoverPhotoSetBy = bookCoverPhotoSetBy;
        }

        public Long getSelectedPhotoCount() {
            return selectedPhotoCount;
        }

        public void setSelectedPhotoCount(Long selectedPhotoCount) {
            this.selectedPhotoCount = selectedPhotoCount;
        }

        public Long getFirstEmptyPage() {
            return firstEmptyPage;
        }

        public void setFirstEmptyPage(Long firstEmptyPage) {
            this.firstEmptyPage = firstEmptyPage;
        }

        public IxriTraParameters getIxriTraParameters() {
            return ixriTraParameters;
        }

        public void setIxriTraParameters(IxriTraParameters ixriTraParameters) {
            this.ixriTraParameters = ixriTraParameters;
        }

        public Boolean getFavourite() {
            return favourite;
        }

        public void setFavourite(Boolean favourite) {
            this.favourite = favourite;
        }

        public ColorOption getBookAllPageBackground() {
            return bookAllPageBackground;
        }

        public void setBookAllPageBackground(ColorOption bookAllPageBackground) {
            this.bookAllPageBackground = bookAllPageBackground;
        }

        public Filter getBookAllPhotoFilter() {
            return bookAllPhotoFilter;
        }

        public void setBookAllPhotoFilter(Filter bookAllPhotoFilter) {
            this.bookAllPhotoFilter = bookAllPhotoFilter;
        }

        public Long getLastModified() {
            return lastModified;
        }

        public void setLastModified(Long lastModified) {
            this.lastModified = lastModified;
        }

        public CurationMode getCurationMode() {
            // Delegates to ixriTraParameters, as do the accessors below that read or write
            // generation settings.
            return ixriTraParameters.getCurationMode();
        }

        public void setCurationMode(CurationMode curationMode) {
            this.ixriTraParameters.setCurationMode(curationMode);
        }

        public Type getType() {
            return ixriTraParameters.getType();
        }

        public void setType(Type type) {
            this.ixriTraParameters.setType(type);
        }

        public StoryMode getStoryMode() {
            return ixriTraParameters.getStoryMode();
        }

        public void setStoryMode(StoryMode storyMode) {
            this.ixriTraParameters.setStoryMode(storyMode);
        }

        public Long getMinimumPageLimit() {
            return ixriTraParameters.getMinimumPageLimit();
        }

        public void setMinimumPageLimit(Long minimumPageLimit) {
            this.ixriTraParameters.setMinimumPageLimit(minimumPageLimit);
        }

        public Long getMaximumPageLimit() {
            return ixriTraParameters.getMaximumPageLimit();
        }

        public void setMaximumPageLimit(Long maximumPageLimit) {
            this.ixriTraParameters.setMaximumPageLimit(maximumPageLimit);
        }

        public Long getMinimumSweetSpotLimit() {
            return ixriTraParameters.getMinimumSweetSpotLimit();
        }

        public void setMinimumSweetSpotLimit(Long minimumSweetSpotLimit) {
            this.ixriTraParameters.setMinimumSweetSpotLimit(minimumSweetSpotLimit);
        }

        public Long getMaximumSweetSpotLimit() {
            return ixriTraParameters.getMaximumSweetSpotLimit();
        }

        public void setMaximumSweetSpotLimit(Long maximumSweetSpotLimit) {
            this.ixriTraParameters.setMaximumSweetSpotLimit(maximumSweetSpotLimit);
        }

        public Long getSweetSpotLimit() {
            return ixriTraParameters.getSweetSpotLimit();
        }

        public void setSweetSpotLimit(Long sweetSpotLimit) {
            this.ixriTraParameters.setSweetSpotLimit(sweetSpotLimit);
        }

        public Long getAveragePhotosPerPage() {
            return ixriTraParameters.getAveragePhotosPerPage();
        }

        public void setAveragePhotosPerPage(Long averagePhotosPerPage) {
            this.ixriTraParameters.setAveragePhotosPerPage(averagePhotosPerPage);
        }

        public boolean isEnableLocationFeature() {
            return ixriTraParameters.isEnableLocationFeature();
        }

        public void setEnableLocationFeature(boolean enableLocationFeature) {
            this.ixriTraParameters.setEnableLocationFeature(enableLocationFeature);
        }

        public boolean isFillEmptyPageForFixedMode() {
            return ixriTraParameters.isFillEmptyPageForFixedMode();
        }

        public void setFillEmptyPageForFixedMode(boolean fillEmptyPageForFixedMode) {
            this.ixriTraParameters.setFillEmptyPageForFixedMode(fillEmptyPageForFixedMode);
        }

        public Long getLayoutEngineVersion() {
            try {
                // Read into a local so the null check and the call use the same object.
                IxriTraParameters ixriTraParameters = this.getIxriTraParameters();
                if (ixriTraParameters != null) {
                    return ixriTraParameters.getLayoutEngineVersion();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        }

        public void setLayoutEngineVersion(Long layoutEngineVersion) {
            this.getIxriTraParameters().setLayoutEngineVersion(layoutEngineVersion);
        }

        public Long getLayoutEngineUseAlternativeSet() {
            return getIxriTraParameters().getLayoutEngineUseAlternativeSet();
        }

        public void setLayoutEngineUseAlternativeSet(Long layoutEngineUseAlternativeSet) {
            this.getIxriTraParameters().setLayoutEngineUseAlternativeSet(layoutEngineUseAlternativeSet);
        }

        public boolean isStartWithSinglePage() {
            return getIxriTraParameters().isStartWithSinglePage();
        }

        public void setStartWithSinglePage(boolean startWithSinglePage) {
            this.getIxriTraParameters().setStartWithSinglePage(startWithSinglePage);
        }

        public boolean isEndWithSinglePage() {
            return getIxriTraParameters().isEndWithSinglePage();
        }

        public void setEndWithSinglePage(boolean endWithSinglePage) {
            this.getIxriTraParameters().setEndWithSinglePage(endWithSinglePage);
        }

        /**
         * Parses a JSON array of parameter objects. It delegates to IxriTraParameters.fromJson.
         */
        public static List<IxriTraParameters> fromJson(String json) throws JSONException {
            return IxriTraParameters.fromJson(json);
        }

        public IxriTraStyleParameters getIxriTraStyleParameters() {
            return ixriTraStyleParameters;
        }

        public void setIxriTraStyleParameters(
                IxriTraStyleParameters ixriTraStyleParameters) {
            this.ixriTraStyleParameters = ixriTraStyleParameters;
        }

        public boolean isSplitSpreadCollage() {
            return getIxriTraParameters().isSplitSpreadCollage();
        }

        public void setSplitSpreadCollage(boolean splitSpreadCollage) {
            this.getIxriTraParameters().setSplitSpreadCollage(splitSpreadCollage);
        }

        public int getCoverCandidateMode() {
            return ixriTraParameters.getCoverCandidateMode();
        }

        public void setCoverCandidateMode(int coverCandidateMethod) {
            this.ixriTraParameters.setCoverCandidateMode(coverCandidateMethod);
        }

        public boolean isPauseIncomplete() {
            return ixriTraParameters.isPauseIncomplete();
        }

        public void setPauseIncomplete(boolean pauseIncomplete) {
            this.ixriTraParameters.setPauseIncomplete(pauseIncomplete);
        }

        public String getDefaultPageColor() {
            return ixriTraParameters.getDefaultPageColor();
        }

        public IxriTraParameters setDefaultPageColor(String defaultPageColor) {
            return ixriTraParameters.setDefaultPageColor(defaultPageColor);
        }

        public boolean isIncrementalBookMaking() {
            return ixriTraParameters.isIncrementalBookMaking();
        }

        public IxriTraParameters setIncrementalBookMaking(boolean incrementalBookMaking) {
            return ixriTraParameters.setIncrementalBookMaking(incrementalBookMaking);
        }

        public String getDefaultTitleAdapter() {
            return ixriTraParameters.getDefaultTitleAdapter();
        }

        public void setDefaultTitleAdapter(String defaultTitleAdapter) {
            this.ixriTraParameters.setDefaultTitleAdapter(defaultTitleAdapter);
        }

        public boolean isDefaultShowPageNumber() {
            return ixriTraParameters.isDefaultShowPageNumber();
        }

        public void setDefaultShowPageNumber(boolean defaultShowPageNumber) {
            this.ixriTraParameters.setDefaultShowPageNumber(defaultShowPageNumber);
        }

        public boolean isSupportFoodSpreadCollage() {
            return ixriTraParameters.isSupportFoodSpreadCollage();
        }

        public void setSupportFoodSpreadCollage(boolean supportFoodSpreadCollage) {
            this.ixriTraParameters.setSupportFoodSpreadCollage(supportFoodSpreadCollage);
        }

        public boolean isIgnorePanorama() {
            return getIxriTraParameters().isIgnorePanorama();
        }

        public void setIgnorePanorama(boolean ignorePanorama) {
            getIxriTraParameters().setIgnorePanorama(ignorePanorama);
        }

        /**
         * Null-safe: without style parameters the template is null.
         */
        public String getCoverTemplate() {
            String coverTemplate = null;
            if (getIxriTraStyleParameters() != null) {
                coverTemplate = getIxriTraStyleParameters().getCoverTemplate();
            }

            return coverTemplate;
        }

        /**
         * Creates the style parameters on first use, so this setter never fails on a book without
         * them.
         */
        public void setCoverTemplate(String coverTemplate) {
            if (getIxriTraStyleParameters() == null) {
                setIxriTraStyleParameters(new IxriTraStyleParameters());
            }

            getIxriTraStyleParameters().setCoverTemplate(coverTemplate);
        }

        public boolean isCheckNeedExtraMerge() {
            return getIxriTraParameters().isCheckNeedExtraMerge();
        }

        public void setCheckNeedExtraMerge(boolean checkNeedExtraMerge) {
            getIxriTraParameters().setCheckNeedExtraMerge(checkNeedExtraMerge);
        }

        /**
         * Returns the font StyleProperty's value text, or null when the style parameters or the
         * font property are missing.
         */
        public String getFont() {
            String font = null;
            if (getIxriTraStyleParameters() != null) {
                if (getIxriTraStyleParameters().getFont() != null) {
                    font = getIxriTraStyleParameters().getFont().getValue();
                }
            }

            return font;
        }

        public UserEditStatus getUserEditStatus() {
            return userEditStatus;
        }

        public void setUserEditStatus(UserEditStatus userEditStatus) {
            this.userEditStatus = userEditStatus;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public AddingSpreadPromptStatus getAddingSpreadPromptStatus() {
            return addingSpreadPromptStatus;
        }

        public void setAddingSpreadPromptStatus(AddingSpreadPromptStatus addingSpreadPromptStatus) {
            this.addingSpreadPromptStatus = addingSpreadPromptStatus;
        }

        /**
         * True only when the stored value equals "true" ignoring case. Missing style parameters, a
         * missing property or a null value all give false.
         */
        public boolean showPageNumber() {
            android.util.Log.d(TAG, "showPageNumber: + ");
            if (getIxriTraStyleParameters() != null) {
                if (getIxriTraStyleParameters().getShowPageNumber() != null &&
                        getIxriTraStyleParameters().getShowPageNumber().getValue() != null) {
                    android.util.Log.d(TAG, "showPageNumber: ++ " +
                            getIxriTraStyleParameters().getShowPageNumber().getValue());
                    return getIxriTraStyleParameters().getShowPageNumber().getValue().equalsIgnoreCase("true");
                }
            }
            return false;
        }

        /**
         * Stores the flag as the text "true" or "false", creating the style parameters if needed.
         * The return value is always false.
         */
        public boolean setShowPageNumber(boolean showPageNumber) {
            if (getIxriTraStyleParameters() == null) {
                setIxriTraStyleParameters(new IxriTraStyleParameters());
            }

            getIxriTraStyleParameters().setShowPageNumber("" + showPageNumber);
            return false;
        }

        /**
         * Parses the font text with Font.fromJson. When that gives null, the typeface is null.
         */
        public Typeface getTypeface(Context context) {
            Font font = Font.fromJson(getFont());
            return font != null ? font.getTypeface(context) : null;
        }

        /**
         * Inner class bound to the enclosing book. Each update sets the field in memory first and
         * then writes that column. If the database call throws, the in-memory change stays.
         */
        public class Editor {
            public void updateFavourite(Context context, boolean favourite) {
                setFavourite(favourite);
                PhotoBooks.updateFavourite(context, getIxriTraId(), favourite);
            }

            public void updateBookBackground(Context context, ColorOption bookAllPageBackground) {
                setBookAllPageBackground(bookAllPageBackground);
                PhotoBooks.updateBookBackground(context, getIxriTraId(),
                        bookAllPageBackground);
            }

            public void updateBookFilter(Context context, Filter bookAllPhotoFilter) {
                setBookAllPhotoFilter(bookAllPhotoFilter);
                PhotoBooks.updateBookFilter(context, getIxriTraId(),
                        bookAllPhotoFilter);
            }

            public void updateLastModified(Context context, Long currentTimeMillis) {
                setLastModified(currentTimeMillis);
                PhotoBooks.updateLastModified(context, getIxriTraId(),
                        currentTimeMillis);
            }

            /**
             * setCoverTemplate creates the style parameters if they are missing, so this works on
             * a book that has none.
             */
            public void updateCoverTemplate(Context context, String coverTemplate) {
                setCoverTemplate(coverTemplate);
                PhotoBooks.updateCoverTemplate(context, getIxriTraId(), coverTemplate);
            }

            public void updateCurrentStatus(Context context, Status currentStatus) {
                setCurrentStatus(currentStatus);
                PhotoBooks.updateCurrentStatus(context, getIxriTraId(), currentStatus);
            }

            /**
             * Replaces the cover element at this item order. queryCoverPage first loads or creates
             * the element, which is then deleted by its id. A new element is inserted only for a
             * non-null path. With null, no element remains until the next queryCoverPage rebuilds
             * one from bookCoverPhoto.
             */
            public void updateBookCoverPhoto(Context context, int index, String bookCoverPhoto) {
                Page page1 = Pages.queryCoverPage(context, getIxriTraId(), index);
                Pages.delete(context, page1.getId());
                if (bookCoverPhoto != null) {
                    page1 = new Page();
                    page1.setIxriTraId(ixriTraId);
                    page1.setPageType(PageType.COVER);
                    page1.setPageIndex(-1L);
                    page1.setItemOrder((long) index);
                    page1.setSpread(1L);
                    page1.setFilePath(bookCoverPhoto);
                    Pages.insertOrUpdate(context, page1);
                }
            }

            public void updateNumberOfPages(Context context, Long numberOfPages) {
                setNumberOfPages(numberOfPages);
                PhotoBooks.updateNumberOfPages(context, getIxriTraId(), numberOfPages);
            }

            /**
             * The value is rounded first and written only if larger than the stored progress, or
             * if none is stored. Example: stored 40.0 and input 42.6 round to 43 and are saved;
             * input 39.8 is ignored.
             */
            public void updateCurrentProgress(Context context, float currentProgress) {
                currentProgress = Math.round(currentProgress);
                if (getCurrentProgress() == null || currentProgress > getCurrentProgress()) {
                    setCurrentProgress((double) currentProgress);
                    PhotoBooks.updateCurrentProgress(context, getIxriTraId(), currentProgress);
                }
            }

            public void updateCurationMode(Context context, CurationMode curationMode) {
                setCurationMode(curationMode);
                PhotoBooks.updateCurationMode(context, getIxriTraId(), curationMode);
            }

            /**
             * Recomputes firstEmptyPage. The sorted list of page indexes from
             * queryNonPageIndexList is scanned for the first index that breaks the sequence.
             * getNumberOfPages() must be non-null, since it is unboxed.
             */
            public void updateFirstEmptyPage(Context context) {
                List<Integer> nonPageIndexList = PhotoBooks.queryNonPageIndexList(context, getIxriTraId());
                java.util.Collections.sort(nonPageIndexList);
                // The scan range shrinks by one when the book does not start with a single page,
                // and the start moves to 1. It shrinks by one more when the book does not end with
                // a single page.
                long numberOfPages = getNumberOfPages() - 1;
                android.util.Log.d(TAG, "updateFirstEmptyPage: " + nonPageIndexList.size() + " " +
                        numberOfPages);
                long firstEmptyPage = -2;
                int start = 0;
                if (!isStartWithSinglePage()) {
                    numberOfPages--;
                    start++;
                }
                if (!isEndWithSinglePage()) {
                    numberOfPages--;
                }
                // The scan only runs when the list has fewer entries than the range holds.
                // Otherwise the result stays -2.
                if (nonPageIndexList.size() < numberOfPages) {
                    for (int i = start; i < numberOfPages + start; i++) {
                        // An index is empty when the sorted list has a different value at its
                        // slot, or when the list has run out. Example: start 0, range 9 and list
                        // {0, 1, 3} give 2.
                        if (i - start < nonPageIndexList.size() && i != nonPageIndexList.get(i - start) || i - start >= nonPageIndexList.size()) {
                            firstEmptyPage = i;
                            break;
                        }
                    }
                }
                android.util.Log.d(TAG, "updateFirstEmptyPage: " + nonPageIndexList + " " + firstEmptyPage);
                updateFirstEmptyPage(context, firstEmptyPage);
            }

            /**
             * Private so callers go through the recomputing overload. It sets the field and then
             * writes the column.
             */
            private void updateFirstEmptyPage(Context context, Long firstEmptyPage) {
                setFirstEmptyPage(firstEmptyPage);
                PhotoBooks.updateFirstEmptyPage(context, getIxriTraId(), firstEmptyPage);
            }

            /**
             * Takes the DAO's current count rather than a count from the caller.
             */
            public void updateSelectedPhotoCount(Context context) {
                int count = PhotoBooks.querySelectedPhotoCount(context, getIxriTraId());
                android.util.Log.d(TAG, "updateSelectedPhotoCount: " + count);
                updateSelectedPhotoCount(context, (long) count);
            }

            private void updateSelectedPhotoCount(Context context, Long count) {
                setSelectedPhotoCount(count);
                PhotoBooks.updateSelectedPhotoCount(context, getIxriTraId(), count);
            }

            /**
             * Runs both recounts in sequence. IxriTra.Editor.validate calls it after deleting
             * missing photos from a completed book.
             */
            public void updateSelectedPhotoCountAndFirstEmptyPage(Context context) {
                updateSelectedPhotoCount(context);
                updateFirstEmptyPage(context);
            }

            public void updateTitle(Context context, String title) {
                setTitle(title);
                PhotoBooks.updateTitle(context, getIxriTraId(), title);
            }

            public void updateSubTitle(Context context, String subTitle) {
                setSubtitle(subTitle);
                PhotoBooks.updateSubTitle(context, getIxriTraId(), subTitle);
            }

            /**
             * Wraps the font text in a StyleProperty, creating the style parameters if needed,
             * before writing the column.
             */
            public void updateFont(Context context, String font) {
                if (getIxriTraStyleParameters() == null) {
                    setIxriTraStyleParameters(new IxriTraStyleParameters());
                }
                getIxriTraStyleParameters().setFont(font);
                PhotoBooks.updateFont(context, getIxriTraId(), font);
            }

            /**
             * Keeps the in-memory StyleProperty and the column both as the text "true" or "false".
             */
            public void updateShowPageNumber(Context context, boolean showPageNumber) {
                if (getIxriTraStyleParameters() == null) {
                    setIxriTraStyleParameters(new IxriTraStyleParameters());
                }
                getIxriTraStyleParameters().setShowPageNumber("" + showPageNumber);
                PhotoBooks.updateShowPageNumber(context, getIxriTraId(), "" + showPageNumber);
            }

            /**
             * Loads or creates the cover element through queryCoverPage, sets its flip, rotation,
             * filter and preferred rect, and saves it. A null preferRect reaches the stored row
             * because putContentValues copies that field even when null.
             */
            public void updateCoverPageElement(Context context, boolean isFlipHorizontal,
                                               float rotationAngle, String filter, Page.Rect preferRect, int order) {
                Page coverPage = Pages.queryCoverPage(context, getIxriTraId(), order);

                // Flip and rotation are stored as text: "true"/"false" and the float printed with
                // String concatenation, for example "90.0".
                coverPage.setFlip(isFlipHorizontal ? "true" : "false");
                coverPage.setRotate("" + rotationAngle);
                coverPage.setFilter(filter);
                coverPage.setPreferRect(preferRect);

                Pages.insertOrUpdate(context, coverPage);
            }

            /**
             * Adds a map element on page 0 holding the given addresses in its extras. It has no
             * file path, so the insert is never merged into an existing element by path.
             */
            public void addMapPageElement(Context context, List<String> addressList) {
                Page page = new Page();
                page.setPageType(PageType.FEATURE_MAP);
                page.setIxriTraId(getIxriTraId());
                page.setPageIndex(0L);
                page.setSpread(1L);
                page.setLastUpdate(System.currentTimeMillis());
                float[] mapLayout = MapFeature.getInstance().getMap(context, 0);
                Page.Rect layoutRect = new Page.Rect();
                // The map's horizontal coordinates are squeezed into the right half of the spread:
                // x becomes 0.5 + x * 0.5, so 0.2 maps to 0.6 and 1.0 stays 1.0. Vertical
                // coordinates are copied unchanged.
                layoutRect.setLeft(0.5 + (double) mapLayout[0] * 0.5);
                layoutRect.setTop(mapLayout[1]);
                layoutRect.setRight(0.5 + (double) mapLayout[2] * 0.5);
                layoutRect.setBottom(mapLayout[3]);
                page.setLayoutRect(layoutRect);
                // The source rect covers the whole map image, from 0 to 1 on both axes.
                Page.Rect sourceRect = new Page.Rect();
                sourceRect.setLeft(0.0);
                sourceRect.setTop(0.0);
                sourceRect.setRight(1.0);
                sourceRect.setBottom(1.0);
                page.setSourceRect(sourceRect);
                PageElementExtra pageElementExtra = new PageElementExtra();
                pageElementExtra.setAddressList(addressList);
                page.setPageElementExtra(pageElementExtra);
                Pages.insertOrUpdate(context, page);
            }

            /**
             * Same as addMapPageElement, but the element is the location text and its layout comes
             * from getMapText.
             */
            public void addLocationTextPageElement(Context context, List<String> addressList) {
                Page page = new Page();
                page.setPageType(PageType.FEATURE_LOCATION_TEXT);
                page.setIxriTraId(getIxriTraId());
                page.setPageIndex(0L);
                page.setSpread(1L);
                page.setLastUpdate(System.currentTimeMillis());
                float[] mapLayout = MapFeature.getInstance().getMapText(context, 0);
                Page.Rect layoutRect = new Page.Rect();
                layoutRect.setLeft(0.5 + (double) mapLayout[0] * 0.5);
                layoutRect.setTop(mapLayout[1]);
                layoutRect.setRight(0.5 + (double) mapLayout[2] * 0.5);
                layoutRect.setBottom(mapLayout[3]);
                page.setLayoutRect(layoutRect);
                Page.Rect sourceRect = new Page.Rect();
                sourceRect.setLeft(0.0);
                sourceRect.setTop(0.0);
                sourceRect.setRight(1.0);
                sourceRect.setBottom(1.0);
                page.setSourceRect(sourceRect);
                PageElementExtra pageElementExtra = new PageElementExtra();
                pageElementExtra.setAddressList(addressList);
                page.setPageElementExtra(pageElementExtra);
                Pages.insertOrUpdate(context, page);
            }

            /**
             * Walks the book two facing pages at a time: startPage goes -1, 1, 3, and so on. The
             * pair at startPage and startPage + 1 is sent to LayoutEngine.createPage when any of
             * its elements lacks a source or layout rect. For example, 6 pages visit {0}, {1, 2}
             * and {3, 4}.
             */
            public void prepareAllPages(Context context) {
                long numberOfPages = getNumberOfPages() != null ? getNumberOfPages() : 0;
                long startPage = -1;
                while (startPage < numberOfPages - 1) {
                    int[] pageIndexList = null;
                    if (startPage >= 0) {
                        pageIndexList = new int[]{
                                (int) (startPage),
                                (int) (startPage + 1)
                        };
                    } else if ((startPage + 1) >= 0) {
                        pageIndexList = new int[]{
                                (int) (startPage + 1)
                        };
                    }
                    if (pageIndexList != null) {
                        List<Page> pages = Pages.queryAll(context, getIxriTraId(), pageIndexList);
                        boolean pageEmpty = false;
                        for (Page page : pages) {
                            // A single element without a source rect or layout rect is enough to
                            // lay out the whole pair again.
                            if (page.getSourceRect() == null || page.getLayoutRect() == null) {
                                pageEmpty = true;
                                break;
                            }
                        }
                        if (pageEmpty) {
                            LayoutEngine.Params params = new LayoutEngine.Params();
                            params.setPageList(pages);
                            params.setStartPage((int) startPage);
                            // Gives the layout engine this book's settings. IxriTra.this is needed
                            // inside the inner class.
                            params.setEngineFromIxriTra(IxriTra.this);
                            LayoutEngine.createPage(params);
                            // Each element is saved with the two-argument insertOrUpdate, so the
                            // file-path dedupe runs on every save.
                            for (Page page : pages) {
                                Pages.insertOrUpdate(context, page);
                            }
                        }
                    }

                    startPage = startPage + 2;
                }
            }

            /**
             * Counts items to upload: the page count plus 2, plus captions with text, plus
             * page-number elements when page numbers are shown, plus distinct photo paths of book
             * elements. Example: 10 pages, 2 captions and 15 distinct photos with no page numbers
             * give 29. getNumberOfPages() must be non-null.
             */
            public int getUploadItemCount(Context context) {
                int count = (int) (long) (getNumberOfPages());
                count--;
                count += 3;

                List<Page> pages = Pages.queryAll(context, ixriTraId);
                Set<String> paths = new HashSet<>();
                for (Page page : pages) {
                    // Covers at index -1 are skipped. An element with a null index is unboxed here
                    // and throws.
                    if (page.getPageIndex() >= 0) {
                        if (page.getPageType() != null) {
                            switch (page.getPageType()) {
                                case BOOK:
                                    if (page.getFilePath() != null && !page.getFilePath().isEmpty()) {
                                        // Paths go into a set, so a photo used on two pages counts
                                        // once.
                                        paths.add(page.getFilePath());
                                    }
                                    break;
                                case CAPTION:
                                    if (page.getText() != null && !page.getText().isEmpty()) {
                                        count++;
                                    }
                                    break;
                                case PAGE_NUMBER:
                                    if (showPageNumber()) {
                                        count++;
                                    }
                                    break;
                            }
                        } else {
                            // Elements without a type are counted like book photos.
                            if (page.getFilePath() != null && !page.getFilePath().isEmpty()) {
                                paths.add(page.getFilePath());
                            }
                        }
                    }
                }
                count = count + paths.size();

                return count;
            }

            /**
             * Deletes elements whose photo file is gone from disk, then recounts selected photos
             * and the first empty page when the book is COMPLETED. An element whose replacement
             * file is missing is also removed, by its filePath.
             */
            public void validate(Context context) {
                List<Page> pages = Pages.queryAll(context, getIxriTraId());
                Set<String> filePaths = new HashSet<>();
                for (Page page : pages) {
                    if (page.getFilePath() != null && !new File(page.getFilePath()).exists()) {
                        filePaths.add(page.getFilePath());
                    }
                    if (page.getReplacePath() != null && !new File(page.getReplacePath()).exists()) {
                        filePaths.add(page.getFilePath());
                    }
                }
                android.util.Log.d(TAG, "validate: 01 " + filePaths);
                // An empty set is still passed to the DAO.
                Pages.delete(context, getIxriTraId(), filePaths);

                if (getCurrentStatus() == Status.COMPLETED) {
                    updateSelectedPhotoCountAndFirstEmptyPage(context);
                }
            }

            public void updateUserEditStatus(Context context, UserEditStatus userEditStatus) {
                setUserEditStatus(userEditStatus);
                PhotoBooks.updateUserEditStatus(context, getIxriTraId(), userEditStatus);
            }

            /**
             * Writes the ratio into the parameters object in memory, so the book must have
             * IxriTraParameters, then writes the column.
             */
            public void updatePageAspectRatio(Context context, float pageAspectRatio) {
                getIxriTraParameters().setPageAspectRatio(pageAspectRatio);
                PhotoBooks.updatePageAspectRatio(context, getIxriTraId(), pageAspectRatio);
            }

            public void updateCoverAspectRatio(Context context, float coverAspectRatio) {
                getIxriTraParameters().setCoverAspectRatio(coverAspectRatio);
                PhotoBooks.updateCoverAspectRatio(context, getIxriTraId(), coverAspectRatio);
            }

            /**
             * Besides the book row, this sets the product id held by CoverLayoutEngine.
             */
            public void updateProductId(Context context, String productId) {
                setProductId(productId);
                PhotoBooks.updateProductId(context, getIxriTraId(), productId);
                CoverLayoutEngine.setProductId(productId);
            }

            public void updateAddingSpreadPromptStatus(Context context, AddingSpreadPromptStatus addingSpreadPromptStatus) {
                setAddingSpreadPromptStatus(addingSpreadPromptStatus);
                PhotoBooks.updateAddingSpreadPromptStatus(context, getIxriTraId(), addingSpreadPromptStatus);
            }

            /**
             * Moves SAVED back to NEW. A null status is treated as NEW and left unchanged, so a
             * stored null stays null. ORDERED never changes here.
             */
            public void updateUserEditStatusToNew(Context context) {
                UserEditStatus userEditStatus = getUserEditStatus() != null ? getUserEditStatus() : UserEditStatus.NEW;
                Log.i(TAG, "updateUserEditStatusToNew: status: " + userEditStatus);
                switch (userEditStatus) {
                    case SAVED:
                        updateUserEditStatus(context, UserEditStatus.NEW);
                        break;
                }
            }

            /**
             * Moves NEW, or a null status, to SAVED. SAVED and ORDERED stay as they are.
             */
            public void updateUserEditStatusToSaved(Context context) {
                UserEditStatus userEditStatus = getUserEditStatus() != null ? getUserEditStatus() : UserEditStatus.NEW;
                Log.i(TAG, "updateUserEditStatusToSaved: status: " + userEditStatus);
                switch (userEditStatus) {
                    case NEW:
                        updateUserEditStatus(context, UserEditStatus.SAVED);
                        break;
                }
            }

            /**
             * Moves NEW, SAVED or a null status to ORDERED. ORDERED stays as it is.
             */
            public void updateUserEditStatusToOrdered(Context context) {
                UserEditStatus userEditStatus = getUserEditStatus() != null ? getUserEditStatus() : UserEditStatus.NEW;
                switch (userEditStatus) {
                    case NEW:
                    case SAVED:
                        updateUserEditStatus(context, UserEditStatus.ORDERED);
                        break;
                }
            }

            /**
             * Duplicates the stored book under the next output file path with status NEW and the
             * current time as request time, then copies each element with the dedupe off. It
             * returns the new row read back from the database. The book must exist, since its _id
             * is cleared without a null check.
             */
            public IxriTra copy(Context context) {
                IxriTra ixriTra = PhotoBooks.query(context, getIxriTraId());
                ixriTra.set_id(null);
                AlbumStoryUtils.OutputFile nextManualVideoStoryOutputFilePath =
                        AlbumStoryUtils.getNextManualVideoStoryOutputFilePath(context);
                ixriTra.setIxriTraId(nextManualVideoStoryOutputFilePath.getFilePath());
                ixriTra.setUserEditStatus(UserEditStatus.NEW);
                ixriTra.setRequestTime(System.currentTimeMillis());
                // The book row is inserted first, so the page copies below refer to an existing
                // book.
                PhotoBooks.insert(context, ixriTra);

                List<Page> pages = Pages.queryAll(context, getIxriTraId());
                for (Page page : pages) {
                    page.setId(null);
                    page.setIxriTraId(ixriTra.getIxriTraId());
                    // The dedupe is skipped so every source element gets its own row. While
                    // LayoutEngine.isAnalysing() is true these writes run in the background, and
                    // the returned book may not have all its pages yet.
                    Pages.insertOrUpdate(context, page, false);
                }

                return PhotoBooks.query(context, ixriTra.getIxriTraId());
            }

            /**
             * Same as copy(context), but with the destination id given by the caller and the book
             * row read from sourceIxriTraId.
             */
            public IxriTra copy(Context context, String sourceIxriTraId,
                                  String destIxriTraId) {
                // The source book must exist, since the result is used without a null check.
                IxriTra ixriTra = PhotoBooks.query(context, sourceIxriTraId);
                ixriTra.set_id(null);

                ixriTra.setIxriTraId(destIxriTraId);
                ixriTra.setUserEditStatus(UserEditStatus.NEW);
                ixriTra.setRequestTime(System.currentTimeMillis());
                PhotoBooks.insert(context, ixriTra);

                List<Page> pages = Pages.queryAll(context, sourceIxriTraId);
                for (Page page : pages) {
                    page.setId(null);
                    page.setIxriTraId(destIxriTraId);
                    Pages.insertOrUpdate(context, page, false);
                }

                return PhotoBooks.query(context, destIxriTraId);
            }

            /**
             * Writes the given book object, which need not be the one this editor belongs to.
             */
            public void updateIxriTra(Context context, IxriTra ixriTra1) {
                PhotoBooks.update(context, ixriTra1);
            }
        }

        /**
         * Created with the book and bound to it as an inner-class instance.
         */
        private Editor editor = new Editor();

        public Editor editor() {
            return editor;
        }
    }

    /**
     * Generation settings for one book. Initializers supply the defaults, and Gson keeps them for
     * keys missing from the JSON because it builds objects with this class's no-argument
     * constructor.
     */
    public static class IxriTraParameters {
        private CurationMode curationMode;
        private Type type;
        private StoryMode storyMode;
        private Long minimumPageLimit;
        private Long maximumPageLimit;
        private Long minimumSweetSpotLimit;
        private Long maximumSweetSpotLimit;
        private Long sweetSpotLimit;
        private Long averagePhotosPerPage;
        private boolean enableLocationFeature;
        private boolean fillEmptyPageForFixedMode;
        /**
         * Default engine version 2 and alternative set 0. The lowercase l suffix makes these long
         * literals.
         */
        private Long layoutEngineVersion = 2l;
        private Long layoutEngineUseAlternativeSet = 0l;
        /**
         * Both single-page defaults are true. isPageEmpty and updateFirstEmptyPage narrow their
         * page ranges only when these are false.
         */
        private boolean startWithSinglePage = true;
        private boolean endWithSinglePage = true;
        private boolean checkNeedExtraMerge = true;
        private boolean splitSpreadCollage = false;
        private boolean ignorePanorama = false;
        private int coverCandidateMode = 0;
        private boolean pauseIncomplete = false;
        private String defaultPageColor = null;
        private boolean incrementalBookMaking = false;
        /**
         * Holds a class name as text, defaulting to DefaultTitleAdapter.
         */
        private String defaultTitleAdapter = DefaultTitleAdapter.class.getCanonicalName();
        private boolean defaultShowPageNumber = false;
        private boolean supportFoodSpreadCollage = false;
        private boolean saveBookByPowerConnection = false;
        /**
         * Defaults for panorama limit and page and cover aspect ratios. The aspect ratios are
         * compared exactly after rounding in getLatestSavedIxriTraListByRequestTime.
         */
        private float panoramaAspectLimit = 2.25f;
        private float pageAspectRatio = 1.0f;
        private boolean mergingSinglePhoto = true;
        private float targetPhotosPerPage = 0.0f;
        private boolean spreadFacingPages = false;
        private float coverAspectRatio = 1.0f;

        public IxriTraParameters() {
        }

        /**
         * Copies the curation, type, limit, location and several float and flag settings. Fields
         * it does not assign, such as startWithSinglePage, layoutEngineVersion or
         * defaultPageColor, take their initializer defaults instead of the source's values.
         */
        public IxriTraParameters(IxriTraParameters ixriTraParameters) {
            this.curationMode = ixriTraParameters.curationMode;
            this.type = ixriTraParameters.type;
            this.storyMode = ixriTraParameters.storyMode;
            this.minimumPageLimit = ixriTraParameters.minimumPageLimit;
            this.maximumPageLimit = ixriTraParameters.maximumPageLimit;
            this.minimumSweetSpotLimit = ixriTraParameters.minimumSweetSpotLimit;
            this.maximumSweetSpotLimit = ixriTraParameters.maximumSweetSpotLimit;
            this.sweetSpotLimit = ixriTraParameters.sweetSpotLimit;
            this.averagePhotosPerPage = ixriTraParameters.averagePhotosPerPage;
            this.enableLocationFeature = ixriTraParameters.enableLocationFeature;
            this.pauseIncomplete = ixriTraParameters.pauseIncomplete;
            this.incrementalBookMaking = ixriTraParameters.incrementalBookMaking;
            this.saveBookByPowerConnection = ixriTraParameters.saveBookByPowerConnection;
            this.panoramaAspectLimit = ixriTraParameters.panoramaAspectLimit;
            this.pageAspectRatio = ixriTraParameters.pageAspectRatio;
            this.mergingSinglePhoto = ixriTraParameters.mergingSinglePhoto;
            this.targetPhotosPerPage = ixriTraParameters.targetPhotosPerPage;
            this.spreadFacingPages = ixriTraParameters.spreadFacingPages;
            this.coverAspectRatio = ixriTraParameters.coverAspectRatio;
        }

        public CurationMode getCurationMode() {
            return curationMode;
        }

        public void setCurationMode(CurationMode curationMode) {
            this.curationMode = curationMode;
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public StoryMode getStoryMode() {
            return storyMode;
        }

        public void setStoryMode(StoryMode storyMode) {
            this.storyMode = storyMode;
        }

        public Long getMinimumPageLimit() {
            return minimumPageLimit;
        }

        public void setMinimumPageLimit(Long minimumPageLimit) {
            this.minimumPageLimit = minimumPageLimit;
        }

        public Long getMaximumPageLimit() {
            return maximumPageLimit;
        }

        public void setMaximumPageLimit(Long maximumPageLimit) {
            this.maximumPageLimit = maximumPageLimit;
        }

        public Long getMinimumSweetSpotLimit() {
            return minimumSweetSpotLimit;
        }

        public void setMinimumSweetSpotLimit(Long minimumSweetSpotLimit) {
            this.minimumSweetSpotLimit = minimumSweetSpotLimit;
        }

        public Long getMaximumSweetSpotLimit() {
            return maximumSweetSpotLimit;
        }

        public void setMaximumSweetSpotLimit(Long maximumSweetSpotLimit) {
            this.maximumSweetSpotLimit = maximumSweetSpotLimit;
        }

        public Long getSweetSpotLimit() {
            return sweetSpotLimit;
        }

        public void setSweetSpotLimit(Long sweetSpotLimit) {
            this.sweetSpotLimit = sweetSpotLimit;
        }

        public Long getAveragePhotosPerPage() {
            return averagePhotosPerPage;
        }

        public void setAveragePhotosPerPage(Long averagePhotosPerPage) {
            this.averagePhotosPerPage = averagePhotosPerPage;
        }

        public boolean isEnableLocationFeature() {
            return enableLocationFeature;
        }

        public void setEnableLocationFeature(boolean enableLocationFeature) {
            this.enableLocationFeature = enableLocationFeature;
        }

        public boolean isFillEmptyPageForFixedMode() {
            return fillEmptyPageForFixedMode;
        }

        public void setFillEmptyPageForFixedMode(boolean fillEmptyPageForFixedMode) {
            this.fillEmptyPageForFixedMode = fillEmptyPageForFixedMode;
        }

        public Long getLayoutEngineVersion() {
            return layoutEngineVersion;
        }

        public void setLayoutEngineVersion(Long layoutEngineVersion) {
            this.layoutEngineVersion = layoutEngineVersion;
        }

        public boolean isStartWithSinglePage() {
            return startWithSinglePage;
        }

        public void setStartWithSinglePage(boolean startWithSinglePage) {
            this.startWithSinglePage = startWithSinglePage;
        }

        public boolean isEndWithSinglePage() {
            return endWithSinglePage;
        }

        public void setEndWithSinglePage(boolean endWithSinglePage) {
            this.endWithSinglePage = endWithSinglePage;
        }

        public boolean isCheckNeedExtraMerge() {
            return checkNeedExtraMerge;
        }

        public void setCheckNeedExtraMerge(boolean checkNeedExtraMerge) {
            this.checkNeedExtraMerge = checkNeedExtraMerge;
        }

        public boolean isSplitSpreadCollage() {
            return splitSpreadCollage;
        }

        public void setSplitSpreadCollage(boolean splitSpreadCollage) {
            this.splitSpreadCollage = splitSpreadCollage;
        }

        public boolean isIgnorePanorama() {
            return ignorePanorama;
        }

        public void setIgnorePanorama(boolean ignorePanorama) {
            this.ignorePanorama = ignorePanorama;
        }

        public int getCoverCandidateMode() {
            return coverCandidateMode;
        }

        public void setCoverCandidateMode(int coverCandidateMode) {
            this.coverCandidateMode = coverCandidateMode;
        }

        public boolean isPauseIncomplete() {
            return pauseIncomplete;
        }

        public void setPauseIncomplete(boolean pauseIncomplete) {
            this.pauseIncomplete = pauseIncomplete;
        }

        public String getDefaultPageColor() {
            return defaultPageColor;
        }

        /**
         * Returns this so calls can be chained.
         */
        public IxriTraParameters setDefaultPageColor(String defaultPageColor) {
            this.defaultPageColor = defaultPageColor;
            return this;
        }

        public Long getLayoutEngineUseAlternativeSet() {
            return layoutEngineUseAlternativeSet;
        }

        public void setLayoutEngineUseAlternativeSet(Long layoutEngineUseAlternativeSet) {
            this.layoutEngineUseAlternativeSet = layoutEngineUseAlternativeSet;
        }

        public boolean isIncrementalBookMaking() {
            return incrementalBookMaking;
        }

        /**
         * Returns this, like setDefaultPageColor.
         */
        public IxriTraParameters setIncrementalBookMaking(boolean incrementalBookMaking) {
            this.incrementalBookMaking = incrementalBookMaking;
            return this;
        }

        public String getDefaultTitleAdapter() {
            return defaultTitleAdapter;
        }

        public void setDefaultTitleAdapter(String defaultTitleAdapter) {
            this.defaultTitleAdapter = defaultTitleAdapter;
        }

        public boolean isDefaultShowPageNumber() {
            return defaultShowPageNumber;
        }

        public void setDefaultShowPageNumber(boolean defaultShowPageNumber) {
            this.defaultShowPageNumber = defaultShowPageNumber;
        }

        public boolean isSupportFoodSpreadCollage() {
            return supportFoodSpreadCollage;
        }

        public void setSupportFoodSpreadCollage(boolean supportFoodSpreadCollage) {
            this.supportFoodSpreadCollage = supportFoodSpreadCollage;
        }

        public boolean isSaveBookByPowerConnection() {
            return saveBookByPowerConnection;
        }

        public void setSaveBookByPowerConnection(boolean saveBookByPowerConnection) {
            this.saveBookByPowerConnection = saveBookByPowerConnection;
        }

        public float getPanoramaAspectLimit() {
            return panoramaAspectLimit;
        }

        public void setPanoramaAspectLimit(float panoramaAspectLimit) {
            this.panoramaAspectLimit = panoramaAspectLimit;
        }

        public float getPageAspectRatio() {
            return pageAspectRatio;
        }

        public void setPageAspectRatio(float pageAspectRatio) {
            this.pageAspectRatio = pageAspectRatio;
        }

        public float getCoverAspectRatio() {
            return coverAspectRatio;
        }

        public void setCoverAspectRatio(float coverAspectRatio) {
            this.coverAspectRatio = coverAspectRatio;
        }

        public boolean isMergingSinglePhoto() {
            return mergingSinglePhoto;
        }

        public void setMergingSinglePhoto(boolean mergingSinglePhoto) {
            this.mergingSinglePhoto = mergingSinglePhoto;
        }

        public float getTargetPhotosPerPage() {
            return targetPhotosPerPage;
        }

        public void setTargetPhotosPerPage(float targetPhotosPerPage) {
            this.targetPhotosPerPage = targetPhotosPerPage;
        }

        public boolean isSpreadFacingPages() {
            return spreadFacingPages;
        }

        public void setSpreadFacingPages(boolean spreadFacingPages) {
            this.spreadFacingPages = spreadFacingPages;
        }

        /**
         * The input must be a JSON array. Malformed text ends in Gson's unchecked
         * JsonSyntaxException rather than the declared JSONException.
         */
        public static List<IxriTraParameters> fromJson(String json) throws JSONException {
            Gson gson = new Gson();
            return gson.fromJson(json, new TypeToken<List<IxriTraParameters>>() {
            }.getType());
        }

        /**
         * Every call also writes the string to the log under "ParamResult". Fields after
         * defaultPageColor are left out of the text.
         */
        @Override
        public String toString() {
            String string = "IxriTraParameters{" +
                    "curationMode=" + curationMode +
                    ", type=" + type +
                    ", storyMode=" + storyMode +
                    ", minimumPageLimit=" + minimumPageLimit +
                    ", maximumPageLimit=" + maximumPageLimit +
                    ", minimumSweetSpotLimit=" + minimumSweetSpotLimit +
                    ", maximumSweetSpotLimit=" + maximumSweetSpotLimit +
                    ", sweetSpotLimit=" + sweetSpotLimit +
                    ", averagePhotosPerPage=" + averagePhotosPerPage +
                    ", enableLocationFeature=" + enableLocationFeature +
                    ", fillEmptyPageForFixedMode=" + fillEmptyPageForFixedMode +
                    ", layoutEngineVersion=" + layoutEngineVersion +
                    ", layoutEngineUseAlternativeSet=" + layoutEngineUseAlternativeSet +
                    ", startWithSinglePage=" + startWithSinglePage +
                    ", endWithSinglePage=" + endWithSinglePage +
                    ", checkNeedExtraMerge=" + checkNeedExtraMerge +
                    ", splitSpreadCollage=" + splitSpreadCollage +
                    ", ignorePanorama=" + ignorePanorama +
                    ", coverCandidateMode=" + coverCandidateMode +
                    ", pauseIncomplete=" + pauseIncomplete +
                    ", defaultPageColor='" + defaultPageColor + '\'' +
                    '}';
            Log.d("ParamResult", string);
            return string;
        }

        /**
         * Supplies a book title from a Context.
         */
        public interface TitleAdapter {
            public String getTitle(Context context);
        }

        public static class DefaultTitleAdapter implements TitleAdapter {

            @Override
            public String getTitle(Context context) {
                // Returns the same fixed title whatever the context.
                return "My Book";
            }
        }
    }

    /**
     * Style settings of a book. IxriTra creates an instance the first time a style value is set.
     */
    public static class IxriTraStyleParameters {
        private String coverTemplate;
        private StyleProperty font;
        private StyleProperty showPageNumber;

        public String getCoverTemplate() {
            return coverTemplate;
        }

        public void setCoverTemplate(String coverTemplate) {
            this.coverTemplate = coverTemplate;
        }

        public StyleProperty getFont() {
            return font;
        }

        public void setFont(StyleProperty font) {
            this.font = font;
        }

        public StyleProperty getShowPageNumber() {
            return showPageNumber;
        }

        public void setShowPageNumber(StyleProperty showPageNumber) {
            this.showPageNumber = showPageNumber;
        }

        /**
         * Creates the font property on first use and sets its value. The property's type is left
         * null.
         */
        public void setFont(String font) {
            if (getFont() == null) {
                setFont(new StyleProperty());
            }

            getFont().setValue(font);
        }

        /**
         * Same lazy creation for the show-page-number property, whose value is "true" or "false"
         * text.
         */
        public void setShowPageNumber(String showPageNumber) {
            if (getShowPageNumber() == null) {
                setShowPageNumber(new StyleProperty());
            }

            getShowPageNumber().setValue(showPageNumber);
        }
    }

    /**
     * A style value together with the StyleType recorded for it.
     */
    public static class StyleProperty {
        private StyleType type;
        private String value;

        public StyleType getType() {
            return type;
        }

        public void setType(StyleType type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public enum StyleType {
        USER, THEME
    }

    /**
     * One element of a book page. Page index -1 marks a cover, and spread greater than 1 means the
     * element covers both facing pages.
     */
    public static class Page {
        /**
         * Defaults to black. Being a primitive, it always counts as non-null in putContentValues,
         * so it always overwrites the stored value.
         */
        private int textColor = Color.BLACK;
        private Long id;
        private Long itemOrder;
        private Long alternativeIndex;
        private String ixriTraId;
        private String filePath;
        private Long pageIndex;
        private PageType pageType;
        private Long layoutHint;
        private Rect layoutRect;
        private Long spread;
        private String flip;
        private String rotate;
        private String filter;
        private ColorOption pageBackground;
        private Rect sourceRect;
        private Rect preferRect;
        private String text;
        private PageElementExtra pageElementExtra;
        private Boolean enable;
        private List<MediaDescriptorDatabase.Media.Rect> salientFaceRegionList;
        /**
         * Primitive like textColor, so a merge always copies it, zero included.
         */
        private float qualityScore;
        private Rect photoRect;
        private Long lastUpdate;
        private String replacePath;
        private List<String> replaceCandidates;
        private String pageBgSettingType;
        /**
         * Bound to this page at construction. putContentValues also copies this field because it
         * is non-null.
         */
        private Editor editor = new Editor(this);

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        /**
         * Callers pass plain ints, such as list positions.
         */
        public void setId(int id) {
            this.id = (long) id;
        }

        public String getIxriTraId() {
            return ixriTraId;
        }

        public void setIxriTraId(String ixriTraId) {
            this.ixriTraId = ixriTraId;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public Long getSpread() {
            return spread;
        }

        public void setSpread(Long spread) {
            this.spread = spread;
        }

        /**
         * Callers pass plain ints, such as list positions.
         */
        public void setSpread(int spread) {
            this.spread = (long) spread;
        }

        public Long getLastUpdate() {
            return lastUpdate;
        }

        public void setLastUpdate(Long lastUpdate) {
            this.lastUpdate = lastUpdate;
        }

        public Long getAlternativeIndex() {
            return alternativeIndex;
        }

        public void setAlternativeIndex(Long alternativeIndex) {
            this.alternativeIndex = alternativeIndex;
        }

        public String getReplacePath() {
            return replacePath;
        }

        public void setReplacePath(String replacePath) {
            this.replacePath = replacePath;
        }

        public Rect getLayoutRect() {
            return layoutRect;
        }

        public void setLayoutRect(Rect layoutRect) {
            this.layoutRect = layoutRect;
        }

        public Long getPageIndex() {
            return pageIndex;
        }

        public void setPageIndex(Long pageIndex) {
            this.pageIndex = pageIndex;
        }

        /**
         * Callers pass plain ints, such as list positions.
         */
        public void setPageIndex(int pageIndex) {
            this.pageIndex = (long) pageIndex;
        }

        public List<MediaDescriptorDatabase.Media.Rect> getSalientFaceRegionList() {
            return salientFaceRegionList;
        }

        public void setSalientFaceRegionList(
                List<MediaDescriptorDatabase.Media.Rect> salientFaceRegionList) {
            this.salientFaceRegionList = salientFaceRegionList;
        }

        public Rect getPhotoRect() {
            return photoRect;
        }

        public void setPhotoRect(Rect photoRect) {
            this.photoRect = photoRect;
        }

        public float getQualityScore() {
            return qualityScore;
        }

        public void setQualityScore(float qualityScore) {
            this.qualityScore = qualityScore;
        }

        public List<String> getReplaceCandidates() {
            return replaceCandidates;
        }

        public void setReplaceCandidates(final List<String> replaceCandidates) {
            this.replaceCandidates = replaceCandidates;
        }

        /**
         * Builds values by reflecting over this page through DBUtils.
         */
        public ContentValues getContentValues() {
            return DBUtils.getContentValues(this);
        }

        /**
         * Fills a new page from the cursor row using the PageColumns names.
         */
        public static Page createFromCursor(Cursor cursor) {
            Page page = new Page();
            DBUtils.setFieldsFromCursor(cursor, page, PageColumns.class);
            return page;
        }

        public Rect getSourceRect() {
            return sourceRect;
        }

        public void setSourceRect(Rect sourceRect) {
            // A null argument is logged and ignored, so an existing source rect cannot be cleared
            // through this setter.
            if (sourceRect!=null) {
                Log.i(TAG, "setSourceRect: sourceRect: " + sourceRect.toString());
                this.sourceRect = sourceRect;
            }else{
                Log.i(TAG, "setSourceRect: sourceRect is null!");
            }
        }

        public Rect getPreferRect() {
            return preferRect;
        }

        public void setPreferRect(Rect preferRect) {
            this.preferRect = preferRect;
        }

        public String getFlip() {
            return flip;
        }

        public void setFlip(String flip) {
            this.flip = flip;
        }

        public String getRotate() {
            return rotate;
        }

        public void setRotate(String rotate) {
            this.rotate = rotate;
        }

        public String getFilter() {
            return filter;
        }

        public void setFilter(String filter) {
            this.filter = filter;
        }

        public PageType getPageType() {
            return pageType;
        }

        public void setPageType(PageType pageType) {
            this.pageType = pageType;
        }

        public PageElementExtra getPageElementExtra() {
            return pageElementExtra;
        }

        public void setPageElementExtra(PageElementExtra pageElementExtra) {
            this.pageElementExtra = pageElementExtra;
        }

        public Long getItemOrder() {
            return itemOrder;
        }

        public void setItemOrder(Long itemOrder) {
            this.itemOrder = itemOrder;
        }

        /**
         * May return null when the column was never set. Callers must not unbox it without a
         * check.
         */
        public Boolean isEnable() {
            return enable;
        }

        public void setEnable(Boolean enable) {
            this.enable = enable;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public Long getLayoutHint() {
            return layoutHint;
        }

        public void setLayoutHint(Long layoutHint) {
            this.layoutHint = layoutHint;
        }

        public ColorOption getPageBackground() {
            return pageBackground;
        }

        public void setPageBackground(ColorOption pageBackground) {
            this.pageBackground = pageBackground;
        }

        public int getTextColor() {
            return textColor;
        }

        public void setTextColor(int textColor) {
            this.textColor = textColor;
        }

        public String getPageBgSettingType() {
            return pageBgSettingType;
        }

        public void setPageBgSettingType(String pageBgSettingType) {
            this.pageBgSettingType = pageBgSettingType;
        }

        public Editor editor() {
            return editor;
        }

        /**
         * Updates one element's field in memory and its column, found by the page's row id. The
         * page must already have an id, for example after insertOrUpdate.
         */
        public static class Editor {
            private Page page;

            public Editor(Page page) {
                this.page = page;
            }

            public void updatePageElementExtra(Context context, PageElementExtra pageElementExtra) {
                page.setPageElementExtra(pageElementExtra);
                Pages.updatePageElementExtra(context, page.getId(), pageElementExtra);
            }

            public void updatePageElementText(Context context, String text) {
                page.setText(text);
                Pages.updatePageElementText(context, page.getId(), text);
            }
        }

        /**
         * Four edge coordinates with chainable setters. Book code fills them in the 0 to 1 range,
         * as in addMapPageElement.
         */
        public static class Rect {
            public double left, top, right, bottom;

            public double getLeft() {
                return left;
            }

            public Rect setLeft(double left) {
                this.left = left;
                return this;
            }

            public double getTop() {
                return top;
            }

            public Rect setTop(double top) {
                this.top = top;
                return this;
            }

            public double getRight() {
                return right;
            }

            public Rect setRight(double right) {
                this.right = right;
                return this;
            }

            public double getBottom() {
                return bottom;
            }

            public Rect setBottom(double bottom) {
                this.bottom = bottom;
                return this;
            }

            @Override
            public String toString() {
                return "Rect{" +
                        "left=" + left +
                        ", top=" + top +
                        ", right=" + right +
                        ", bottom=" + bottom +
                        '}';
            }
        }
    }

    public enum PageType {
        BOOK, COVER, FEATURE_MAP, FEATURE_LOCATION_TEXT, CAPTION, PAGE_NUMBER, IMAGE
    }

    /**
     * A string-keyed map with typed accessors for the known keys. It is stored as JSON through
     * toJsonString and fromJsonString.
     */
    public static class PageElementExtra
            extends HashMap<String, Object> {
        public static final String ADDRESS_LIST = "address.list";
        public static final String ADDRESS_DESCRIPTION = "address.description";
        public static final String HINT_TEXT = "hint.text";
        public static final String ASSET_ID = "asset.id";

        public List<String> getAddressList() {
            // Unchecked cast: after fromJsonString the value is a List of whatever JSONArray held.
            return (List<String>) get(ADDRESS_LIST);
        }

        public void setAddressList(List<String> string) {
            put(ADDRESS_LIST, string);
        }

        public String getAddressDescription() {
            return (String) get(ADDRESS_DESCRIPTION);
        }

        public void setAddressDescription(String string) {
            put(ADDRESS_DESCRIPTION, string);
        }

        public String getHintText() {
            return (String) get(HINT_TEXT);
        }

        public void setHintText(String string) {
            put(HINT_TEXT, string);
        }

        public String getAssetId() {
            return (String) get(ASSET_ID);
        }

        public void setAssetId(String string) {
            put(ASSET_ID, string);
        }

        /**
         * Malformed or empty text is printed and gives an empty map. Keys parsed before an error
         * would be kept, but the JSONObject constructor fails before any key is read.
         */
        public static PageElementExtra fromJsonString(String text) {
            PageElementExtra pageElementExtra = new PageElementExtra();
            try {
                JSONObject jsonObject = new JSONObject(text);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object o = jsonObject.get(key);
                    // Top-level arrays become Java lists. Arrays nested inside them stay as
                    // JSONArray objects.
                    if (o instanceof JSONArray) {
                        List<Object> list = new ArrayList<>();
                        JSONArray jsonArray = (JSONArray) o;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            list.add(jsonArray.get(i));
                        }
                        pageElementExtra.put(key, list);
                    } else {
                        pageElementExtra.put(key, o);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            android.util.Log.d(TAG, "fromJsonString: " + pageElementExtra);
            return pageElementExtra;
        }

        /**
         * Lists become JSONArray values. Other values go to JSONObject.put, where a null value
         * leaves the key out.
         */
        public String toJsonString() {
            JSONObject jsonObject = new JSONObject();
            for (String key : keySet()) {
                try {
                    Object o = get(key);
                    if (o instanceof List) {
                        List<?> list = (List<?>) o;
                        JSONArray jsonArray = new JSONArray();
                        for (Object o1 : list) {
                            jsonArray.put(o1);
                        }
                        jsonObject.put(key, jsonArray);
                    } else {
                        jsonObject.put(key, o);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            android.util.Log.d(TAG, "toJsonString: " + jsonObject.toString());
            return jsonObject.toString();
        }
    }

    /**
     * HIDE is queried by getAllHiddenCollections, and DEFAULT is the state queried when validCheck
     * is true.
     */
    public enum ViewState {
        DEFAULT, HIDE, DELETE
    }

    /**
     * One collection row. mediaList and editor exist only in memory.
     */
    public static class Collection {
        private Long _id;
        private String collectionId;
        private Type type;
        private String coverPhoto;
        private String title;
        private String subtitle;
        private Long eventStartTime;
        private Long eventEndTime;
        private List<String> addressList;
        private Long numberOfPhotos;
        private List<String> subCollectionIdList;
        private ViewState viewState;
        private String titleType;
        /**
         * Starts empty rather than null, so getMediaList is safe to iterate on a new object.
         */
        private List<Media> mediaList = new ArrayList<>();
        private String eventType;
        private String analysisType;
        private Long currentRequestTime;
        /**
         * Inner-class Editor bound to this collection.
         */
        private Editor editor = new Editor();

        /**
         * _id is removed so a write built from these values lets the database choose the key.
         */
        public ContentValues getContentValues() {
            ContentValues contentValues = DBUtils.getContentValues(Collection.this);
            contentValues.remove("_id");
            return contentValues;
        }

        public List<Media> getMediaList() {
            return mediaList;
        }

        public void setMediaList(List<Media> mediaList) {
            this.mediaList = mediaList;
        }

        /**
         * Fills a new collection from the cursor row using the CollectionColumns names.
         */
        public static Collection createFromCursor(Cursor cursor) {
            Collection collection = new Collection();
            DBUtils.setFieldsFromCursor(cursor, collection, Collections.CollectionColumns.class);
            return collection;
        }

        public Long getNumberOfPhotos() {
            return numberOfPhotos;
        }

        public void setNumberOfPhotos(Long numberOfPhotos) {
            this.numberOfPhotos = numberOfPhotos;
        }

        public Long getEventStartTime() {
            return eventStartTime;
        }

        public void setEventStartTime(Long eventStartTime) {
            this.eventStartTime = eventStartTime;
        }

        public String getEventType() {
            return eventType;
        }

        public void setEventType(String eventType) {
            this.eventType = eventType;
        }

        public String getAnalysisType() {
            return analysisType;
        }

        public void setAnalysisType(String analysisType) {
            this.analysisType = analysisType;
        }

        public Long get_id() {
            return _id;
        }

        public void set_id(Long _id) {
            this._id = _id;
        }

        public String getCollectionId() {
            return collectionId;
        }

        public void setCollectionId(String collectionId) {
            this.collectionId = collectionId;
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public String getCoverPhoto() {
            return coverPhoto;
        }

        public void setCoverPhoto(String coverPhoto) {
            this.coverPhoto = coverPhoto;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public Long getEventEndTime() {
            return eventEndTime;
        }

        public void setEventEndTime(Long eventEndTime) {
            this.eventEndTime = eventEndTime;
        }

        public List<String> getAddressList() {
            return addressList;
        }

        public void setAddressList(List<String> addressList) {
            this.addressList = addressList;
        }

        public List<String> getSubCollectionIdList() {
            return subCollectionIdList;
        }

        public void setSubCollectionIdList(List<String> subCollectionIdList) {
            this.subCollectionIdList = subCollectionIdList;
        }

        public ViewState getViewState() {
            return viewState;
        }

        public void setViewState(ViewState viewState) {
            this.viewState = viewState;
        }

        public String getTitleType() {
            return titleType;
        }

        public void setTitleType(String titleType) {
            this.titleType = titleType;
        }

        public Long getCurrentRequestTime() {
            return currentRequestTime;
        }

        public void setCurrentRequestTime(Long currentRequestTime) {
            this.currentRequestTime = currentRequestTime;
        }

        public Editor editor() {
            return editor;
        }

        /**
         * Cleans the collection after files are removed from disk: deletes media rows for missing
         * files, repairs the cover, and deletes the collection or updates its photo count.
         */
        public class Editor {
            public void validate(Context context) {
                // The list may come from sub-collections, as decided by Medias.queryAll, while the
                // delete below uses this collection's id.
                List<Media> medias = Medias.queryAll(context, getCollectionId());
                Set<String> filePaths = new HashSet<>();
                for (Media media : medias) {
                    if (media.getFilePath() != null && !new File(media.getFilePath()).exists()) {
                        filePaths.add(media.getFilePath());
                    }
                }
                android.util.Log.d(TAG, "validate:00 " + filePaths);
                Medias.delete(context, getCollectionId(), filePaths);

                // A missing cover file is replaced by the first media file that still exists,
                // taken from the list read before the delete. If none exists, the stale path
                // stays.
                if (getCoverPhoto() != null && !new File(getCoverPhoto()).exists()) {
                    try {
                        for (Media media : medias) {
                            try {
                                if (media.getFilePath() != null) {
                                    File newCoverFile = new File(media.getFilePath());
                                    if (newCoverFile.exists()) {
                                        android.util.Log.i(TAG, "validate: newCoverFile.getAbsolutePath(): " +
                                                newCoverFile.getAbsolutePath());
                                        if (editor != null) {
                                            editor.updateCoverPhoto(context, newCoverFile.getAbsolutePath());
                                            break;
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Throwable e) {
                        if (editor != null) {
                            editor.updateCoverPhoto(context, null);
                        }
                        e.printStackTrace();
                    }
                }

                try {
                    // Read again after the delete so the count reflects removed rows.
                    medias = Medias.queryAll(context, getCollectionId());
                    if (medias.size() == 0) {
                        // A collection left with no media is deleted entirely.
                        Collections.delete(context, getCollectionId());
                    } else {
                        // Re-reads the row and saves the new count through insertOrUpdate, which
                        // merges non-null fields. If the row is gone, the exception is caught and
                        // printed.
                        Collection mediaCollection = Collections.query(context, getCollectionId());
                        mediaCollection.setNumberOfPhotos((long) medias.size());
                        Collections.insertOrUpdate(context, mediaCollection);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            /**
             * Sets the field, then writes only the cover column. The tile and subtitle methods
             * below follow the same pattern.
             */
            public void updateCoverPhoto(Context context, String coverPhoto) {
                setCoverPhoto(coverPhoto);
                Collections.updateCoverPhoto(context, getCollectionId(), coverPhoto);
            }

            public void updateTile(Context context, String title) {
                setTitle(title);
                Collections.updateTitle(context, getCollectionId(), title);
            }

            public void updateSubTile(Context context, String title) {
                setSubtitle(title);
                Collections.updateSubTitle(context, getCollectionId(), title);
            }

            /**
             * getIxriTra only returns a book whose requestTime equals this value, or any newest
             * book when the value is 1.
             */
            public void updateCurrentRequestTime(Context context, long currentRequestTime) {
                setCurrentRequestTime(currentRequestTime);
                Collections.updateCurrentRequestTime(context, getCollectionId(), currentRequestTime);
            }
        }

    }

    /**
     * Joins a collection with all its photo books. Books from older requests are kept in
     * ixriTraList, and the helpers below pick the newest group.
     */
    public static class CollectionWithIxriTra {
        /**
         * Starts as an empty Collection, so the delegating accessors work before setCollection is
         * called.
         */
        private Collection collection = new Collection();
        private List<IxriTra> ixriTraList;

        public Collection getCollection() {
            return collection;
        }

        public void setCollection(Collection collection) {
            this.collection = collection;
        }

        public List<IxriTra> getIxriTraList() {
            return ixriTraList;
        }

        public void setIxriTraList(List<IxriTra> ixriTraList) {
            this.ixriTraList = ixriTraList;
        }

        public ContentValues getContentValues() {
            return collection.getContentValues();
        }

        public List<Media> getMediaList() {
            return collection.getMediaList();
        }

        public void setMediaList(List<Media> mediaList) {
            collection.setMediaList(mediaList);
        }

        public static Collection createFromCursor(Cursor cursor) {
            return Collection.createFromCursor(cursor);
        }

        public Long getNumberOfPhotos() {
            return collection.getNumberOfPhotos();
        }

        public void setNumberOfPhotos(Long numberOfPhotos) {
            collection.setNumberOfPhotos(numberOfPhotos);
        }

        public Long getEventStartTime() {
            return collection.getEventStartTime();
        }

        public void setEventStartTime(Long eventStartTime) {
            collection.setEventStartTime(eventStartTime);
        }

        public String getEventType() {
            return collection.getEventType();
        }

        public void setEventType(String eventType) {
            collection.setEventType(eventType);
        }

        public String getAnalysisType() {
            return collection.getAnalysisType();
        }

        public void setAnalysisType(String analysisType) {
            collection.setAnalysisType(analysisType);
        }

        public Long get_id() {
            return collection.get_id();
        }

        public void set_id(Long _id) {
            collection.set_id(_id);
        }

        public String getCollectionId() {
            return collection.getCollectionId();
        }

        public void setCollectionId(String collectionId) {
            collection.setCollectionId(collectionId);
        }

        public Type getType() {
            return collection.getType();
        }

        public void setType(Type type) {
            collection.setType(type);
        }

        public String getCoverPhoto() {
            return collection.getCoverPhoto();
        }

        public void setCoverPhoto(String coverPhoto) {
            collection.setCoverPhoto(coverPhoto);
        }

        public String getTitle() {
            return collection.getTitle();
        }

        public void setTitle(String title) {
            collection.setTitle(title);
        }

        public String getSubtitle() {
            return collection.getSubtitle();
        }

        public void setSubtitle(String subtitle) {
            collection.setSubtitle(subtitle);
        }

        public Long getEventEndTime() {
            return collection.getEventEndTime();
        }

        public void setEventEndTime(Long eventEndTime) {
            collection.setEventEndTime(eventEndTime);
        }

        public List<String> getAddressList() {
            return collection.getAddressList();
        }

        public void setAddressList(List<String> addressList) {
            collection.setAddressList(addressList);
        }

        public List<String> getSubCollectionIdList() {
            return collection.getSubCollectionIdList();
        }

        public void setSubCollectionIdList(List<String> subCollectionIdList) {
            collection.setSubCollectionIdList(subCollectionIdList);
        }

        public ViewState getViewState() {
            return collection.getViewState();
        }

        public void setViewState(ViewState viewState) {
            collection.setViewState(viewState);
        }

        public String getTitleType() {
            return collection.getTitleType();
        }

        public void setTitleType(String titleType) {
            collection.setTitleType(titleType);
        }

        public Collection.Editor editor() {
            return collection.editor();
        }

        /**
         * Returns the newest-modified book of the newest request group. That group is used only
         * when the collection's currentRequestTime is 1, or when it equals the group's request
         * time. Otherwise, or on any exception, the result is null.
         */
        public IxriTra getIxriTra() {
            try {
                List<IxriTra> photoBooks = getLatestIxriTraListByRequestTime();
                // Example: books with request times {5, 9, 9} and currentRequestTime 9 select the
                // two books with 9. currentRequestTime 5 gives null, since 5 is not the newest
                // group.
                if (photoBooks != null && !photoBooks.isEmpty() &&
                        ((getCollection().getCurrentRequestTime() != null && photoBooks.get(0).getRequestTime() != null &&
                                getCollection().getCurrentRequestTime() == 1) ||
                                (photoBooks.get(0).getRequestTime().equals(getCollection().getCurrentRequestTime())))) {
                    List<IxriTra> photoBooks1 = new ArrayList<>(photoBooks);
                    // Sorts a copy by lastModified, newest first, with null counted as 0. The
                    // first entry becomes the current book.
                    java.util.Collections.sort(photoBooks1, new Comparator<IxriTra>() {
                        @Override
                        public int compare(IxriTra lhs, IxriTra rhs) {
                            long lMili = lhs.getLastModified() != null ? lhs.getLastModified() : 0;
                            long rMili = rhs.getLastModified() != null ? rhs.getLastModified() : 0;
                            return Long.compare(lMili, rMili) * -1;
                        }
                    });
                    return photoBooks1.get(0);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Returns every book that shares the largest requestTime, for example the two books with 9
         * from times {5, 9, 9, 3}. Null request times count as 0 when sorting. A null or empty
         * ixriTraList gives an empty list.
         */
        public List<IxriTra> getLatestIxriTraListByRequestTime() {
            List<IxriTra> photoBooks = new ArrayList<>();
            Log.d(TAG, "getLatestIxriTraListByRequestTime: " + ixriTraList);
            if (ixriTraList != null && !ixriTraList.isEmpty()) {
                // Sorting a copy leaves ixriTraList in its original order.
                List<IxriTra> photoBooks1 = new ArrayList<>(ixriTraList);
                java.util.Collections.sort(photoBooks1, new Comparator<IxriTra>() {
                    @Override
                    public int compare(IxriTra lhs, IxriTra rhs) {
                        long lMili = lhs.getRequestTime() != null ? lhs.getRequestTime() : 0;
                        long rMili = rhs.getRequestTime() != null ? rhs.getRequestTime() : 0;
                        return Long.compare(lMili, rMili) * -1;
                    }
                });
                photoBooks.add(photoBooks1.get(0));
                for (int i = 1; i < photoBooks1.size(); i++) {
                    // equals is called on the first book's request time. If that is null and more
                    // than one book exists, this throws.
                    if (photoBooks.get(0).getRequestTime().equals(photoBooks1.get(i).getRequestTime())) {
                        photoBooks.add(photoBooks1.get(i));
                    }
                }
            }
            return photoBooks;
        }

        /**
         * Finds a backup set for productId. The first book has that product (matched ignoring
         * case), an id containing "_backup", and an edit status that is null or NEW. Every book
         * that shares its requestTime is added, whatever its product or status. The result is
         * sorted by ixriTraId and is empty, never null, when nothing matches.
         */
        public List<IxriTra> getBackupBooks(String productId) {
            List<IxriTra> backupBooks = new ArrayList<>();
            try {
                android.util.Log.i(TAG, "getBackupBooks: + productId: " + productId);
                if (ixriTraList != null && !ixriTraList.isEmpty()) {
                    android.util.Log.i(TAG, "getBackupBooks: ixriTraList.size: " + ixriTraList.size());
                    List<IxriTra> photoBooks1 = new ArrayList<>(ixriTraList);
                    for (IxriTra pb : photoBooks1) {
                        if (pb.getProductId() != null && pb.getProductId().equalsIgnoreCase(productId)) {
                            if (pb.getIxriTraId().contains("_backup") &&
                                    (pb.getUserEditStatus() == null ||
                                            (pb.getUserEditStatus() != null && pb.getUserEditStatus() == UserEditStatus.NEW))) {
                                backupBooks.add(pb);
                                // Only the first matching backup book is taken here. Its
                                // request-time group is added below.
                                break;
                            }
                        }
                    }

                    android.util.Log.i(TAG, "getBackupBooks: 1 backupBooks.size: " + backupBooks.size());
                    if (!backupBooks.isEmpty()) {
                        for (int i = 0; i < photoBooks1.size(); i++) {
                            if (backupBooks.get(0).getRequestTime().equals(photoBooks1.get(i).getRequestTime())) {
                                // The contains check keeps the first book from being added a
                                // second time, since it also matches its own request time.
                                if (!backupBooks.contains(photoBooks1.get(i))) {
                                    backupBooks.add(photoBooks1.get(i));
                                }
                            }
                        }
                    }

                } else {
                    android.util.Log.i(TAG, "getBackupBooks: ixriTraList is null!");
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                // Sorted by ixriTraId, so the order is stable across calls. A book with a null id
                // makes the sort throw, which is caught and leaves the order as it was.
                java.util.Collections.sort(backupBooks, (o1, o2) -> o1.getIxriTraId().compareTo(o2.getIxriTraId()));
            } catch (Throwable e) {
                e.printStackTrace();
            }
            android.util.Log.i(TAG, "getBackupBooks: return backupBooks.size: " + backupBooks.size());
            return backupBooks;
        }

        /**
         * Newest-modified book among the newest SAVED request group, or null when no book is
         * SAVED.
         */
        public IxriTra getSavedIxriTra() {
            List<IxriTra> photoBooks = getLatestSavedIxriTraListByRequestTime();
            if (photoBooks != null && !photoBooks.isEmpty()) {
                List<IxriTra> photoBooks1 = new ArrayList<>(photoBooks);
                java.util.Collections.sort(photoBooks1, new Comparator<IxriTra>() {
                    @Override
                    public int compare(IxriTra lhs, IxriTra rhs) {
                        long lMili = lhs.getLastModified() != null ? lhs.getLastModified() : 0;
                        long rMili = rhs.getLastModified() != null ? rhs.getLastModified() : 0;
                        return Long.compare(lMili, rMili) * -1;
                    }
                });
                return photoBooks1.get(0);
            }
            return null;
        }

        /**
         * Like getLatestIxriTraListByRequestTime, but over SAVED books only. Returns null when
         * the book list has entries but none is SAVED. Returns an empty list when the book list
         * itself is empty. Callers must handle both.
         */
        public List<IxriTra> getLatestSavedIxriTraListByRequestTime() {
            List<IxriTra> photoBooks = new ArrayList<>();
            Log.d(TAG, "getLatestSavedIxriTraListByRequestTime: " + ixriTraList);
            if (ixriTraList != null && !ixriTraList.isEmpty()) {
                List<IxriTra> unsortedPhotoBooks1 = new ArrayList<>();
                for (IxriTra pb : ixriTraList) {
                    android.util.Log.d(TAG, "getLatestSavedIxriTraListByRequestTime: " +
                            pb.getUserEditStatus() + " " + pb.getIxriTraId());
                    if (pb.getUserEditStatus() == UserEditStatus.SAVED) {
                        unsortedPhotoBooks1.add(pb);
                    }
                }

                if (unsortedPhotoBooks1.isEmpty()) {
                    return null;
                } else {
                    java.util.Collections.sort(unsortedPhotoBooks1, new Comparator<IxriTra>() {
                        @Override
                        public int compare(IxriTra lhs, IxriTra rhs) {
                            long lMili = lhs.getRequestTime() != null ? lhs.getRequestTime() : 0;
                            long rMili = rhs.getRequestTime() != null ? rhs.getRequestTime() : 0;
                            return Long.compare(lMili, rMili) * -1;
                        }
                    });
                    photoBooks.add(unsortedPhotoBooks1.get(0));
                    for (int i = 1; i < unsortedPhotoBooks1.size(); i++) {
                        if (photoBooks.get(0).getRequestTime().equals(unsortedPhotoBooks1.get(i).getRequestTime())) {
                            photoBooks.add(unsortedPhotoBooks1.get(i));
                        }
                    }

                }

            }
            return photoBooks;
        }

        public IxriTra getSavedIxriTra(float pageAspectRatio) {
            android.util.Log.i(TAG, "getSavedIxriTra: pageAspectRatio: " + pageAspectRatio);
            List<IxriTra> photoBooks = getLatestSavedIxriTraListByRequestTime(pageAspectRatio);
            if (photoBooks != null && !photoBooks.isEmpty()) {
                List<IxriTra> photoBooks1 = new ArrayList<>(photoBooks);
                java.util.Collections.sort(photoBooks1, new Comparator<IxriTra>() {
                    @Override
                    public int compare(IxriTra lhs, IxriTra rhs) {
                        long lMili = lhs.getLastModified() != null ? lhs.getLastModified() : 0;
                        long rMili = rhs.getLastModified() != null ? rhs.getLastModified() : 0;
                        return Long.compare(lMili, rMili) * -1;
                    }
                });
                return photoBooks1.get(0);
            }
            return null;
        }

        /**
         * Same as the overload above, limited to SAVED books with the given page aspect ratio. The
         * null and empty results follow the same rules. Every book must have IxriTraParameters.
         */
        public List<IxriTra> getLatestSavedIxriTraListByRequestTime(float pageAspectRatio) {
            List<IxriTra> photoBooks = new ArrayList<>();
            // Rounds the requested ratio to two decimals, so 0.7071 becomes 0.71. The stored ratio
            // is compared with ==, so it must equal that rounded float exactly.
            pageAspectRatio = Math.round(pageAspectRatio * 100f) / 100f;
            if (ixriTraList != null && !ixriTraList.isEmpty()) {
                Log.d(TAG, "getLatestSavedIxriTraListByRequestTime: " +
                        "pageAspectRatio: " + pageAspectRatio + ", ixriTraList.size: " + ixriTraList.size());
                List<IxriTra> unsortedPhotoBooks1 = new ArrayList<>();
                for (IxriTra pb : ixriTraList) {
                    android.util.Log.d(TAG, "getLatestSavedIxriTraListByRequestTime: " +
                            pb.getUserEditStatus() + " " + pb.getIxriTraId());
                    android.util.Log.i(TAG, "getLatestSavedIxriTraListByRequestTime: " +
                            "ixriTra.getIxriTraParameters().getPageAspectRatio(): " + pb.getIxriTraParameters().getPageAspectRatio() +
                            ", pageAspectRatio: " + pageAspectRatio);
                    // getIxriTraParameters() is called without a null check, so a book without
                    // parameters throws here.
                    if (pb.getUserEditStatus() == UserEditStatus.SAVED &&
                            pb.getIxriTraParameters().getPageAspectRatio() == pageAspectRatio) {
                        unsortedPhotoBooks1.add(pb);
                    }
                }

                if (unsortedPhotoBooks1.isEmpty()) {
                    return null;
                } else {
                    java.util.Collections.sort(unsortedPhotoBooks1, new Comparator<IxriTra>() {
                        @Override
                        public int compare(IxriTra lhs, IxriTra rhs) {
                            long lMili = lhs.getRequestTime() != null ? lhs.getRequestTime() : 0;
                            long rMili = rhs.getRequestTime() != null ? rhs.getRequestTime() : 0;
                            return Long.compare(lMili, rMili) * -1;
                        }
                    });
                    photoBooks.add(unsortedPhotoBooks1.get(0));
                    for (int i = 1; i < unsortedPhotoBooks1.size(); i++) {
                        if (photoBooks.get(0).getRequestTime().equals(unsortedPhotoBooks1.get(i).getRequestTime())) {
                            photoBooks.add(unsortedPhotoBooks1.get(i));
                        }
                    }

                }

            } else {
                android.util.Log.i(TAG, "getLatestSavedIxriTraListByRequestTime: ixriTraList is null!");
            }
            return photoBooks;
        }

        /**
         * Same selection as getSavedIxriTra(float), also requiring a matching layout engine
         * version.
         */
        public IxriTra getSavedIxriTra(float pageAspectRatio, long layoutEngineVersion) {
            android.util.Log.i(TAG, "getSavedIxriTra: pageAspectRatio: " + pageAspectRatio +
                    ", layoutEngineVersion: " + layoutEngineVersion);
            List<IxriTra> photoBooks = getLatestSavedIxriTraListByRequestTime(pageAspectRatio, layoutEngineVersion);
            if (photoBooks != null && !photoBooks.isEmpty()) {
                List<IxriTra> photoBooks1 = new ArrayList<>(photoBooks);
                java.util.Collections.sort(photoBooks1, new Comparator<IxriTra>() {
                    @Override
                    public int compare(IxriTra lhs, IxriTra rhs) {
                        long lMili = lhs.getLastModified() != null ? lhs.getLastModified() : 0;
                        long rMili = rhs.getLastModified() != null ? rhs.getLastModified() : 0;
                        return Long.compare(lMili, rMili) * -1;
                    }
                });
                return photoBooks1.get(0);
            }
            return null;
        }

        /**
         * Like the ratio-only overload, with an added engine version match.
         */
        public List<IxriTra> getLatestSavedIxriTraListByRequestTime(float pageAspectRatio, long layoutEngineVersion) {
            List<IxriTra> photoBooks = new ArrayList<>();
            pageAspectRatio = Math.round(pageAspectRatio * 100f) / 100f;
            if (ixriTraList != null && !ixriTraList.isEmpty()) {
                Log.d(TAG, "getLatestSavedIxriTraListByRequestTime: " +
                        "pageAspectRatio: " + pageAspectRatio + ", layoutEngineVersion: " + layoutEngineVersion +
                        ", ixriTraList.size: " + ixriTraList.size());
                List<IxriTra> unsortedPhotoBooks1 = new ArrayList<>();
                for (IxriTra pb : ixriTraList) {
                    android.util.Log.d(TAG, "getLatestSavedIxriTraListByRequestTime: " +
                            pb.getUserEditStatus() + " " + pb.getIxriTraId());
                    android.util.Log.i(TAG, "getLatestSavedIxriTraListByRequestTime: " +
                            "ixriTra.getIxriTraParameters().getPageAspectRatio(): " + pb.getIxriTraParameters().getPageAspectRatio() +
                            ", pageAspectRatio: " + pageAspectRatio);
                    if (pb.getUserEditStatus() == UserEditStatus.SAVED &&
                            pb.getIxriTraParameters().getPageAspectRatio() == pageAspectRatio &&
                            pb.getIxriTraParameters().getLayoutEngineVersion() == layoutEngineVersion) {
                        unsortedPhotoBooks1.add(pb);
                    }
                }

                if (unsortedPhotoBooks1.isEmpty()) {
                    return null;
                } else {
                    java.util.Collections.sort(unsortedPhotoBooks1, new Comparator<IxriTra>() {
                        @Override
                        public int compare(IxriTra lhs, IxriTra rhs) {
                            long lMili = lhs.getRequestTime() != null ? lhs.getRequestTime() : 0;
                            long rMili = rhs.getRequestTime() != null ? rhs.getRequestTime() : 0;
                            return Long.compare(lMili, rMili) * -1;
                        }
                    });
                    photoBooks.add(unsortedPhotoBooks1.get(0));
                    for (int i = 1; i < unsortedPhotoBooks1.size(); i++) {
                        if (photoBooks.get(0).getRequestTime().equals(unsortedPhotoBooks1.get(i).getRequestTime())) {
                            photoBooks.add(unsortedPhotoBooks1.get(i));
                        }
                    }

                }

            } else {
                android.util.Log.i(TAG, "getLatestSavedIxriTraListByRequestTime: ixriTraList is null!");
            }
            return photoBooks;
        }

        /**
         * Newest-modified saved book for the product, or null when none matches.
         */
        public IxriTra getSavedIxriTra(String productId) {
            android.util.Log.i(TAG, "getSavedIxriTra: productId: " + productId);
            List<IxriTra> photoBooks = getLatestSavedIxriTraListByRequestTime(productId);
            if (photoBooks != null && !photoBooks.isEmpty()) {
                List<IxriTra> photoBooks1 = new ArrayList<>(photoBooks);
                java.util.Collections.sort(photoBooks1, new Comparator<IxriTra>() {
                    @Override
                    public int compare(IxriTra lhs, IxriTra rhs) {
                        long lMili = lhs.getLastModified() != null ? lhs.getLastModified() : 0;
                        long rMili = rhs.getLastModified() != null ? rhs.getLastModified() : 0;
                        return Long.compare(lMili, rMili) * -1;
                    }
                });
                return photoBooks1.get(0);
            }
            return null;
        }

        /**
         * SAVED books whose product id matches, compared ignoring case, grouped by newest request
         * time. A null productId gives an empty list and logs the same message as an empty book
         * list.
         */
        public List<IxriTra> getLatestSavedIxriTraListByRequestTime(String productId) {
            List<IxriTra> photoBooks = new ArrayList<>();
            if (ixriTraList != null && !ixriTraList.isEmpty() && productId != null) {
                Log.d(TAG, "getLatestSavedIxriTraListByRequestTime: " +
                        "ixriTraList.size: " + ixriTraList.size());
                List<IxriTra> unsortedPhotoBooks1 = new ArrayList<>();
                for (IxriTra pb : ixriTraList) {
                    try {
                        Log.d(TAG, "getLatestSavedIxriTraListByRequestTime: " +
                                pb.getUserEditStatus() + " " + pb.getIxriTraId() + ", " +
                                "productId: " + productId + ", ixriTra.productId: " + pb.productId);
                        // The requested productId is on the left of equalsIgnoreCase, so a book
                        // with a null product id simply does not match.
                        if (pb.getUserEditStatus() == UserEditStatus.SAVED &&
                                productId.equalsIgnoreCase(pb.productId)) {
                            unsortedPhotoBooks1.add(pb);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                if (unsortedPhotoBooks1.isEmpty()) {
                    return null;
                } else {
                    java.util.Collections.sort(unsortedPhotoBooks1, new Comparator<IxriTra>() {
                        @Override
                        public int compare(IxriTra lhs, IxriTra rhs) {
                            long lMili = lhs.getRequestTime() != null ? lhs.getRequestTime() : 0;
                            long rMili = rhs.getRequestTime() != null ? rhs.getRequestTime() : 0;
                            return Long.compare(lMili, rMili) * -1;
                        }
                    });
                    photoBooks.add(unsortedPhotoBooks1.get(0));
                    for (int i = 1; i < unsortedPhotoBooks1.size(); i++) {
                        try {
                            if (photoBooks.get(0).getRequestTime().equals(unsortedPhotoBooks1.get(i).getRequestTime()) &&
                                    unsortedPhotoBooks1.get(i).getUserEditStatus() == UserEditStatus.SAVED &&
                                    productId.equalsIgnoreCase(unsortedPhotoBooks1.get(i).productId)) {
                                photoBooks.add(unsortedPhotoBooks1.get(i));
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                }

            } else {
                android.util.Log.i(TAG, "getLatestSavedIxriTraListByRequestTime: ixriTraList is null!");
            }
            return photoBooks;
        }

        /**
         * Combines the statuses of the newest request group. All COMPLETED gives COMPLETED. All
         * NEW gives NEW. Any ON_PROGRESS gives ON_PROGRESS, then any STOPPED gives STOPPED. Every
         * other mix, or no books, gives NEW. Example: {COMPLETED, NEW} gives NEW and {COMPLETED,
         * STOPPED} gives STOPPED.
         */
        public Status getCurrentStatus() {
            List<IxriTra> photoBooks = getLatestIxriTraListByRequestTime();
            if (photoBooks != null && !photoBooks.isEmpty()) {
                int completedBookCount = 0;
                int newBookCount = 0;
                int onProgressBookCount = 0;
                int stoppedBookCount = 0;
                int otherBookCount = 0;
                for (IxriTra pb : photoBooks) {
                    if (pb.getCurrentStatus() != null) {
                        switch (pb.getCurrentStatus()) {
                            case NEW:
                                newBookCount++;
                                break;
                            case COMPLETED:
                                completedBookCount++;
                                break;
                            case ON_PROGRESS:
                                onProgressBookCount++;
                                break;
                            case STOPPED:
                                stoppedBookCount++;
                                break;
                            default:
                                otherBookCount++;
                                break;
                        }
                    } else {
                        otherBookCount++;
                    }
                }
                Log.d(TAG, "getCurrentStatus: " + completedBookCount + " " +
                        newBookCount + " " + onProgressBookCount + " " + stoppedBookCount + " " +
                        otherBookCount + " " + photoBooks.size());

                if (completedBookCount > 0 && completedBookCount == photoBooks.size()) {
                    return Status.COMPLETED;
                } else if ((newBookCount > 0 && newBookCount == photoBooks.size())) {
                    return Status.NEW;
                } else if (onProgressBookCount > 0) {
                    return Status.ON_PROGRESS;
                } else if (stoppedBookCount > 0) {
                    return Status.STOPPED;
                }
            }
            return Status.NEW;
        }

        /**
         * Averages progress over the newest request group, with null counted as 0. For example,
         * {40, null, 80} gives 40. No books gives 0.0.
         */
        public Double getCurrentProgress() {
            List<IxriTra> photoBooks = getLatestIxriTraListByRequestTime();
            Log.d(TAG, "getCurrentProgress: " + photoBooks);
            if (photoBooks != null && !photoBooks.isEmpty()) {
                double currentProgress = 0;
                for (IxriTra pb : photoBooks) {
                    double p = pb.getCurrentProgress() != null ? pb.getCurrentProgress() : 0;
                    Log.d(TAG, "getCurrentProgress: " + p);
                    currentProgress += p;
                }
                Log.d(TAG, "getCurrentProgress: " + currentProgress + " " + photoBooks);
                return currentProgress / photoBooks.size();
            }
            return 0.0;
        }

        /**
         * These accessors return 0, or null for the id, when getIxriTra() finds no current book.
         * Each call works out the current book again.
         */
        public Long getNumberOfPages() {
            if (getIxriTra() != null) {
                return getIxriTra().getNumberOfPages();
            }
            return 0l;
        }

        public Long getSelectedPhotoCount() {
            if (getIxriTra() != null) {
                return getIxriTra().getSelectedPhotoCount();
            }
            return 0l;
        }

        public Long getFirstEmptyPage() {
            if (getIxriTra() != null) {
                return getIxriTra().getFirstEmptyPage();
            }
            return 0l;
        }

        public String getIxriTraId() {
            if (getIxriTra() != null) {
                return getIxriTra().getIxriTraId();
            }
            return null;
        }
    }

    /**
     * Links one media file to a collection, with grouping values and a lazily loaded descriptor
     * from MediaDescriptorDatabase.
     */
    public static class Media {
        private String collectionId;
        private Long _collectionMediaId;
        private String filePath;
        private Long roughSimilarityGroup;
        private Long microTimeGroup;
        private Long similarityGroup;
        private Long subCollection;
        /**
         * Cached descriptor, loaded on the first call to getMedia.
         */
        private MediaDescriptorDatabase.Media media;
        private Long locationGroup;
        private Long isCoverCandidate;

        public Media() {
        }

        public Media(String collectionId, String mediaPath) {
            this.collectionId = collectionId;
            this.filePath = mediaPath;
        }

        public Long getSimilarityGroup() {
            return similarityGroup;
        }

        public void setSimilarityGroup(Long similarityGroup) {
            this.similarityGroup = similarityGroup;
        }

        /**
         * Loads the descriptor once. A file not yet in the descriptor database gets a descriptor
         * built from the file itself, and the result is cached either way.
         */
        public MediaDescriptorDatabase.Media getMedia(Context context) {
            if (media == null) {
                media = MediaDescriptorDatabase.Medias.query(context, filePath);
                if (media == null) {
                    media = MediaDescriptorDatabase.Media.createFromFile(filePath);
                }
            }

            return media;
        }

        /**
         * Merges this row's values with the descriptor's values and removes the generated key.
         * media must have been loaded first, for example through getMedia, or getContentValues on
         * it throws.
         */
        public ContentValues getContentValues() {
            ContentValues contentValues = DBUtils.getContentValues(this);
            ContentValues cv = new ContentValues();
            cv.putAll(contentValues);
            cv.putAll(media.getContentValues());
            cv.remove(CollectionMediaColumns._COLLECTION_MEDIA_ID);
            return cv;
        }

        public Long getLocationGroup() {
            return locationGroup;
        }

        public void setLocationGroup(Long locationGroup) {
            this.locationGroup = locationGroup;
        }

        public static Media createFromCursor(Cursor cursor) {
            MediaDescriptorDatabase.Media.createFromCursor(cursor);
            Media media = new Media();
            // Fills the new object from the cursor using the combined MediaColumns names. The
            // descriptor stays unloaded until getMedia is called.
            DBUtils.setFieldsFromCursor(cursor, media, Medias.MediaColumns.class);
            return media;
        }

        public String getCollectionId() {
            return collectionId;
        }

        public void setCollectionId(String collectionId) {
            this.collectionId = collectionId;
        }

        public Long getRoughSimilarityGroup() {
            return roughSimilarityGroup;
        }

        public void setRoughSimilarityGroup(Long roughSimilarityGroup) {
            this.roughSimilarityGroup = roughSimilarityGroup;
        }

        public Long getMicroTimeGroup() {
            return microTimeGroup;
        }

        public void setMicroTimeGroup(Long microTimeGroup) {
            this.microTimeGroup = microTimeGroup;
        }

        public Long getSubCollection() {
            return subCollection;
        }

        public void setSubCollection(Long subCollection) {
            this.subCollection = subCollection;
        }

        public Long get_collectionMediaId() {
            return _collectionMediaId;
        }

        public void set_collectionMediaId(Long _collectionMediaId) {
            this._collectionMediaId = _collectionMediaId;
        }

        public Long getIsCoverCandidate() {
            return isCoverCandidate;
        }

        public void setIsCoverCandidate(Long isCoverCandidate) {
            this.isCoverCandidate = isCoverCandidate;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }
    }

    /**
     * Stored by name through enumToString and typeFromString. Renaming a constant breaks parsing
     * of existing rows.
     */
    public enum Type {
        AUTO, MANUAL, FAST_MANUAL, MANUAL_EVENT, MANUAL_SELECT_ALL, FACE_EVENT;
    }

    public enum Style {
        BLACK, FUNKY, WHITE, COLOR
    }

    public enum StoryMode {
        STORY, MOOD
    }

    public enum CurationMode {
        HIGHLIGHT, REVENUE, FIXED
    }

    /**
     * Each status carries a progress message. Rows store the constant name, not the message.
     */
    public enum Status {
        NEW("new"),
        ON_PROGRESS("Album Story creation on Progress..."),
        COMPLETED("Album Story creation completed!"),
        STOPPED("Album Story creation stopped!"),
        REJECTED("Album Story creation Rejected!"),
        REJECTED_RETRY("Album Story creation Rejected!(Reached maximum retry count)");

        private String vsCreationProgress;

        Status(String vsCreationProgress) {
            this.vsCreationProgress = vsCreationProgress;
        }

        public String getVsCreationProgress() {
            return vsCreationProgress;
        }
    }

    public enum Filter {
        NONE, THEME, AUTO
    }

    /**
     * Background color choice: the THEME and AUTO_CONTRAST singletons, or an Rgb value. Stored as
     * its toString text.
     */
    public interface ColorOption {

        /**
         * THEME and AUTO_CONTRAST are anonymous subclasses of ColorOptionImpl, so Builder.toString
         * serializes them as their prefix.
         */
        public static final ColorOption THEME = new ColorOptionImpl("theme://") {
        };
        public static final ColorOption AUTO_CONTRAST = new ColorOptionImpl("auto://") {
        };

        public static class Builder {
            public static ColorOption valueOf(String string) {
                ColorOption colorOption = null;
                if (string.startsWith("theme://")) {
                    colorOption = ColorOption.THEME;
                } else if (string.startsWith("auto://")) {
                    colorOption = ColorOption.AUTO_CONTRAST;
                } else if (string.startsWith("rgb://")) {
                    colorOption = new Rgb(Long.valueOf(string.substring(7), 16).intValue());
                }
                return colorOption;
            }

            /**
             * Only ColorOptionImpl instances have a stored form. Any other ColorOption gives null.
             */
            public static String toString(ColorOption item) {
                String string = null;
                if (item instanceof ColorOptionImpl) {
                    string = ((ColorOptionImpl) item).toString();
                }
                return string;
            }
        }

        public static class ColorOptionImpl implements ColorOption {
            private String prefix;

            public ColorOptionImpl(String prefix) {
                this.prefix = prefix;
            }

            @Override
            public String toString() {
                return prefix;
            }
        }

        public static class Rgb extends ColorOptionImpl {
            private int color;

            public Rgb(int color) {
                super("rgb://");
                this.color = color;
            }

            public int getColor() {
                return color;
            }

            @Override
            public String toString() {
                // Appends the color in lowercase hex after "#", the form that Builder.valueOf
                // reads back.
                return super.toString() + "#" + Integer.toHexString(color);
            }
        }
    }

    /**
     * Edit status of a book. The Editor transitions move NEW and SAVED back and forth, and both
     * can move to ORDERED.
     */
    public enum UserEditStatus {
        NEW, SAVED, ORDERED
    }

    public enum AddingSpreadPromptStatus {
        SHOW, HIDE
    }
}
