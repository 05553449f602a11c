/*
 * A started service that builds one video story per run on a background thread named
 * "render.thread". Each start command takes save parameters and a job type from the intent, or
 * defaults after a restart with a null intent, then posts a run. A run moves a persisted job
 * record through its statuses. It waits for the media scanners to settle, writes a media CSV, and
 * clusters DCIM media. It then takes the first event an event finder returns and passes that event
 * through the producer, the director and the save engine. Early exits and a successful render can
 * each queue another run, which makes the runs chain.
 */
package com.dranoto.ee.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.dranoto.common.json.utils.JsonUtils;
import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.common.resource.utils.ResourceExtractor;
import com.dranoto.demo.videostory.R;
import com.dranoto.director.MediaEventDirector;
import com.dranoto.dsg.mmap.api.videoeditor.OnProgressUpdateListener;
import com.dranoto.ee.EventEngine;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.engine.MediaClusterSaveEngine;
import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.ma.AnalysisMode;
import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mediaclustering.MediaClusteringEngine;
import com.dranoto.mediaclustering.MediaItem;
import com.dranoto.os.ThreadFactory;
import com.dranoto.producer.MediaEventProducer;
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
public class EventEngineServiceV3 extends Service {
    /**
     * Package-private so EventEngineServiceV3Task can tag its log lines with the same name.
     */
    static final String TAG = EventEngineServiceV3.class.getSimpleName();
    /**
     * The finders are consulted in this order, and the first one that returns a non-null event
     * wins. They are static instances shared by every run, so their context and result are reset
     * before each use.
     */
    private static final EventFinder[] EVENT_FINDER_LIST = new EventFinder[]{
            new InstantEventFinder(),
            new VacationEventFinder(),
            new HighlightsEventFinderv2()
    };
    /**
     * Built when the service is constructed, so posted runnables run on that thread's looper,
     * which for a Service is the main thread.
     */
    private Handler handler = new Handler();
    /**
     * A fixed notification id, so each new notification replaces the previous one.
     */
    private int id = 10001;
    public static final String VIDEO_FILE = "com.dranoto.videostory.videofile";
    public static final String SAVE_EX_PARAMS = "save.ex.params";
    public static final String JOB_TYPE = "job.type";
    /**
     * Volatile because onStartCommand writes it on the main thread while runs read it on the
     * render thread.
     */
    private volatile EngineUtils.SaveExParams saveExParams;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        extractResources();

        String jobType;
        if (intent != null) {
            // The field is overwritten only when the extra is present; otherwise the value from an
            // earlier start command is kept.
            Serializable serializable = intent.getSerializableExtra(SAVE_EX_PARAMS);
            if (serializable != null) {
                saveExParams = (EngineUtils.SaveExParams) serializable;
            }

            // This can be null when the extra is absent, and it is passed on unchanged as the job
            // type.
            jobType = intent.getStringExtra(JOB_TYPE);
        } else {
            // A null intent is what a START_STICKY service gets when the system recreates it, so
            // that case runs with special-case save parameters and the "default" job type.
            saveExParams = EngineUtils.getSpecialCaseProcessorSaveExParams(this);
            jobType = "default";
        }
        performInBackground(jobType);

        return START_STICKY;
    }

    private static final String RENDER_THREAD = "render.thread";

    private void performInBackground(final String jobType) {
        // Captured when the run is posted, so a later start command that replaces saveExParams
        // does not change the parameters of a run already queued.
        final EngineUtils.SaveExParams exParams = saveExParams;
        ThreadFactory.post(RENDER_THREAD, new Runnable() {
            @Override
            public void run() {
                // The logger writes into the video-story output folder and is started and stopped
                // around each run.
                JobLogger.start(VideoStoryUtils.getOutputFolder().getAbsolutePath());
                JobLogger.log(TAG, jobType);
                perform(getApplicationContext(), jobType, exParams);
                JobLogger.stop();
            }
        });
    }

    /**
     * Package-private entry used by EventEngineServiceV3Task. It reads saveExParams at call time
     * instead of taking a snapshot.
     */
    final void perform(final Context context, String jobType) {
        perform(context, jobType, saveExParams);
    }

    private void perform(final Context context, String jobType, final EngineUtils.SaveExParams exParams) {
        Log.d(TAG, "perform: +");
        // Creates and persists a job record for this type. The returned job is the handle for
        // every later status update.
        EventEngine.Job job = EventEngine.Jobs.insertOrUpdate(this, EventEngine.Job.create(jobType));

        EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.WAITING_FOR_MEDIA_ANALYZER);
        JobLogger.log(TAG, EventEngine.JobStatus.WAITING_FOR_MEDIA_ANALYZER.toString());

        // Blocks until the scanners report completion for a sustained period; the analysis results
        // are not read before that.
        waitForAllScannerComplete();

        saveMediaDetails(context);

        EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.CLUSTER_BUILDER_PROCESS);
        JobLogger.log(TAG, EventEngine.JobStatus.CLUSTER_BUILDER_PROCESS.toString());

        MediaClusteringEngine clusteringEngine = new MediaClusteringEngine(getApplicationContext());
        List<MediaDescriptorDatabase.Media> mediaList = MediaDescriptorDatabase.Medias.queryAll(getApplicationContext());
        ArrayList<MediaItem> mediaItemList = new ArrayList<>();
        for (MediaDescriptorDatabase.Media media : mediaList) {
            // Keeps only media whose path contains the public DCIM directory's name, compared
            // case-insensitively. For example, ".../dcim/Camera/a.jpg" is kept and
            // ".../Download/b.jpg" is dropped.
            if (media.getFilePath().toLowerCase().contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getName().toLowerCase())) {
                mediaItemList.add(media.getMediaItems());
            }
        }
        clusteringEngine.clusterMediaItems(mediaItemList);

        EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.EVENT_SEARCH_PROCESS);
        JobLogger.log(TAG, EventEngine.JobStatus.EVENT_SEARCH_PROCESS.toString());

        MediaEvent mediaEvent = null;
        for (EventFinder eventFinder : EVENT_FINDER_LIST) {
            eventFinder.setContext(getApplicationContext());
            // Clears any event left over from an earlier run, so a stale result is not mistaken
            // for a new one.
            eventFinder.setResult(null);
            eventFinder.process();
            mediaEvent = eventFinder.getResult();

            if (mediaEvent != null) {
                break;
            }
        }
        Log.d(TAG, "perform: " + mediaEvent);

        // When no finder produces an event, the job is completed and no follow-up run is queued.
        if (mediaEvent == null) {
            EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.COMPLETED);
            JobLogger.log(TAG, EventEngine.JobStatus.COMPLETED.toString());
            Log.d(TAG, "perform: - 000 ");
            return;
        } else {
            Log.d(TAG, "perform: " + mediaEvent.getMediaEvent());
            Log.d(TAG, "perform: 00 " + mediaEvent.getMediaEvent().getMediaClusterList().size());
        }
        // Stage 0 check: a negative expected time ends this run. A new run is posted before the
        // job is marked COMPLETED.
        if (mediaEvent.calculateExpectedTimeSec(0) < 0) {
            Log.d(TAG, "perform: 00.01 ");
            JobLogger.log(TAG, EventEngine.JobStatus.COMPLETED.toString());
            performInBackground(jobType);

            EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.COMPLETED);
            JobLogger.log(TAG, EventEngine.JobStatus.COMPLETED.toString());
            Log.d(TAG, "perform: -");
            return;
        } else {
            Log.d(TAG, "perform: 01 ");
        }

        EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.PRODUCER_PROCESS);
        JobLogger.log(TAG, EventEngine.JobStatus.PRODUCER_PROCESS.toString());

        // The producer runs in ACCURATE analysis mode over the chosen event.
        MediaEventProducer mediaEventProducer = new MediaEventProducer(getApplicationContext(), mediaEvent, AnalysisMode.ACCURATE, null, null);
        mediaEventProducer.process();

        // The same check as stage 0, repeated after production at stage 1.
        if (mediaEvent.calculateExpectedTimeSec(1) < 0) {
            Log.d(TAG, "perform: 01.01 ");
            JobLogger.log(TAG, EventEngine.JobStatus.COMPLETED.toString());
            performInBackground(jobType);

            EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.COMPLETED);
            JobLogger.log(TAG, EventEngine.JobStatus.COMPLETED.toString());
            Log.d(TAG, "perform: -");
            return;
        } else {
            Log.d(TAG, "perform: 02 ");
        }

        EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.DIRECTOR_PROCESS);
        JobLogger.log(TAG, EventEngine.JobStatus.DIRECTOR_PROCESS.toString());

        MediaEventDirector mediaEventDirector = new MediaEventDirector(getApplicationContext(), mediaEvent);
        mediaEventDirector.process();
        Log.d(TAG, "perform: " + mediaEvent);
        // Stage 2 check, after the director has processed the event.
        if (mediaEvent.calculateExpectedTimeSec(2) < 0) {
            Log.d(TAG, "perform: 02.01 ");
            JobLogger.log(TAG, EventEngine.JobStatus.COMPLETED.toString());
            performInBackground(jobType);

            EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.COMPLETED);
            JobLogger.log(TAG, EventEngine.JobStatus.COMPLETED.toString());
            Log.d(TAG, "perform: -");
            return;
        } else {
            Log.d(TAG, "perform: 03 ");
        }

        // Any Throwable from rendering or from the follow-up steps marks the job COMPLETED, and no
        // new run is queued.
        try {
            EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.RENDERER_PROCESS);
            JobLogger.log(TAG, EventEngine.JobStatus.RENDERER_PROCESS.toString());

            MediaClusterSaveEngine videoStorySaveEngine = new MediaClusterSaveEngine();
            videoStorySaveEngine.setContext(getApplicationContext());
            videoStorySaveEngine.setMediaEvent(mediaEvent);
            // Every progress callback stores the float progress on the job and persists it, so the
            // job record tracks rendering live.
            videoStorySaveEngine.setListener(new OnProgressUpdateListener() {
                @Override
                public void onProgressUpdate(int i, float v) {
                    job.setCurrentProgress(v);
                    EventEngine.Jobs.insertOrUpdate(getApplicationContext(), job);
                    JobLogger.log(TAG, job.toString());
                }
            });
            videoStorySaveEngine.setSaveExParams(exParams);

            // The output path comes from the event's short type name and its event start time.
            final VideoStoryUtils.OutputFile outputFile = VideoStoryUtils.getNextAutoVideoStoryOutputFilePath(getApplicationContext(), mediaEvent.getShortType().getShortName(), mediaEvent.getMediaEvent().getEventStartTimeMs());
            File file = new File(outputFile.getFilePath());
            String outputPath = file.getAbsolutePath();
            Log.i(TAG, "::process: outputPath: " + outputPath);
            videoStorySaveEngine.setOutputFile(outputPath);

            videoStorySaveEngine.process();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "::perform: run: Videostory Created!");
                }
            });

            // The job is marked COMPLETED before the output file is registered and before the
            // event engine is told about the video.
            EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.COMPLETED);
            JobLogger.log(TAG, EventEngine.JobStatus.COMPLETED.toString());

            outputFile.onFileCreated(getApplicationContext());
            Log.d(TAG, "perform: 04");
            EventEngine.onVideoOutput(file.getAbsolutePath(), getApplicationContext(), mediaEvent.getSingleMediaCluster(), mediaEvent.getVideoStoryTheme());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    VideoStoryUtils.onNewAutoCreated(getApplicationContext());
                }
            });

            // The cluster JSON goes next to the rendered file with ".txt" appended, so "story.mp4"
            // gives "story.mp4.txt".
            createMediaClusterDetailFiles(mediaEvent.getSingleMediaCluster(), videoStorySaveEngine.getOutputFile());

            Log.d(TAG, "perform: - 05 ");

            // Runs of type "POWER_STATE" stop here; every other job type queues another run.
            if (!"POWER_STATE".equals(jobType)) {
                performInBackground(jobType);
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();

            EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.COMPLETED);
            JobLogger.log(TAG, EventEngine.JobStatus.COMPLETED.toString());
            Log.d(TAG, "perform: -");
        }

    }

    /**
     * Polls every 100 ms and returns only after more than 10 consecutive positive readings, which
     * is 11 readings or about 1.1 s. Any negative reading resets the count, and there is no
     * timeout.
     */
    private void waitForAllScannerComplete() {
        int count = 0;
        while (true) {
            boolean completed = MediaAnalyzer.Statuses.allScannerCompleted(getApplicationContext());
            Log.d(TAG, "run: allScannerCompleted=" + completed);
            if (completed) {
                count++;
            } else {
                count = 0;
            }

            if (count > 10) {
                break;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }

    /**
     * Save the media details to media-detail.csv.
     */
    private void saveMediaDetails(final Context context) {
        Uri mediaUri = MediaDescriptorDatabase.Medias.URI.getContentUri(getApplicationContext());
        // A query with null projection and selection returns every column of every media row.
        Cursor cursor = getContentResolver().query(mediaUri, null, null, null, null);
        if (cursor != null) {
            // An empty cursor writes nothing, so any earlier CSV stays as it is.
            if (cursor.moveToFirst()) {
                try {
                    // Writes to <filesDir>/videostory/media-detail.csv. The parent directory is
                    // created first because FileWriter does not create it.
                    File file = new File(context.getFilesDir() + "/videostory", "media-detail.csv");
                    file.getParentFile().mkdirs();

                    // FileWriter without append truncates the file, so each run rewrites the whole
                    // CSV.
                    try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file))) {
                    do {
                        MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Media.createFromCursor(cursor);

                        bufferedWriter.write(media.getFilePath());
                        bufferedWriter.write(",");
                        // Each row is the file path, the date-time (empty when null) and the
                        // quality, separated by commas.
                        bufferedWriter.write(media.getDateTime() != null ? media.getDateTime().toString() : "");
                        bufferedWriter.write(",");
                        bufferedWriter.write("" + media.getQuality());
                        bufferedWriter.newLine();
                    } while (cursor.moveToNext());
                    }
                } catch (IOException ie) {
                    // A write failure is printed, and the cursor is still closed below.
                    ie.printStackTrace();
                }
            }
            cursor.close();
        }
    }

    /**
     * Starts an asynchronous copy of the style resources on every start command; it does not wait
     * for the copy to finish.
     */
    protected void extractResources() {
        Log.d(TAG, "::extractResources");
        ResourceExtractor.copyStyleResourcesAsync(getApplicationContext(), null, null);
    }

    /**
     * Builds a notification whose tap opens VideoStoryActivity with the output path in the
     * VIDEO_FILE extra. Because of the fixed id and FLAG_UPDATE_CURRENT, it replaces any earlier
     * one.
     */
    private void sendNotification(String outputFile) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_noti)
                        .setContentTitle("Videostory")
                        .setContentText("Videostory Created!");
        Intent intent = new Intent();
        intent.setClassName(EventEngineServiceV3.this, "com.dranoto.videostory.activity.VideoStoryActivity");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        intent.putExtra(EventEngineServiceV3.VIDEO_FILE, outputFile);
        stackBuilder.addNextIntent(intent);

        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        builder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        mNotifyMgr.notify(id, builder.build());
    }


    /**
     * Every Throwable is caught and printed inside, so callers never see a failure despite the
     * declared IOException.
     */
    private void createMediaClusterDetailFiles(MediaCluster mediaCluster, String outputFile) throws IOException {
        try {
            try (FileOutputStream fileOutputStream = new FileOutputStream(new File(outputFile + ".txt"))) {
            // Serialises the cluster as JSON and writes it with the platform default charset.
            fileOutputStream.write(JsonUtils.createJsonObject(mediaCluster).toString().getBytes());
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
