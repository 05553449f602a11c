/*
 * A started service that runs a video-story job as a fixed chain of seven components on a
 * background thread named "render.thread". A start command may kill its own process when told to
 * stop all services. Otherwise it reads save parameters and a job type, and after a null-intent
 * restart it honours a user stop. Each run creates a job, shares one ParamsMap with every
 * component, and feeds each component's output into the next. Between components it checks
 * readiness, user stops and permission to continue, and it can queue a follow-up run.
 */
package com.dranoto.ee.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dranoto.common.component.Component;
import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.common.power.utils.PowerUtils;
import com.dranoto.common.resource.utils.ResourceExtractor;
import com.dranoto.ee.EventEngine;
import com.dranoto.ee.MediaEvent;
import com.dranoto.ee.service.component.AbstractMediaEventComponent;
import com.dranoto.ee.service.component.ClusterBuilderComponent;
import com.dranoto.ee.service.component.ComponentForScannerComplitionCheck;
import com.dranoto.ee.service.component.DirectorComponent;
import com.dranoto.ee.service.component.EventFinderComponent;
import com.dranoto.ee.service.component.OnCompletionComponent;
import com.dranoto.ee.service.component.ProducerComponent;
import com.dranoto.ee.service.component.RendererComponent;
import com.dranoto.engine.ManualVideoStoryEngineApi;
import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.ma.AnalysisMode;
import com.dranoto.os.ThreadFactory;
import com.dranoto.videostory.utils.VideoStoryUtils;

import java.io.File;
import java.io.Serializable;

public class EventEngineServiceV4 extends Service {
    static final String TAG = EventEngineServiceV4.class.getSimpleName();

    public static final String SAVE_EX_PARAMS = "save.ex.params";
    public static final String JOB_TYPE = "job.type";

    private volatile EngineUtils.SaveExParams saveExParams;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The process is killed after a 20 ms pause on the render thread, and START_NOT_STICKY
        // keeps the system from recreating the service.
        if (VideoStoryUtils.needToKillAllServices(getApplicationContext())) {
            ThreadFactory.post(RENDER_THREAD, new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onStartCommand run: +" + android.os.Process.myPid());
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "onStartCommand run: killing +++" + android.os.Process.myPid());
                    android.os.Process.killProcess(android.os.Process.myPid());
                    Log.d(TAG, "onStartCommand run: killing ---" + android.os.Process.myPid());
                }
            });
            Log.d(TAG, "onStartCommand: ----- going to kill");
            return START_NOT_STICKY;
        }

        extractResources();

        ManualVideoStoryEngineApi.logBuildVersion();

        // Read before the intent is examined; only the null-intent branch uses it.
        EventEngine.Job job = EventEngine.getCurrentJob(getApplicationContext());

        Log.d(TAG, "onStartCommand: " + intent + " " + job);
        String jobType;
        if (intent != null) {
            Serializable serializable = intent.getSerializableExtra(SAVE_EX_PARAMS);
            if (serializable != null) {
                saveExParams = (EngineUtils.SaveExParams) serializable;
            }
            jobType = intent.getStringExtra(JOB_TYPE);

        } else {

            // After a restart following a user stop, the job is marked STOPPED and no run is
            // posted.
            if (job != null && job.getUserStatus() == EventEngine.JobStatus.USER_STOPPED) {
                EventEngine.Jobs.updateStatus(getApplicationContext(), job, EventEngine.JobStatus.STOPPED);
                return START_STICKY;
            }

            saveExParams = EngineUtils.getSpecialCaseProcessorSaveExParams(this);
            jobType = "default";
        }
        performInBackground(jobType);

        return START_STICKY;
    }

    private static final String RENDER_THREAD = "render.thread";


    private void performInBackground(final String jobType) {
        // Captured at post time, so later start commands cannot change the parameters of a queued
        // run.
        final EngineUtils.SaveExParams params = saveExParams;
        ThreadFactory.post(RENDER_THREAD, new Runnable() {
            @Override
            public void run() {
                JobLogger.start(VideoStoryUtils.getOutputFolder().getAbsolutePath());
                JobLogger.log(TAG, jobType);
                perform(getApplicationContext(), jobType, params);
                JobLogger.stop();
            }
        });
    }

    /**
     * Order matters: each component receives the previous one's output as input. The instances are
     * static and reused by every run.
     */
    private static final AbstractMediaEventComponent[] MEDIA_EVENT_COMPONENT_LIST = new AbstractMediaEventComponent[]{
            new ComponentForScannerComplitionCheck(),
            new ClusterBuilderComponent(),
            new EventFinderComponent(),
            new ProducerComponent(AnalysisMode.ACCURATE),
            new DirectorComponent(),
            new RendererComponent(),
            new OnCompletionComponent()
    };

    /**
     * Package-private entry for EventEngineServiceV4Task, using the current saveExParams.
     */
    final void perform(final Context context, String jobType) {
        perform(context, jobType, saveExParams);
    }

    private void perform(final Context context, String jobType, EngineUtils.SaveExParams params) {
        Log.d(TAG, "perform: +");

        EventEngine.Job job = EventEngine.Jobs.insertOrUpdate(this, EventEngine.Job.create(jobType));

        final AbstractMediaEventComponent.ParamsMap paramsMap;
        paramsMap = new AbstractMediaEventComponent.ParamsMap();
        paramsMap.setContext(getApplicationContext());
        paramsMap.setJob(job);
        paramsMap.setSaveExParams(params);
        // <filesDir>/videostory, the same folder EventEngineServiceV3 writes media-detail.csv to.
        paramsMap.setOutputFolder(new File(context.getFilesDir(), "videostory"));

        // isStopped re-reads the persisted current job on each call, so a user stop recorded
        // elsewhere is seen mid-run. setStopped changes nothing.
        final Component.ProcessHandler processHandler = new Component.ProcessHandler() {
            @Override
            public Component.ProcessHandler setStopped() {
                return this;
            }

            @Override
            public boolean isStopped() {
                EventEngine.Job job = EventEngine.getCurrentJob(getApplicationContext());
                Log.d(TAG, "isStopped: " + job);
                return job != null && job.getUserStatus() == EventEngine.JobStatus.USER_STOPPED;
            }
        };
        final Component.OnProcessUpdateListener onProcessUpdateListener = new Component.OnProcessUpdateListener() {
        };
        for (int i = 0; i < MEDIA_EVENT_COMPONENT_LIST.length; i++) {

            Log.d(TAG, "perform: + " + i + " " + MEDIA_EVENT_COMPONENT_LIST[i]);

            // Power logging is informational only, and any failure there is swallowed so the chain
            // continues.
            try {
                PowerUtils.PowerStatus powerStatus = PowerUtils.getPowerStatus(getApplicationContext());
                String infoText = " powerStatus = ( isAcCharge = " + powerStatus.isAcCharge() + " , level = " + powerStatus.getLevel() + ")";
                Log.d(TAG, "perform: + " + i + " " + MEDIA_EVENT_COMPONENT_LIST[i] + infoText);
                JobLogger.log(TAG, infoText);
            } catch (Throwable t) {
                t.printStackTrace();
            }

            // Prepare runs before setInput, and component 0 gets no input.
            MEDIA_EVENT_COMPONENT_LIST[i].prepare(paramsMap);
            if (i > 0) {
                MEDIA_EVENT_COMPONENT_LIST[i].setInput(MEDIA_EVENT_COMPONENT_LIST[i - 1].getOutput());
            }

            Log.d(TAG, "perform: +++ " + i);
            // A component that cannot process completes the job and queues another run, whatever
            // the job type.
            if (!MEDIA_EVENT_COMPONENT_LIST[i].canProcess()) {
                Log.d(TAG, "perform: --- " + i);
                EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.COMPLETED);
                JobLogger.log(TAG, EventEngine.JobStatus.COMPLETED.toString());
                performInBackground(jobType);
                break;
            }

            // stop here if the user stopped the job, except for the last two components.
            if (i < MEDIA_EVENT_COMPONENT_LIST.length - 2) {
                if (processHandler.isStopped()) {
                    EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.STOPPED);
                    JobLogger.log(TAG, EventEngine.JobStatus.STOPPED.toString());
                    break;
                }
            }

            // With seven components, the stop checks before and after this call apply to indices 0
            // to 4. The RendererComponent and OnCompletionComponent run even after a user stop.
            MEDIA_EVENT_COMPONENT_LIST[i].process(processHandler, onProcessUpdateListener);

            // stop here if the user stopped the job, except for the last two components.
            if (i < MEDIA_EVENT_COMPONENT_LIST.length - 2) {
                if (processHandler.isStopped()) {
                    EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.STOPPED);
                    JobLogger.log(TAG, EventEngine.JobStatus.STOPPED.toString());
                    break;
                }
            }

            Log.d(TAG, "perform: ++ " + i);
            // A component that refuses to hand on completes the job without queuing another run.
            if (!MEDIA_EVENT_COMPONENT_LIST[i].canMoveToNext()) {
                Log.d(TAG, "perform: -- " + i);
                EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.COMPLETED);
                JobLogger.log(TAG, EventEngine.JobStatus.COMPLETED.toString());
                break;
            }

            // Reached only after the last component (index 6) succeeds. Unless the type is
            // "POWER_STATE", the next run is posted before COMPLETED is recorded.
            if (i >= MEDIA_EVENT_COMPONENT_LIST.length - 1) {
                if (!"POWER_STATE".equals(jobType)) {
                    performInBackground(jobType);
                }
                EventEngine.Jobs.updateStatus(this, job, EventEngine.JobStatus.COMPLETED);
                JobLogger.log(TAG, EventEngine.JobStatus.COMPLETED.toString());
            }
            Log.d(TAG, "perform:- " + i);
        }

        Log.d(TAG, "perform: -");
    }

    /**
     * Starts an asynchronous style-resource copy on every non-kill start command.
     */
    protected void extractResources() {
        Log.d(TAG, "::extractResources");
        ResourceExtractor.copyStyleResourcesAsync(getApplicationContext(), null, null);
    }


}
