/*
 * Android service that drives the album story pipeline: a fixed chain of media event components
 * run in order on a background thread, each taking the previous one's output as its input.
 * onStartCommand picks the job type and save parameters from the intent, or from defaults when the
 * system restarts the service with a null intent, then posts a run through performInBackground.
 * perform records the job in EventEngine, walks the components while checking the user stop flag,
 * and marks the job STOPPED or COMPLETED. When a run finds nothing to process, or gets past the
 * last component, it posts a fresh run for most job types, so the pipeline keeps cycling.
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
import com.dranoto.ee.service.component.AbstractMediaEventComponent;
import com.dranoto.ee.service.component.ClusterBuilderComponent;
import com.dranoto.ee.service.component.ComponentForScannerComplitionCheck;
import com.dranoto.ee.service.component.DirectorComponentForAlbumStory;
import com.dranoto.ee.service.component.EventFinderComponentForAlbumStory;
import com.dranoto.ee.service.component.OnCompletionComponentAlbumStory;
import com.dranoto.ee.service.component.ProducerComponent;
import com.dranoto.ee.service.component.RemoveVideoFromEventComponent;
import com.dranoto.ee.service.component.RendererComponentForAlbumStory;
import com.dranoto.engine.ManualVideoStoryEngineApi;
import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.ma.AnalysisMode;
import com.dranoto.os.ThreadFactory;

import java.io.Serializable;

public class EventEngineServiceAlbumStory extends Service {

    static final String TAG = "EventEngineServiceAlbumStory";
    public static final String STORY_ID = "story.id";
    public static final String SAVE_EX_PARAMS = "save.ex.params";

    /**
     * The array is static, so the same component instances, and any state they keep, are reused by
     * every run and every service instance. Order matters: index i receives the output of index i
     * - 1, and the stop checks exempt the last two entries, the renderer and the completion
     * component.
     */
    private static final AbstractMediaEventComponent[] MEDIA_EVENT_COMPONENT_LIST = new AbstractMediaEventComponent[]{
            new ComponentForScannerComplitionCheck()
            , new ClusterBuilderComponent()
            , new EventFinderComponentForAlbumStory()
            , new RemoveVideoFromEventComponent(AnalysisMode.ACCURATE)
            , new ProducerComponent(AnalysisMode.ACCURATE)
            , new DirectorComponentForAlbumStory(AnalysisMode.ACCURATE)
            , new RendererComponentForAlbumStory(AnalysisMode.ACCURATE)
            , new OnCompletionComponentAlbumStory(AnalysisMode.ACCURATE)
    };

    public static final String JOB_TYPE = "job.type";
    public static final String JOB_TYPE_ALBUM_STORY_DEMO_TRIGGER_MANUAL = "ALBUM_STORY_DEMO_TRIGGER_MANUAL";
    private static final String RENDER_THREAD = "render.thread";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Volatile because onStartCommand writes it on the main thread while perform and the job tasks
     * read it from background threads.
     */
    private volatile EngineUtils.SaveExParams saveExParams;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        extractResources();
        ManualVideoStoryEngineApi.logBuildVersion();
        final EventEngine.Job currentJob = EventEngine.getCurrentJob(getApplicationContext());
        String jobType;
        Log.d(TAG, "onStartCommand: " + intent + " " + currentJob);
        // An intent without a SAVE_EX_PARAMS extra keeps the previous saveExParams; only a present
        // extra replaces them.
        if (intent != null) {
            Serializable extra = intent.getSerializableExtra(SAVE_EX_PARAMS);
            if (extra != null) saveExParams = (EngineUtils.SaveExParams) extra;
            jobType = intent.getStringExtra(JOB_TYPE);
        } else {
            if (currentJob != null && currentJob.getUserStatus() == EventEngine.JobStatus.USER_STOPPED) {
                EventEngine.Jobs.updateStatus(getApplicationContext(), currentJob, EventEngine.JobStatus.STOPPED);
                return START_STICKY;
            }
            saveExParams = EngineUtils.getSpecialCaseProcessorSaveExParams(this);
            jobType = "default";
        }
        performInBackground(jobType, intent);
        return START_STICKY;

    }


    private void performInBackground(final String jobType, final Intent intent) {
        // The params are captured now, so a later onStartCommand that replaces saveExParams does
        // not change a run that is already posted.
        final EngineUtils.SaveExParams params = saveExParams;
        // run in background
        ThreadFactory.post(RENDER_THREAD, new Runnable() {
            @Override
            public void run() {
                JobLogger.start(AlbumStoryUtils.getOutputFile(getApplicationContext()).getAbsolutePath());
                JobLogger.log(TAG,jobType);
                perform(jobType, intent, params);
                JobLogger.stop();
            }
        });
    }

    /**
     * Entry point used by AlbumStoryJobTask; unlike performInBackground it reads saveExParams when
     * it runs and does no job logging of its own.
     */
    final void perform(String jobType, Intent intent) {
        perform(jobType, intent, saveExParams);
    }

    /**
     * Runs the component chain synchronously on the calling thread. Each call inserts or updates
     * an EventEngine job for jobType and hands every component the same ParamsMap (context, job,
     * params, output folder) through prepare.
     */
    private void perform(String jobType, Intent intent, EngineUtils.SaveExParams params) {
        Log.d(TAG, "perform: +");
        EventEngine.Job job = EventEngine.Jobs.insertOrUpdate(
                this,
                EventEngine.Job.create(
                        jobType));

        // allocate the params map
        AbstractMediaEventComponent.ParamsMap paramsMap =
                new AbstractMediaEventComponent.ParamsMap();
        paramsMap.setContext(getApplicationContext());
        paramsMap.setJob(job);
        paramsMap.setSaveExParams(params);
        paramsMap.setOutputFolder(AlbumStoryUtils.getOutputFile(getApplicationContext()));

        // allocate the process handler
        Component.ProcessHandler processHandler = new Component.ProcessHandler() {
            // Re-reads the current job on every call, so a user stop recorded elsewhere is seen at
            // the next check. A component can also call it during process, because the handler is
            // passed to it.
            @Override
            public boolean isStopped() {
                // stopped when the user has stopped the current job
                EventEngine.Job currentJob =
                        EventEngine.getCurrentJob(getApplicationContext());
                Log.d(TAG, "isStopped: " + currentJob);
                return currentJob != null && currentJob.getUserStatus() == EventEngine.JobStatus.USER_STOPPED;
            }

            @Override
            public Component.ProcessHandler setStopped() {
                // no change at all
                return this;
            }
        };

        // set the process listener
        Component.OnProcessUpdateListener processUpdateListener = new Component.OnProcessUpdateListener() {
        };
        // start with the first component
        int nextComponent = 0;

        // Starting at 2 skips both index 0 and index 1, the cluster builder, so the event finder
        // runs first. Either finder reporting that it needs to run is enough to cause the skip.
        if (FolderEventFinder.needToRun()) {
            // bypass the scanner component
            nextComponent = 2;
        }

        if (ManualEventFinder.needToRun(getApplicationContext())) {
            nextComponent = 2;
        }

        // iterate through the component loop
        final String logTag = TAG;
        while (nextComponent < MEDIA_EVENT_COMPONENT_LIST.length) {
            Log.d(logTag, "perform: + " + nextComponent + " " + MEDIA_EVENT_COMPONENT_LIST[nextComponent]);
            try {
                // Power status is only logged; any Throwable here is printed and the component
                // still runs.
                PowerUtils.PowerStatus powerStatus = PowerUtils.getPowerStatus(getApplicationContext());
                String powerStatusInfo = " powerStatus = ( "
                        + "isAcCharge = " + powerStatus.isAcCharge()
                        + " , level = " + powerStatus.getLevel() + ")";
                Log.d(logTag, "perform: + " + nextComponent + " " + MEDIA_EVENT_COMPONENT_LIST[nextComponent] + powerStatusInfo);
                JobLogger.log(logTag, powerStatusInfo);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // prepare the component
            MEDIA_EVENT_COMPONENT_LIST[nextComponent].prepare(paramsMap);

            // assign the input for the component if this is not first component
            if (nextComponent > 0) {
                // This runs for every index above 0, including a start at index 2, which then
                // takes whatever index 1 currently returns even though index 1 did not run in this
                // pass.
                MEDIA_EVENT_COMPONENT_LIST[nextComponent].setInput(
                        MEDIA_EVENT_COMPONENT_LIST[nextComponent - 1].getOutput());
            }


            Log.d(logTag, "perform: +++ " + nextComponent);

            // if can't even process then terminate the process
            if (!MEDIA_EVENT_COMPONENT_LIST[nextComponent].canProcess()) {
                Log.d(logTag, "perform: --- " + nextComponent);
                EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.COMPLETED);
                JobLogger.log(logTag, EventEngine.JobStatus.COMPLETED.toString());
                // Except for the demo trigger, a run that finds nothing to process posts a fresh
                // run before breaking out, so the service keeps polling.
                switch (jobType) {
                    case JOB_TYPE_ALBUM_STORY_DEMO_TRIGGER_MANUAL:
                        break;
                    default:
                        performInBackground(jobType, intent);
                        break;
                }

                break;
            }

            // check for the stop flag, except for the last two components
            if (nextComponent < MEDIA_EVENT_COMPONENT_LIST.length - 2 &&
                    processHandler.isStopped()) {
                // With 8 components this check applies only to indices 0 through 5. Once the
                // renderer at index 6 starts, the run finishes both remaining components even if
                // the user stops it.
                EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.STOPPED);
                JobLogger.log(logTag, EventEngine.JobStatus.STOPPED.toString());
                break;
            }

            // process the component
            MEDIA_EVENT_COMPONENT_LIST[nextComponent].process(processHandler, processUpdateListener);

            // check for the stop flag, except for the last two components
            if (nextComponent < MEDIA_EVENT_COMPONENT_LIST.length - 2 &&
                    processHandler.isStopped()) {
                // The stop flag is checked both before and after process, so a stop during a long
                // component ends the run before the next component is prepared.
                EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.STOPPED);
                JobLogger.log(logTag, EventEngine.JobStatus.STOPPED.toString());
                break;
            }

            Log.d(logTag, "perform: ++ " + nextComponent);

            // if can't move to next component terminate the process
            if (!MEDIA_EVENT_COMPONENT_LIST[nextComponent].canMoveToNext()) {
                // A component that processed but cannot hand on ends the run as COMPLETED, and no
                // further run is posted.
                Log.d(logTag, "perform: -- " + nextComponent);
                EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.COMPLETED);
                JobLogger.log(logTag, EventEngine.JobStatus.COMPLETED.toString());
                break;
            }

            // if we reached end of processor, start another job
            if (nextComponent >= MEDIA_EVENT_COMPONENT_LIST.length - 1) {
                // Reached only at index 7, the last entry. Demo-trigger and POWER_STATE jobs stop
                // cycling here, and every other type posts its next run before this one is marked
                // COMPLETED. The loop then exits because the index reaches the array length.
                switch (jobType) {
                    case JOB_TYPE_ALBUM_STORY_DEMO_TRIGGER_MANUAL:
                    case "POWER_STATE":
                        break;
                    default:
                        performInBackground(jobType, intent);
                        break;
                }
                EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.COMPLETED);
                JobLogger.log(logTag, EventEngine.JobStatus.COMPLETED.toString());
            }

            Log.d(logTag, "perform:- " + nextComponent);

            // move next
            ++nextComponent;

        }
        Log.d(TAG, "perform: -");
    }

    /**
     * Hook called at the start of every onStartCommand; here it only logs.
     */
    protected void extractResources() {
        Log.d(TAG, "::extractResources");
    }

}
