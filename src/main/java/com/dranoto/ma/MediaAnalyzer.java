/*
 * Starts MediaAnalysisService with intents to populate the media database or scan one file, and
 * keeps per-file, per-analyzer task rows in the status table of a content provider. Statuses reads
 * and writes those rows, keyed by file path plus analyzer name, and answers whether a task must
 * run or whether the three scanners are done. StatusStat is one shared cache of media counts by
 * type and status-row counts by task status, refreshed by update. getCurrentStatusStat refreshes
 * it once, then registers two content observers that refresh it again on the StatusStat handler
 * thread and pass it to a listener.
 */
package com.dranoto.ma;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.dranoto.common.db.provider.ProviderConfig;
import com.dranoto.common.db.utils.DBUtils;
import com.dranoto.engine.ManualVideoStoryEngineApi;
import com.dranoto.ma.service.MediaAnalysisService;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mddb.database.Column;
import com.dranoto.mddb.database.ColumnType;
import com.dranoto.mddb.provider.ColumnTypeEnum;
import com.dranoto.os.ThreadFactory;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MediaAnalyzer {

    private static final String TAG = MediaAnalyzer.class.getSimpleName();

    /**
     * Action set on the populate intent; scanMedia uses ACTION_SCAN_MEDIA with the two extras
     * below instead.
     */
    public static final String ACTION_POPULATE = "action.populate";
    public static final String ACTION_SCAN_MEDIA = "action.media.scan";
    /**
     * Extra carrying the file path to scan; KEY_SCAN_MEDIA_TYPE carries the MediaType as its
     * string form.
     */
    public static final String KEY_SCAN_MEDIA_DATA = "key.media.scan.data";
    public static final String KEY_SCAN_MEDIA_TYPE = "key.media.scan.type";

    /**
     * Package in which scanMedia looks up MediaAnalysisService by class name, independent of the
     * caller's own package.
     */
    public static final String PACKAGE_MDDB = "com.dranoto.videostory";

    /**
     * Populate the media files to {@link MediaDescriptorDatabase} via service in the background thread.
     * @param context the context used to start the service.
     */
    public static void populateMediaDescriptorDatabase(Context context) {
        // Explicit intent to MediaAnalysisService resolved in the caller's package; startService
        // returns at once and the work happens in the service.
        Intent intent = new Intent(context, MediaAnalysisService.class);
        intent.setAction(ACTION_POPULATE);
        context.startService(intent);
        ManualVideoStoryEngineApi.logBuildVersion();
    }

    /**
     * Scan a single media file path to {@link MediaDescriptorDatabase} via service in the background thread.
     * @param context the context used to start the service.
     * @param mediaFilePath the path of the media file to scan.
     * @param mediaType the type of the media file.
     */
    public static void scanMedia(Context context, String mediaFilePath, MediaDescriptorDatabase.MediaType mediaType) {
        Intent intent = new Intent(ACTION_SCAN_MEDIA);
        // The component is set by class name in PACKAGE_MDDB, so the service is resolved there
        // whatever package the calling context belongs to.
        intent.setClassName(PACKAGE_MDDB, MediaAnalysisService.class.getName());
        intent.putExtra(KEY_SCAN_MEDIA_DATA, mediaFilePath);
        intent.putExtra(KEY_SCAN_MEDIA_TYPE, mediaType.toString());
        context.startService(intent);
    }

    /**
     *
     * @param mediaFilePath path of the media file.
     * @return a status filled with the file path, size and last modified time.
     */
    public static Status createFromFile(String mediaFilePath) {
        // Status has a private constructor, so code outside MediaAnalyzer gets instances through
        // this factory.
        Status status = new Status();
        File file = new File(mediaFilePath);
        // required
        status.setFilePath(mediaFilePath);
        // For a missing path File.length() and lastModified() return 0 rather than throwing, so
        // the status records zeros.
        status.setFileSize(file.length());
        status.setFileLastModified(file.lastModified());
        // Analyzer name, version, extra and task status stay null; the analyzer name must be set
        // before insertOrUpdate or needToRun, which select rows by it.
        return status;
    }

    /**
     * Observe the {@link StatusStat} updated by {@link OnStatusStatUpdateListener} when the media or status
     * content is being changed.
     * @param context for retrieving the content resolver and {@link MediaAnalyzer#isAddMediaRunning(Context)}.
     * @param listener for retrieving the {@link StatusStat}; it is invoked on the status stat handler thread.
     * @return {@link StatusStat} for easier usage.
     */
    public static StatusStat getCurrentStatusStat(final Context context, final OnStatusStatUpdateListener listener) {
        // for initial hack
        StatusStat.getInstance().update(context);
        // for notification
        if (mediaObserver != null) {
            // Only one observer pair is kept: the earlier pair, and with it the earlier listener,
            // is unregistered before new ones replace it. Both are always assigned together, so
            // checking mediaObserver covers statusObserver.
            context.getContentResolver().unregisterContentObserver(mediaObserver);
            context.getContentResolver().unregisterContentObserver(statusObserver);
        }
        // Callbacks run on the StatusStat handler thread, so the provider queries in update happen
        // there rather than on the caller's thread.
        mediaObserver = new ContentObserver(StatusStat.getInstance().handler) {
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
                // Each change notification re-runs every count query before the listener gets the
                // shared StatusStat; with a null listener the observer still fires but only calls
                // super.
                if (listener != null) {
                    listener.onUpdate(StatusStat.getInstance().update(context));
                }
            }
        };
        // notifyForDescendants is true, so changes to any URI under the media content URI also
        // trigger the observer.
        context.getContentResolver().registerContentObserver(MediaDescriptorDatabase.Medias.URI.getContentUri(context), true, mediaObserver);
        statusObserver = new ContentObserver(StatusStat.getInstance().handler) {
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
                if (listener != null) {
                    listener.onUpdate(StatusStat.getInstance().update(context));
                }
            }
        };
        context.getContentResolver().registerContentObserver(Statuses.URI.getContentUri(context), true, statusObserver);
        // The returned instance already holds counts from the synchronous update done on the
        // calling thread at the start of this method.
        return StatusStat.getInstance();
    }

    private static ContentObserver mediaObserver;
    private static ContentObserver statusObserver;

    /**
     * True only when the first status row for analyzer "add.media" is ON_PROGRESS; a null cursor
     * or no matching row gives false, and later rows are ignored.
     */
    private static boolean isAddMediaRunning(Context context) {
        boolean flag = false;
        Cursor cursor = Statuses.queryAll(context, AnalyzerColumns.ANALYZER_NAME + " = ?", new String[]{"add.media"});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String taskStatus = cursor.getString(cursor.getColumnIndex(TaskColumns.TASK_STATUS));
                if (TaskStatus.ON_PROGRESS.toString().equals(taskStatus)) {
                    flag = true;
                }
            }
            cursor.close();
        }
        return flag;
    }

    public static class Status {
        @Column("_id")
        private Long _id;

        @Column("file_path")
        private String filePath;
        @Column("file_size")
        private Long fileSize;
        @Column("file_last_modified")
        private Long fileLastModified;

        @Column(AnalyzerColumns.ANALYZER_NAME)
        private String analyzerName;
        @Column(AnalyzerColumns.ANALYZER_VERSION)
        private String analyzerVersion;
        @Column(AnalyzerColumns.ANALYZER_EXTRA)
        private String analyzerExtra;

        @Column(TaskColumns.TASK_STATUS)
        private TaskStatus taskStatus;

        private Status() {
        }

        public Long get_id() {
            return _id;
        }

        public Status set_id(Long _id) {
            this._id = _id;
            return this;
        }

        public String getFilePath() {
            return filePath;
        }

        public Status setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Long getFileSize() {
            return fileSize;
        }

        public Status setFileSize(Long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public Long getFileLastModified() {
            return fileLastModified;
        }

        public Status setFileLastModified(Long fileLastModified) {
            this.fileLastModified = fileLastModified;
            return this;
        }

        public String getAnalyzerName() {
            return analyzerName;
        }

        public Status setAnalyzerName(String analyzerName) {
            this.analyzerName = analyzerName;
            return this;
        }

        public String getAnalyzerVersion() {
            return analyzerVersion;
        }

        public Status setAnalyzerVersion(String analyzerVersion) {
            this.analyzerVersion = analyzerVersion;
            return this;
        }

        public String getAnalyzerExtra() {
            return analyzerExtra;
        }

        public Status setAnalyzerExtra(String analyzerExtra) {
            this.analyzerExtra = analyzerExtra;
            return this;
        }

        public TaskStatus getTaskStatus() {
            return taskStatus;
        }

        public Status setTaskStatus(TaskStatus taskStatus) {
            this.taskStatus = taskStatus;
            return this;
        }

        public ContentValues getContentValues() {
            return DBUtils.getContentValues(this);
        }

        @Override
        public String toString() {
            return "Status{" +
                    "_id=" + _id +
                    ", filePath='" + filePath + '\'' +
                    ", fileSize=" + fileSize +
                    ", fileLastModified=" + fileLastModified +
                    ", analyzerName='" + analyzerName + '\'' +
                    ", analyzerVersion='" + analyzerVersion + '\'' +
                    ", analyzerExtra='" + analyzerExtra + '\'' +
                    ", taskStatus=" + taskStatus +
                    '}';
        }
    }

    /**
     * Process-wide singleton that caches row counts; only update refills it, and every getter
     * reads the cached values rather than querying.
     */
    public static class StatusStat {
        private static final StatusStat INSTANCE = new StatusStat();
        private OnStatusStatUpdateListener listener;
        /**
         * Empty until the first update; afterwards update puts an entry for every MediaType,
         * counting media rows with that media_type.
         */
        private Map<MediaDescriptorDatabase.MediaType, Long> totalMediaCountMap = new HashMap<>();
        /**
         * Keyed by every TaskStatus after update, counting status rows whose task_status equals
         * that status's string form.
         */
        private Map<TaskStatus, Long> totalTaskStatusCountMap = new HashMap<>();
        private Handler handler = ThreadFactory.getHandler("STATUS_STAT");
        private boolean addMediaRunning;

        private StatusStat() {

        }

        public static StatusStat getInstance() {
            return INSTANCE;
        }

        /**
         * Sums getTotalMedia over every MediaType, so update must have run first to give each type
         * an entry; getCurrentStatusStat ensures this.
         */
        public long getTotalMedia() {
            long sum = 0;
            for (MediaDescriptorDatabase.MediaType type : MediaDescriptorDatabase.MediaType.values()) {
                sum += getTotalMedia(type);
            }
            return sum;
        }

        public long getTotalMedia(MediaDescriptorDatabase.MediaType type) {
            return totalMediaCountMap.get(type);
        }

        /**
         * Progress ratio of status rows in taskStatus to a weighted media count, where a video
         * weighs 1 and an image 3. Example: 10 videos and 5 images give weight 10 + 15 = 25; 20
         * COMPLETED rows give 0.8, and 25 give 1.0.
         */
        public float getCurrentFactor(TaskStatus taskStatus) {
            Long totalTask = totalTaskStatusCountMap.get(taskStatus);
            float factor = 0;
            if (totalTask != null) {
                // videos weigh 1, images weigh 3
                long weight = 0;
                Long totalVideo = totalMediaCountMap.get(MediaDescriptorDatabase.MediaType.VIDEO);
                if (totalVideo != null) {
                    weight += totalVideo * 1;
                }
                Long totalImage = totalMediaCountMap.get(MediaDescriptorDatabase.MediaType.IMAGE);
                if (totalImage != null) {
                    weight += totalImage * 3;
                }
                // Float division never throws: with weight 0 a positive count gives Infinity,
                // clamped to 1 below, and a count of 0 gives NaN.
                factor = totalTask * 1F / weight;
                // Ratios above 0.99 snap to 1, e.g. 199 of 200 gives 0.995 and is reported as 1.
                if (factor > 0.99F) {
                    factor = 1F;
                }
            } else {
                // No cached count for this status, as before the first update, yields 0.
                factor = 0F;
            }
            return factor;
        }

        /**
         * synchronized because it runs both on the caller of getCurrentStatusStat and on the
         * handler thread via the observers. Counts come from cursor row counts, one query per
         * MediaType and one per TaskStatus.
         */
        private synchronized StatusStat update(final Context context) {
            for (MediaDescriptorDatabase.MediaType type : MediaDescriptorDatabase.MediaType.values()) {
                MediaDescriptorDatabase.Media.MediaCursor cursor = MediaDescriptorDatabase.Medias.queryAll(context, "media_type = ?", new String[]{type.toString()});
                totalMediaCountMap.put(type, Long.valueOf(cursor.getCount()));
                cursor.close();
            }
            for (TaskStatus status : TaskStatus.values()) {
                Cursor cursor = Statuses.queryAll(context, TaskColumns.TASK_STATUS + " = ?", new String[]{status.toString()});
                totalTaskStatusCountMap.put(status, Long.valueOf(cursor.getCount()));
                cursor.close();
            }
            addMediaRunning = MediaAnalyzer.isAddMediaRunning(context);
            return this;
        }

        public boolean isAddMediaRunning() {
            return addMediaRunning;
        }

        public StatusStat setAddMediaRunning(boolean addMediaRunning) {
            this.addMediaRunning = addMediaRunning;
            return this;
        }

        @Override
        public String toString() {
            return "StatusStat{" +
                    "addMediaRunning=" + addMediaRunning +
                    ", totalMediaCountMap=" + totalMediaCountMap +
                    ", totalTaskStatusCountMap=" + totalTaskStatusCountMap +
                    '}';
        }
    }

    public interface OnStatusStatUpdateListener {
        void onUpdate(StatusStat stat);
    }

    /**
     * Helpers for the status table behind the MediaAnalyzerContentProvider URI; a row is
     * identified by file path plus analyzer name.
     */
    public static class Statuses {
        /**
         * Its two placeholders are filled by getSelectionArgs in order: file path, then analyzer
         * name.
         */
        public static final String SELECTION = "file_path = ? AND analyzer_name = ?";
        public static final String STATUS_TABLE_NAME = "status";
        public static final ProviderConfig URI = new ProviderConfig("MediaAnalyzerContentProvider", STATUS_TABLE_NAME);
        /**
         * Columns read by insertOrUpdate and needToRun; needToRun relies on task_status being
         * included.
         */
        private static final String[] PROJECTION = {
                "file_path",
                AnalyzerColumns.ANALYZER_NAME,
                TaskColumns.TASK_STATUS,
        };

        public static String getCreateQuery() {
            return DBUtils.getCreateQuery(StatusColumns.class, STATUS_TABLE_NAME);
        }

        /**
         * Null projection and sort order mean all columns in the provider's default order; callers
         * close the returned cursor.
         */
        public static Cursor queryAll(Context context, String selection, String[] selectionArgs) {
            return context.getContentResolver().query(URI.getContentUri(context), null, selection, selectionArgs, null);
        }

        public static String[] getSelectionArgs(Status status) {
            return new String[]{status.getFilePath(), status.getAnalyzerName()};
        }

        /**
         * Returns immediately; the lookup and write run later on a ThreadFactory thread. If a row
         * for the file and analyzer exists it is updated, otherwise, including when the query
         * returns null, a new row is inserted.
         */
        public static void insertOrUpdate(final Context context, final Status status) {
            ThreadFactory.post("MediaAnalyzer_insertOrUpdate", new Runnable() {
                @Override
                public void run() {
                    try {
                        String[] selectionArgs = Statuses.getSelectionArgs(status);
                        Cursor cursor = context.getContentResolver().query(URI.getContentUri(context), PROJECTION, SELECTION, selectionArgs, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                context.getContentResolver().update(URI.getContentUri(context), status.getContentValues(), SELECTION, selectionArgs);
                            } else {
                                context.getContentResolver().insert(URI.getContentUri(context), status.getContentValues());
                            }
                            cursor.close();
                        } else {
                            context.getContentResolver().insert(URI.getContentUri(context), status.getContentValues());
                        }
                    } catch (Throwable throwable) {
                        // Any failure, including from the provider, is only printed, so the caller
                        // never learns whether the write happened.
                        throwable.printStackTrace();
                    }
                }
            });
        }

        /**
         * Runs on the calling thread and moves every ON_PROGRESS row, for all files and analyzers,
         * to COMPLETED.
         */
        public static void updateOnProgressToCompleted(Context context) {
            ContentValues values = new ContentValues();
            values.put(TaskColumns.TASK_STATUS, TaskStatus.COMPLETED.toString());
            context.getContentResolver().update(URI.getContentUri(context), values, TaskColumns.TASK_STATUS + " = ?", new String[]{TaskStatus.ON_PROGRESS.toString()});
        }

        /**
         * Checks that adding media is not running and that the bitmap, exif and media metadata retriever
         * scanners have no uncompleted tasks.
         * It queries the content provider, so it should be done in the background thread only.
         * @param context for retrieving the content resolver.
         * @return true if all scanners are completed.
         */
        public static boolean allScannerCompleted(Context context) {
            // An add.media task still in progress answers false without querying the scanner rows.
            if (isAddMediaRunning(context)) {
                return false;
            }
            String[] analyzers = {
                    "bitmap.factory.scanner",
                    "exif.scanner",
                    "media.metadata.retriever.scanner",
            };
            // Quotes each name as a SQL string literal for the IN list built below.
            for (int i = 0; i < analyzers.length; i++) {
                analyzers[i] = '\'' + analyzers[i] + '\'';
            }
            String[] projection = {
                    AnalyzerColumns.ANALYZER_NAME,
                    TaskColumns.TASK_STATUS,
            };
            // Arrays.toString gives "['bitmap.factory.scanner', 'exif.scanner',
            // 'media.metadata.retriever.scanner']"; swapping the brackets for parentheses turns it
            // into an IN list, so the clause matches those analyzers' rows whose status is not
            // COMPLETED.
            String selection = AnalyzerColumns.ANALYZER_NAME + " in " + Arrays.toString(analyzers).replace("[", "(").replace("]", ")") + " AND " + TaskColumns.TASK_STATUS + " != ? ";
            String[] selectionArgs = {
                    TaskStatus.COMPLETED.toString(),
            };
            Cursor cursor = context.getContentResolver().query(URI.getContentUri(context), projection, selection, selectionArgs, null);
            if (cursor != null) {
                Log.d(TAG, "allScannerCompleted: count = " + cursor.getCount());
                if (cursor.getCount() > 0) {
                    cursor.close();
                    return false;
                }
                cursor.close();
            }
            return true;
        }

        /**
         * Returns false only when the first row for this file and analyzer is COMPLETED; no row, a
         * null cursor, NEW or ON_PROGRESS all give true. It queries the provider on the calling
         * thread.
         */
        public static boolean needToRun(Context context, Status status) {
            Cursor cursor = context.getContentResolver().query(URI.getContentUri(context), PROJECTION, SELECTION, getSelectionArgs(status), null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // A stored value that is not a TaskStatus name throws IllegalArgumentException
                    // here, and a null one NullPointerException.
                    TaskStatus taskStatus = TaskStatus.valueOf(cursor.getString(cursor.getColumnIndex(TaskColumns.TASK_STATUS)));
                    if (taskStatus == TaskStatus.COMPLETED) {
                        cursor.close();
                        return false;
                    }
                }
                cursor.close();
            }
            return true;
        }

        /**
         * Deletes only NEW rows for this path across all analyzers; ON_PROGRESS and COMPLETED rows
         * stay, and the count is only logged.
         */
        public static void clearDatabase(Context context, String filePath) {
            int delete = context.getContentResolver().delete(URI.getContentUri(context), "file_path = ? AND " + TaskColumns.TASK_STATUS + " = ?", new String[]{filePath, TaskStatus.NEW.toString()});
            Log.d(TAG, "clearDatabase: delete = " + delete);
        }

        /**
         * Gathers the base, file, analyzer and task column constants so getCreateQuery can build
         * the status table from one type.
         */
        public interface StatusColumns extends MediaDescriptorDatabase.BaseColumns, MediaDescriptorDatabase.FileColumns, AnalyzerColumns, TaskColumns {

        }
    }

    public interface AnalyzerColumns {
        @ColumnType(ColumnTypeEnum.TEXT)
        String ANALYZER_NAME = "analyzer_name";
        @ColumnType(ColumnTypeEnum.TEXT)
        String ANALYZER_VERSION = "analyzer_version";
        @ColumnType(ColumnTypeEnum.TEXT)
        String ANALYZER_EXTRA = "analyzer_extra";
    }

    public interface TaskColumns {
        @ColumnType(ColumnTypeEnum.TEXT)
        String TASK_STATUS = "task_status";
    }

    /**
     * Stored as text in task_status; clearDatabase deletes NEW rows and
     * updateOnProgressToCompleted turns ON_PROGRESS into COMPLETED.
     */
    public enum TaskStatus {
        NEW, ON_PROGRESS, COMPLETED,
    }
}
