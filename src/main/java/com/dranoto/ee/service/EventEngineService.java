/*
 * Runs automatic video creation as a started service. Each start command posts a job to a named
 * background thread. The job records itself through EventEngine.Jobs, waits for the media scanners
 * to settle, writes the media list to a CSV file, then runs the four cluster builders in array
 * order. Each cluster passes through producer, director and renderer stages; if its expected
 * length falls below a stage's threshold, its media is tagged and stored instead. The first
 * cluster that renders successfully ends the run. Job status follows each stage.
 */
package com.dranoto.ee.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.dranoto.common.json.utils.JsonUtils;
import com.dranoto.common.resource.utils.ResourceExtractor;
import com.dranoto.demo.videostory.R;
import com.dranoto.director.DirectorV2;
import com.dranoto.dsg.mmap.api.videoeditor.OnProgressUpdateListener;
import com.dranoto.ee.EventEngine;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.cm.MVClusterBuilder;
import com.dranoto.engine.MediaClusterSaveEngine;
import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.os.ThreadFactory;
import com.dranoto.producer.MediaClusterProducerV2;
import com.dranoto.videostory.utils.VideoStoryUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

@Deprecated
public class EventEngineService extends Service {

    private static final String TAG = "EventEngineService";
    public static final String VIDEO_FILE = "com.dranoto.videostory.videofile";

    /**
     * Created on the thread that constructs the service, which for an Android service is the main
     * thread, so runnables posted here run there and not on the render thread.
     */
    private Handler handler = new Handler();

    /**
     * Notification id; notifying again with the same id replaces the earlier notification.
     */
    private int id = 10001;
    private static final String RENDER_THREAD = "render.thread";
    public static final String SAVE_EX_PARAMS = "save.ex.params";
    public static final String JOB_TYPE = "job.type";
    /**
     * Volatile because onStartCommand writes it on the main thread while perform(Context, String)
     * can read it from PerformTask's background thread.
     */
    private volatile EngineUtils.SaveExParams saveExParams;
    private static final boolean ENABLE_OLD = true;

    private static final MVClusterBuilder[] CLUSTER_BUILDERS;
    static {
        // Tried in this order. Because the run stops after the first rendered video, a later
        // builder only runs when no earlier builder produced a successful render. The first
        // builder's first argument is 2 × 24 × 3,600,000 = 172,800,000.
        CLUSTER_BUILDERS = new MVClusterBuilder[]{
                new MVClusterBuilder(2 * 24 * 3600_000L, 30f),
                new MVClusterBuilder(8 * 24 * 3600_000L, 30f),
                new MVClusterBuilder(32 * 24 * 3600_000L, 30f),
                new MVClusterBuilder(-1, 30f)
        };
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service only works by being started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starts the style resource copy asynchronously and does not wait for it before posting
        // the job.
        extractResources();

        final String jobType;
        // The intent is null when the system restarts this sticky service. That path uses the
        // special-case save params and the job type "default".
        if (intent != null) {
            Serializable tmp = intent.getSerializableExtra(SAVE_EX_PARAMS);
            if (tmp != null) {
                // Replaced only when the extra is present, so a start without it reuses the
                // previous start's params.
                saveExParams = (EngineUtils.SaveExParams) tmp;
            }
            jobType = intent.getStringExtra(JOB_TYPE);
        } else {
            saveExParams = EngineUtils.getSpecialCaseProcessorSaveExParams(this);
            jobType = "default";
        }

        // A snapshot taken now, so a later start command that changes the field cannot alter the
        // params of a job already posted.
        final EngineUtils.SaveExParams exParams = saveExParams;
        ThreadFactory.post(RENDER_THREAD, new Runnable() {
            @Override
            public void run() {
                perform(getApplicationContext(), jobType, exParams);
            }});
        // START_STICKY asks the system to recreate the service after it is killed, delivering the
        // null intent handled above.
        return START_STICKY;
    }

    final void perform(Context context, String jobType) {
        // Entry point used by PerformTask. Unlike onStartCommand, it reads the field at call time
        // rather than using a snapshot.
        perform(context, jobType, saveExParams);
    }

    private void perform(Context context, String jobType, final EngineUtils.SaveExParams exParams) {
        Log.d(TAG, "perform: +");

        // The stored job returned here is the record that every later status and progress update
        // writes to.
        final EventEngine.Job job= EventEngine.Jobs.insertOrUpdate(this, EventEngine.Job.create(jobType));
        EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.WAITING_FOR_MEDIA_ANALYZER);
        // Blocks this thread until the scanners report completion, so clustering runs on finished
        // analysis results.
        waitForAllScannerComplete();
        saveMediaDetails(context);

        // Labelled so the render branch can leave both the cluster loop and the builder loop at
        // once.
        builderLoop:
        for (int i = 0; i < CLUSTER_BUILDERS.length; i++) {
            Log.d(TAG, "perform: 00.00");

            EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.CLUSTER_BUILDER_PROCESS);
            try {
                // A failing builder is only printed; whatever clusters it returns are still read
                // and handled below.
                CLUSTER_BUILDERS[i].process(getApplicationContext());
            } catch (Throwable t) {
                t.printStackTrace();
            }

            System.gc();
            List<MediaCluster> mediaClusters = CLUSTER_BUILDERS[i].getMediaClusters();
            Log.d(TAG, "perform: 00.00 " + mediaClusters.size());

            for (final MediaCluster mediaCluster : mediaClusters) {
                Log.d(TAG, "perform: 00 " + mediaCluster.getMediaList().size());

                // Expected length is rechecked after each stage, using the stage index: under 6 s
                // before the producer, under 7 s after the producer and after the director. A
                // cluster estimated at 5 s here is only tagged and stored, and the producer never
                // runs.
                if (mediaCluster.calculateExpectedTimeSec(0) < 6) {

                    Log.d(TAG, "perform: 00.01 ");
                    for (final MediaDescriptorDatabase.Media media : mediaCluster.getMediaList()) {
                        // Every media in the cluster gets the same tag, "cluster-01-" followed by
                        // the first media's date time, and is written back to the media database.
                        media.setUsedInList("cluster-01-" + mediaCluster.getMediaList().get(0).getDateTime());
                        Log.d(TAG, "perform: " + media);
                        MediaDescriptorDatabase.Medias.insertOrUpdate(getApplicationContext(), media);
                    }
                } else {
                    Log.d(TAG, "perform: 01 ");

                    EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.PRODUCER_PROCESS);

                    new MediaClusterProducerV2(getApplicationContext(), mediaCluster).process();

                    // Re-estimated with index 1 now that the producer has processed the cluster.
                    if (mediaCluster.calculateExpectedTimeSec(1) < 7) {
                        Log.d(TAG, "perform: 01.01 ");
                        for (final MediaDescriptorDatabase.Media media : mediaCluster.getMediaList()) {
                            media.setUsedInList("cluster-01-" + mediaCluster.getMediaList().get(0).getDateTime());
                            MediaDescriptorDatabase.Medias.insertOrUpdate(getApplicationContext(), media);
                        }

                    } else {
                        Log.d(TAG, "perform: 02 ");

                        EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.DIRECTOR_PROCESS);

                        // The director's theme is reused by the save engine and by onVideoOutput,
                        // so the director must finish before rendering starts.
                        DirectorV2 directorV2 = new DirectorV2(getApplicationContext(), mediaCluster);
                        directorV2.process();
                        Log.d(TAG, "perform: " + mediaCluster);

                        if (mediaCluster.calculateExpectedTimeSec(2) < 7) {
                            Log.d(TAG, "perform: 02.01 ");

                            for (final MediaDescriptorDatabase.Media media : mediaCluster.getMediaList()) {
                                media.setUsedInList("cluster-01-" + mediaCluster.getMediaList().get(0).getDateTime());
                                MediaDescriptorDatabase.Medias.insertOrUpdate(getApplicationContext(), media);
                            }

                        } else {
                            // Any throwable during rendering or the follow-up steps is printed,
                            // and the loop moves on to the next cluster. A failed render therefore
                            // does not end the run.
                            try {

                                Log.d(TAG, "perform: 03 ");

                                EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.RENDERER_PROCESS);

                                MediaClusterSaveEngine mediaClusterSaveEngine = new MediaClusterSaveEngine();
                                mediaClusterSaveEngine.setContext(getApplicationContext());
                                mediaClusterSaveEngine.setMediaCluster(mediaCluster);
                                mediaClusterSaveEngine.setVideoStoryTheme(directorV2.getVideoStoryTheme());
                                // Each callback stores the job with its new progress value; the
                                // int argument is not read.
                                OnProgressUpdateListener progressUpdateListener = new OnProgressUpdateListener() {
                                    @Override
                                    public void onProgressUpdate(int i, float v) {
                                        job.setCurrentProgress(v);
                                        EventEngine.Jobs.insertOrUpdate(EventEngineService.this, job);
                                    }
                                };
                                mediaClusterSaveEngine.setListener(progressUpdateListener);
                                mediaClusterSaveEngine.setSaveExParams(exParams);

                                // onFileCreated for this output file is called only after the
                                // render returns and the job is marked COMPLETED.
                                VideoStoryUtils.OutputFile nextAutoVideoStoryOutputFilePath = VideoStoryUtils.getNextAutoVideoStoryOutputFilePath(getApplicationContext());
                                File file = new File(nextAutoVideoStoryOutputFilePath.getFilePath());
                                String outputPath = file.getAbsolutePath();
                                Log.i(TAG, "::process: outputPath: " + outputPath);
                                mediaClusterSaveEngine.setOutputFile(outputPath);
                                mediaClusterSaveEngine.process();

                                if (ENABLE_OLD) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.i(TAG, "::perform: run: Videostory Created!");
                                        }
                                    });
                                }

                                EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.COMPLETED);
                                nextAutoVideoStoryOutputFilePath.onFileCreated(getApplicationContext());

                                Log.d(TAG, "perform: 04");
                                for (final MediaDescriptorDatabase.Media media : mediaCluster.getMediaList()) {
                                    media.setUsedInList("cluster-01-" + mediaCluster.getMediaList().get(0).getDateTime());
                                    MediaDescriptorDatabase.Medias.insertOrUpdate(getApplicationContext(), media);
                                }

                                EventEngine.onVideoOutput(file.getAbsolutePath(), getApplicationContext(), mediaCluster, directorV2.getVideoStoryTheme());

                                // Posted to the handler, so onNewAutoCreated runs on the handler's
                                // thread rather than the render thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        VideoStoryUtils.onNewAutoCreated(getApplicationContext());
                                    }
                                });

                                DirectorV2.increaseAutoGenerationIndex(getApplicationContext());

                                // Writes the cluster as JSON next to the path that the save engine
                                // reports as its output.
                                createMediaClusterDetailFiles(mediaCluster, mediaClusterSaveEngine.getOutputFile());

                                Log.d(TAG, "perform: 05 ");
                                // only one video is rendered per run
                                break builderLoop;

                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }


                    }
                }
            }
        }
        Log.d(TAG, "perform: -");

    }

    /**
     * For an output file /x/story.mp4, the JSON goes to /x/story.mp4.txt. Although the method
     * declares IOException, every throwable is caught and printed here.
     */
    private void createMediaClusterDetailFiles(MediaCluster mc, String outputFile) throws IOException {
        try {
            File fRoot = new File(outputFile + ".txt");
            FileOutputStream fout = new FileOutputStream(fRoot);
            try {
                // getBytes() without arguments encodes with the platform default charset.
                fout.write(JsonUtils.createJsonObject(mc).toString().getBytes());
            } finally {
                fout.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * Polls every 100 ms and leaves only after more than ten consecutive completed readings, which
     * means eleven readings and about 1.1 s. A single incomplete reading resets the count. There
     * is no timeout, and an interrupt is printed while polling continues.
     */
    private void waitForAllScannerComplete() {
        int count = 0;
        while (true) {
            boolean allScannerCompleted = MediaAnalyzer.Statuses.allScannerCompleted(getApplicationContext());
            Log.d(TAG, "run: allScannerCompleted=" + allScannerCompleted);
            if (allScannerCompleted) {
                count++;
            } else {
                count = 0;
            }
            if (count > 10) {
                break;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void saveMediaDetails(Context context) {
        // Queries every media row through the content resolver, with no selection or sort order.
        Cursor cursor = getContentResolver().query(MediaDescriptorDatabase.Medias.URI.getContentUri(getApplicationContext()), null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    do {
                        // FileWriter truncates, so each run rewrites
                        // filesDir/videostory/media-detail.csv. The outer do-while(false) body
                        // runs exactly once.
                        File file = new File(context.getFilesDir() + "/videostory", "media-detail.csv");
                        file.getParentFile().mkdirs();

                        BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));
                        try {
                        do {
                            MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Media.createFromCursor(cursor);

                            // Each line holds path, date time (empty when null) and quality,
                            // separated by commas.
                            bufferedWriter.write(media.getFilePath());
                            bufferedWriter.write(",");
                            bufferedWriter.write(media.getDateTime() != null ? media.getDateTime().toString() : "");
                            bufferedWriter.write(",");
                            bufferedWriter.write(media.getQuality() + "");
                            bufferedWriter.newLine();
                        } while (cursor.moveToNext());
                        } finally {
                            bufferedWriter.close();
                        }
                    } while (false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Closed after writing, and also after a caught IOException. A cursor with no rows is
            // closed without the file being created.
            cursor.close();
        }
    }


    /**
     * Builds a notification that, when tapped, opens VideoStoryActivity with the video path in the
     * VIDEO_FILE extra.
     */
    private void sendNotification(String videoFile) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_noti)
                .setContentTitle("Videostory")
                .setContentText("Videostory Created!");

        Intent resultIntent = new Intent();
        resultIntent.setClassName(this, "com.dranoto.videostory.activity.VideoStoryActivity");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        resultIntent.putExtra(VIDEO_FILE, videoFile);

        stackBuilder.addNextIntent(resultIntent);

        // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an existing matching
        // pending intent, so the latest video path is delivered.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
    }


    protected void extractResources() {
        Log.d(TAG, "::extractResources");
        ResourceExtractor.copyStyleResourcesAsync(getApplicationContext(), null, null);
    }

}
