/*
 * Android service that runs the album story pipeline, a fixed chain of media event components in
 * which each one's output becomes the next one's input, on a background thread. onStartCommand
 * takes the job type and save parameters from the intent, or from defaults on a null-intent
 * restart, and posts a run through performInBackground. Each run first resets every stored story
 * not analysed in ACCURATE mode to NEW. It then walks the components in FINAL phase, checks the
 * user stop flag between them, and records STOPPED or COMPLETED on the EventEngine job. Runs that
 * find nothing to process or pass the last component post a new run for all but the demo job type.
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
import com.dranoto.story.StoryMediaDescriptorDatabase;

import java.io.Serializable;

public class EventEngineServiceAlbumStoryV2 extends Service {

    static final String TAG = "EventEngineServiceAlbumStoryV2";
    public static final String STORY_ID = "story.id";
    public static final String SAVE_EX_PARAMS = "save.ex.params";

    /**
     * Static, so these component instances and any state they carry are shared by every run and
     * every service instance. Index order is the data flow: entry i gets entry i - 1's output, and
     * the last two entries are exempt from the stop checks.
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
     * Volatile because it is written in onStartCommand on the main thread and read by perform and
     * AlbumStoryV2JobTask on background threads.
     */
    private volatile EngineUtils.SaveExParams saveExParams;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        extractResources();
        ManualVideoStoryEngineApi.logBuildVersion();
        final EventEngine.Job currentJob = EventEngine.getCurrentJob(getApplicationContext());
        String jobType;
        Log.d(TAG, "onStartCommand: " + intent + " " + currentJob);
        // saveExParams is replaced only when the intent carries a SAVE_EX_PARAMS extra; otherwise
        // the previous value stays.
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
        // Captured at post time, so a later onStartCommand that replaces the field does not change
        // this queued run.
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
     * Called from AlbumStoryV2JobTask; it reads saveExParams at execution time and leaves job
     * logging to the caller.
     */
    final void perform(String jobType, Intent intent) {
        perform(jobType, intent, saveExParams);
    }

    /**
     * Runs synchronously on the caller's thread. The job for jobType is inserted or updated first,
     * and the same ParamsMap goes to each component's prepare.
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
        // Every run of this service marks its params map with the FINAL phase, which each
        // component receives through prepare.
        paramsMap.setPhase(EventEngine.Phase.FINAL);

        // allocate the process handler
        Component.ProcessHandler processHandler = new Component.ProcessHandler() {
            // Looks up the current job on each call, so a USER_STOPPED status written elsewhere
            // takes effect at the next check. Components can call it during process, since process
            // receives this handler.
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

        // re-queue every story not yet analysed in accurate mode
        for (StoryMediaDescriptorDatabase.Story story : StoryMediaDescriptorDatabase.Stories.queryAll(getApplicationContext())) {
            // A null analysis type counts as not accurate, so those stories are reset too. The
            // test compares the stored string with the enum constant's name.
            if (story.getAnalysisType() != null && story.getAnalysisType().equals(AnalysisMode.ACCURATE.name())) {
                continue;
            }
            // This reset runs at the start of every run, including the runs this method posts for
            // itself, so stories not yet accurate are stamped with the current time and set back
            // to NEW on each cycle.
            story.setRequestTime(System.currentTimeMillis());
            story.setCurrentStatus(StoryMediaDescriptorDatabase.StoryStatus.NEW);
            StoryMediaDescriptorDatabase.Stories.insertOrUpdate(getApplicationContext(), story);
        }

        // start with the first component
        int nextComponent = 0;

        // Jumping to 2 skips index 0 and also index 1, the cluster builder, so the event finder is
        // the first to run. Either finder alone triggers the jump.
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
                // Power status is informational only; any Throwable is printed and the loop
                // carries on with the component.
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
                // Runs for every index above 0. A run that starts at 2 therefore takes index 1's
                // current output although index 1 was skipped in this pass.
                MEDIA_EVENT_COMPONENT_LIST[nextComponent].setInput(
                        MEDIA_EVENT_COMPONENT_LIST[nextComponent - 1].getOutput());
            }


            Log.d(logTag, "perform: +++ " + nextComponent);

            // if can't even process then terminate the process
            if (!MEDIA_EVENT_COMPONENT_LIST[nextComponent].canProcess()) {
                Log.d(logTag, "perform: --- " + nextComponent);
                EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.COMPLETED);
                JobLogger.log(logTag, EventEngine.JobStatus.COMPLETED.toString());
                // Apart from the demo trigger, a run that finds nothing to process schedules a
                // fresh run and then breaks, so the service keeps polling.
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
                // With 8 components only indices 0 to 5 are checked. Once index 6 starts, the run
                // completes indices 6 and 7 regardless of a user stop.
                EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.STOPPED);
                JobLogger.log(logTag, EventEngine.JobStatus.STOPPED.toString());
                break;
            }

            // process the component
            MEDIA_EVENT_COMPONENT_LIST[nextComponent].process(processHandler, processUpdateListener);

            // check for the stop flag, except for the last two components
            if (nextComponent < MEDIA_EVENT_COMPONENT_LIST.length - 2 &&
                    processHandler.isStopped()) {
                // Checking again after process means a stop raised while a long component ran ends
                // the run before the next component is prepared.
                EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.STOPPED);
                JobLogger.log(logTag, EventEngine.JobStatus.STOPPED.toString());
                break;
            }

            Log.d(logTag, "perform: ++ " + nextComponent);

            // if can't move to next component terminate the process
            if (!MEDIA_EVENT_COMPONENT_LIST[nextComponent].canMoveToNext()) {
                // A component that processed but cannot hand its result on ends the run as
                // COMPLETED without scheduling another run.
                Log.d(logTag, "perform: -- " + nextComponent);
                EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.COMPLETED);
                JobLogger.log(logTag, EventEngine.JobStatus.COMPLETED.toString());
                break;
            }

            // if we reached end of processor, start another job
            if (nextComponent >= MEDIA_EVENT_COMPONENT_LIST.length - 1) {
                // True only at index 7. Every job type except the demo trigger posts another run
                // here; POWER_STATE has its own case but behaves like default. The job is then
                // marked COMPLETED, and the loop exits once the index reaches the array length.
                switch (jobType) {
                    case JOB_TYPE_ALBUM_STORY_DEMO_TRIGGER_MANUAL:
                        break;
                    case "POWER_STATE":
                        performInBackground(jobType, intent);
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
     * Hook called at the top of every onStartCommand; here it only logs.
     */
    protected void extractResources() {
        Log.d(TAG, "::extractResources");
    }

}
