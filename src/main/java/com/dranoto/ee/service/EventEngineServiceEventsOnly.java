/*
 * Runs a media job through a fixed three-stage component pipeline on a named background thread.
 * Each start command records optional save parameters and a job type, then posts work that inserts
 * a job record. The posted work then prepares each stage in order, gives it the previous stage's
 * output, and processes it. The job ends COMPLETED when a stage has nothing to process, cannot
 * move on, or the last stage finishes. It ends STOPPED when the user stop flag is seen early, and
 * some endings post another run. The save parameters field is written on the calling thread and
 * snapshotted when work is posted.
 */
package com.dranoto.ee.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dranoto.albumstory.utils.AlbumStoryUtils;
import com.dranoto.common.component.Component;
import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.common.power.utils.PowerUtils;
import com.dranoto.ee.EventEngine;
import com.dranoto.ee.EventEngine.Job;
import com.dranoto.ee.EventEngine.JobStatus;
import com.dranoto.ee.EventEngine.Jobs;
import com.dranoto.ee.MediaEvent;
import com.dranoto.ee.service.component.AbstractMediaEventComponent;
import com.dranoto.ee.service.component.ClusterBuilderComponentForAlbumStoryEventsOnly;
import com.dranoto.ee.service.component.CreateStoryComponent;
import com.dranoto.ee.service.component.EventFinderComponentForAlbumStoryEventsOnly;
import com.dranoto.engine.ManualVideoStoryEngineApi;
import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.os.ThreadFactory;

import java.io.Serializable;

public class EventEngineServiceEventsOnly extends Service {
    /**
     * Job type for which neither ending reposts another run.
     */
    public static final java.lang.String JOB_TYPE_ALBUM_STORY_DEMO_TRIGGER_MANUAL = "ALBUM_STORY_DEMO_TRIGGER_MANUAL";
    public static final java.lang.String STORY_ID = "story.id";
    public static final java.lang.String JOB_TYPE = "job.type";
    public static final java.lang.String SAVE_EX_PARAMS = "save.ex.params";
    private static final java.lang.String RENDER_THREAD = "render.thread";
    static final java.lang.String TAG = EventEngineServiceEventsOnly.class.getSimpleName();
    /**
     * Static, so every instance of the service shares these stage objects, and the order is the
     * data path: each stage's output becomes the next stage's input.
     */
    private static final AbstractMediaEventComponent[] MEDIA_EVENT_COMPONENT_LIST = new AbstractMediaEventComponent[]{
            new ClusterBuilderComponentForAlbumStoryEventsOnly(),
            new EventFinderComponentForAlbumStoryEventsOnly(),
            new CreateStoryComponent()
    };
    /**
     * Volatile because onStartCommand writes it while the background thread may read it through
     * the two-argument perform.
     */
    private volatile EngineUtils.SaveExParams saveExParams;

    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
        extractResources();
        ManualVideoStoryEngineApi.logBuildVersion();
        // Read before the branch because only the null-intent path uses it, to honour a user stop.
        final Job currentJob = EventEngine.getCurrentJob(getApplicationContext());
        Log.d(TAG, "onStartCommand: " + intent + " " + currentJob);
        final java.lang.String jobType;
        // A START_STICKY service is restarted by the system with a null intent, which takes the
        // else branch.
        if (intent != null) {
            Serializable serializableExtra = intent.getSerializableExtra(SAVE_EX_PARAMS);
            if (serializableExtra != null) {
                // When the extra is absent the value from an earlier start is kept.
                saveExParams = (EngineUtils.SaveExParams) serializableExtra;
            }
            jobType = intent.getStringExtra(JOB_TYPE);
        } else {
            // A restart after the user asked to stop only records STOPPED and starts no work.
            if (currentJob != null && currentJob.getUserStatus() == JobStatus.USER_STOPPED) {
                Jobs.updateStatus(getApplicationContext(), currentJob, JobStatus.STOPPED);
                return START_STICKY;
            }
            // Restarts run with the special-case save parameters and the job type "default".
            saveExParams = EngineUtils.getSpecialCaseProcessorSaveExParams(EventEngineServiceEventsOnly.this);
            jobType = "default";
        }
        performInBackground(jobType, intent);
        return START_STICKY;
    }

    private void performInBackground(final java.lang.String jobType, final Intent intent) {
        // Captured now, so a later onStartCommand replacing the field does not change the
        // parameters of work already queued.
        final EngineUtils.SaveExParams exParams = saveExParams;
        ThreadFactory.post(RENDER_THREAD, new Runnable() {
            @Override public void run() {
                // The job log lives in the album story output folder and brackets one whole
                // perform call.
                JobLogger.start(AlbumStoryUtils.getOutputFile(getApplicationContext()).getAbsolutePath());
                JobLogger.log(TAG, jobType);
                perform(jobType, intent, exParams);
                JobLogger.stop();
            }
        });
    }

    /**
     * Unlike the background path, this overload reads the field at call time rather than a
     * snapshot.
     */
    final void perform(final java.lang.String jobType, final Intent intent) {
        perform(jobType, intent, saveExParams);
    }

    private void perform(final java.lang.String jobType, final Intent intent, EngineUtils.SaveExParams exParams) {
        Log.d(TAG, "perform: +");
        // The stored job returned here is the record that params and every status update refer to.
        Job job = Jobs.insertOrUpdate(EventEngineServiceEventsOnly.this, Job.create(jobType));
        AbstractMediaEventComponent.ParamsMap params = new AbstractMediaEventComponent.ParamsMap();
        params.setContext(getApplicationContext());
        params.setJob(job);
        params.setSaveExParams(exParams);
        params.setOutputFolder(AlbumStoryUtils.getOutputFile(getApplicationContext()));
        final Component.ProcessHandler handler = new Component.ProcessHandler() {
            // Re-reads the current job on each call, so a stop recorded elsewhere is seen at the
            // next check.
            @Override public boolean isStopped() {
                Job currentJob = EventEngine.getCurrentJob(EventEngineServiceEventsOnly.this.getApplicationContext());
                Log.d(TAG, "isStopped: " + currentJob);
                return currentJob != null && currentJob.getUserStatus() == JobStatus.USER_STOPPED;
            }

            @Override public Component.ProcessHandler setStopped() {
                return this;
            }
        };
        final Component.OnProcessUpdateListener listener = new Component.OnProcessUpdateListener() {
        };
        for (int i = 0; i < MEDIA_EVENT_COMPONENT_LIST.length; i++) {
            Log.d(TAG, "perform: + " + i + " " + MEDIA_EVENT_COMPONENT_LIST[i]);
            PowerUtils.PowerStatus powerStatus;
            // Power state is only logged; any failure reading it is caught so it cannot end the
            // pipeline.
            try {
                powerStatus = PowerUtils.getPowerStatus(getApplicationContext());
                String powerStateInfo = " powerStatus = ( isAcCharge = "
                        + powerStatus.isAcCharge() + " , level = " + powerStatus.getLevel() + ")";
                Log.d(TAG, "perform: + " + i + " " + MEDIA_EVENT_COMPONENT_LIST[i] + powerStateInfo);
                JobLogger.log(TAG, powerStateInfo);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            MEDIA_EVENT_COMPONENT_LIST[i].prepare(params);
            // Stage 0 has no upstream; later stages get their input after prepare has been called
            // on them.
            if (i > 0) {
                MEDIA_EVENT_COMPONENT_LIST[i].setInput(
                        MEDIA_EVENT_COMPONENT_LIST[i - 1].getOutput());
            }

            Log.d(TAG, "perform: +++ " + i);
            // Nothing to process ends the job as COMPLETED. Unless this is the first stage or the
            // job is the manual demo trigger, another run is posted.
            if (!MEDIA_EVENT_COMPONENT_LIST[i].canProcess()) {
                Log.d(TAG, "perform: --- " + i);
                Jobs.updateStatus(this, job, JobStatus.COMPLETED);
                JobLogger.log(TAG, JobStatus.COMPLETED.toString());
                // Example: stage 1 finding nothing reposts unless the job is the manual demo;
                // stage 0 finding nothing never reposts.
                if (i > 0 && !jobType.equals(JOB_TYPE_ALBUM_STORY_DEMO_TRIGGER_MANUAL)) {
                    performInBackground(jobType, intent);
                }
                break;
            }

            // With three stages length - 2 is 1, so stop checks apply only while i is 0; once
            // stage 1 starts, the last two stages run through.
            if (i < MEDIA_EVENT_COMPONENT_LIST.length - 2 && handler.isStopped()) {
                Jobs.updateStatus(this, job, JobStatus.STOPPED);
                JobLogger.log(TAG, JobStatus.STOPPED.toString());
                break;
            }
            MEDIA_EVENT_COMPONENT_LIST[i].process(handler, listener);
            // Checked again after processing so stage 0's work ends STOPPED before stage 1 is
            // prepared.
            if (i < MEDIA_EVENT_COMPONENT_LIST.length - 2 && handler.isStopped()) {
                Jobs.updateStatus(this, job, JobStatus.STOPPED);
                JobLogger.log(TAG, JobStatus.STOPPED.toString());
                break;
            }
            Log.d(TAG, "perform: ++ " + i);
            // A stage that cannot move on ends the job COMPLETED without posting another run.
            if (!MEDIA_EVENT_COMPONENT_LIST[i].canMoveToNext()) {
                Log.d(TAG, "perform: -- " + i);
                Jobs.updateStatus(this, job, JobStatus.COMPLETED);
                JobLogger.log(TAG, JobStatus.COMPLETED.toString());
                break;
            }

            // True only at the last stage: the job completes and, unless the type is the manual
            // demo or "POWER_STATE", another run is posted first.
            if (i >= MEDIA_EVENT_COMPONENT_LIST.length - 1) {
                if (!jobType.equals(JOB_TYPE_ALBUM_STORY_DEMO_TRIGGER_MANUAL) && !jobType.equals("POWER_STATE")) {
                    performInBackground(jobType, intent);
                }
                Jobs.updateStatus(this, job, JobStatus.COMPLETED);
                JobLogger.log(TAG, JobStatus.COMPLETED.toString());
            }
            Log.d(TAG, "perform:- " + i);
        }
        Log.d(TAG, "perform: -");
    }

    @Override public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * Protected and called first in every onStartCommand, so an override runs before any job work.
     */
    protected void extractResources() {

        Log.d(TAG, "::extractResources");
    }


}
