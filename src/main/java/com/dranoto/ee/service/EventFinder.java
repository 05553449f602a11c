/*
 * Selects one media event that still lacks a video story and turns it into the engine's event
 * model, saving retry and progress state along the way. process posts the event search to a named
 * background thread and blocks until a callback signals through a shared flag. The chosen event is
 * kept in a field guarded by this object's monitor. Once an event is chosen, its retry count is
 * raised and its progress is set to in-progress; createMediaEvent then resolves each clustered
 * file path to a media record. Static helpers keep a first-run preference and reset stored events
 * and the folder finder's status file.
 */
package com.dranoto.ee.service;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.ee.EventEngine;
import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.ma.service.task.FaceRecognizerScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mediaclustering.MediaCluster;
import com.dranoto.mediaevents.MediaEvent;
import com.dranoto.mediaevents.MediaEventsCallback;
import com.dranoto.mediaevents.MediaEventsEngineV1;
import com.dranoto.mediaevents.db.MediaEventsDataSource;
import com.dranoto.os.ThreadFactory;
import com.dranoto.story.StoryMediaDescriptorDatabase;
import com.dranoto.videostory.VideoStorySettings;

import java.util.List;

/**
 * Finds the next event that still needs a video story, marks it in progress and builds a
 * com.dranoto.ee.MediaEvent as the result. Subclasses replace process with other sources.
 */
public class EventFinder {

    private static final String TAG = EventFinder.class.getName();
    /**
     * Outcome of the last process call; null when no eligible event was found. Subclasses set it
     * through setResult.
     */
    private com.dranoto.ee.MediaEvent result;
    private Context context;
    /**
     * FaceEventFinder dereferences this in its process, so it must be set before that subclass
     * runs.
     */
    private EngineUtils.SaveExParams saveExParams;
    /**
     * Passed to EventType.getByType to set the short type of each built result.
     */
    private String eventType;
    /**
     * When true, createMediaEvent runs a face recognizer scan on each media, synchronously on the
     * calling thread.
     */
    private boolean faceRecognizerScanner = false;
    private EventEngine.Job job;

    public EventFinder() {
    }

    public EventFinder(String eventType) {
        this.eventType = eventType;
    }

    public EventFinder(String eventType, boolean faceRecognizerScanner) {
        this.eventType = eventType;
        this.faceRecognizerScanner = faceRecognizerScanner;
    }

    public void process() {
        Log.d(TAG, "process: ");

        // Clears any selection left from an earlier run, under the same monitor the callbacks use,
        // so a stale event can't be picked again.
        synchronized (EventFinder.this) {
            mediaEvent = null;
        }

        VideoStorySettings.Settings currentSettings = VideoStorySettings.getCurrentSettings(getContext());
        MediaEventsEngineV1 mediaEventsEngine = new MediaEventsEngineV1(getContext());
        // A one-element array lets the anonymous callbacks set the flag; it also serves as the
        // lock and condition the caller waits on.
        final boolean[] isFinished = {false};
        {
            // The search runs on a thread named per instance through hashCode, while this thread
            // blocks below until a callback signals.
            ThreadFactory.post(THREAD_EVENT_FINDER + hashCode(), new Runnable() {
                @Override
                public void run() {
                    mediaEventsEngine.findEventsWithCallback(
                            new MediaEventsCallback() {

                                @Override
                                public void onFoundNewEvent(com.dranoto.mediaevents.MediaEvent mediaEvent) {
                                    Log.d(TAG, "onFoundNewEvent: " + mediaEvent);

                                    if (mediaEvent != null)
                                        Log.d(TAG, "onFoundNewEvent: " + mediaEvent.isVsCreated() + " " + mediaEvent.getEventStartTimeMs() + " " + mediaEvent.getEventType());

                                    // An event not yet created that has already been tried four or
                                    // more times is marked REJECTED_RETRY instead of being
                                    // selected. Example: a count of 4 is rejected, while a count
                                    // of 3 is still eligible.
                                    if (mediaEvent != null && !mediaEvent.isVsCreated() && mediaEvent.getVsCreationRetryCount() >= 4) {
                                        Log.d(TAG, "onFoundNewEvent: 00000");
                                        updateEventProgress(context, StoryMediaDescriptorDatabase.StoryStatus.REJECTED_RETRY, mediaEvent);
                                    }

                                    if (mediaEvent != null && !mediaEvent.isVsCreated() && mediaEvent.getVsCreationRetryCount() < 4) {
                                        // Only the first eligible event is kept; later ones leave
                                        // the field untouched.
                                        synchronized (EventFinder.this) {
                                            if (EventFinder.this.mediaEvent == null) {
                                                EventFinder.this.mediaEvent = mediaEvent;
                                            }
                                        }
                                        // Signalling here lets process continue as soon as one
                                        // eligible event arrives, without waiting for onComplete.
                                        synchronized (isFinished) {
                                            isFinished[0] = true;
                                            isFinished.notifyAll();
                                        }
                                    }
                                }

                                @Override
                                public void onComplete(List<com.dranoto.mediaevents.MediaEvent> mediaEvents) {
                                    Log.d(TAG, "onComplete: ");
                                    // Records that a full search has finished, so isFirstRun
                                    // returns false from now on.
                                    updateFirstRun(getContext());

                                    // Applies the same per-event rules to the full list; if
                                    // onFoundNewEvent already selected an event, the null check
                                    // keeps that earlier choice.
                                    for (com.dranoto.mediaevents.MediaEvent mediaEvent : mediaEvents) {
                                        if (mediaEvent != null && !mediaEvent.isVsCreated() && mediaEvent.getVsCreationRetryCount() >= 4) {
                                            Log.d(TAG, "onFoundNewEvent: 00000");
                                            updateEventProgress(context, StoryMediaDescriptorDatabase.StoryStatus.REJECTED_RETRY, mediaEvent);
                                        }
                                        if (mediaEvent != null && !mediaEvent.isVsCreated() && mediaEvent.getVsCreationRetryCount() < 4) {
                                            synchronized (EventFinder.this) {
                                                if (EventFinder.this.mediaEvent == null) {
                                                    EventFinder.this.mediaEvent = mediaEvent;
                                                }
                                            }
                                        }
                                    }
                                    // The engine is closed only on completion or error, not when
                                    // onFoundNewEvent signals.
                                    mediaEventsEngine.close();
                                    synchronized (isFinished) {
                                        isFinished[0] = true;
                                        isFinished.notifyAll();
                                    }
                                }

                                @Override
                                public void onError(String s) {
                                    Log.d(TAG, "onError: ");
                                    mediaEventsEngine.close();
                                    synchronized (isFinished) {
                                        isFinished[0] = true;
                                        isFinished.notifyAll();
                                    }
                                }
                            }
                    );
                }
            });
        }
        Log.d(TAG, "process: 001");
        // If a callback has already signalled, the flag is true and the wait is skipped, so an
        // early notify is not lost. An interrupt only prints a stack trace and falls through to
        // the result check.
        synchronized (isFinished) {
            if (!isFinished[0])
                try {
                    isFinished.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
        }
        Log.d(TAG, "process: 002");
        // With no eligible event, result is cleared.
        synchronized (EventFinder.this) {
            // The selection is read under the same monitor that the search thread used to write
            // it.
            if (mediaEvent != null) {
                onMediaEventSelected();
            } else {
                setResult(null);
            }
        }
        Log.d(TAG, "process: 003-");
    }

    /**
     * Event chosen by the current process call. The search thread writes it and the caller reads
     * it, always under this object's monitor.
     */
    private MediaEvent mediaEvent; //selected MediaEvent

    private static final String THREAD_EVENT_FINDER = "thread.event.finder";

    /**
     * Order matters: updateEventDatabase raises the retry count first, so the progress update
     * stores the event with its new count. Example: an event at count 3 is stored as 4 with
     * ON_PROGRESS; if it is still not created when found again, it is rejected.
     */
    private void onMediaEventSelected() {
        updateEventDatabase(mediaEvent);
        updateEventProgress(context, StoryMediaDescriptorDatabase.StoryStatus.ON_PROGRESS, mediaEvent);

        setResult(createMediaEvent(mediaEvent, eventType, getContext(), faceRecognizerScanner));
    }

    public EventFinder setContext(Context context) {
        this.context = context;
        return this;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Builds one engine cluster per source cluster, copying its density and resolving every file
     * path to a media record. A path missing from the descriptor database is built from the file
     * and passed to postInsertOrUpdate, and the new record is added to the cluster right away.
     * Image and video counts are added to JobLogger's static counters, which accumulate across
     * calls.
     */
    public static com.dranoto.ee.MediaEvent createMediaEvent(MediaEvent mediaEvent, String eventType, Context context, boolean faceRecognizerScanner) {
        long tStart = System.currentTimeMillis();
        com.dranoto.ee.MediaEvent result = new com.dranoto.ee.MediaEvent();
        result.setShortType(com.dranoto.ee.MediaEvent.EventType.getByType(eventType));
        result.setMediaEvent(mediaEvent);
        for (MediaCluster sourceCluster : mediaEvent.getMediaClusterList()) {
            com.dranoto.ee.MediaCluster mediaCluster = new com.dranoto.ee.MediaCluster();
            result.getMediaClusterList().add(mediaCluster);
            {
                mediaCluster.setDensity(sourceCluster.getDensity());
            }
            for (String mediaFilePath : sourceCluster.getMediaFilePathsList()) {
                MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Medias.query(context, mediaFilePath);
                if (media == null) {
                    media = MediaDescriptorDatabase.Media.createFromFile(mediaFilePath);
                    MediaDescriptorDatabase.Medias.postInsertOrUpdate(context, media);
                }
                mediaCluster.getMediaList().add(media);

                if (media.getMediaType() == MediaDescriptorDatabase.MediaType.IMAGE) {
                    JobLogger.numPicturesForEvent++;
                } else if (media.getMediaType() == MediaDescriptorDatabase.MediaType.VIDEO) {
                    JobLogger.numVideosForEvent++;
                }
                if (faceRecognizerScanner)
                    new FaceRecognizerScanner(context, media).run();
            }
        }
        Log.d(TAG, "createMediaEvent: "+(System.currentTimeMillis() - tStart));
        return result;
    }

    public com.dranoto.ee.MediaEvent getResult() {
        return result;
    }

    public EventFinder setResult(com.dranoto.ee.MediaEvent result) {
        this.result = result;
        return this;
    }

    /**
     * Raises the in-memory retry count by one and writes the event's creation status back, so the
     * four-attempt limit in process holds across runs.
     */
    public void updateEventDatabase(com.dranoto.mediaevents.MediaEvent mediaEvent) {
        Log.d(TAG, "updateEventDatabase: " + mediaEvent);
        mediaEvent.setVsCreationRetryCount(mediaEvent.getVsCreationRetryCount() + 1);
        MediaEventsDataSource mediaEventsDataSource = new MediaEventsDataSource(getContext());
        mediaEventsDataSource.updateVSCreationStatusForEvent(mediaEvent);
    }

    /**
     * Copies the progress value that the status maps to onto the event and saves it; process uses
     * this for both REJECTED_RETRY and ON_PROGRESS.
     */
    public static void updateEventProgress(Context context, StoryMediaDescriptorDatabase.StoryStatus status, com.dranoto.mediaevents.MediaEvent mediaEvent) {
        mediaEvent.setVsCreationProgress(status.getVsCreationProgress());
        MediaEventsDataSource mediaEventsDataSource = new MediaEventsDataSource(context);
        mediaEventsDataSource.updateVSCreationStatusForEvent(mediaEvent);
    }

    private static final String IS_FIRST_RUN = "event.finder.is.first.run";

    /**
     * Defaults to true until updateFirstRun stores false.
     */
    public static boolean isFirstRun(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(IS_FIRST_RUN, true);
    }

    public static void updateFirstRun(Context context) {
        // commit writes synchronously, so the flag is stored before this returns.
        PreferenceManager.getDefaultSharedPreferences(context).
                edit().putBoolean(IS_FIRST_RUN, false).commit();
    }

    /**
     * Returns the finder to its initial state: the first-run flag is set to true, every stored
     * event is deleted, and the test-folder status file is removed so FolderEventFinder can run
     * again.
     */
    public static void reSetEvent(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).
                edit().putBoolean(IS_FIRST_RUN, true).commit();
        MediaEventsDataSource mediaEventsDataSource = new MediaEventsDataSource(context);
        mediaEventsDataSource.clearAllEvents();

        FolderEventFinder.reSetFolderEvent(context);
    }

    public EngineUtils.SaveExParams getSaveExParams() {
        return saveExParams;
    }

    public EventFinder setSaveExParams(EngineUtils.SaveExParams saveExParams) {
        this.saveExParams = saveExParams;
        return this;
    }

    public String getEventType() {
        return eventType;
    }

    public boolean isFaceRecognizerScanner() {
        return faceRecognizerScanner;
    }

    public EventFinder setFaceRecognizerScanner(boolean faceRecognizerScanner) {
        this.faceRecognizerScanner = faceRecognizerScanner;
        return this;
    }

    public EventEngine.Job getJob() {
        return job;
    }

    public EventFinder setJob(EventEngine.Job job) {
        this.job = job;
        return this;
    }
}
