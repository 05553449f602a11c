/*
 * Finishes a video story job. It marks the input's event as created, with its output path and
 * time, in the events database, and sets the job status to completed. It then logs the verdict and
 * power state, reports the video output to the event engine, and writes the cluster as JSON next
 * to the video. No output is produced for later components.
 */
package com.dranoto.ee.service.component;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.dranoto.common.component.Component;
import com.dranoto.common.json.utils.JsonUtils;
import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.demo.videostory.R;
import com.dranoto.ee.EventEngine;
import com.dranoto.ee.MediaCluster;
import com.dranoto.mediaevents.MediaEvent;
import com.dranoto.mediaevents.db.MediaEventsDataSource;
import com.dranoto.videostory.utils.VideoStoryUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class OnCompletionComponent extends AbstractMediaEventComponent {

    public static final String VIDEO_FILE = "com.dranoto.videostory.videofile";
    private static final String TAG = "OnCompletionComponent";
    /**
     * Created with no looper argument, so it binds to the looper of the thread that constructs
     * this component; posted runnables run there, not on the processing thread.
     */
    private Handler handler = new Handler();
    /**
     * Fixed notification id, so a new notification replaces an earlier one that is still shown.
     */
    private int id = 10001;

    @Override
    public void process(Component.ProcessHandler processHandler, Component.OnProcessUpdateListener onProcessUpdateListener) {
        Log.d(TAG, "process: ");
        setOutput(null);
        // Every step shares one catch, so the first failure skips all later steps, including the
        // completed status, and is only printed; a null media event in the database update is one
        // such failure.
        try {
            updateEventDatabase(getInput().getMediaEvent());
            updateStatus(EventEngine.JobStatus.COMPLETED);
            JobLogger.logVerdict();

            JobLogger.logPowerStatus(getContext());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "::perform: run: Videostory Created!");
                }
            });


            EventEngine.onVideoOutput(getInput().getOutputPath(), getContext(),
                    getInput().getSingleMediaCluster(), getInput().getVideoStoryTheme());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    VideoStoryUtils.onNewAutoCreated(getContext());
                }
            });
            createMediaClusterDetailFiles(getInput().getSingleMediaCluster(), getInput().getOutputPath());
            Log.d(TAG, "process: -");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Stamps the event with the current time and the input's output path before storing it through
     * a fresh data source.
     */
    private void updateEventDatabase(MediaEvent eventToUpdate) {
        eventToUpdate.setVsCreated(true);
        eventToUpdate.setVsCreationDate(System.currentTimeMillis());
        Log.i(TAG, "updateEventDatabase: getInput().getOutputPath(): " + getInput().getOutputPath());
        eventToUpdate.setVsOutputFilePath(getInput().getOutputPath());
        MediaEventsDataSource dataSource = new MediaEventsDataSource(getContext());
        dataSource.updateVSCreationStatusForEvent(eventToUpdate);
    }

    @Override
    public boolean canProcess() {
        // The output path is required because both the event record and the detail file name are
        // built from it.
        return getInput()!= null && getInput().getOutputPath() != null;
    }

    private void sendNotification(String outputPath) {
        NotificationCompat.Builder notification = new NotificationCompat.Builder(getContext());
        notification.setSmallIcon(R.mipmap.ic_noti)
        .setContentTitle("Videostory").setContentText("Videostory Created!");

        Intent intent = new Intent();
        intent.setClassName(getContext(), "com.dranoto.videostory.activity.VideoStoryActivity");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext());
        intent.putExtra(VIDEO_FILE, outputPath);
        stackBuilder.addNextIntent(intent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and replaces
        // its extras with the new video path.
        notification.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager notificationManager = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification.build());
    }

    private void createMediaClusterDetailFiles(MediaCluster cluster, String videoStoryPath) throws IOException {
        FileOutputStream fileOutputStream = null;

        try {
            // For an output path of /stories/a.mp4 the detail file is /stories/a.mp4.txt; an
            // existing file is overwritten.
            fileOutputStream = new FileOutputStream(new File(videoStoryPath + ".txt"));
            fileOutputStream.write(JsonUtils.createJsonObject(cluster).toString().getBytes());
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
