/*
 * Album story event search limited to the basic finder. The single finder is reset, given the
 * context, the save parameters and the job, and its result becomes the output. The remaining steps
 * match the other finder components: all stored events are exported as CSV, the job log path is
 * saved on the found event, and the timing, retry count, type, time range and picture count are
 * logged with power status. canMoveToNext is false when the finder found nothing, which ends the
 * pipeline at this step.
 */
package com.dranoto.ee.service.component;

import android.util.Log;

import com.dranoto.common.component.Component;
import com.dranoto.common.io.CsvWriter;
import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.ee.EventEngine;
import com.dranoto.ee.service.EventFinder;
import com.dranoto.mediaevents.MediaEvent;
import com.dranoto.mediaevents.db.MediaEventsDataSource;
import com.dranoto.videostory.utils.VideoStoryUtils;

import java.util.List;

public class EventFinderComponentForAlbumStoryEventsOnly extends AbstractMediaEventComponent {
    // constants
    private static final String TAG = EventFinderComponentForAlbumStoryEventsOnly.class.getSimpleName();
    /**
     * There is one entry, so the loop runs once and the break has no later finder to skip. The
     * array is static and shared by every instance.
     */
    private static final EventFinder[] EVENT_FINDER_LIST = new EventFinder[]{
            new EventFinder("event_type_basic", false),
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
            // The reset is needed because the shared finder keeps its last result between runs.
            eventFinder.setResult(null);
            eventFinder.setSaveExParams(getParamsMap().getSaveExParams());
            eventFinder.setJob(getJob());
            eventFinder.process();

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
            // Exported even when no event was found, so the CSV reflects the database in both
            // cases.
            CsvWriter.writeMediaEventList(getContext(), list, getParamsMap().getOutputFolder());
            if (getOutput() != null) {
                // Both a job log file and an event on the result are needed before the path is
                // stored and persisted.
                if (JobLogger.jobFile != null && getOutput().getMediaEvent() != null) {
                    Log.i(TAG, "process: JobFilePath: " + JobLogger.jobFile.getAbsolutePath());

                    MediaEvent event = getOutput().getMediaEvent();
                    Log.i(TAG, "process: mediaEvent: " + event.getEventType() + " (" + event.getEventStartTimeMs() + ", " + event.getEventEndTimeMs() + ")");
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
                // Only pictures are counted in this log line.
                JobLogger.logText("Total Pictures: " + JobLogger.numPicturesForEvent + "\n");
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
