/*
 * Album story version of the director step, using the analysis mode given at construction and the
 * phase from the params map. If canMoveToNextAlbumStory with argument 2 rejects the event, the
 * story progress is set to REJECTED under the mode's name and the event database is updated. The
 * method then returns with output still null. Otherwise output becomes the input, the face and
 * similarity scan stats are logged, and job progress moves forward by phase. Any throwable leaves
 * output null and marks the event failed.
 */
package com.dranoto.ee.service.component;

import android.util.Log;

import com.dranoto.common.component.Component;
import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.director.MediaEventDirectorForAlbumStory;
import com.dranoto.ee.EventEngine;
import com.dranoto.ee.MediaEvent;
import com.dranoto.ma.AnalysisMode;
import com.dranoto.story.StoryMediaDescriptorDatabase;
import com.dranoto.videostory.utils.VideoStoryUtils;

public class DirectorComponentForAlbumStory extends AbstractMediaEventComponent {
    // constants
    private static final String TAG = DirectorComponentForAlbumStory.class.getSimpleName();

    // members
    private AnalysisMode analysisMode = AnalysisMode.ACCURATE;

    // constructors
    public DirectorComponentForAlbumStory(AnalysisMode mode) {
        analysisMode = mode;
    }

    // public methods
    @Override
    public void process(Component.ProcessHandler ph, Component.OnProcessUpdateListener opl) {
        Log.d(TAG, "process: ");
        setOutput(null);

        updateStatus(EventEngine.JobStatus.DIRECTOR_PROCESS);
        JobLogger.logText("Director\n");

        long startTime = System.currentTimeMillis();
        try {
            // The phase may be null, which selects the full-progress branch below.
            EventEngine.Phase phase = getParamsMap().getPhase();
            MediaEventDirectorForAlbumStory director = new MediaEventDirectorForAlbumStory(getContext(), getInput(), analysisMode, phase);
            director.process();
            if (!OnCompletionComponentAlbumStory.canMoveToNextAlbumStory(getInput(), 2)) {
                OnCompletionComponentAlbumStory.updateEventProgress(getContext(), StoryMediaDescriptorDatabase.StoryStatus.REJECTED, analysisMode.name(), getInput());
                OnCompletionComponentAlbumStory.updateEventDatabase(getContext(), getInput());
                // Returning here skips the timing logs, the progress update and the closing debug
                // log.
                return;
            }
            setOutput(getInput());

            long endTime = System.currentTimeMillis();
            JobLogger.logText(String.format("Total time: %.3f seconds\n", (float) (endTime - startTime) / 1000f));

            if (JobLogger.numOfFaceDetectionScan > 0 && JobLogger.faceDetectionScanTime > 0) {
                JobLogger.logText(String.format("Score pictures on Face Detection: %.3f seconds (avg: %.3f)\n",
                        (float) (JobLogger.faceDetectionScanTime) * 1.0f / 1000f,
                        JobLogger.faceDetectionScanTime * 1.0f / (float) (JobLogger.numOfFaceDetectionScan) / 1000f));
            }

            // Both similarity counters must be positive so that the average never divides by zero.
            if (JobLogger.numOfSimilarityScan > 0 && JobLogger.similarityScanTime > 0) {
                JobLogger.logText(String.format("Score pictures on similarity: %.3f seconds (avg: %.3f)\n",
                        (float) (JobLogger.similarityScanTime) * 1.0f / 1000f,
                        JobLogger.similarityScanTime * 1.0f / (JobLogger.numOfSimilarityScan * 1.0f) / 1000f));
            }

            JobLogger.logPowerStatus(getContext());

            // Without a phase the job is set to 100; with one, progress is 50 per phase reached,
            // so index 0 gives 50 and index 1 gives 100.
            if (phase == null)
                EventEngine.Jobs.updateProgress(getContext(), getJob(), 100.0);
            else {
                int progress = (EventEngine.Phase.indexOf(phase) + 1) * 50;
                EventEngine.Jobs.updateProgress(getContext(), getJob(), (double) progress);
            }

        } catch (Throwable e) {
            e.printStackTrace();
            JobLogger.logText("Exception occurred!!\n");
            JobLogger.logPowerStatus(getContext());
            if (getInput() != null && getInput().getMediaEvent() != null) {
                VideoStoryUtils.updateEventDatabaseForFailed(getContext(), getInput().getMediaEvent());
            }
        }
        Log.d(TAG, "process: " + getOutput());
    }

    @Override
    public boolean canProcess() {
        // Same gate as the video director: the input must exist and its expected time, with
        // argument 1, must be above zero.
        return (getInput() != null && getInput().calculateExpectedTimeSec(1) > 0);
    }

}
