/*
 * Starts the background services that build video stories, stores the story and job records they
 * rely on, and records a rendered video as new media. Each launcher starts a service with the
 * extras "save.ex.params" and "job.type"; the manual launchers first save a Story row and also
 * pass its id as "story.id". Job rows are read and written only through Jobs and the job content
 * provider. getCurrentJob returns the first row of that table, and stopCurrentJob marks that row
 * stopped before killing the app's ":EES" process. onVideoOutput turns a finished output file into
 * a VIDEO media row with a thumbnail, its source cluster and its theme.
 */
package com.dranoto.ee;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import com.dranoto.albumstory.utils.AlbumStoryUtils;
import com.dranoto.common.db.provider.ProviderConfig;
import com.dranoto.common.db.utils.DBUtils;
import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.ee.service.EventEngineServiceAlbumStory;
import com.dranoto.ee.service.EventEngineServiceAlbumStoryV2;
import com.dranoto.ee.service.EventEngineServiceEventsOnlyV2;
import com.dranoto.ee.service.EventEngineServiceFastManualAlbumStory;
import com.dranoto.ee.service.EventEngineServiceV4;
import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mddb.database.Column;
import com.dranoto.mddb.database.ColumnType;
import com.dranoto.mddb.database.SerializeType;
import com.dranoto.mddb.provider.ColumnTypeEnum;
import com.dranoto.mediaevents.db.MediaEventsDataSource;
import com.dranoto.os.ThreadFactory;
import com.dranoto.story.StoryMediaDescriptorDatabase;
import com.dranoto.style.VideoStoryTheme;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventEngine {
    public static final String ACTION_CHECK_SCANNER_STATUS = "action.check.scanner.status";
    public static final String EVENT_ENGINE = "EventEngine";

    private static final String TAG = EVENT_ENGINE;

    /**
     * Starts EventEngineServiceV4 without waiting for it. Every launcher in this class uses the
     * same extra keys "save.ex.params" and "job.type", so renaming a key here means renaming it in
     * all of them.
     */
    public static void checkScannerStatusAndNotify(Context context, EngineUtils.SaveExParams saveExParams, String jobType) {
        Intent intent = new Intent(context, EventEngineServiceV4.class);
        intent.putExtra("save.ex.params", saveExParams);
        intent.putExtra("job.type", jobType);
        context.startService(intent);
    }

    /**
     * Same extras as above, sent to the album story V2 service.
     */
    public static void checkScannerStatusAndNotifyAlbumEvent(Context context, EngineUtils.SaveExParams saveExParams, String jobType) {
        Intent intent = new Intent(context, EventEngineServiceAlbumStoryV2.class);
        intent.putExtra("save.ex.params", saveExParams);
        intent.putExtra("job.type", jobType);
        context.startService(intent);
    }

    /**
     * Same extras as above, sent to the events-only V2 service.
     */
    public static void checkScannerStatusAndNotifyEventsOnly(Context context, EngineUtils.SaveExParams saveExParams, String jobType) {
        Intent intent = new Intent(context, EventEngineServiceEventsOnlyV2.class);
        intent.putExtra("save.ex.params", saveExParams);
        intent.putExtra("job.type", jobType);
        context.startService(intent);
    }

    /**
     * Media descriptor population is called before the service is started, so it finishes before
     * the intent is sent.
     */
    public static void startEngine(Context context, EngineUtils.SaveExParams saveExParams, String jobType) {
        MediaAnalyzer.populateMediaDescriptorDatabase(context);
        checkScannerStatusAndNotify(context, saveExParams, jobType);
    }

    public static void startAlbumEngine(Context context, EngineUtils.SaveExParams saveExParams, String jobType) {
        MediaAnalyzer.populateMediaDescriptorDatabase(context);
        checkScannerStatusAndNotifyAlbumEvent(context, saveExParams, jobType);
    }

    /**
     * Unlike the two starters above, this skips media descriptor population and only starts the
     * events-only service.
     */
    public static void startAlbumEngineEventsOnly(Context context, EngineUtils.SaveExParams saveExParams, String jobType) {
        checkScannerStatusAndNotifyEventsOnly(context, saveExParams, jobType);
    }

    // Manual album
    // create new story based on user selected
    public static void startManualAlbumEngine(Context context, EngineUtils.SaveExParams saveExParams, String[] mediaList) {
        // The story and its media rows are stored before the intent is sent, so the "story.id"
        // extra names a row that already exists.
        StoryMediaDescriptorDatabase.Story story = createStory(context, mediaList);

        Intent intent = new Intent(context, EventEngineServiceAlbumStory.class);
        intent.putExtra("save.ex.params", saveExParams);
        intent.putExtra("job.type", "ALBUM_STORY_DEMO_TRIGGER_MANUAL");
        intent.putExtra("story.id", story.getStoryId());
        context.startService(intent);
    }

    /**
     * Variant for a media event: the story is typed MANUAL_EVENT, and the event, rather than
     * per-media rows, is linked to the story's output path.
     */
    public static void startManualAlbumEngine(Context context, EngineUtils.SaveExParams saveExParams, com.dranoto.mediaevents.MediaEvent mediaEvent) {
        StoryMediaDescriptorDatabase.Story story = createStory(context, mediaEvent);

        Intent intent = new Intent(context, EventEngineServiceAlbumStory.class);
        intent.putExtra("save.ex.params", saveExParams);
        intent.putExtra("job.type", "ALBUM_STORY_DEMO_TRIGGER_MANUAL");
        intent.putExtra("story.id", story.getStoryId());
        context.startService(intent);
    }

    /**
     * Only a story still in NEW status is accepted; any other status returns without saving or
     * starting a service. A repeated call for a story that has moved on therefore does nothing.
     */
    public static void startManualAlbumEngine(Context context, EngineUtils.SaveExParams saveExParams, StoryMediaDescriptorDatabase.Story story) {
        if (story.getCurrentStatus() != StoryMediaDescriptorDatabase.StoryStatus.NEW) {
            return;
        }

        story.setRequestTime(System.currentTimeMillis());
        StoryMediaDescriptorDatabase.Stories.insertOrUpdate(context, story);

        Intent intent = new Intent(context, EventEngineServiceFastManualAlbumStory.class);
        intent.putExtra("save.ex.params", saveExParams);
        intent.putExtra("job.type", "ALBUM_STORY_DEMO_TRIGGER_FAST_MANUAL");
        intent.putExtra("story.id", story.getStoryId());
        context.startService(intent);
    }

    /**
     * The story id is the next manual output file path, so the id and the video output path are
     * the same string. Media rows point back to the story through that path. An empty mediaList
     * yields a stored story with no media.
     */
    public static StoryMediaDescriptorDatabase.Story createStory(Context context, String[] mediaList) {
        // update story table
        // create a new story path
        AlbumStoryUtils.OutputFile outputFile = AlbumStoryUtils.getNextManualVideoStoryOutputFilePath(context);
        StoryMediaDescriptorDatabase.Story story = new StoryMediaDescriptorDatabase.Story()
                .setStoryId(outputFile.getFilePath())
                .setStoryType(StoryMediaDescriptorDatabase.StoryType.MANUAL)
                .setCurrentStatus(StoryMediaDescriptorDatabase.StoryStatus.NEW)
                .setRequestTime(System.currentTimeMillis());

        // The story row is written before its media rows, so every media row added below names a
        // story that is already stored.
        StoryMediaDescriptorDatabase.Stories.insertOrUpdate(context, story);

        // update story media table
        for(String aMediaList : mediaList) {
            // Each selected path becomes a media descriptor. The same object goes both into the
            // in-memory story list and into the story media table.
            StoryMediaDescriptorDatabase.Media media = new StoryMediaDescriptorDatabase.Media(outputFile.getFilePath(), MediaDescriptorDatabase.Media.createFromFile(aMediaList));
            story.getMediaList().add(media);
            StoryMediaDescriptorDatabase.Medias.insertOrUpdate(context, media);
        }

        return story;
    }

    /**
     * Builds the same kind of story as above, typed MANUAL_EVENT, and stores no media rows for it.
     */
    public static StoryMediaDescriptorDatabase.Story createStory(Context context, com.dranoto.mediaevents.MediaEvent mediaEvent) {
        // update story table
        // create a new story path
        AlbumStoryUtils.OutputFile outputFile = AlbumStoryUtils.getNextManualVideoStoryOutputFilePath(context);
        StoryMediaDescriptorDatabase.Story story = new StoryMediaDescriptorDatabase.Story()
                .setStoryId(outputFile.getFilePath())
                .setStoryType(StoryMediaDescriptorDatabase.StoryType.MANUAL_EVENT)
                .setCurrentStatus(StoryMediaDescriptorDatabase.StoryStatus.NEW)
                .setRequestTime(System.currentTimeMillis());

        StoryMediaDescriptorDatabase.Stories.insertOrUpdate(context, story);

        // The output path is recorded on the event and saved through the events data source. This
        // is the only link from the event to its story.
        mediaEvent.setVsOutputFilePath(outputFile.getFilePath());
        new MediaEventsDataSource(context).updateVSCreationStatusForEvent(mediaEvent);
        return story;
    }

    /**
     * Story creation is delegated to the events-only service's createStory. Type and request time
     * are then set on the returned object and saved again, so the stored row carries FAST_MANUAL
     * and the current time whatever createStory wrote. The story is returned so the caller can
     * follow it by id.
     */
    public static StoryMediaDescriptorDatabase.Story startFastManualAlbumEngine(Context context, EngineUtils.SaveExParams saveExParams, String[] mediaList) {
        StoryMediaDescriptorDatabase.Story story = EventEngineServiceEventsOnlyV2.createStory(context, Arrays.asList(mediaList), -1L, StoryMediaDescriptorDatabase.StoryType.FAST_MANUAL.name(), "", null);
        story.setStoryType(StoryMediaDescriptorDatabase.StoryType.FAST_MANUAL);
        story.setRequestTime(System.currentTimeMillis());
        StoryMediaDescriptorDatabase.Stories.insertOrUpdate(context, story);

        Intent intent = new Intent(context, EventEngineServiceFastManualAlbumStory.class);
        intent.putExtra("save.ex.params", saveExParams);
        intent.putExtra("job.type", "ALBUM_STORY_DEMO_TRIGGER_FAST_MANUAL");
        intent.putExtra("story.id", story.getStoryId());
        context.startService(intent);

        return story;
    }

    /**
     * The job row is updated before any process is killed, so the stopped state is stored even if
     * the kill ends work midway. Both the user status (USER_STOPPED) and the current status
     * (STOPPED) are set.
     */
    public static void stopCurrentJob(Context context) {
        Job currentJob = getCurrentJob(context);
        if(currentJob!=null) {
            currentJob.setUserStatus(JobStatus.USER_STOPPED);
            currentJob.setCurrentStatus(JobStatus.STOPPED);
            Jobs.insertOrUpdate(context, currentJob);
        }

        ActivityManager myprocess = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs = myprocess.getRunningAppProcesses();
        String packageName = context.getPackageName();
        Log.d(EVENT_ENGINE, "stopCurrentJob: "+packageName);
        for(int i=0; i<procs.size(); ++i) {
            ActivityManager.RunningAppProcessInfo prc = procs.get(i);
            Log.d(EVENT_ENGINE, "stopCurrentJob: "+prc.processName);
            // Matches the process name case-insensitively against the package name plus ":EES".
            // For example, package "a.b" kills "a.b:EES" and leaves "a.b" alone.
            if(prc.processName.equalsIgnoreCase(packageName+":EES")) {
                Log.d(EVENT_ENGINE, "stopCurrentJob: "+"killing...");
                android.os.Process.killProcess(prc.pid);
                Log.d(EVENT_ENGINE, "stopCurrentJob: "+"killed!");
            }
        }
    }

    /**
     * Returns at once if the output file does not exist. After that, three separate try blocks
     * each catch Throwable, so a failing thumbnail step does not stop the cluster and theme step.
     * The media row is saved again after each step, so later steps add to what earlier ones
     * stored.
     */
    public static void onVideoOutput(String outputFile, Context context, MediaCluster mediaCluster, VideoStoryTheme videoStoryTheme) {
        Log.i(TAG, "::onVideoOutput: ++");
        try {
            File file = new File(outputFile);
            if(!file.exists()) {
                Log.i(TAG, "::onVideoOutput: file is not exists!!!!!!!!");
                return;
            }

            // The media row is typed VIDEO, marked as created by "EventEngine", and dated with the
            // file's last-modified time instead of the current time.
            MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Media.createFromFile(outputFile, MediaDescriptorDatabase.MediaType.VIDEO);
            Log.i(TAG, "::onVideoOutput: >> createFromFile, outputFile: " + outputFile);
            try {
                media.setCreatedBy("EventEngine");
                media.setDateTime(file.lastModified());
                MediaDescriptorDatabase.Medias.insertOrUpdate(context, media);
            } catch(Throwable t ) {
                t.printStackTrace();
            }

            try {
                // create video thumbnail
                String outputThumbPath = outputFile + ".thumb.jpg";
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                try {
                mediaMetadataRetriever.setDataSource(outputFile);
                // A negative time asks MediaMetadataRetriever for a representative frame instead
                // of one at a given timestamp.
                Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(-1);
                if(bitmap!=null) {
                    FileOutputStream fos = new FileOutputStream(outputThumbPath);
                    try {
                        // JPEG at quality 80. The stream is closed in finally even if compression
                        // throws.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    } finally {
                        fos.close();
                    }
                }
                } finally {
                    // Releasing in finally frees the retriever's native resources on every path,
                    // including a failed setDataSource.
                    mediaMetadataRetriever.release();
                }
                // The thumbnail path is set whenever no exception was thrown, including when the
                // frame was null and no file was written.
                media.setThumbImage(outputThumbPath);
                MediaDescriptorDatabase.Medias.insertOrUpdate(context, media);
            } catch(Throwable t ) {
                t.printStackTrace();
            }

            try {
                Log.i(TAG, "::onVideoOutput: >> createFromFile, mediaCluster.getMediaList().size(): " + mediaCluster.getMediaList().size());
                // Copies each cluster member's file path in cluster order. The array is read only
                // by the log lines that follow.
                String[] sourceMediaList = new String[mediaCluster.getMediaList().size()];
                for (int i = 0; i < sourceMediaList.length; i++) {
                    sourceMediaList[i] = mediaCluster.getMediaList().get(i).getFilePath();
                    Log.i(TAG, "::onVideoOutput: >> createFromFile, sourceMediaList[i]: " + sourceMediaList[i]);
                }
                Log.i(TAG, "::onVideoOutput: >> createFromFile, sourceMediaList.length: " + sourceMediaList.length);

                // The whole cluster and the theme directory are stored on the video's media row,
                // tying the output to its sources and style.
                media.setVideoStoryMediaCluster(mediaCluster);
                media.setVideoStoryThemePath(videoStoryTheme.getThemeDirectoryPath());
                MediaDescriptorDatabase.Medias.insertOrUpdate(context, media);
                Log.i(TAG, "::onVideoOutput: sourceMediaList.length: " + sourceMediaList.length);
            } catch(Throwable t) {
                t.printStackTrace();
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
        Log.i(TAG, "::onVideoOutput: --");
    }

    /**
     * Processing phases, in order. indexOf gives a phase's position in that order.
     */
    public enum Phase {
        SIMILAR,
        FINAL,
        ;

        /**
         * Returns the position in values(), e.g. SIMILAR is 0 and FINAL is 1. If nothing matches,
         * as with null, the loop runs out and returns values().length, which is 2.
         */
        public static int indexOf(Phase type) {
            int i = 0;
            for(; i<Phase.values().length; ++i) {
                Log.d(TAG, "indexOf: " + Phase.values()[i] + " " + type);
                if(Phase.values()[i].equals(type)) return i;
            }
            return i;
        }
    }

    /**
     * Column names and SQL types for the job table. DBUtils uses them both to build the CREATE
     * query and to map Job fields to and from rows.
     */
    public interface JobColumns extends MediaDescriptorDatabase.BaseColumns {
        @ColumnType(ColumnTypeEnum.TEXT)
        String CURRENT_STATUS = "current_status";

        @ColumnType(ColumnTypeEnum.REAL)
        String CURRENT_PROGRESS = "current_progress";

        @ColumnType(ColumnTypeEnum.INTEGER)
        String START_TIME = "start_time";

        @ColumnType(ColumnTypeEnum.INTEGER)
        String END_TIME = "end_time";

        @ColumnType(ColumnTypeEnum.TEXT)
        String LAST_PROCESS_RESULT = "last_process_result";

        @ColumnType(ColumnTypeEnum.TEXT)
        String MEDIA_CLUSTER = "media_cluster";

        @ColumnType(ColumnTypeEnum.TEXT)
        String JOB_TYPE = "job_type";

        @ColumnType(ColumnTypeEnum.TEXT)
        String USER_STATUS = "user_status";
    }

    public static class Job {
        @Column("_id")
        private Long _id;

        @Column(JobColumns.CURRENT_STATUS)
        private JobStatus currentStatus;

        @Column(JobColumns.CURRENT_PROGRESS)
        private Double currentProgress;

        @Column(JobColumns.START_TIME)
        private Long startTime;

        @Column(JobColumns.END_TIME)
        private Long endTime;

        @Column(JobColumns.LAST_PROCESS_RESULT)
        private ProcessResult lastProcessResult;

        /**
         * The cluster is stored as JSON text in a TEXT column rather than in separate columns.
         */
        @Column(value = JobColumns.MEDIA_CLUSTER, serializeType = SerializeType.JSON)
        private MediaCluster mediaCluster;

        @Column(JobColumns.JOB_TYPE)
        private String jobType;

        @Column(JobColumns.USER_STATUS)
        private JobStatus userStatus;

        public Long get_id() { return _id; }
        public Job set_id(Long _id) { this._id = _id; return this; }

        public Long getStartTime() {
            return startTime;
        }

        public Job setStartTime(Long startTime) {
            this.startTime = startTime;
            return this;
        }

        public JobStatus getCurrentStatus() {
            return currentStatus;
        }

        public Job setCurrentStatus(JobStatus currentStatus) {
            this.currentStatus = currentStatus;
            return this;
        }

        public ProcessResult getLastProcessResult() {
            return lastProcessResult;
        }

        public Job setLastProcessResult(ProcessResult lastProcessResult) {
            this.lastProcessResult = lastProcessResult;
            return this;
        }

        public MediaCluster getMediaCluster() {
            return mediaCluster;
        }

        public Job setMediaCluster(MediaCluster mediaCluster) {
            this.mediaCluster = mediaCluster;
            return this;
        }

        public Long getEndTime() {
            return endTime;
        }

        public Job setEndTime(Long endTime) {
            this.endTime = endTime;
            return this;
        }

        public Double getCurrentProgress() {
            return currentProgress;
        }

        public Job setCurrentProgress(double currentProgress) {
            this.currentProgress = currentProgress;
            return this;
        }

        public ContentValues getContentValues() {
            return DBUtils.getContentValues(this);
        }

        public String getJobType() {
            return jobType;
        }

        public Job setJobType(String jobType) {
            this.jobType = jobType;
            return this;
        }

        public JobStatus getUserStatus() {
            return userStatus;
        }

        public Job setUserStatus(JobStatus userStatus) {
            this.userStatus = userStatus;
            return this;
        }

        @Override
        public String toString() {
            return "Job{" +
                    "_id=" + _id +
                    ", startTime=" + startTime +
                    ", currentStatus=" + currentStatus +
                    ", lastProcessResult=" + lastProcessResult +
                    ", currentProgress=" + currentProgress +
                    ", mediaCluster=" + mediaCluster +
                    ", endTime=" + endTime +
                    ", jobType='" + jobType + '\'' +
                    ", userStatus=" + userStatus +
                    '}';
        }

        /**
         * A new job has start time now, status NEW and no _id. Passing it to insertOrUpdate
         * therefore inserts a row.
         */
        public static Job create(String jobType) {
            return new Job().setStartTime(System.currentTimeMillis()).setCurrentStatus(JobStatus.NEW).setJobType(jobType);
        }

        /**
         * Reads only the cursor's current row. Callers move the cursor first.
         */
        public static Job createFromCursor(Cursor cursor) {
            Job job = new Job();
            DBUtils.setFieldsFromCursor(cursor, job, JobColumns.class);
            return job;
        }
    }

    /**
     * Used for both currentStatus and userStatus. The text is a display label and is not what the
     * enum maps to in storage.
     */
    public enum JobStatus {
        NEW("New"),
        WAITING_FOR_MEDIA_ANALYZER("Waiting for Media Analyzer..."),
        CLUSTER_BUILDER_PROCESS("Clustering in progress..."),
        EVENT_SEARCH_PROCESS("Searching for Events"),
        PRODUCER_PROCESS("Producer in progress..."),
        DIRECTOR_PROCESS("Director in progress..."),
        RENDERER_PROCESS("Rendering in progress..."),
        PAUSED("Paused"),
        COMPLETED("Completed!"),
        STOPPED("Stopped!"),
        USER_STARTED("user stared"),
        USER_STOPPED("user stopped"),
        ;

        private String text;

        JobStatus(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    public enum ProcessResult {
        FAILED,
        SUCCESS,
        ;
    }

    /**
     * Table name, provider address and CRUD helpers for Job rows. Every job read and write in this
     * class goes through URI.
     */
    public static class Jobs {
        public final static String JOB_TABLE_NAME = "job";
        public final static ProviderConfig URI = new ProviderConfig("EventEngineContentProvider", JOB_TABLE_NAME);

        public static String getCreateQuery()
        {
            return DBUtils.getCreateQuery(JobColumns.class, JOB_TABLE_NAME);
        }

        /**
         * Looks the row up by _id. If it exists, the row is updated and the same object is
         * returned. Otherwise the job is inserted and the new row is queried back to return a Job
         * carrying its assigned _id. A job with a null _id queries "_id = null" as text, which
         * matches no row, so it is inserted. Callers must keep the returned object, because the
         * passed one never receives the new _id.
         */
        public static Job insertOrUpdate(Context context, Job job) {
            Cursor cursor = context.getContentResolver().query(URI.getContentUri(context), null, "_id = ?", new String[]{""+job.get_id()}, null);
            if(cursor!=null) {
                if(cursor.moveToFirst()) {
                    context.getContentResolver().update(URI.getContentUri(context), job.getContentValues(), "_id = ?", new String[]{""+job.get_id()});
                    cursor.close();
                } else {
                    Uri resultUri = context.getContentResolver().insert(URI.getContentUri(context), job.getContentValues());
                    // A null URI from insert skips the re-query, and the passed job is returned
                    // unchanged.
                    Cursor resultCursor = resultUri == null ? null : context.getContentResolver().query(resultUri, null, null, null, null);
                    if(resultCursor!=null) {
                        try {
                            if(resultCursor.moveToFirst()) {
                                return Job.createFromCursor(resultCursor);
                            }
                        } finally {
                            resultCursor.close();
                            cursor.close();
                        }
                    }
                    return job;
                }
            } else {
                // Runs when the lookup cursor itself is null. It follows the same insert and
                // re-query path as above.
                Uri resultUri = context.getContentResolver().insert(URI.getContentUri(context), job.getContentValues());
                Cursor resultCursor = resultUri == null ? null : context.getContentResolver().query(resultUri, null, null, null, null);
                if(resultCursor!=null) {
                    try {
                        if(resultCursor.moveToFirst()) {
                            return Job.createFromCursor(resultCursor);
                        }
                    } finally {
                        resultCursor.close();
                    }
                }
            }
            return job;
        }

        /**
         * Sets the status in memory and writes it. The Job returned by insertOrUpdate is not kept.
         */
        public static void updateStatus(Context context, Job job, JobStatus status) {
            job.setCurrentStatus(status);
            Jobs.insertOrUpdate(context, job);
        }

        public static void updateStatusProgress(Context context, Job job, JobStatus status, Double progress) {
            job.setCurrentStatus(status);
            job.setCurrentProgress(progress);
            Jobs.insertOrUpdate(context, job);
        }

        public static void updateProgress(Context context, Job job, double progress) {
            job.setCurrentProgress(progress);
            Jobs.insertOrUpdate(context, job);
        }

        /**
         * Selects jobs of one type whose start time is strictly after the given time. For example,
         * time 1000 excludes a job started at exactly 1000. The result is an empty list when
         * nothing matches or the cursor is null.
         */
        public static List<Job> queryForTypeAfter(Context context, String type, long time) {
            List<Job> jobList = new ArrayList<>();
            Cursor cursor = context.getContentResolver().query(URI.getContentUri(context), null, JobColumns.JOB_TYPE+" = ? AND "+JobColumns.START_TIME+" > ?", new String[]{type, ""+time}, null);
            if(cursor!=null) {
                if(cursor.moveToFirst()) {
                    do {
                        jobList.add(Job.createFromCursor(cursor));
                    } while(cursor.moveToNext());
                }
                cursor.close();
            }
            return jobList;
        }
    }

    public interface OnCurrentJobUpdateListener {
        void onUpdate(Job job);
    }

    /**
     * Registers an observer on the job URI, including descendant URIs, on a handler named
     * "EVENT_ENGINE_STAT", then returns the current job as it is now. Each call adds another
     * observer. Later changes reach the listener on that handler, not the caller's thread.
     */
    public static Job getCurrentJob(final Context context, final OnCurrentJobUpdateListener onCurrentJobUpdateListener) {
        context.getContentResolver().registerContentObserver(Jobs.URI.getContentUri(context), true, new ContentObserver(ThreadFactory.getHandler("EVENT_ENGINE_STAT")) {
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
                // Queries the URI that changed, which may be the table or one row. The listener
                // gets that query's first row, or null when it is empty or the cursor is null.
                super.onChange(selfChange, uri);
                if(onCurrentJobUpdateListener!=null) {
                    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                    if(cursor!=null) {
                        if(cursor.moveToFirst())
                            onCurrentJobUpdateListener.onUpdate(Job.createFromCursor(cursor));
                        else
                            onCurrentJobUpdateListener.onUpdate(null);
                        cursor.close();
                    } else {
                        onCurrentJobUpdateListener.onUpdate(null);
                    }
                }
            }
        });

        return getCurrentJob(context);
    }

    /**
     * With no selection or sort order, the "current" job is simply the first row the provider
     * returns. The result is null when the table is empty or the query fails.
     */
    public static Job getCurrentJob(Context context) {
        Cursor cursor = context.getContentResolver().query(Jobs.URI.getContentUri(context), null, null, null, null, null);
        if(cursor!=null) {
            if(cursor.moveToFirst()) {
                Job job = Job.createFromCursor(cursor);
                cursor.close();
                return job;
            }
            else
                cursor.close();
        }
        return null;
    }

    /**
     * Gives a path only when a job row exists and JobLogger has a job file set; otherwise it gives
     * null.
     */
    public static String getCurrentJobLogFilePath(Context context) {
        Job job = getCurrentJob(context);
        if(job!=null && JobLogger.jobFile!=null)
            return JobLogger.jobFile.getAbsolutePath();
        return null;
    }
}
