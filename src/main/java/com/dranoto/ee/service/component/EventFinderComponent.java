/*
 * Finds the next media event by asking each finder in turn and keeping the first non-null result
 * as output. It then exports the full event list from MediaEventsDataSource as CSV into the
 * params' output folder and records the job log file path on the found event. The search time,
 * retry count, type, time range, media counts and power status are logged. When nothing is found,
 * only a no-event line is logged and canMoveToNext returns false, so the pipeline stops here.
 */
package com.dranoto.ee.service.component;

import android.util.Log;

import com.dranoto.common.component.Component;
import com.dranoto.common.io.CsvWriter;
import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.ee.EventEngine;
import com.dranoto.ee.service.EventFinder;
import com.dranoto.ee.service.FaceEventFinder;
import com.dranoto.mediaevents.MediaEvent;
import com.dranoto.mediaevents.db.MediaEventsDataSource;
import com.dranoto.videostory.utils.VideoStoryUtils;

import java.util.List;

public class EventFinderComponent extends AbstractMediaEventComponent {
    // constants
    private static final String TAG = EventFinderComponent.class.getSimpleName();
    /**
     * The basic finder takes priority over the face finder. The array is static, so these finder
     * instances are shared by every instance of this component.
     */
    private static final EventFinder[] EVENT_FINDER_LIST = new EventFinder[]{
            new EventFinder("event_type_basic"),
            new FaceEventFinder(),
    };

    // public methods
    @Override
    public boolean canMoveToNext() {
        return getOutput() != null;
    }

    @Override
    public void process(Component.ProcessHandler ph, Component.OnProcessUpdateListener opl) {
        Log.d(TAG, "process: ");
        setOutput(null);

        updateStatus(EventEngine.JobStatus.EVENT_SEARCH_PROCESS);
        long startTime = System.currentTimeMillis();
        JobLogger.logText("Event finder\n");

        for (EventFinder eventFinder : EVENT_FINDER_LIST) {
            eventFinder.setContext(getContext());
            // Clearing the result is needed because the finders are shared and reused; otherwise a
            // result left from an earlier run would be taken as this run's event.
            eventFinder.setResult(null);
            eventFinder.setSaveExParams(getParamsMap().getSaveExParams());
            eventFinder.process();

            // Output is overwritten on every pass, so after the loop it holds the first non-null
            // result, or null if every finder failed.
            setOutput(eventFinder.getResult());
            if (getOutput() != null) {
                break;
            }
        }
        Log.d(TAG, "process: " + getOutput());

        try {
            // log file
            MediaEventsDataSource dataSource = new MediaEventsDataSource(getContext());
            List<MediaEvent> list = dataSource.loadEventList();
            // The CSV of all stored events is written whether or not an event was found.
            CsvWriter.writeMediaEventList(getContext(), list, getParamsMap().getOutputFolder());
            if (getOutput() != null) {
                if (JobLogger.jobFile != null) {
                    Log.i(TAG, "process: JobFilePath: " + JobLogger.jobFile.getAbsolutePath());

                    MediaEvent event = getOutput().getMediaEvent();
                    Log.i(TAG, "process: mediaEvent: " + event.getEventType() + " (" + event.getEventStartTimeMs() + ", " + event.getEventEndTimeMs() + ")");
                    // The job file path is saved on the event only when a job log file exists.
                    event.setVsCreationJobFilePath(JobLogger.jobFile.getAbsolutePath());
                    dataSource.updateVSCreationStatusForEvent(event);
                }

                long endTime = System.currentTimeMillis();
                JobLogger.logText(String.format("To find event: %.3f seconds\n", (float) (endTime - startTime) / 1000f));
                if (getOutput().getMediaEvent() != null) {
                    JobLogger.logText("Retry count: " + getOutput().getMediaEvent().getVsCreationRetryCount() + "\n");
                    if (getOutput().getMediaEvent().getEventType() != null) {
                        JobLogger.logText("Type: " + VideoStoryUtils.getEventNameByType(getOutput().getMediaEvent().getEventType()) + "\n");
                    }
                    JobLogger.logText("Event start time: " + getOutput().getMediaEvent().getEventStartTimeMs()
                            + ", end time: " + getOutput().getMediaEvent().getEventEndTimeMs() + "\n");
                }
                // The media counts come from static JobLogger fields, not from the event.
                JobLogger.logText("Total Media: " + (JobLogger.numPicturesForEvent + JobLogger.numVideosForEvent)
                        + " (Pictures: " + JobLogger.numPicturesForEvent + ", Videos: " + JobLogger.numVideosForEvent + ")\n");
                JobLogger.logPowerStatus(getContext());
            } else {
                JobLogger.logText("Event: No event found!!\n");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            JobLogger.logText("Exception occurred!!\n");
            JobLogger.logPowerStatus(getContext());
            if (getOutput() != null && getOutput().getMediaEvent() != null) {
                VideoStoryUtils.updateEventDatabaseForFailed(getContext(), getOutput().getMediaEvent());
            }
        }
    }

}
