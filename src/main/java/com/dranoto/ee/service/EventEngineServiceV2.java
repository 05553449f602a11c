/*
 * Deprecated service that renders one automatic video story for each start command. It waits until
 * the media scanners have settled, writes a CSV of all media, clusters media whose path mentions
 * the DCIM folder, and asks a chain of event finders for a single media cluster. The cluster then
 * goes through the producer, the director and the save engine, and after the first two steps its
 * expected length is checked against a threshold. A cluster that is too short has its media tagged
 * as used, and perform calls itself again. After a successful render, the service tags the media,
 * reports the video through EventEngine and writes a JSON detail file next to the output. The
 * saveExParams field is set from the start command on the render thread and handed to the save
 * engine.
 */
package com.dranoto.ee.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.dranoto.common.json.utils.JsonUtils;
import com.dranoto.common.resource.utils.ResourceExtractor;
import com.dranoto.demo.videostory.R;
import com.dranoto.director.DirectorV2;
import com.dranoto.director.DirectorV3;
import com.dranoto.dsg.mmap.api.videoeditor.OnProgressUpdateListener;
import com.dranoto.ee.EventEngine;
import com.dranoto.ee.EventEngine.Job;
import com.dranoto.ee.EventEngine.JobStatus;
import com.dranoto.ee.EventEngine.Jobs;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.engine.MediaClusterSaveEngine;
import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.engine.utils.EngineUtils.SaveExParams;
import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;
import com.dranoto.mddb.MediaDescriptorDatabase.Medias;
import com.dranoto.mediaclustering.MediaClusteringEngine;
import com.dranoto.mediaclustering.MediaItem;
import com.dranoto.os.ThreadFactory;
import com.dranoto.producer.MediaClusterProducerV3;
import com.dranoto.videostory.utils.VideoStoryUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class EventEngineServiceV2 extends Service {
    private static final String TAG = EventEngineServiceV2.class.getSimpleName();

    /**
     * Intent extra key that carries the video file path to the activity opened from the
     * notification.
     */
    public static final String VIDEO_FILE = "com.dranoto.videostory.videofile";

    /**
     * JOB_TYPE to indicate which type of this render job
     */
    public static final String JOB_TYPE = "job.type";

    private static final String RENDER_THREAD = "render.thread";

    /**
     * Created when the service is constructed, so it is bound to that thread's looper; the render
     * thread uses it to post work back to that thread.
     */
    private Handler handler = new Handler();

    /**
     * Tried in this order, and the first finder whose event yields a single media cluster wins.
     * The instances are static and shared by all runs.
     */
    private static final EventFinder[] EVENT_FINDER_LIST = {
            new InstantEventFinder(),
            new VacationEventFinder(),
            new HighlightsEventFinderv2()
    };
    public static final String SAVE_EX_PARAMS = "save.ex.params";

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        extractResources();

        final String jobType;
        // Stays null when the intent has no SAVE_EX_PARAMS extra; then the field keeps whatever an
        // earlier start command set.
        SaveExParams params = null;
        if (intent != null) {
            Serializable serializable = intent.getSerializableExtra(SAVE_EX_PARAMS);
            if (serializable != null) {
                params = (SaveExParams) serializable;
            }
            jobType = intent.getStringExtra(JOB_TYPE);
        } else {
            // A null intent, as delivered when a START_STICKY service is recreated, falls back to
            // the special-case save parameters and the job type "default".
            params = EngineUtils.getSpecialCaseProcessorSaveExParams(EventEngineServiceV2.this);
            jobType = "default";
        }
        final SaveExParams jobParams = params;

        ThreadFactory.post(RENDER_THREAD, new Runnable() {
            @Override
            public void run() {
                // The field is overwritten only when parameters exist, so one start command
                // without the extra does not clear the parameters of an earlier one.
                if (jobParams != null) {
                    saveExParams = jobParams;
                }
                perform(getApplicationContext(), jobType);
            }
        });

        return START_STICKY;
    }

    /**
     * Written only inside the posted Runnable; read when the save engine is configured, and may
     * still be null at that point.
     */
    private SaveExParams saveExParams;
    /**
     * Fixed notification id, so each notification sent replaces the previous one.
     */
    private int id = 10001;

    /**
     * Steps through the statuses WAITING_FOR_MEDIA_ANALYZER, CLUSTER_BUILDER_PROCESS,
     * EVENT_SEARCH_PROCESS, PRODUCER_PROCESS, DIRECTOR_PROCESS, RENDERER_PROCESS and COMPLETED.
     * Each recursive call for a short cluster repeats all of it, including the scanner wait, the
     * CSV and the clustering, so the stack grows by one frame per rejected cluster.
     */
    final void perform(final Context applicationContext, final String jobType) {
        Log.d(TAG, "perform: +");
        final Job job = Jobs.insertOrUpdate(this, Job.create(jobType));
        Jobs.updateStatus(this, job, JobStatus.WAITING_FOR_MEDIA_ANALYZER);
        // Blocks the calling thread until the scanners report completion steadily; there is no
        // timeout.
        waitForAllScannerComplete();
        saveMediaDetails(applicationContext);
        Jobs.updateStatus(this, job, JobStatus.CLUSTER_BUILDER_PROCESS);


        MediaClusteringEngine engine = new MediaClusteringEngine(getApplicationContext());
        List<MediaDescriptorDatabase.Media> all = MediaDescriptorDatabase.Medias.queryAll(getApplicationContext());
        ArrayList<MediaItem> mediaItems = new ArrayList<>();
        for(MediaDescriptorDatabase.Media media : all){
            // Case-insensitive substring test against the DCIM folder name; for example, a path
            // such as /storage/emulated/0/DCIM/Camera/a.jpg contains "dcim" and is kept.
            if(media.getFilePath().toLowerCase().contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getName().toLowerCase())){
                mediaItems.add(media.getMediaItems());
            }
        }
        engine.clusterMediaItems(mediaItems);
        Jobs.updateStatus(this, job, JobStatus.EVENT_SEARCH_PROCESS);


        MediaCluster mediaCluster = null;
        for (EventFinder eventFinder : EVENT_FINDER_LIST) {
            eventFinder.setContext(getApplicationContext());
            // Clears the result of an earlier run, because the finder instances are reused.
            eventFinder.setResult(null);
            eventFinder.process();
            MediaEvent mediaEvent = eventFinder.getResult();
            if (mediaEvent != null) {
                // A non-null event may still give a null cluster, and in that case the next finder
                // is tried.
                mediaCluster = mediaEvent.getSingleMediaCluster();
            }
            if (mediaCluster != null) {
                break;
            }
        }

        Log.d(TAG, "perform: " + mediaCluster);
        if (mediaCluster == null) {
            Jobs.updateStatus(this, job, JobStatus.COMPLETED);
            Log.d(TAG, "perform: - 000 ");
            return;
        } else {
            Log.d(TAG, "perform: " + mediaCluster.getMediaList());
            Log.d(TAG, "perform: 00 " + mediaCluster.getMediaList().size());
            // Thresholds by stage: less than 6 s before the producer (stage 0), and less than 7 s
            // after the producer (stage 1) and after the director (stage 2). For instance, a
            // cluster that comes to 5 s at stage 0 is tagged and skipped without running the
            // producer.
            if (mediaCluster.calculateExpectedTimeSec(0) < 6) {
                Log.d(TAG, "perform: 00.01 ");
                for(final MediaDescriptorDatabase.Media media : mediaCluster.getMediaList()){
                    // Every media item in the rejected cluster gets the same tag, built from
                    // "cluster-01-" and the date-time of the cluster's first item.
                    media.setUsedInList("cluster-01-" + mediaCluster.getMediaList().get(0).getDateTime());
                    Log.d(TAG, "perform: " + media);
                    Medias.insertOrUpdate(getApplicationContext(), media);
                }
                // When the nested call returns, control falls through to the COMPLETED update at
                // the end of this method, so this job is marked completed after the nested run.
                perform(getApplicationContext(), jobType);
            } else {
                Log.d(TAG, "perform: 01 ");
                Jobs.updateStatus(this, job, JobStatus.PRODUCER_PROCESS);
                new MediaClusterProducerV3(getApplicationContext(), mediaCluster).process();
                // Recomputed with stage index 1 after the producer has processed the cluster.
                if (mediaCluster.calculateExpectedTimeSec(1) < 7) {
                    Log.d(TAG, "perform: 01.01 ");
                    for(final MediaDescriptorDatabase.Media media : mediaCluster.getMediaList()){
                        media.setUsedInList("cluster-01-" + mediaCluster.getMediaList().get(0).getDateTime());
                        Medias.insertOrUpdate(getApplicationContext(), media);
                    }
                    perform(getApplicationContext(), jobType);
                } else {
                    Log.d(TAG, "perform: 02 ");
                    Jobs.updateStatus(this, job, JobStatus.DIRECTOR_PROCESS);
                    // Kept in a local because its theme is needed both by the save engine and by
                    // EventEngine.onVideoOutput.
                    DirectorV3 director = new DirectorV3(getApplicationContext(), mediaCluster);
                    director.process();
                    Log.d(TAG, "perform: " + mediaCluster);
                    if (mediaCluster.calculateExpectedTimeSec(2) < 7) {
                        Log.d(TAG, "perform: 02.01 ");
                        for(final MediaDescriptorDatabase.Media media : mediaCluster.getMediaList()){
                            media.setUsedInList("cluster-01-" + mediaCluster.getMediaList().get(0).getDateTime());
                            Medias.insertOrUpdate(getApplicationContext(), media);
                        }
                        perform(getApplicationContext(), jobType);
                    } else {
                        // Only the render stage is inside this try; a Throwable here is printed
                        // and execution falls through to the final COMPLETED update, while
                        // failures in the producer or director leave perform uncaught.
                        try {
                            Log.d(TAG, "perform: 03 ");
                            Jobs.updateStatus(this, job, JobStatus.RENDERER_PROCESS);

                            final MediaClusterSaveEngine saveEngine = new MediaClusterSaveEngine();
                            saveEngine.setContext(getApplicationContext());
                            saveEngine.setMediaCluster(mediaCluster);
                            saveEngine.setVideoStoryTheme(director.getVideoStoryTheme());
                            saveEngine.setListener(new OnProgressUpdateListener() {
                                @Override
                                public void onProgressUpdate(final int currentProgressPerc, final float expectedTimeSec) {
                                    // The second argument is the save progress (the first is
                                    // the editor's state or index): it is stored as the job's
                                    // progress, and the job row is written on every update.
                                    job.setCurrentProgress(expectedTimeSec);
                                    Jobs.insertOrUpdate(getApplicationContext(), job);

                                }
                            });
                            // Passes on whatever the posted Runnable stored, which is null if no
                            // start command ever supplied parameters.
                            saveEngine.setSaveExParams(saveExParams);

                            // The same output object is told when the file exists, by
                            // onFileCreated after the status update.
                            final VideoStoryUtils.OutputFile nextAutoVideoStoryOutputFilePath = VideoStoryUtils.getNextAutoVideoStoryOutputFilePath(getApplicationContext());
                            File file = new File(nextAutoVideoStoryOutputFilePath.getFilePath());
                            String outputPath = file.getAbsolutePath();
                            Log.i(TAG, "::process: outputPath: " + outputPath);
                            saveEngine.setOutputFile(outputPath);
                            saveEngine.process();

                            // Posted to the handler's thread, so the message is logged there
                            // rather than on the render thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i(TAG, "::perform: run: Videostory Created!");
                                }
                            });
                            // The job is marked COMPLETED before the output is registered and
                            // before the media are tagged.
                            Jobs.updateStatus(this, job, JobStatus.COMPLETED);
                            nextAutoVideoStoryOutputFilePath.onFileCreated(getApplicationContext());
                            Log.d(TAG, "perform: 04");

                            // The same tag as in the short-cluster branches, so media from a
                            // rendered cluster are also marked as used.
                            for(final MediaDescriptorDatabase.Media media : mediaCluster.getMediaList()){
                                // mark media as used in cluster 01
                                media.setUsedInList("cluster-01-" + mediaCluster.getMediaList().get(0).getDateTime());
                                Medias.insertOrUpdate(getApplicationContext(), media);
                            }

                            EventEngine.onVideoOutput(file.getAbsolutePath(),
                                    getApplicationContext(),
                                    mediaCluster,
                                    director.getVideoStoryTheme()
                            );

                            // onNewAutoCreated runs on the handler's thread, not on the render
                            // thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    VideoStoryUtils.onNewAutoCreated(getApplicationContext());
                                }
                            });
                            // Advanced only after a successful render; rejected clusters do not
                            // change the index.
                            DirectorV2.increaseAutoGenerationIndex(getApplicationContext());

                            // output the media cluster detail into file
                            createMediaClusterDetailFiles(mediaCluster, saveEngine.getOutputFile());

                            Log.d(TAG, "perform: - 05 ");
                            // Returns early because COMPLETED was already written above, so the
                            // update at the end of the method is skipped.
                            return;
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        Jobs.updateStatus(this, job, JobStatus.COMPLETED);
        Log.d(TAG, "perform: -");
    }

    /**
     * Needs more than 10 consecutive true results, that is 11 checks in a row with 10 sleeps of
     * 100 ms between them, so it waits at least about one second. A single false result resets the
     * count to 0.
     */
    private void waitForAllScannerComplete() {
        int barrier = 0;
        while (true) {
            boolean completed = MediaAnalyzer.Statuses.allScannerCompleted(getApplicationContext());
            Log.d(TAG, "run: allScannerCompleted=" + completed);
            if (completed) {
                barrier++;
            } else {
                barrier = 0;
            }
            if (barrier > 10) {
                // require more than 10 consecutive completed checks, 100ms apart,
                // to reduce false positive
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rewrites filesDir/videostory/media-detail.csv with one line per media row: file path,
     * date-time (empty when null) and quality, separated by commas.
     */
    private void saveMediaDetails(final Context applicationContext) {
        // Save the media list to media-detail csv file
        Cursor cursor = getContentResolver().query(Medias.URI.getContentUri(getApplicationContext()), null, null, null, null);
        if (cursor != null) {
            // When the cursor is empty no file is written, so any CSV from an earlier run stays as
            // it was.
            if (cursor.moveToFirst()) {
                try {
                    File csvFile = new File(applicationContext.getFilesDir() + "/videostory", "media-detail.csv");
                    // Creates the videostory folder if it does not exist yet.
                    csvFile.getParentFile().mkdirs();
                    BufferedWriter bw = new BufferedWriter(new FileWriter(csvFile));
                    try {
                        Media media;
                        do {
                            media = Media.createFromCursor(cursor);
                            bw.write(media.getFilePath());
                            bw.write(",");
                            bw.write(media.getDateTime() != null ? media.getDateTime().toString() : "");
                            bw.write(",");
                            bw.write(media.getQuality() + "");
                            bw.newLine();
                        } while (cursor.moveToNext());
                    } finally {
                        // The writer is closed even when writing a row throws; an IOException is
                        // then printed and perform continues.
                        bw.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }
    }

    protected void extractResources() {
        Log.d(TAG, "::extractResources");
        // Starts copying the style resources without waiting for it to finish, and passes null for
        // both optional arguments.
        ResourceExtractor.copyStyleResourcesAsync(
                getApplicationContext(), null, null
        );
    }

    /**
     * Builds a notification that opens VideoStoryActivity with the file path in VIDEO_FILE. With
     * FLAG_UPDATE_CURRENT and request code 0, a later call replaces the extras of the pending
     * intent, so the latest path wins.
     */
    private void sendNotification(String filepath) {
        int notificationId = id;
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_noti)
                        .setContentTitle("Videostory")
                        .setContentText("Videostory Created!");
        Intent targetIntent = new Intent();
        targetIntent.setClassName(this, "com.dranoto.videostory.activity.VideoStoryActivity");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        targetIntent.putExtra(VIDEO_FILE, filepath);
        stackBuilder.addNextIntent(targetIntent);

        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * The second argument is the video output path; the cluster's JSON is written next to it with
     * ".txt" appended, so "story.mp4" becomes "story.mp4.txt". Any Throwable, including one from
     * building the JSON, is printed and swallowed, so perform continues.
     */
    private void createMediaClusterDetailFiles(MediaCluster mediaCluster, final String json) throws IOException {
        try {
            FileOutputStream fos = new FileOutputStream(new File(json + ".txt"));
            try {
                fos.write(JsonUtils.createJsonObject(mediaCluster).toString().getBytes());
            } finally {
                fos.close();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Returning null means the service cannot be bound and can only be started.
        return null;
    }
}
