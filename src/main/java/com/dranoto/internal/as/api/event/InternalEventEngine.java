/*
 * Finds media events. start gathers file paths from the given list plus each .jpg file in the
 * given directories, scans and clusters those files, then asks the events engine for events and
 * collects them in a FindResult. The underlying events and clusters are wrapped in the nested
 * MediaEvent and MediaCluster adapters. A map kept by the engine instance gives each underlying
 * event one shared wrapper across callbacks and across start calls. Errors are recorded on the
 * result, and the params callback is told about new events, completion and events-engine errors.
 */
package com.dranoto.internal.as.api.event;

import android.content.Context;

import com.dranoto.as.api.common.Location;
import com.dranoto.as.api.event.EventEngine;
import com.dranoto.internal.as.api.common.AbsEngine;
import com.dranoto.internal.as.api.common.StartError;
import com.dranoto.internal.as.api.common.StartParams;
import com.dranoto.internal.as.api.common.StartResult;
import com.dranoto.ma.service.task.BitmapFactoryScanner;
import com.dranoto.ma.service.task.ExifScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mediaclustering.MediaClusteringEngine;
import com.dranoto.mediaclustering.MediaItem;
import com.dranoto.mediaevents.MediaEventsCallback;
import com.dranoto.mediaevents.MediaEventsEngineV1;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InternalEventEngine extends AbsEngine<EventEngine.Find.Params, EventEngine.Find.Result> implements EventEngine {

    /**
     * Keyed by the underlying event, so lookups depend on its equals and hashCode; entries persist
     * across start calls.
     */
    private Map<com.dranoto.mediaevents.MediaEvent, EventEngine.MediaEvent> _eventMap = new HashMap<>();

    @Override
    public EventEngine.Find.Result start(final EventEngine.Find.Params params) {
        // The result is created first so the params are attached to it even if the work below
        // fails.
        final EventEngine.Find.Result result = new FindResult();
        result.setParams(params);
        try {
            // The caller's list is copied, so directory entries are added to the copy and the
            // params stay unchanged.
            List<String> realMediaFilePathList=new ArrayList<String>(params.getMediaFilePathList());
            List<String> mediaFileDirectoryPathList= params.getMediaDirectoryPathList();
            // A null directory list throws here and is reported as an error on the result.
            for(String dirPath:mediaFileDirectoryPathList)
            {
                File mediaFileDir = new File(dirPath);
                // Matches names ending in .jpg in any letter case, for example IMG.JPG. Other
                // extensions such as .jpeg are skipped, and subdirectories are not searched.
                File[] files = mediaFileDir.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.toLowerCase().endsWith(".jpg");
                    }
                });
                // listFiles returns null when the path is not a readable directory, so such
                // entries are skipped without an error.
                if(files!=null)
                {
                    for(File file:files)
                    {
                        realMediaFilePathList.add(file.getAbsolutePath());
                    }
                }
            }
            // Clustering runs first over all collected paths. The events engine is then created
            // from the context alone, and its events reach the result only through the callback.
            startMediaClusterEngine(params, realMediaFilePathList);
            startMediaEventEngine(params, result);
            // The result's event list is filled only by the events engine's onComplete callback,
            // so it holds events here only if that callback already ran.
            if (params.getCallBack() != null) {
                params.getCallBack().onComplete(result);
            }
        } catch (Throwable e) {
            // Catches Throwable, so errors are recorded on the result as well as exceptions; the
            // params callback is not notified on this path.
            e.printStackTrace();
            result.setError(new StartError().setMessage(e.getMessage()));
        }
        return result;
    }

    private void startMediaEventEngine(final EventEngine.Find.Params params, final EventEngine.Find.Result result) {
        // Bridges the events-engine callbacks to the params callback and to the shared result.
        MediaEventsCallback callback = new MediaEventsCallback() {
            @Override
            public void onFoundNewEvent(com.dranoto.mediaevents.MediaEvent mediaEvent) {
                if (params.getCallBack() != null) {
                    // New events are passed on at once but are not added to the result list; only
                    // onComplete fills that list.
                    params.getCallBack().onFoundNewEvent(createMediaEvent(mediaEvent));
                }
            }

            @Override
            public void onComplete(List<com.dranoto.mediaevents.MediaEvent> mediaEventsList) {
                // Appends to any events already in the list. Wrappers come from the cache, so an
                // event first reported through onFoundNewEvent gives the caller the same object
                // here.
                for (com.dranoto.mediaevents.MediaEvent mediaEvent : mediaEventsList) {
                    result.getMediaEventList().add(createMediaEvent(mediaEvent));
                }
            }

            @Override
            public void onError(String error) {
                // Records the error on the result and sends the callback a separate StartError
                // with the same message.
                result.setError(new StartError().setMessage(error));
                if (params.getCallBack() != null) {
                    params.getCallBack().onError(new StartError().setMessage(error));
                }
            }
        };
        MediaEventsEngineV1 eventsEngine = new MediaEventsEngineV1(params.getContext());
        eventsEngine.findEventsWithCallback(callback);
    }

    private EventEngine.MediaEvent createMediaEvent(com.dranoto.mediaevents.MediaEvent mediaEvent) {
        // Returns the cached wrapper when there is one; otherwise it builds a wrapper, which also
        // wraps each of the event's clusters, and caches it.
        EventEngine.MediaEvent internalMediaEvent = _eventMap.get(mediaEvent);
        if (internalMediaEvent == null) {
            internalMediaEvent = new MediaEvent(mediaEvent);
            _eventMap.put(mediaEvent, internalMediaEvent);
        }
        return internalMediaEvent;
    }

    private void startMediaClusterEngine(EventEngine.Find.Params params, final List<String> fileList) {
        MediaClusteringEngine engine = new MediaClusteringEngine(params.getContext());
        ArrayList<MediaItem> mediaItems = new ArrayList<>();
        // Each path becomes a descriptor, which is scanned for bitmap and EXIF data before its
        // media item is collected.
        for (String filePath : fileList) {
            // A failure on any file ends the loop. The exception reaches start's catch block, so
            // the events engine is not run.
            MediaDescriptorDatabase.Media mediaDescriptor = MediaDescriptorDatabase.Media.createFromFile(filePath);
            BitmapFactoryScanner.scan(mediaDescriptor);
            ExifScanner.scan(mediaDescriptor);
            mediaItems.add(mediaDescriptor.getMediaItems());
        }
        engine.clusterMediaItems(mediaItems);
    }

    /**
     * Find input: context, explicit file paths, directories to scan, event types and a home
     * location. The lists start empty and mutable so callers can add to them; the setters replace
     * the list instances.
     */
    public static class FindParams extends StartParams<EventEngine.Find.CallBack> implements EventEngine.Find.Params {

        /**
         * The sample client adds this same value to the event type list.
         */
        public static final String EVENT_TYPE_BASIC = "event_type_basic";

        private Context context;
        private List<String> mediaFilePathList = new ArrayList<>();
        private List<String> mediaDirectoryPathList = new ArrayList<>();
        private List<String> eventTypeList = new ArrayList<>();
        private Location home = Location.SINGAPORE;

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public FindParams setContext(Context context) {
            this.context = context;
            return this;
        }

        @Override
        public List<String> getMediaFilePathList() {
            return mediaFilePathList;
        }

        @Override
        public FindParams setMediaFilePathList(List<String> mediaFilePathList) {
            this.mediaFilePathList = mediaFilePathList;
            return this;
        }

        @Override
        public List<String> getMediaDirectoryPathList() {
            return mediaDirectoryPathList;
        }

        @Override
        public FindParams setMediaDirectoryPathList(List<String> mediaDirectoryPathList) {
            this.mediaDirectoryPathList = mediaDirectoryPathList;
            return this;
        }

        @Override
        public List<String> getEventTypeList() {
            return eventTypeList;
        }

        @Override
        public FindParams setEventTypeList(List<String> eventTypeList) {
            this.eventTypeList = eventTypeList;
            return this;
        }

        @Override
        public Location getHome() {
            return home;
        }

        @Override
        public FindParams setHome(Location home) {
            this.home = home;
            return this;
        }
    }

    /**
     * Find output. The list starts empty, and the events-engine callback appends to it during
     * start.
     */
    public static class FindResult extends StartResult implements EventEngine.Find.Result {

        private List<EventEngine.MediaEvent> mediaEventList = new ArrayList<>();

        @Override
        public List<EventEngine.MediaEvent> getMediaEventList() {
            return mediaEventList;
        }

        @Override
        public FindResult setMediaEventList(List<EventEngine.MediaEvent> mediaEventList) {
            this.mediaEventList = mediaEventList;
            return this;
        }

    }

    /**
     * Adapter over an underlying event. Type and times are read through on each call. Clusters are
     * wrapped once, in the constructor, so later changes to the underlying cluster list are not
     * reflected.
     */
    public static class MediaEvent implements EventEngine.MediaEvent {

        private List<EventEngine.MediaCluster> mediaClusterList = new ArrayList<>();

        private com.dranoto.mediaevents.MediaEvent mediaEvent;

        public MediaEvent(com.dranoto.mediaevents.MediaEvent mediaEvent) {
            this.mediaEvent = mediaEvent;
            for (com.dranoto.mediaclustering.MediaCluster mediaCluster : mediaEvent.getMediaClusterList()) {
                this.mediaClusterList.add(new MediaCluster(mediaCluster));
            }
        }

        @Override
        public String getEventType() {
            return mediaEvent.getEventType();
        }

        @Override
        public List<EventEngine.MediaCluster> getMediaClusterList() {
            return mediaClusterList;
        }

        @Override
        public long getEventStartTimeMs() {
            return mediaEvent.getEventStartTimeMs();
        }

        @Override
        public long getEventEndTimeMs() {
            return mediaEvent.getEventEndTimeMs();
        }

        /**
         * Exposes the wrapped event so the curation engine can rebuild it.
         */
        public com.dranoto.mediaevents.MediaEvent getMediaEvent() {
            return mediaEvent;
        }
    }

    /**
     * Thin adapter whose getters delegate to the wrapped cluster on every call.
     */
    public static class MediaCluster implements EventEngine.MediaCluster {

        private com.dranoto.mediaclustering.MediaCluster mediaCluster;

        public MediaCluster(com.dranoto.mediaclustering.MediaCluster mediaCluster) {
            this.mediaCluster = mediaCluster;
        }

        @Override
        public List<String> getMediaFilePathList() {
            return mediaCluster.getMediaFilePathsList();
        }

        @Override
        public long getStartTimestampMs() {
            return mediaCluster.getStartTimestampMs();
        }

        @Override
        public long getEndTimestampMs() {
            return mediaCluster.getEndTimestampMs();
        }
    }
}
