package com.dranoto.videostory.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dranoto.common.power.utils.PowerUtils;
import com.dranoto.director.item.DirectorItem;
import com.dranoto.ee.MediaCluster;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;
import com.dranoto.mediaclustering.db.MediaClusteringDataSource;
import com.dranoto.mediaevents.MediaEvent;
import com.dranoto.mediaevents.db.MediaEventsDataProvider;
import com.dranoto.mediaevents.db.MediaEventsDataSource;
import com.dranoto.videostory.VideoStorySettings;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VideoStoryUtils {

    public static final String KEY_VIDEOSTORY_AUTO_OUTPUT_PATH_LIST = "com.dranoto.videostory.auto.output.path.list";
    public static final String VALUE_AUTO_UPDATE_STATUS_VALIDATED = "validated";
    public static final String VALUE_AUTO_UPDATE_STATUS_CREATED = "created";
    public static final String KEY_VIDEOSTORY_AUTO_UPDATE_STATUS = "com.dranoto.videostory.auto.update.status";
    private static final String TAG = VideoStoryUtils.class.getSimpleName();
    /**
     * The pattern yields fourteen digits split by an underscore, date part then time part, in the
     * device's default locale. This one instance is shared by every path builder.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT_YYYY_MM_DD_HH_MM_SS = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
    public static final String AUTO_VIDEO_STORY_FOLDER = "videostory";
    /**
     * The three placeholders take the creation timestamp, the event type and the event time, in
     * that order. Passing empty strings for the last two leaves "VSAuto-<stamp>-().mp4".
     */
    public static final String FORMAT_AUTO_VIDEO_STORY_FILE_NAME = "VSAuto-%s-%s(%s).mp4";

    /**
     * The file is deleted first and its result is ignored, so the descriptor row is removed even
     * when the file could not be deleted or was already gone.
     */
    public static void removeVdeoStory(Context context, String videoPath) {
        new File(videoPath).delete();
        MediaDescriptorDatabase.Medias.delete(context, videoPath);
    }

    public static List<String> getSourceMediaListForVideoStoryOutputFile(Context context, String videoStoryPath) {
        return com.dranoto.mddb.MediaDescriptorDatabase.Medias.querySourceMediaListForVideoStoryOutputFile(context, videoStoryPath);
    }

    /**
     * Returns null when the provider has no row for the path, otherwise the theme path stored on
     * that row.
     */
    public static String getThemePathForVideoStoryOutputFile(Context context, String videoStoryPath) {
        com.dranoto.mddb.MediaDescriptorDatabase.Media media = com.dranoto.mddb.MediaDescriptorDatabase.Medias.query(context, videoStoryPath);
        return media == null ? null : media.getVideoStoryThemePath();
    }


    public static OutputFile getNextAutoVideoStoryOutputFilePath(Context context)
    {
        PreferenceManager.getDefaultSharedPreferences(context);
        // This is the same fixed folder as getOutputFolder. mkdirs only returns false when the
        // folder already exists, so calling this repeatedly does not fail.
        File folder = new File(Environment.getExternalStorageDirectory(), AUTO_VIDEO_STORY_FOLDER);
        folder.mkdirs();
        // The empty ".nomedia" marker makes Android media scanners skip the folder. A failure to
        // create it is only logged, and the output path is still returned.
        File noMedia = new File(folder,".nomedia");
        if(!noMedia.exists())
        {
            try {
                boolean result = noMedia.createNewFile();
                Log.d(TAG,"getNextAutoVideoStoryOutputFilePath: "+result);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Event type and event time are passed as empty strings here, so names differ only by the
        // second-resolution creation stamp. Two calls within the same second give the same path.
        File file = new File(folder, String.format(FORMAT_AUTO_VIDEO_STORY_FILE_NAME, SIMPLE_DATE_FORMAT_YYYY_MM_DD_HH_MM_SS.format(new Date(System.currentTimeMillis())),"",""));
        // onFileCreated is left empty, so callers get a plain path holder with no follow-up
        // action.
        final OutputFile outputFile = new OutputFile(file.getAbsolutePath()) {
            @Override
            public void onFileCreated(Context context) {

            }
        };
        return outputFile;
    }

    /**
     * Unlike the path builders, this only builds the File and creates neither the folder nor the
     * marker.
     */
    public static File getOutputFolder(){
        File folder = new File(Environment.getExternalStorageDirectory(), AUTO_VIDEO_STORY_FOLDER);

        return folder;
    }

    public static OutputFile getNextAutoVideoStoryOutputFilePath(Context context, String eventType,long time)
    {
        PreferenceManager.getDefaultSharedPreferences(context);
        File sdcardPath = Environment.getExternalStorageDirectory();
        File folder = new File(sdcardPath, AUTO_VIDEO_STORY_FOLDER);
        folder.mkdirs();
        File noMedia = new File(folder,".nomedia");
        if(!noMedia.exists())
        {
            try {
                boolean result = noMedia.createNewFile();
                Log.d(TAG,"getNextAutoVideoStoryOutputFilePath: "+result);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //VSAuto-date_time-event name(event time).mp4
        String outPutName = String.format(FORMAT_AUTO_VIDEO_STORY_FILE_NAME,
                SIMPLE_DATE_FORMAT_YYYY_MM_DD_HH_MM_SS.format(new Date(System.currentTimeMillis())),eventType,
                SIMPLE_DATE_FORMAT_YYYY_MM_DD_HH_MM_SS.format(new Date(time)));
        // For example, an eventType of "Basic" yields "VSAuto-<now>-Basic(<event time>).mp4", with
        // both stamps using the shared pattern. eventType goes into the name exactly as given.
        File file = new File(folder,outPutName);
        final OutputFile outputFile = new OutputFile(file.getAbsolutePath()) {
            @Override
            public void onFileCreated(Context context) {

            }
        };
        return outputFile;
    }

    /**
     * Receivers read the path array under KEY_VIDEOSTORY_AUTO_OUTPUT_PATH_LIST and the status
     * string under KEY_VIDEOSTORY_AUTO_UPDATE_STATUS. An empty array is still sent.
     */
    public static void sendVideoStoryBroadcast(Context context, String[] outputPaths, String valueName) {
        Intent intent = new Intent("com.dranoto.videostory.BROADCAST");
        intent.putExtra(KEY_VIDEOSTORY_AUTO_OUTPUT_PATH_LIST, outputPaths);
        intent.putExtra(KEY_VIDEOSTORY_AUTO_UPDATE_STATUS,valueName);
        context.sendBroadcast(intent);
    }

    /**
     * Runs the same pruning and broadcast as onValidAutoCreated; only the status string in the
     * broadcast differs.
     */
    public static void onNewAutoCreated(Context context) {
        sendUpdate(context, VALUE_AUTO_UPDATE_STATUS_CREATED);
    }

    public static void onValidAutoCreated(Context context) {
        sendUpdate(context, VALUE_AUTO_UPDATE_STATUS_VALIDATED);
    }

    /**
     * Broadcasts the paths of the latest valid auto video stories (up to the configured maximum)
     * and deletes all other auto video stories.
     *
     * @param context      context
     */
    private static void sendUpdate(Context context, String status) {
        Log.i(TAG, "::sendUpdate: ++");
        // This list is never null, because the helper returns an empty list when the query gives
        // no cursor. Its order is whatever the provider returns for a query without a sort order.
        final List<Media> autoVideoStoryOutputList = getAutoVideoStoryOutputList(context);
        // Despite its name, this list holds the entries that are kept. Everything left out of it
        // is deleted at the end.
        List<Media> removeVideostoryList = new ArrayList<>();
        List<String> outputPathList = new ArrayList<>();
        int maxAutoCount = VideoStorySettings.getVideoStoryAutoMax(context);
        Log.i(TAG, "::sendUpdate: maxAutoCount: " + maxAutoCount);
        int autoDisplayCount = maxAutoCount;

        if (autoVideoStoryOutputList != null)
            Log.i(TAG, "::sendUpdate: autoVideoStoryOutputList.size(): " + autoVideoStoryOutputList.size());
        // Example with a maximum of 2 and entries A valid, B invalid, C valid, D valid: A is kept,
        // B is skipped, and C is kept and fills the list, so the loop breaks. D is never checked,
        // and B and D are then deleted.
        for (Media mediaFromVideo : autoVideoStoryOutputList) {
            if (mediaFromVideo == null) {
                Log.i(TAG, "::sendUpdate: mediaFromVideo is null!!");
                continue;
            }
            // An entry stays valid if its cluster is null, or if reading the cluster throws before
            // a missing file is found. A single missing source file makes it invalid, and the scan
            // still continues through the rest of its files.
            boolean valid = true;
            try{
                MediaCluster mediaCluster = mediaFromVideo.getVideoStoryMediaCluster();
                if (mediaCluster != null) {
                    for (DirectorItem di : mediaCluster.getDirectorItems()) {
                        for (Media media : di.getMediaList()) {
                            Log.i(TAG, "::sendUpdate: media.getFilePath(): " + media.getFilePath());
                            if (!new File(media.getFilePath()).exists()) {
                                Log.i(TAG, "::sendUpdate: valid is false!!");
                                valid = false;
                            }
                        }
                    }
                } else {
                    Log.i(TAG, "::sendUpdate: mediaCluster is null!!");
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            Log.i(TAG, "::sendUpdate: valid: " + valid + ", latestValidList.size(): " + removeVideostoryList.size() + ", maxAutoCount: " + maxAutoCount);

            try{
                if (valid && removeVideostoryList.size() < autoDisplayCount) {
                    Log.i(TAG, "::sendUpdate: >> add to list: " + mediaFromVideo.getFilePath());
                    removeVideostoryList.add(mediaFromVideo);
                    outputPathList.add(mediaFromVideo.getFilePath());
                }
                Log.i(TAG, "::sendUpdate: latestValidList.size(): " + removeVideostoryList.size() + ", maxAutoCount: " + maxAutoCount);
                // The loop continues while fewer than the maximum are kept and breaks as soon as
                // the list is full. With a maximum of 0 or less, the first non-null entry reaches
                // the break, nothing is broadcast and every entry is deleted.
                if (removeVideostoryList.size() < autoDisplayCount) continue;
            } catch (Exception e){
                e.printStackTrace();
                continue;
            }
            break;
        }
        try{
            // The broadcast goes out before any deletion. A failure to send is logged and does not
            // stop the deletions.
            sendVideoStoryBroadcast(context, outputPathList.toArray(new String[0]), status);
        } catch (Exception e){
            e.printStackTrace();
        }
        Log.i(TAG, "::sendUpdate: autoVideoStoryOutputList remove all");
        //remove all videos that were not kept as valid
        try{
            // removeAll drops the entries equal to kept ones. What remains is every entry not
            // kept: the invalid ones and all entries after the point where the loop broke.
            autoVideoStoryOutputList.removeAll(removeVideostoryList);
            // If one deletion throws, the catch ends the loop. Later entries then keep their files
            // and rows until the next update.
            for (Media mediaToRemove : autoVideoStoryOutputList) {
                Log.i(TAG, "::sendUpdate: removeVideostory: " + mediaToRemove.getFilePath());
                removeVdeoStory(context, mediaToRemove.getFilePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "::sendUpdate: --");
    }

    private static List<Media> getAutoVideoStoryOutputList(Context context) {
        final List<Media> medias = new ArrayList<>();
        // Only rows whose created_by column is "EventEngine" are read, with no sort order. A null
        // cursor yields an empty list, and the cursor is closed once all rows are copied.
        Cursor cursor = context.getContentResolver().query(
                MediaDescriptorDatabase.Medias.URI.getContentUri(context),
                null, "created_by = ?",
                new String[] {"EventEngine"}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Media media = Media.createFromCursor(cursor);
                    medias.add(media);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return medias;
    }

    /**
     * The caller gets the live cursor wrapped in Media.MediaCursor and owns closing it. The
     * runnable fires on every change notification, not just once.
     */
    public static Media.MediaCursor getAutoVideoStoryOutputList(Context context, final Runnable runnable) {
        Cursor cursor = context.getContentResolver().query(
                MediaDescriptorDatabase.Medias.URI.getContentUri(context),
                null, "created_by = ?",
                new String[] {"EventEngine"}, null);

        // The notification URI ties the cursor to changes on the medias content URI, so the
        // observer registered next is told of them.
        cursor.setNotificationUri(context.getContentResolver(),
                com.dranoto.mddb.MediaDescriptorDatabase.Medias.URI.getContentUri(context));
        // new Handler() binds the callbacks to the calling thread's Looper, so this must be called
        // on a thread that has one. Only the two-argument onChange runs the runnable; with a null
        // runnable, changes are simply ignored.
        cursor.registerContentObserver(
                new ContentObserver(new Handler()) {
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
                        if (runnable != null) {
                            runnable.run();
                        }
                    }
                });
        return new Media.MediaCursor(cursor);
    }

    /**
     * Pairs an output path with the action to run once the file exists. The path builders above
     * return subclasses whose action is empty.
     */
    public abstract static class OutputFile {
        /**
         * Actions to perform when the VideoStory output file has been created.
         */
        public abstract void onFileCreated(Context context);

        private String filePath;

        public OutputFile(String filePath) {
            this.filePath = filePath;
        }

        public String getFilePath() {
            return filePath;
        }

        /**
         * Returns this, so a path change can be chained onto construction.
         */
        public OutputFile setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }
    }

    /**
     * Kills only processes whose names start with the package name plus a colon, which on Android
     * are the app's own named secondary processes. The main process, named exactly after the
     * package, is not matched. Any failure, including one from reading the process list, is
     * swallowed.
     */
    public static void killAllServices(Context context) {
        Log.d(TAG, "killAllServices: +");
        try {
            if (!needToKillAllServices(context)) {
                return;
            }
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
            String packageName = context.getPackageName();
            for (int i = 0; i < runningAppProcesses.size(); i++) {
                ActivityManager.RunningAppProcessInfo processInfo = runningAppProcesses.get(i);
                if (processInfo.processName.startsWith(packageName + ":")) {
                    Log.d(TAG, "killAllServices: " + processInfo.processName);
                    android.os.Process.killProcess(processInfo.pid);
                }
            }


        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static boolean needToKillAllServices(Context context) {
        Log.d(TAG, "needToKillAllServices: +");
        // While on AC charge nothing is killed, whatever the manifest says.
        if (PowerUtils.getPowerStatus(context).isAcCharge()) {
            return false;
        }
        try {
            // Reads the application's manifest meta-data. If the "no.ac.power.kill.all.service"
            // entry is absent, getBoolean returns false; a missing bundle or any lookup failure
            // also yields false.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != applicationInfo.metaData) {
                boolean killAllService = applicationInfo.metaData.getBoolean("no.ac.power.kill.all.service");
                Log.d(TAG, "needToKillAllServices: ++ " + killAllService);
                return killAllService;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * Event types are queried in this order by findAllEvents, so events of earlier types come
     * first in its result.
     */
    private static final String EVENT_FINDER_LIST[] = new String[]{"event_type_basic"};



    public static List<MediaEvent>findAllEvents(final Context context, final Runnable runnable, Handler handler){
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("events_db");

        List<MediaEvent> eventArray = new ArrayList<>();

        Log.d(TAG, "findAllEvents: "+MediaEventsDataProvider.URI.getContentUri(context));

        //create a content observer to notify the video story that the database has been updated
        ContentObserver contentObserver = null;
        // The observer is registered on the events URI, including descendants, before the queries
        // run. A change made during the reads therefore also triggers it.
        contentObserver = new ContentObserver(handler) {
            @Override
            public boolean deliverSelfNotifications() {
                return super.deliverSelfNotifications();
            }

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);

                Log.d(TAG, "onChange: change detected");



            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // After the first two-argument change, the observer unregisters itself, so the
                // runnable fires at most once per findAllEvents call. If no change ever comes, the
                // observer stays registered.
                super.onChange(selfChange, uri);
                Log.d(TAG, "onChange2: change detected");



                //if the runnable is not null, run it
                if(runnable!=null){
                    runnable.run();
                }
                //unregister the observer
                context.getContentResolver().unregisterContentObserver(this);

            }
        };
        //register the content observer
        context.getContentResolver().registerContentObserver(MediaEventsDataProvider.URI.getContentUri(context),true,contentObserver);

        for(String entry : EVENT_FINDER_LIST){

            Cursor cursor = null;
            try {
                Log.d(TAG, "findAllEvents: retrieving eventArray before cursor : "+eventArray);
                // Each type's rows come newest start time first. MediaEventsDataSource.allColumns
                // must include every column that getDBItemFromCursor reads by name, since a
                // missing column index makes the getter throw.
                cursor = context.getContentResolver().query(MediaEventsDataProvider.URI.getContentUri(context), MediaEventsDataSource.allColumns,
                        "eventType=?",new String[]{entry}, "eventStartTimestampMs DESC");
                // Checking the count before the do-while keeps an empty cursor from being read.
                if (cursor!=null && cursor.getCount() > 0) {
                    Log.i(TAG, "::loadEventsOfType::cursorCount::" + cursor.getCount());
                    cursor.moveToFirst();
                    do {

                        MediaEvent mediaEvent;
                        mediaEvent = getDBItemFromCursor(cursor,context);
                        eventArray.add(mediaEvent);
                        Log.d(TAG, "findAllEvents: retrieving eventArray : "+eventArray);
                    } while (cursor.moveToNext());
                }
                if(cursor!=null){
                    Log.d(TAG, "findAllEvents: cursor not null");
                    cursor.close();
                }else{
                    Log.d(TAG, "findAllEvents: cursor is null");

                }
            }catch (Exception e){
                if (cursor != null) {
                    cursor.close();
                }
                Log.e(TAG, "::loadEventsOfType::"+ e.getMessage());
                e.printStackTrace();
                // Any failure, including one from building a single event, discards the events
                // gathered so far and returns null. Callers must therefore handle null as well as
                // an empty list, and the observer stays registered.
                return null;
            }

        }

        return eventArray;
    }
    private static MediaEvent getDBItemFromCursor(Cursor cursor, Context context){
        String eventType = cursor.getString(cursor.getColumnIndex("eventType"));
        long eventStartTime = cursor.getLong(cursor.getColumnIndex("eventStartTimestampMs"));
        long eventEndTime = cursor.getLong(cursor.getColumnIndex("eventEndTimestampMs"));
        String mediaClusterListString = cursor.getString(cursor.getColumnIndex("media_cluster_list"));

        ArrayList<com.dranoto.mediaclustering.MediaCluster> mediaClusterList = new ArrayList<>();
        // A null column value throws here and ends in findAllEvents' catch. An empty string gives
        // a null cluster list rather than an empty one.
        if(!mediaClusterListString.equals("")){
            MediaClusteringDataSource mediaClusteringDataSource = new MediaClusteringDataSource(context);
            mediaClusteringDataSource.open();
            try {
            // For example, "100,250" becomes timestamps 100 and 250, and each is looked up with
            // loadClusterItemAtTimestamp in that order. A non-numeric piece throws
            // NumberFormatException, and the finally block still closes the data source.
            String mediaClusterTimestamps[] = mediaClusterListString.split(",");
            ArrayList<Long> clusterTimestamps = new ArrayList<>();
            for(String entry : mediaClusterTimestamps){
                clusterTimestamps.add(Long.parseLong(entry));
            }
            for(Long entries : clusterTimestamps){
                com.dranoto.mediaclustering.MediaCluster mediaCluster = mediaClusteringDataSource.loadClusterItemAtTimestamp(entries);
                mediaClusterList.add(mediaCluster);
            }
            } finally {
                mediaClusteringDataSource.close();
            }
        }else{
            mediaClusterList = null;
        }

        // These flags are stored as integers, with any nonzero value meaning true.
        boolean vsCreated = cursor.getInt(cursor.getColumnIndex("vs_created")) != 0;
        long vsCreationDate = cursor.getLong(cursor.getColumnIndex("vs_creation_date"));
        String vsStyle = cursor.getString(cursor.getColumnIndex("vs_style"));
        int vsRating = cursor.getInt(cursor.getColumnIndex("vs_rating"));
        int vsCreationRetryCount = cursor.getInt(cursor.getColumnIndex("vs_creation_retry_count"));
        String vsCreationProgress = cursor.getString(cursor.getColumnIndex("vs_creation_progress"));
        String vsCreationJobFilePath = cursor.getString(cursor.getColumnIndex("vs_creation_job_file_path"));
        boolean vsCreationFailed = cursor.getInt(cursor.getColumnIndex("vs_creation_failed")) != 0;
        String vsOutputFilePath = cursor.getString(cursor.getColumnIndex("vs_output_file_path"));

        MediaEvent mediaEvent = new MediaEvent();
        mediaEvent.setEventType(eventType);
        mediaEvent.setEventStartTimeMs(eventStartTime);
        mediaEvent.setEventEndTimeMs(eventEndTime);
        mediaEvent.setMediaClusterList(mediaClusterList);
        mediaEvent.setVsCreated(vsCreated);
        mediaEvent.setVsCreationDate(vsCreationDate);
        mediaEvent.setVsStyle(vsStyle);
        mediaEvent.setVsCreationRetryCount(vsCreationRetryCount);
        mediaEvent.setVsCreationProgress(vsCreationProgress);
        mediaEvent.setVsCreationJobFilePath(vsCreationJobFilePath);
        mediaEvent.setVsCreationFailed(vsCreationFailed);
        mediaEvent.setVsOutputFilePath(vsOutputFilePath);
        return mediaEvent;
    }
    public static void updateEventDatabaseForFailed(Context context, MediaEvent mediaEvent){
        // The flag is set on the caller's object itself before the status row is written. The
        // object therefore shows failure even if the write then throws.
        mediaEvent.setVsCreationFailed(true);
        MediaEventsDataSource mediaEventsDataSource = new MediaEventsDataSource(context);
        mediaEventsDataSource.updateVSCreationStatusForEvent(mediaEvent);
    }

    public static String getEventNameByType(String type){
        String name;
        // Switching on a String throws NullPointerException for a null type. Any unlisted type,
        // including the display name "Basic" itself, maps to "None".
        switch (type){
            case "event_type_basic":
                name = "Basic";
                break;
            case "Test Event":
                name = "Test Event";
                break;
            default:
                name = "None";
                break;


        }
        return name;
    }
    /**
     * Returns a constant false, with no device or settings check.
     */
    public static boolean supportCollage() {
        return false;
    }
}
