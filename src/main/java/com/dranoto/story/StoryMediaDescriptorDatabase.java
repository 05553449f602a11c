/*
 * Defines the story database's two tables, story and media, as column interfaces plus row classes,
 * and the helpers that read and write them through a ContentResolver. Story and Media rows are
 * filled from a cursor by DBUtils and turned back into ContentValues for writing; a story media
 * row also embeds a base MediaDescriptorDatabase media row, whose columns sit in the same media
 * table. Writes first query by a key (story id, or story id plus file path) and then update a
 * found row or insert a new one. Reads can filter stories by type and photo count, or media by a
 * page group column chosen from the Config's book size and optimization mode.
 */
package com.dranoto.story;

import static com.dranoto.mddb.provider.ColumnTypeEnum.INTEGER;
import static com.dranoto.mddb.provider.ColumnTypeEnum.TEXT;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dranoto.albumstory.BookSize;
import com.dranoto.albumstory.Config;
import com.dranoto.albumstory.OptimizationMode;
import com.dranoto.common.db.provider.ProviderConfig;
import com.dranoto.common.db.utils.DBUtils;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mddb.database.Column;
import com.dranoto.mddb.database.ColumnType;
import com.dranoto.mddb.database.PrimaryKey;
import com.dranoto.os.ThreadFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StoryMediaDescriptorDatabase {

    private static final String TAG = StoryMediaDescriptorDatabase.class.getSimpleName();
    public static final int DB_VERSION = 5;

    /**
     * Grouping columns mixed into the media table through Medias.MediaColumns; both hold integers.
     */
    public interface GroupColumns {
        @ColumnType(INTEGER)
        String LOCATION_GROUP = "location_group";
        @ColumnType(INTEGER)
        String SIMILARITY_GROUP = "similarity_group";
    }

    /**
     * Per-media page group numbers, one column per small-book optimization mode; Medias.queryAll
     * with a Config picks one of the three to filter on.
     */
    public interface PageGroupColumns {

        @ColumnType(INTEGER)
        String SMALL_QUALITY = "small_quality";
        @ColumnType(INTEGER)
        String SMALL_VALUE = "small_value";
        @ColumnType(INTEGER)
        String SMALL_REVENUE = "small_revenue";

        @ColumnType(INTEGER)
        String LAST_UPDATE = "last_update";
    }

    public static class Story {

        private List<Media> mediaList = new ArrayList<>();

        @Column(Stories.StoryColumns.STORY_ID)
        private String storyId;
        @Column(Stories.StoryColumns.STORY_TYPE)
        private StoryType storyType;
        @Column(Stories.StoryColumns.CURRENT_STATUS)
        private StoryStatus currentStatus;
        @Column(Stories.StoryColumns.REQUEST_TIME)
        private Long requestTime;
        @Column(Stories.StoryColumns.RETRY_COUNT)
        private Long retryCount;
        @Column(Stories.StoryColumns.STORY_COVER_PHOTO)
        private String storyCoverPhoto;
        @Column(Stories.StoryColumns.STORY_TITLE)
        private String storyTitle;
        @Column(Stories.StoryColumns.STORY_SUBTITLE)
        private String storySubtitle;
        @Column(Stories.StoryColumns.STORY_NUMBER_OF_PHOTOS)
        private Long numberOfPhotos;
        @Column(Stories.StoryColumns.SMALL_QUALITY_COUNT)
        private Long smallQualityCount;
        @Column(Stories.StoryColumns.SMALL_VALUE_COUNT)
        private Long smallValueCount;
        @Column(Stories.StoryColumns.SMALL_REVENUE_COUNT)
        private Long smallRevenueCount;
        @Column(Stories.StoryColumns.STORY_JOB)
        private Long jobId;
        @Column(Stories.StoryColumns.EVENT_START_TIME)
        private Long eventStartTime;
        @Column(Stories.StoryColumns.EVENT_TYPE)
        private String eventType;
        @Column(Stories.StoryColumns.ANALYSIS_TYPE)
        private String analysisType;

        public String getStoryId() {
            return storyId;
        }

        public Story setStoryId(String storyId) {
            this.storyId = storyId;
            return this;
        }

        public StoryType getStoryType() {
            return storyType;
        }

        public Story setStoryType(StoryType storyType) {
            this.storyType = storyType;
            return this;
        }

        public StoryStatus getCurrentStatus() {
            return currentStatus;
        }

        /**
         * Any status other than NEW, null included, logs the new value with the full caller stack
         * trace at debug level before it is stored.
         */
        public Story setCurrentStatus(StoryStatus currentStatus) {

            if (currentStatus != StoryStatus.NEW) {
                Log.d(TAG, "setCurrentStatus: " + currentStatus+ " " + Arrays.toString(Thread.currentThread().getStackTrace()));
            }
            this.currentStatus = currentStatus;
            return this;
        }

        /**
         * Built by DBUtils from this object; these are the values Stories.insertOrUpdate writes.
         */
        public ContentValues getContentValues() {
            return DBUtils.getContentValues(this);
        }

        public Long getRequestTime() {
            return requestTime;
        }

        public Story setRequestTime(Long requestTime) {
            this.requestTime = requestTime;
            return this;
        }

        public Long getRetryCount() {
            return retryCount;
        }

        public Story setRetryCount(Long retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public String getStoryCoverPhoto() {
            return storyCoverPhoto;
        }

        public Story setStoryCoverPhoto(String storyCoverPhoto) {
            this.storyCoverPhoto = storyCoverPhoto;
            return this;
        }

        public String getStoryTitle() {
            return storyTitle;
        }

        public Story setStoryTitle(String storyTitle) {
            this.storyTitle = storyTitle;
            return this;
        }

        public String getStorySubtitle() {
            return storySubtitle;
        }

        public Story setStorySubtitle(String storySubtitle) {
            this.storySubtitle = storySubtitle;
            return this;
        }

        public List<Media> getMediaList() {
            return mediaList;
        }

        public Story setMediaList(List<Media> mediaList) {
            this.mediaList = mediaList;
            return this;
        }

        /**
         * Reads the row at the cursor's current position; the caller owns the cursor and must
         * already have moved it onto a row.
         */
        public static Story createFromCursor(Cursor cursor) {
            Story story = new Story();
            DBUtils.setFieldsFromCursor(cursor, story, Stories.StoryColumns.class);
            return story;
        }

        public Long getNumberOfPhotos() {
            return numberOfPhotos;
        }

        public Story setNumberOfPhotos(Long numberOfPhotos) {
            this.numberOfPhotos = numberOfPhotos;
            return this;
        }

        public Long getSmallQualityCount() {
            return smallQualityCount;
        }

        public Story setSmallQualityCount(Long smallQualityCount) {
            this.smallQualityCount = smallQualityCount;
            return this;
        }

        public Long getSmallValueCount() {
            return smallValueCount;
        }

        public Story setSmallValueCount(Long smallValueCount) {
            this.smallValueCount = smallValueCount;
            return this;
        }

        public Long getSmallRevenueCount() {
            return smallRevenueCount;
        }

        public Story setSmallRevenueCount(Long smallRevenueCount) {
            this.smallRevenueCount = smallRevenueCount;
            return this;
        }

        /**
         * Picks the stored count matching the config: SMALL with QUALITY, VALUE or REVENUE returns
         * the matching small count, which is null if never set. Any other combination returns 0L.
         * Example: SMALL and VALUE gives smallValueCount, while a non-SMALL size with QUALITY
         * gives 0.
         */
        public Long getCount(Config config) {
            if (config.getBookSize() == BookSize.SMALL && config.getOptimizationMode() == OptimizationMode.QUALITY) {
                return getSmallQualityCount();
            } else if (config.getBookSize() == BookSize.SMALL && config.getOptimizationMode() == OptimizationMode.VALUE) {
                return getSmallValueCount();
            } else if (config.getBookSize() == BookSize.SMALL && config.getOptimizationMode() == OptimizationMode.REVENUE) {
                return getSmallRevenueCount();
            }

            return 0L;
        }

        public Long getJobId() {
            return jobId;
        }

        public Story setJobId(Long jobId) {
            this.jobId = jobId;
            return this;
        }

        public Long getEventStartTime() {
            return eventStartTime;
        }

        public Story setEventStartTime(Long eventStartTime) {
            this.eventStartTime = eventStartTime;
            return this;
        }

        public String getEventType() {
            return eventType;
        }

        public Story setEventType(String eventType) {
            this.eventType = eventType;
            return this;
        }

        public String getAnalysisType() {
            return analysisType;
        }

        public Story setAnalysisType(String analysisType) {
            this.analysisType = analysisType;
            return this;
        }
    }

    /**
     * Row object for the media table: story-specific fields plus a reference to the base
     * MediaDescriptorDatabase.Media, whose columns live in the same row.
     */
    public static class Media {

        @Column(Medias.MediaColumns._STORY_MEDIA_ID)
        private Long _storyMediaId;
        @Column(Medias.MediaColumns.STORY_ID)
        private String storyId;
        @Column(Medias.MediaColumns.SIMILARITY_GROUP)
        private Long similarityGroup;
        @Column(Medias.MediaColumns.LOCATION_GROUP)
        private Long locationGroup;
        @Column(Medias.MediaColumns.SMALL_QUALITY)
        private Long smallQuality;
        @Column(Medias.MediaColumns.SMALL_VALUE)
        private Long smallValue;
        @Column(Medias.MediaColumns.SMALL_REVENUE)
        private Long smallRevenue;
        @Column(Medias.MediaColumns.LAST_UPDATE)
        private Long lastUpdate;

        private MediaDescriptorDatabase.Media media;

        public Media() {

        }

        /**
         * The story id plus the base media's file path form the key that Medias.insertOrUpdate
         * matches on.
         */
        public Media(String storyId, MediaDescriptorDatabase.Media media) {
            this.storyId = storyId;
            this.media = media;
        }

        public String getStoryId() {
            return storyId;
        }

        public Media setStoryId(String storyId) {
            this.storyId = storyId;
            return this;
        }

        public Long getSimilarityGroup() {
            return similarityGroup;
        }

        public Media setSimilarityGroup(Long similarityGroup) {
            this.similarityGroup = similarityGroup;
            return this;
        }

        public MediaDescriptorDatabase.Media getMedia() {
            return media;
        }

        public Media setMedia(MediaDescriptorDatabase.Media media) {
            this.media = media;
            return this;
        }

        /**
         * Story-specific values go in first and base media values second; because putAll replaces
         * existing keys, the base media value wins wherever both contain the same key.
         */
        public ContentValues getContentValues() {
            ContentValues storyMediaValues = DBUtils.getContentValues(this);
            ContentValues values = new ContentValues();
            values.putAll(storyMediaValues);
            values.putAll(media.getContentValues());
            return values;
        }

        /**
         * Order matches the two placeholders of Medias.UNIQUE_ID_COLUMN: story id first, then file
         * path.
         */
        public String[] getUniqueId() {
            return new String[]{getStoryId(), getMedia().getFilePath()};
        }

        public Long getLocationGroup() {
            return locationGroup;
        }

        public Media setLocationGroup(Long locationGroup) {
            this.locationGroup = locationGroup;
            return this;
        }

        /**
         * Reads the same cursor row twice, once into the base media and once into the story fields
         * using Medias.MediaColumns, then links the two.
         */
        public static Media createFromCursor(Cursor cursor) {
            MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Media.createFromCursor(cursor);
            Media storyMedia = new Media();
            DBUtils.setFieldsFromCursor(cursor, storyMedia, Medias.MediaColumns.class);
            storyMedia.setMedia(media);
            return storyMedia;
        }

        public Long getSmallQuality() {
            return smallQuality;
        }

        public Media setSmallQuality(Long smallQuality) {
            this.smallQuality = smallQuality;
            return this;
        }

        public Long getSmallValue() {
            return smallValue;
        }

        public Media setSmallValue(Long smallValue) {
            this.smallValue = smallValue;
            return this;
        }

        public Long getSmallRevenue() {
            return smallRevenue;
        }

        public Media setSmallRevenue(Long smallRevenue) {
            this.smallRevenue = smallRevenue;
            return this;
        }

        public Long getLastUpdate() {
            return lastUpdate;
        }

        public Media setLastUpdate(Long lastUpdate) {
            this.lastUpdate = lastUpdate;
            return this;
        }
    }

    /**
     * Key columns shared into the media table: an integer primary key and the owning story's id.
     */
    public interface StoryMediaColumns {

        @PrimaryKey
        @ColumnType(INTEGER)
        String _STORY_MEDIA_ID = "_story_media_id";

        @ColumnType(TEXT)
        String STORY_ID = "story_id";
    }

    /**
     * Helpers for the story table, reached through the content provider named in URI.
     */
    public static class Stories {

        public static final String STORY_TABLE_NAME = "story";

        /**
         * The media table uses the same provider name with its own table name.
         */
        public static final ProviderConfig URI = new ProviderConfig("StoryMediaDescriptorDatabaseProvider", STORY_TABLE_NAME);

        public static String getCreateQuery() {
            return DBUtils.getCreateQuery(StoryColumns.class, STORY_TABLE_NAME);
        }

        public static List<String> getAlterCreateQuery() {
            return DBUtils.getAlterCreateQuery(StoryColumns.class, STORY_TABLE_NAME);
        }

        /**
         * Removes every story row whose story_id equals the given id; media rows are not touched
         * by this call.
         */
        public static void delete(Context context, String storyId) {
            context.getContentResolver().delete(URI.getContentUri(context),
                    StoryColumns.STORY_ID + " = ?", new String[]{storyId});
        }

        /**
         * Upsert keyed on story_id: an existing row is updated with the story's content values,
         * otherwise a new row is inserted. A null cursor is treated as no match, so the story is
         * inserted.
         */
        public static void insertOrUpdate(Context context, Story story) {
            ContentResolver resolver = context.getContentResolver();

            Cursor cursor = resolver.query(URI.getContentUri(context), null,
                    StoryColumns.STORY_ID + " = ?", new String[]{story.getStoryId()}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    context.getContentResolver().update(URI.getContentUri(context), story.getContentValues(),
                            StoryColumns.STORY_ID + " = ?", new String[]{story.getStoryId()});
                } else {
                    context.getContentResolver().insert(URI.getContentUri(context), story.getContentValues());
                }
                cursor.close();
            } else {
                context.getContentResolver().insert(URI.getContentUri(context), story.getContentValues());
            }
        }

        /**
         * Plain passthrough to the provider; the returned cursor may be null and the caller must
         * close it.
         */
        public static Cursor query(Context context, String[] projection, String selection,
                                   String[] selectionArgs, String sortOrder) {
            ContentResolver resolver = context.getContentResolver();
            return resolver.query(URI.getContentUri(context), projection, selection, selectionArgs, sortOrder);
        }

        /**
         * Returns the first row with this story id, or null when no row matches or the provider
         * returns no cursor.
         */
        public static Story query(Context context, String storyId) {
            Story story = null;

            Cursor cursor = query(context, null,
                    StoryColumns.STORY_ID + " = ?", new String[]{storyId}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    story = Story.createFromCursor(cursor);
                }
                cursor.close();
            }

            return story;
        }

        /**
         * Matches exact event start time and event type; the long is bound as its decimal string,
         * so 1500 becomes "1500". Only the first matching row is returned, or null.
         */
        public static Story query(Context context, long date, String eventType) {
            Story story = null;

            Cursor cursor = query(context, null,
                    StoryColumns.EVENT_START_TIME + " = ? AND " + StoryColumns.EVENT_TYPE + " = ? ", new String[]{date + "", eventType}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    story = Story.createFromCursor(cursor);
                }
                cursor.close();
            }

            return story;
        }

        public static List<Story> queryAll(Context context) {
            return queryAll(context, false);
        }

        public static List<Story> queryAll(final Context context, final Runnable onChanged) {
            return queryAll(context, false, onChanged);
        }

        /**
         * Registers a one-shot observer on the story URI, descendant URIs included, before
         * reading, so a change made after registration runs onChanged once, delivered through the
         * STORY_QUERY handler. Each call registers its own observer.
         */
        public static List<Story> queryAll(final Context context, boolean validCheck, final Runnable onChanged) {
            Log.d(TAG, "queryAll: " + validCheck);
            context.getContentResolver().registerContentObserver(URI.getContentUri(context), true, new ContentObserver(ThreadFactory.getHandler("STORY_QUERY")) {
                @Override
                public boolean deliverSelfNotifications() {
                    return super.deliverSelfNotifications();
                }

                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                }

                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    // One-shot observer: stop listening after the first change
                    context.getContentResolver().unregisterContentObserver(this);
                    // onChanged is optional; when it is null the observer still unregisters
                    // itself.
                    if (onChanged != null)
                        onChanged.run();
                }
            });
            return queryAll(context, validCheck);
        }

        /**
         * Loads every story row in provider order. Without validCheck each row is kept; with it,
         * FAST_MANUAL stories are kept whatever their size and other types need a non-null photo
         * count of at least 20. Example: an AUTO story with 19 photos is dropped, one with 20 is
         * kept, and one with a null count is dropped.
         */
        public static List<Story> queryAll(Context context, boolean validCheck) {
            Log.d(TAG, "queryAll: " + validCheck);
            List<Story> stories = new ArrayList<>();
            Cursor cursor = query(context, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Story story = Story.createFromCursor(cursor);
                        if (!validCheck) {
                            if (!stories.contains(story)) {
                                stories.add(story);
                            }
                        } else {
                            if (story.getStoryType() == StoryType.FAST_MANUAL) {
                                if (!stories.contains(story)) {
                                    stories.add(story);
                                }
                            } else {
                                if (story.getNumberOfPhotos() != null && story.getNumberOfPhotos() >= 20L) {
                                    if (!stories.contains(story)) {
                                        stories.add(story);
                                    }
                                }
                            }
                        }

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return stories;
        }

        /**
         * Column names and SQLite types for the story table; _id is the integer primary key, while
         * story_id is the value used for lookups, deletes and upserts.
         */
        public interface StoryColumns {

            @ColumnType(INTEGER)
            @PrimaryKey
            String _ID = "_id";

            @ColumnType(TEXT)
            String STORY_ID = "story_id";

            @ColumnType(TEXT)
            String STORY_TYPE = "story_type";

            @ColumnType(TEXT)
            String CURRENT_STATUS = "current_status";

            @ColumnType(INTEGER)
            String REQUEST_TIME = "request_time";

            @ColumnType(INTEGER)
            String RETRY_COUNT = "retry_count";

            @ColumnType(TEXT)
            String STORY_COVER_PHOTO = "story_cover_photo";

            @ColumnType(TEXT)
            String STORY_TITLE = "story_title";

            @ColumnType(TEXT)
            String STORY_SUBTITLE = "story_subtitle";

            @ColumnType(INTEGER)
            String STORY_NUMBER_OF_PHOTOS = "story_number_of_photos";

            @ColumnType(INTEGER)
            String SMALL_QUALITY_COUNT = "small_quality_count";

            @ColumnType(INTEGER)
            String SMALL_VALUE_COUNT = "small_value_count";

            @ColumnType(INTEGER)
            String SMALL_REVENUE_COUNT = "small_revenue_count";

            @ColumnType(INTEGER)
            String STORY_JOB = "story_job";

            @ColumnType(INTEGER)
            String EVENT_START_TIME = "event_start_time";

            @ColumnType(TEXT)
            String EVENT_TYPE = "event_type";

            @ColumnType(TEXT)
            String ANALYSIS_TYPE = "analysis_type";
        }
    }

    /**
     * Helpers for the media table, whose columns combine StoryMediaColumns, the base media columns
     * and both group column sets.
     */
    public static class Medias {

        public static final String MEDIA_TABLE_NAME = "media";

        /**
         * Composite key of a story media row, with two placeholders bound in the order
         * Media.getUniqueId returns: owning story, then file path.
         */
        public static final String UNIQUE_ID_COLUMN =
                MediaColumns.STORY_ID + " = ? AND " +
                        "file_path = ?";

        public static final ProviderConfig URI = new ProviderConfig("StoryMediaDescriptorDatabaseProvider", MEDIA_TABLE_NAME);

        public static String getCreateQuery() {
            return DBUtils.getCreateQuery(MediaColumns.class, MEDIA_TABLE_NAME);
        }

        public static List<String> getAlterCreateQuery() {
            return DBUtils.getAlterCreateQuery(MediaColumns.class, MEDIA_TABLE_NAME);
        }

        public interface MediaColumns
                extends StoryMediaColumns, MediaDescriptorDatabase.Medias.MediaColumns, GroupColumns, PageGroupColumns {
        }

        /**
         * outputPath is bound to file_path, so only that story's row for that file is removed.
         */
        public static void delete(Context context, String storyId, String outputPath) {
            context.getContentResolver().delete(URI.getContentUri(context),
                    UNIQUE_ID_COLUMN, new String[]{storyId, outputPath});
        }

        /**
         * Upsert keyed on story id plus file path. A null story id is only logged with the
         * caller's stack trace; the method carries on with the query and write.
         */
        public static void insertOrUpdate(Context context, Media media) {
            if (media.getStoryId() == null) {
                Log.d(TAG, "insertOrUpdate: " + media);
                Log.d(TAG, "insertOrUpdate: " + Arrays.toString(Thread.currentThread().getStackTrace()));
            }
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(URI.getContentUri(context), null, UNIQUE_ID_COLUMN, media.getUniqueId(), null);
            Log.d(TAG, "insertOrUpdate: 000");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    context.getContentResolver().update(URI.getContentUri(context), media.getContentValues(), UNIQUE_ID_COLUMN, media.getUniqueId());
                } else {
                    Log.d(TAG, "insertOrUpdate: 001");
                    context.getContentResolver().insert(URI.getContentUri(context), media.getContentValues());
                }
                cursor.close();
            } else {
                Log.d(TAG, "insertOrUpdate: 002");
                context.getContentResolver().insert(URI.getContentUri(context), media.getContentValues());
            }
        }

        /**
         * Every media row of one story, each rebuilt with its base media; an empty list when none
         * match or the cursor is null.
         */
        public static List<Media> queryAll(Context context, String storyId) {
            List<Media> mediaList = new ArrayList<>();
            Cursor cursor = query(context, null, MediaColumns.STORY_ID + " = ?",
                    new String[]{storyId}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        mediaList.add(Media.createFromCursor(cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            return mediaList;
        }

        /**
         * Returns the story's media in one page group. The filter column comes from the config:
         * SMALL with VALUE uses small_value, SMALL with REVENUE uses small_revenue, and any other
         * combination falls back to small_quality. Example: SMALL, REVENUE and pageGroup 3 give
         * selection story_id = ? AND small_revenue = ? with arguments storyId and "3".
         */
        public static List<Media> queryAll(Context context, String storyId, Config config, long pageGroup) {
            List<Media> mediaList = new ArrayList<>();

            OptimizationMode optimizationMode = OptimizationMode.QUALITY;

            if (config.getBookSize() == BookSize.SMALL &&
                    config.getOptimizationMode() == OptimizationMode.VALUE) {
                optimizationMode = OptimizationMode.VALUE;
            } else if (config.getBookSize() == BookSize.SMALL &&
                    config.getOptimizationMode() == OptimizationMode.REVENUE) {
                optimizationMode = OptimizationMode.REVENUE;
            }

            // Page group column matching the book size and optimization mode
            String orderBy = MediaColumns.SMALL_QUALITY;
            if (config.getBookSize() == BookSize.SMALL &&
                    config.getOptimizationMode() == OptimizationMode.VALUE) {
                orderBy = MediaColumns.SMALL_VALUE;
            } else if (config.getBookSize() == BookSize.SMALL &&
                    config.getOptimizationMode() == OptimizationMode.REVENUE) {
                orderBy = MediaColumns.SMALL_REVENUE;
            }

            // orderBy serves only as the filter column; sortOrder is null, so rows come back in
            // whatever order the provider returns.
            Cursor cursor = query(context, null, MediaColumns.STORY_ID + " = ? AND " + orderBy + " = ?",
                    new String[]{storyId, (pageGroup + "")}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        mediaList.add(Media.createFromCursor(cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            return mediaList;
        }

        /**
         * Plain passthrough to the provider; the returned cursor may be null and the caller must
         * close it.
         */
        public static Cursor query(Context context, String[] projection,
                                   String selection, String[] selectionArgs, String sortOrder) {
            ContentResolver resolver = context.getContentResolver();
            return resolver.query(URI.getContentUri(context), projection, selection, selectionArgs,
                    sortOrder);
        }

        /**
         * Looks up one story's media by file path, using the same key as UNIQUE_ID_COLUMN; returns
         * the first match or null.
         */
        public static Media query(Context context, String storyId, String mediaPath) {
            Media media = null;
            Cursor cursor = query(context, null,
                    MediaColumns.STORY_ID + " = ? AND file_path = ?",
                    new String[]{storyId, mediaPath}, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    media = Media.createFromCursor(cursor);
                }
                cursor.close();
            }

            return media;
        }
    }

    /**
     * FAST_MANUAL is the type Stories.queryAll keeps without a photo count check.
     */
    public enum StoryType {
        AUTO, MANUAL, FAST_MANUAL, MANUAL_EVENT
    }

    /**
     * Each status carries a fixed progress message, returned by getVsCreationProgress.
     */
    public enum StoryStatus {

        NEW("new"),
        ON_PROGRESS("Album Story creation on Progress..."),
        COMPLETED("Album Story creation completed!"),
        STOPPED("Album Story creation stopped!"),
        REJECTED("Album Story creation Rejected!"),
        REJECTED_RETRY("Album Story creation Rejected!(Reached maximum retry count)");

        private String vsCreationProgress;

        StoryStatus(String vsCreationProgress) {
            this.vsCreationProgress = vsCreationProgress;
        }

        public String getVsCreationProgress() {
            return vsCreationProgress;
        }
    }
}
