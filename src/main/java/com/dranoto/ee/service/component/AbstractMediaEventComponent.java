/*
 * Base for pipeline components that take and produce a MediaEvent. ParamsMap stores the job, save
 * options, phase and output folder under string keys, and subclasses read them through typed
 * getters. Subclasses report their stage through updateStatus, which writes to both the job record
 * and the job log.
 */
package com.dranoto.ee.service.component;

import com.dranoto.common.component.AbstractContextComponent;
import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.ee.EventEngine;
import com.dranoto.ee.MediaEvent;
import com.dranoto.engine.utils.EngineUtils;

import java.io.File;

abstract public class AbstractMediaEventComponent
        extends AbstractContextComponent<MediaEvent, MediaEvent> {

    private static final String TAG = AbstractMediaEventComponent.class.getSimpleName();

    @Override
    public ParamsMap getParamsMap() {
        // The cast holds only if the map was built as this ParamsMap; a plain parent map throws
        // ClassCastException here.
        return (ParamsMap) super.getParamsMap();
    }

    protected void updateStatus(EventEngine.JobStatus jobStatus) {
        // Sends -1.0 as progress together with the status, then logs the status name to the job
        // log.
        EventEngine.Jobs.updateStatusProgress(getContext(), getJob(), jobStatus, -1.0);
        JobLogger.log(TAG, jobStatus.toString());
    }

    public EventEngine.Job getJob() {
        return getParamsMap().getJob();
    }

    public static class ParamsMap extends AbstractContextComponent.ParamsMap {

        public static final String JOB = "job";

        public static final String SAVE_EX_PARAMS = "save.ex.params";

        public static final String PHASE = "phase";

        public static final String OUTPUT_FOLDER = "output.folder";

        /**
         * Setters return this so calls can be chained; each getter casts whatever is stored under
         * its key to the expected type.
         */
        public ParamsMap setJob(EventEngine.Job job) {
            put(JOB, job);
            return this;
        }

        public EventEngine.Job getJob() {
            return (EventEngine.Job) get(JOB);
        }

        public ParamsMap setSaveExParams(EngineUtils.SaveExParams saveExParams) {
            put(SAVE_EX_PARAMS, saveExParams);
            return this;
        }

        public EngineUtils.SaveExParams getSaveExParams() {
            return (EngineUtils.SaveExParams) get(SAVE_EX_PARAMS);
        }

        public EventEngine.Phase getPhase() {
            return (EventEngine.Phase) get(PHASE);
        }

        public ParamsMap setPhase(EventEngine.Phase phase) {
            put(PHASE, phase);
            return this;
        }

        public File getOutputFolder() {
            return (File) get(OUTPUT_FOLDER);
        }

        public ParamsMap setOutputFolder(File outputFolder) {
            put(OUTPUT_FOLDER, outputFolder);
            return this;
        }
    }
}
