/*
 * Declares how media events are requested and reported. Find.Params names the media by directory
 * paths or file paths, a home Location and the event types to look for, and Find.Result holds the
 * MediaEvent list that was found. Each MediaEvent has a start and end time and a type, and groups
 * its media into MediaCluster entries, each with its own time span and file paths. Besides the
 * generic start callbacks, Find.CallBack adds onFoundNewEvent, which receives a single MediaEvent.
 */
package com.dranoto.as.api.event;

import android.content.Context;

import com.dranoto.as.api.common.Builder;
import com.dranoto.as.api.common.Engine;
import com.dranoto.as.api.common.Location;
import com.dranoto.internal.as.api.event.InternalEventEngine;

import java.util.Arrays;
import java.util.List;

/**
 * Interface for finding Events in media files.
 */
public interface EventEngine extends Engine<EventEngine.Find.Params, EventEngine.Find.Result> {
    /**
     * Type for depicting basic events
     */
    String EVENT_TYPE_BASIC = "event_type_basic";

    /**
     * List of event types
     */
    String[] EVENT_TYPE_ALL = new String[] {EVENT_TYPE_BASIC};

    /**
     * List of all event types expressed as a List<String>
     */
    List<String> EVENT_TYPE_ALL_LIST = Arrays.asList(EVENT_TYPE_ALL);

    interface MediaCluster {
        long getStartTimestampMs();
        long getEndTimestampMs();
        List<String> getMediaFilePathList();
    }
    interface MediaEvent {
        long getEventStartTimeMs();
        long getEventEndTimeMs();
        String getEventType();
        List<MediaCluster> getMediaClusterList();
    }
    interface Find {
        interface Params extends Engine.Start.Params<CallBack> {
            Params setContext(Context context);
            Context getContext();
            Params setMediaDirectoryPathList(List<String> mediaDirectoryPathList);
            Params setMediaFilePathList(List<String> mediaFilePathList);
            List<String> getMediaDirectoryPathList();
            List<String> getMediaFilePathList();
            Params setHome(Location location);
            Location getHome();
            /**
             * Types are the string constants above. EVENT_TYPE_ALL_LIST holds only
             * EVENT_TYPE_BASIC, and because it is a fixed-size Arrays.asList view it rejects add
             * and remove.
             */
            Params setEventTypeList(List<String> eventTypeList);
            List<String> getEventTypeList();
            /**
             * Each create() returns a new InternalEventEngine.FindParams, so separate searches do
             * not share settings.
             */
            Builder<Params> BUILDER = new Builder<Params>() {
                @Override
                public Find.Params create() {
                    return new InternalEventEngine.FindParams();
                }
            };
        }

        interface Result extends Engine.Start.Result {
            List<MediaEvent> getMediaEventList();
            /**
             * The setter returns the Result itself, so an instance can be filled and passed on in
             * one chain.
             */
            Result setMediaEventList(List<MediaEvent> mediaEventList);
        }

        interface CallBack extends Engine.Start.CallBack<Engine.Start.Progress, Result, Engine.Start.Error> {
            void onFoundNewEvent(MediaEvent mediaEvent);
        }
    }

    Builder<EventEngine> BUILDER = new Builder<EventEngine>() {
        @Override
        public EventEngine create() {
            return new InternalEventEngine();
        }
    };
}
