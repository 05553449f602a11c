/*
 * Runs the director on the input media event and writes the elapsed time, the face-detection
 * totals and the power status to the job log. Output is cleared first and set to the input only
 * after the director returns. Any throwable therefore leaves output null, and the event is then
 * marked failed through VideoStoryUtils if it exists.
 */
package com.dranoto.ee.service.component;

import android.util.Log;

import com.dranoto.common.component.Component;
import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.director.MediaEventDirector;
import com.dranoto.ee.EventEngine;
import com.dranoto.ee.MediaEvent;
import com.dranoto.videostory.utils.VideoStoryUtils;

public class DirectorComponent extends AbstractMediaEventComponent {
    // constants
    private static final String TAG = DirectorComponent.class.getSimpleName();

    // public methods
    @Override
    public void process(Component.ProcessHandler ph, Component.OnProcessUpdateListener opl) {
        Log.d(TAG, "process: ");
        setOutput(null);

        updateStatus(EventEngine.JobStatus.DIRECTOR_PROCESS);
        JobLogger.logText("Director\n");

        try {
            long startTime = System.currentTimeMillis();

            MediaEventDirector director = new MediaEventDirector(getContext(), getInput());
            director.process();

            setOutput(getInput());

            long endTime = System.currentTimeMillis();
            JobLogger.logText(String.format("Total time: %.3f seconds\n", (float) (endTime - startTime) / 1000f));

            // Both counters must be positive, which also keeps the average from dividing by zero
            // scans.
            if (JobLogger.numOfFaceDetectionScan > 0 && JobLogger.faceDetectionScanTime > 0) {
                JobLogger.logText(String.format("Face Detection: %.3f seconds (avg: %.3f)\n",
                        (float) (JobLogger.faceDetectionScanTime) * 1.0f / 1000f,
                        JobLogger.faceDetectionScanTime * 1.0f / (float) (JobLogger.numOfFaceDetectionScan) / 1000f));
            }

            JobLogger.logPowerStatus(getContext());
        } catch (Throwable e) {
            e.printStackTrace();
            JobLogger.logText("Exception occurred!!\n");
            JobLogger.logPowerStatus(getContext());
            if (getInput() != null && getInput().getMediaEvent() != null) {
                VideoStoryUtils.updateEventDatabaseForFailed(getContext(), getInput().getMediaEvent());
            }
        }

        // Logs null when the director failed, because output was cleared at the start.
        Log.d(TAG, "process: " + getOutput());
    }

    @Override
    public boolean canProcess() {
        // Runs only for an input whose expected time, computed with argument 1, is above zero.
        return (getInput() != null && getInput().calculateExpectedTimeSec(1) > 0);
    }

}
