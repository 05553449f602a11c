/*
 * Runs a fixed chain of five media event components on a background thread to build a fast manual
 * album story. onStartCommand picks the job type and save parameters from the intent. With a null
 * intent it either marks a user-stopped job STOPPED or falls back to default values, and then
 * posts a run wrapped in job logging. Each run creates or updates a job record, fills one
 * ParamsMap and passes it through the components once per Phase, feeding each component the output
 * of the one before it. The fields saveExParams and cannotProcess carry state between start
 * commands and between the phase loop and the component loop, and the job ends marked COMPLETED or
 * STOPPED according to how the components finish.
 */
package com.dranoto.ee.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dranoto.albumstory.utils.AlbumStoryUtils;
import com.dranoto.common.component.Component.OnProcessUpdateListener;
import com.dranoto.common.component.Component.ProcessHandler;
import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.common.power.utils.PowerUtils;
import com.dranoto.common.power.utils.PowerUtils.PowerStatus;
import com.dranoto.ee.EventEngine;
import com.dranoto.ee.EventEngine.Job;
import com.dranoto.ee.EventEngine.JobStatus;
import com.dranoto.ee.EventEngine.Jobs;
import com.dranoto.ee.EventEngine.Phase;
import com.dranoto.ee.service.component.AbstractMediaEventComponent;
import com.dranoto.ee.service.component.AbstractMediaEventComponent.ParamsMap;
import com.dranoto.ee.service.component.DirectorComponentForAlbumStory;
import com.dranoto.ee.service.component.EventFinderComponentForAlbumStory;
import com.dranoto.ee.service.component.OnCompletionComponentAlbumStory;
import com.dranoto.ee.service.component.ProducerComponent;
import com.dranoto.ee.service.component.RemoveVideoFromEventComponent;
import com.dranoto.engine.ManualVideoStoryEngineApi;
import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.engine.utils.EngineUtils.SaveExParams;
import com.dranoto.ma.AnalysisMode;
import com.dranoto.os.ThreadFactory;

import java.io.Serializable;

public class EventEngineServiceFastManualAlbumStory extends Service {
    /**
     * Package-visible so the task class can use the same tag when it writes to the job log.
     */
    static final String TAG = EventEngineServiceFastManualAlbumStory.class.getSimpleName();

    /**
     * JOB_TYPE to indicate which type of this render job
     */
    public static final String JOB_TYPE = "job.type";

    /**
     * Job type for which a component that cannot process simply ends the run; any other job type
     * makes the component loop post a new background run.
     */
    public static final String JOB_TYPE_ALBUM_STORY_DEMO_TRIGGER_FAST_MANUAL = "ALBUM_STORY_DEMO_TRIGGER_FAST_MANUAL";

    /**
     * Thread name passed to ThreadFactory.post for every background run this service starts.
     */
    private static final String RENDER_THREAD = "render.thread";
    /**
     * Components run in this array order for each phase. The instances are static, so they keep
     * their state, including outputs, across phases, runs and start commands. Index 0 runs only in
     * the first phase, and only indices 0 to 2 are subject to the stop checks.
     */
    private static final AbstractMediaEventComponent[] MEDIA_EVENT_COMPONENT_LIST = new AbstractMediaEventComponent[]{
            new EventFinderComponentForAlbumStory(),
            new RemoveVideoFromEventComponent(AnalysisMode.FAST),
            new ProducerComponent(AnalysisMode.FAST),
            new DirectorComponentForAlbumStory(AnalysisMode.FAST),
            new OnCompletionComponentAlbumStory(AnalysisMode.FAST)
    };
    public static final String STORY_ID = "story.id";
    /**
     * Key of the intent extra that holds a Serializable SaveExParams.
     */
    public static final String SAVE_EX_PARAMS = "save.ex.params";

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Hook called on every start command; in this class it only logs.
        extractResources();
        ManualVideoStoryEngineApi.logBuildVersion();
        String jobType;
        // Read before branching so that a restart with a null intent can see whether the user
        // stopped the current job.
        Job job = EventEngine.getCurrentJob(getApplicationContext());
        Log.d(TAG, "onStartCommand: " + intent + " " + job);
        if (intent != null) {
            Serializable serializable = intent.getSerializableExtra(SAVE_EX_PARAMS);
            // When the extra is absent the field is left alone, so the parameters from an earlier
            // start command stay in force.
            if (serializable != null) {
                saveExParams = (SaveExParams) serializable;
            }
            jobType = intent.getStringExtra(JOB_TYPE);
        } else {
            // START_STICKY makes the system recreate a killed service with a null intent; in that
            // case a job the user had stopped is marked STOPPED and no work is posted.
            if (job != null && job.getUserStatus() == JobStatus.USER_STOPPED) {
                Jobs.updateStatus(getApplicationContext(), job, JobStatus.STOPPED);
                return START_STICKY;
            }
            // Otherwise the restart runs with the special-case save parameters from EngineUtils
            // and the job type "default".
            saveExParams = EngineUtils.getSpecialCaseProcessorSaveExParams(EventEngineServiceFastManualAlbumStory.this);
            jobType = "default";
        }

        performInBackground(jobType,intent);
        return START_STICKY;
    }

    private void performInBackground(final String jobType,final Intent intent){
        // Captures the volatile field on the calling thread, so a later onStartCommand that
        // overwrites saveExParams does not change the parameters of a run that is already posted.
        final SaveExParams params = saveExParams;
        ThreadFactory.post(RENDER_THREAD, new Runnable() {
            @Override
            public void run() {
                // The job log lives in the album story output folder and is opened and closed
                // around each single run.
                String logDirPath = AlbumStoryUtils.getOutputFile(getApplicationContext()).getAbsolutePath();
                JobLogger.start(logDirPath);
                JobLogger.log(TAG, jobType);
                perform(jobType, intent, params);
                JobLogger.stop();
            }
        });
    }

    /**
     * Written in onStartCommand and read when work is posted or run; volatile makes the latest
     * write visible to whichever thread reads it.
     */
    private volatile SaveExParams saveExParams;

    /**
     * Set by the component loop when a component refuses to process, and read by the phase loop to
     * stop starting new phases; it is reset at the start of every run.
     */
    private boolean cannotProcess;

    /**
     * Runs every Phase in declaration order. Returning early from one phase ends that phase; the
     * loop starts the next one unless the job was stopped or a component could not process.
     */
    final void perform(final String jobType,final Intent intent) {
        // Reads saveExParams at call time, whereas performInBackground captures it before posting.
        perform(jobType, intent, saveExParams);
    }

    private void perform(final String jobType, final Intent intent, final SaveExParams params) {
        Log.d(TAG, "perform: +");
        // Reset so that a refusal in a previous run does not stop this run after its first phase.
        cannotProcess = false;
        // The job returned here is the one whose status every later update in this run changes.
        final Job job = Jobs.insertOrUpdate(this, Job.create(jobType));
        ParamsMap paramsMap = new ParamsMap();
        paramsMap.setContext(getApplicationContext());
        paramsMap.setJob(job);

        paramsMap.setSaveExParams(params);

        // Each stop check fetches the current job from EventEngine again, so a USER_STOPPED status
        // set elsewhere is seen between components; setStopped has no effect, so the stored user
        // status is the only way to stop a run.
        final ProcessHandler processHandler = new ProcessHandler() {
            @Override
            public boolean isStopped() {
                Job job = EventEngine.getCurrentJob(getApplicationContext());
                Log.d(TAG, "isStopped: " + job);
                return job != null && job.getUserStatus() == JobStatus.USER_STOPPED;
            }

            @Override
            public ProcessHandler setStopped() {
                // do nothing
                return this;
            }
        };
        // Anonymous listener that overrides nothing; the components get no custom progress
        // handling.
        OnProcessUpdateListener onProcessUpdateListener = new OnProcessUpdateListener() {
        };

        // Set once before the loop, so every phase writes to the same output folder.
        paramsMap.setOutputFolder(AlbumStoryUtils.getOutputFile(getApplicationContext()));
        // The same ParamsMap, job and handler are reused for every phase; only the phase value
        // changes between iterations.
        for (Phase phase : Phase.values()) {
            paramsMap.setPhase(phase);
            perform(jobType, intent, job, paramsMap, processHandler, onProcessUpdateListener);
            // The component loop can only return, so these two checks are how it ends the phase
            // loop early.
            if (cannotProcess || processHandler.isStopped()) {
                break;
            }
        }

        Log.d(TAG, "perform: -");
    }


    /**
     * Runs the components for the phase stored in params. With five components the first phase
     * runs i = 0 to 4 and each later phase runs i = 1 to 4. In a later phase, component 1
     * therefore takes as input whatever output component 0 last produced, because the instances
     * are static.
     */
    private void perform(final String jobType, final Intent intent, final Job job, final ParamsMap params, final ProcessHandler processHandler, final OnProcessUpdateListener onProcessUpdateListener) {
        // every phase after the first one skips the event finder component
        for (int i = params.getPhase() != Phase.values()[0] ? 1 : 0; i < MEDIA_EVENT_COMPONENT_LIST.length; i++) {
            Log.d(TAG, "perform: + " + i + " " + MEDIA_EVENT_COMPONENT_LIST[i]);
            try {
                // Power readings are for logging only; any Throwable is printed so that a failed
                // reading never stops the pipeline.
                PowerStatus powerStatus = PowerUtils.getPowerStatus(getApplicationContext());
                String log = " powerStatus = ( isAcCharge = " + powerStatus.isAcCharge() + " , level = " + powerStatus.getLevel() + ")";
                Log.d(TAG, "perform: + " + i + " " + MEDIA_EVENT_COMPONENT_LIST[i] + log);
                JobLogger.log(TAG, log);
            } catch (Throwable th) {
                th.printStackTrace();
            }
            // Each component receives the shared params first and then the output of the component
            // before it.
            MEDIA_EVENT_COMPONENT_LIST[i].prepare(params);
            if (i > 0) {
                MEDIA_EVENT_COMPONENT_LIST[i].setInput(MEDIA_EVENT_COMPONENT_LIST[i - 1].getOutput());
            }
            Log.d(TAG, "perform: +++ " + i);

            // A refusal ends the whole run: the job is marked COMPLETED and cannotProcess is set,
            // so no further phase starts.
            if (!MEDIA_EVENT_COMPONENT_LIST[i].canProcess()) {
                Log.d(TAG, "perform: --- " + i);
                cannotProcess = true;
                Jobs.updateStatus(this, job, JobStatus.COMPLETED);
                JobLogger.log(TAG, JobStatus.COMPLETED.toString());
                // For the demo trigger type the run just ends. Any other type, including
                // "default", posts a new run with the same intent, which creates or updates a job
                // record and starts again from the first phase.
                switch(jobType){
                    case JOB_TYPE_ALBUM_STORY_DEMO_TRIGGER_FAST_MANUAL:{
                        break;
                    }
                    default:{
                        performInBackground(jobType,intent);
                    }
                }

                return;
            }

            // length - 2 is 3, so stops are honoured only before and after components 0 to 2; the
            // director and completion components run to the end once they are reached.
            if (i < MEDIA_EVENT_COMPONENT_LIST.length - 2 && processHandler.isStopped()) {
                Jobs.updateStatus(this, job, JobStatus.STOPPED);
                JobLogger.log(TAG, JobStatus.STOPPED.toString());
                return;
            }
            MEDIA_EVENT_COMPONENT_LIST[i].process(processHandler, onProcessUpdateListener);

            // Checked again after process, so a stop requested during a long component prevents
            // the next one from starting.
            if (i < MEDIA_EVENT_COMPONENT_LIST.length - 2 && processHandler.isStopped()) {
                Jobs.updateStatus(this, job, JobStatus.STOPPED);
                JobLogger.log(TAG, JobStatus.STOPPED.toString());
                return;
            }

            Log.d(TAG, "perform: ++ " + i);
            if (MEDIA_EVENT_COMPONENT_LIST[i].canMoveToNext()) {
                // With five components this is true only at i = 4, the completion component, so
                // only a full pass through the chain marks the job COMPLETED this way.
                if (i >= MEDIA_EVENT_COMPONENT_LIST.length - 1) {
                    switch(jobType){
                        default:{
                            // when move to the last stage, the job is done, set the status to done
                            Jobs.updateStatus(this, job, JobStatus.COMPLETED);
                            JobLogger.log(TAG, JobStatus.COMPLETED.toString());
                        }
                    }

                }
            } else {
                Log.d(TAG, "perform: -- " + i);
                // if can not move to next, it means completed
                Jobs.updateStatus(this, job, JobStatus.COMPLETED);
                JobLogger.log(TAG, JobStatus.COMPLETED.toString());
                // Returns without setting cannotProcess, so the phase loop still starts the next
                // phase unless the job was stopped.
                return;
            }

            Log.d(TAG, "perform:- " + i);
        }
    }

    /**
     * Protected hook called on every start command; here it only logs.
     */
    protected void extractResources() {
        Log.d(TAG, "::extractResources");
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Returning null means the service cannot be bound and can only be started.
        return null;
    }
}
