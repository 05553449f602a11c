/*
 * Runs the media event producer over the input event, reports its progress to the job, and then
 * writes per-scan timing statistics to the job log. canProcess admits only an input with a
 * positive expected time for index 0. process clears the output first, so a null output afterwards
 * means the run failed. On success the same input object becomes the output. Any Throwable is
 * logged, and the event is then marked failed in the database. The scan counters and times are
 * read as static fields of JobLogger, so they hold whatever other code has accumulated in them.
 */
package com.dranoto.ee.service.component;

import android.util.Log;

import com.dranoto.common.component.Component;
import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.ee.EventEngine;
import com.dranoto.ee.MediaEvent;
import com.dranoto.ma.AnalysisMode;
import com.dranoto.producer.MediaEventProducer;
import com.dranoto.videostory.utils.VideoStoryUtils;

/**
 * Media Event Producer
 */

public class ProducerComponent extends AbstractMediaEventComponent {
    private static final String TAG = "ProducerComponent";

    /**
     * The constructor always overwrites this initializer with its argument.
     */
    private AnalysisMode analysisMode = AnalysisMode.ACCURATE;

    public ProducerComponent(AnalysisMode analysisMode) {
        this.analysisMode = analysisMode;
    }

    @Override
    public boolean canProcess() {
        // Index 0 is passed here. The renderer makes the same check with index 2.
        return (getInput() != null && getInput().calculateExpectedTimeSec(0) > 0);
    }

    @Override
    public void process(Component.ProcessHandler progressCancel, Component.OnProcessUpdateListener progressUpdate) {
        Log.d(TAG, "process: ");
        // Clearing the output first means that any exception below leaves it null, which is how a
        // failure shows to whoever reads getOutput.
        this.setOutput(null);

        updateStatus(EventEngine.JobStatus.PRODUCER_PROCESS);
        JobLogger.logText("Producer" + "\n");

        try {
            long startTime = System.currentTimeMillis();

            MediaEventProducer mediaEventProducer = new MediaEventProducer(getContext(), getInput(), analysisMode, new MediaEventProducer.OnProgressUpdateListener() {
                @Override
                public void onProgressUpdate(float percentage) {
                    // The phase is read again on each callback. Without a phase, the raw
                    // percentage is stored as the job progress.
                    EventEngine.Phase phase = getParamsMap().getPhase();
                    if (phase == null) {//old behavior
                        EventEngine.Jobs.updateProgress(getContext(), getJob(), percentage);
                    } else {//new behavior
                        int indexOf = EventEngine.Phase.indexOf(phase);
                        // The phase index shifts the value by 50 per step, and the percentage is
                        // divided by the number of phases. With two phases, phase index 1 and 60
                        // percent gives 1*50 + 60/2 = 80.
                        double result = indexOf * 50 + (double) percentage / EventEngine.Phase.values().length;
                        EventEngine.Jobs.updateProgress(getContext(), getJob(), result);
                    }
                }
            }, getParamsMap().getPhase());
            mediaEventProducer.process();

            // This is reached only when the producer returns without throwing. The output is the
            // very input object, not a new event.
            this.setOutput(getInput());

            // The elapsed milliseconds are kept as a float and divided by 1000f, so 2345 ms logs
            // as "2.345 seconds".
            float calculatingVideoConfidenceTimeMs = System.currentTimeMillis() - startTime;
            JobLogger.logText(String.format("Total time: %.3f seconds\n", (calculatingVideoConfidenceTimeMs) / 1000f));

            Log.i(TAG, "process: numOfPictureQualityScan: " + JobLogger.numOfPictureQualityScan + ", pictureQualityScanTime: " + JobLogger.pictureQualityScanTime);
            // Both the count and the time must be positive. This skips stages that did no work and
            // keeps the average from dividing by zero. For example, 3000 ms over 4 scans logs a
            // total of 3.000 and an average of 0.750 seconds. The blocks below follow the same
            // pattern.
            if (JobLogger.numOfPictureQualityScan > 0 && JobLogger.pictureQualityScanTime > 0)
                JobLogger.logText(String.format("Score pictures on quality: %.3f seconds (avg: %.3f)\n",
                    (JobLogger.pictureQualityScanTime * 1f) / 1000f,
                    ((JobLogger.pictureQualityScanTime * 1f) / (JobLogger.numOfPictureQualityScan * 1f)) / 1000f));

            Log.i(TAG, "process: numVideosForEvent: " + JobLogger.numVideosForEvent + ", videoQualityScanTime: " + JobLogger.videoQualityScanTime);
            if (JobLogger.numVideosForEvent > 0 && JobLogger.videoQualityScanTime > 0)
                JobLogger.logText(String.format("Score videos on quality: %.3f seconds (avg: %.3f)\n",
                    (JobLogger.videoQualityScanTime * 1f) / 1000f,
                    ((JobLogger.videoQualityScanTime * 1f) / (JobLogger.numVideosForEvent * 1f)) / 1000f));

            Log.i(TAG, "process: numOfSimilarityScan: " + JobLogger.numOfSimilarityScan + ", similarityScanTime: " + JobLogger.similarityScanTime);
            if (JobLogger.numOfSimilarityScan > 0 && JobLogger.similarityScanTime > 0)
                JobLogger.logText(String.format("Score pictures on similarity: %.3f seconds (avg: %.3f)\n",
                    (JobLogger.similarityScanTime * 1f) / 1000f,
                    ((JobLogger.similarityScanTime * 1f) / (JobLogger.numOfSimilarityScan * 1f)) / 1000f));

            Log.i(TAG, "process: numOfMemopicScan: " + JobLogger.numOfMemopicScan + ", memopicScanTime: " + JobLogger.memopicScanTime);
            if (JobLogger.numOfMemopicScan > 0 && JobLogger.memopicScanTime > 0)
                JobLogger.logText(String.format("Score pictures on memopic(AI engine): %.3f seconds (avg: %.3f)\n",
                    (JobLogger.memopicScanTime * 1f) / 1000f,
                    ((JobLogger.memopicScanTime * 1f) / (JobLogger.numOfMemopicScan * 1f)) / 1000f));

            Log.i(TAG, "process: numOfSaliencyScan: " + JobLogger.numOfSaliencyScan + ", saliencyScanTime: " + JobLogger.saliencyScanTime);
            if (JobLogger.numOfSaliencyScan > 0 && JobLogger.saliencyScanTime > 0)
                JobLogger.logText(String.format("Score pictures on saliency: %.3f seconds (avg: %.3f)\n",
                    (JobLogger.saliencyScanTime  * 1f) / 1000f,
                    ((JobLogger.saliencyScanTime * 1f) / (JobLogger.numOfSaliencyScan * 1f)) / 1000f));

            Log.i(TAG, "process: numOfFaceRecognitionScan: " + JobLogger.numOfFaceRecognitionScan + ", faceRecognitionScanTime: " + JobLogger.faceRecognitionScanTime);
            if (JobLogger.numOfFaceRecognitionScan > 0 && JobLogger.faceRecognitionScanTime > 0)
                JobLogger.logText(String.format("Score pictures on face recognition: %.3f seconds (avg: %.3f)\n",
                    (JobLogger.faceRecognitionScanTime * 1f) / 1000f,
                    ((JobLogger.faceRecognitionScanTime * 1f) / (JobLogger.numOfFaceRecognitionScan * 1f)) / 1000f));

            Log.i(TAG, "process: numOfFastQualityScan: " + JobLogger.numOfFastQualityScan + ", fastQualityScanTime: " + JobLogger.fastQualityScanTime);
            if (JobLogger.numOfFastQualityScan > 0 && JobLogger.fastQualityScanTime > 0)
                JobLogger.logText(String.format("Score pictures on fast quality: %.3f seconds (avg: %.3f)\n",
                    (JobLogger.fastQualityScanTime * 1f) / 1000f,
                    ((JobLogger.fastQualityScanTime * 1f) / (JobLogger.numOfFastQualityScan * 1f)) / 1000f));

            // Power status is logged on both the success and the failure path.
            JobLogger.logPowerStatus(getContext());
        } catch (Throwable e) {
            // Catching Throwable also catches Errors, so nothing from the producer reaches the
            // caller.
            e.printStackTrace();

            JobLogger.logText("Exception occurred!!\n");
            JobLogger.logPowerStatus(getContext());

            // Both the input and its media event are checked, because the failure may have
            // happened before either was usable.
            if (getInput() != null && getInput().getMediaEvent() != null) {
                VideoStoryUtils.updateEventDatabaseForFailed(getContext(), getInput().getMediaEvent());
            }
        }
        Log.d(TAG, "process: " + this.getOutput());
    }
}
