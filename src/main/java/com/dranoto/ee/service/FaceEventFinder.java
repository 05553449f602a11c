/*
 * Scans every stored media for faces and then picks the first event that still lacks a video
 * story, without setting its progress. process checks the save parameters and runs the scans one
 * by one on the calling thread. It then hands off to processPrivate, which starts the event search
 * on that same thread and waits on a shared flag until onComplete or onError signals. The result
 * carries the event but only one empty cluster, built by this class's own createMediaEvent.
 */
package com.dranoto.ee.service;

import android.content.Context;

import com.dranoto.ee.MediaCluster;
import com.dranoto.ma.service.task.FaceRecognizerScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mediaevents.MediaEvent;
import com.dranoto.mediaevents.MediaEventsCallback;
import com.dranoto.mediaevents.MediaEventsEngineV1;
import com.dranoto.videostory.VideoStorySettings;

import java.util.List;

public class FaceEventFinder extends EventFinder {
    @Override
    public void process() {
        // getSaveExParams must be set before process, since it is dereferenced here; when face
        // events are unsupported, nothing runs and the result is left as it was.
        if (!getSaveExParams().isSupportFaceEvent())
            return;

        List<MediaDescriptorDatabase.Media> medias = MediaDescriptorDatabase.Medias.queryAll(getContext());
        // Scans every media in the descriptor database before any event is searched, so this step
        // grows with the whole library.
        for (MediaDescriptorDatabase.Media media : medias)
            new FaceRecognizerScanner(getContext(), media).run();

        processPrivate();
    }

    public void processPrivate() {
        VideoStorySettings.Settings currentSettings = VideoStorySettings.getCurrentSettings(getContext());
        MediaEventsEngineV1 mediaEventsEngine = new MediaEventsEngineV1(getContext());
        final boolean[] isFinished = {false};
        {

            // The search starts directly on the calling thread; onFoundNewEvent is ignored and
            // selection happens only in onComplete.
            mediaEventsEngine.findEventsWithCallback(
                    new MediaEventsCallback() {
                        @Override
                        public void onFoundNewEvent(com.dranoto.mediaevents.MediaEvent mediaEvent) {
                        }

                        @Override
                        public void onComplete(List<com.dranoto.mediaevents.MediaEvent> mediaEvents) {
                            updateFirstRun(getContext());
                            if (mediaEvents != null) {
                                for (com.dranoto.mediaevents.MediaEvent mediaEvent : mediaEvents) {
                                    // The first event not yet created with fewer than four
                                    // attempts wins. The unqualified createMediaEvent resolves to
                                    // this class's static version, and if no event qualifies, the
                                    // earlier result is kept.
                                    if (!mediaEvent.isVsCreated() && mediaEvent.getVsCreationRetryCount() < 4) {
                                        com.dranoto.ee.MediaEvent se = createMediaEvent(mediaEvent, getEventType(), getContext(), isFaceRecognizerScanner());
                                        setResult(se);

                                        // Raises the retry count but sets no progress status.
                                        updateEventDatabase(mediaEvent);
                                        break;
                                    }
                                }
                            }
                            mediaEventsEngine.close();
                            synchronized (isFinished) {
                                isFinished[0] = true;
                                isFinished.notifyAll();
                            }
                        }

                        @Override
                        public void onError(String s) {
                            mediaEventsEngine.close();
                            synchronized (isFinished) {
                                isFinished[0] = true;
                                isFinished.notifyAll();
                            }
                        }
                    }
            );
        }

        // The while loop rechecks the flag after each wake; on interrupt, the flag is restored and
        // the method returns without waiting further.
        synchronized (isFinished) {
            while (!isFinished[0])
                try {
                    isFinished.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    return;
                }
        }
    }

    /**
     * Hides the base method: the result gets the event and its type but only one empty cluster, so
     * no media lookup or face scan happens here.
     */
    public static com.dranoto.ee.MediaEvent createMediaEvent(MediaEvent mediaEvent, String eventType, Context context, boolean faceRecognizerScanner) {
        com.dranoto.ee.MediaEvent result = new com.dranoto.ee.MediaEvent();
        result.setShortType(com.dranoto.ee.MediaEvent.EventType.getByType(eventType));
        result.setMediaEvent(mediaEvent);
        {
            MediaCluster mediaCluster = new MediaCluster();
            result.getMediaClusterList().add(mediaCluster);
        }
        return result;
    }
}
