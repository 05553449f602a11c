/*
 * Turns a list of media files into a curated media event, reusing an event from the event engine
 * when one is given. start ties a CurationResult to the params, builds or rebuilds the event, and
 * runs a producer step and then an album-story director step. It notifies the callback through the
 * base-class helpers and returns the result, which holds either the director output or a
 * StartError. CurationResult and CurationParams are the concrete, chainable data holders for this
 * flow.
 */
package com.dranoto.internal.as.api.curation;

import android.content.Context;

import com.dranoto.as.api.common.Engine;
import com.dranoto.as.api.curation.CurationEngine;
import com.dranoto.ee.EventEngine;
import com.dranoto.ee.MediaEvent;
import com.dranoto.ee.service.EventFinder;
import com.dranoto.ee.service.ManualEventFinder;
import com.dranoto.ee.service.component.DirectorComponentForAlbumStory;
import com.dranoto.ee.service.component.ProducerComponent;
import com.dranoto.internal.as.api.common.AbsEngine;
import com.dranoto.internal.as.api.common.StartError;
import com.dranoto.internal.as.api.common.StartParams;
import com.dranoto.internal.as.api.common.StartResult;
import com.dranoto.internal.as.api.event.InternalEventEngine;
import com.dranoto.ma.AnalysisMode;
import com.dranoto.story.StoryMediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.List;

public class InternalCurationEngine extends AbsEngine<CurationEngine.Curation.Params, CurationEngine.Curation.Result> implements CurationEngine {

    @Override
    public CurationEngine.Curation.Result start(CurationEngine.Curation.Params params) {

        // This call is outside the try block, so an exception thrown by the callback's onStart
        // leaves start instead of being recorded in the result.
        onStart(params);

        // The result is created before any work so the catch block can attach an error to it and
        // the caller still gets the params back.
        CurationResult result = new CurationResult().setParams(params);
        try {
            // A null file list throws at toArray; the catch block below reports it as an error on
            // the result.
            StoryMediaDescriptorDatabase.Story story = EventEngine.createStory(params.getContext(),
                    params.getFileList().toArray(new String[0]));

            com.dranoto.as.api.event.EventEngine.MediaEvent mediaEvent = params.getMediaEvent();
            //check if passed event is coming from EE
            MediaEvent event = null;
            // Only wrappers made by InternalEventEngine expose the underlying event needed here;
            // any other implementation, or null, falls through to the manual path.
            if (mediaEvent != null && (mediaEvent instanceof InternalEventEngine.MediaEvent)) {
                com.dranoto.mediaevents.MediaEvent internalMediaEvent =
                        ((InternalEventEngine.MediaEvent) mediaEvent).getMediaEvent();
                String eventType = internalMediaEvent.getEventType();
                event = EventFinder.createMediaEvent(internalMediaEvent, eventType, params.getContext(), false);
            }
            // Fallback that builds an event from the story's media list, using the same label for
            // job and event type; it also runs when EventFinder returned null.
            if (event == null) {
                event = ManualEventFinder
                        .createMediaEvent(story.getMediaList(), params.getContext(),
                                EventEngine.Job.create("EXTERNAL"), "EXTERNAL");
            }

            // The order is required: the producer runs first and its output is the director's
            // input. Both stages use accurate analysis mode.
            ProducerComponent producerComponent = new ProducerComponent(AnalysisMode.ACCURATE);
            producerComponent.setInput(event);
            producerComponent.process(null, null);
            DirectorComponentForAlbumStory directorComponentForAlbumStory = new DirectorComponentForAlbumStory(AnalysisMode.ACCURATE);
            directorComponentForAlbumStory.setInput(producerComponent.getOutput());
            directorComponentForAlbumStory.process(null, null);
            result.setMediaEvent(directorComponentForAlbumStory.getOutput());

            // This call is inside the try block, so an exception thrown by the callback's
            // onComplete is also caught and reported through onError.
            onComplete(params, result);
        } catch (Exception e) {
            // Any exception becomes a StartError carrying the exception's message, which may be
            // null; the error is stored on the result and passed to onError.
            e.printStackTrace();
            Engine.Start.Error error = new StartError().setMessage(e.getMessage());
            result.setError(error);
            onError(params, error);
        }

        return result;
    }

    @Override
    public Engine.Initialize.Result initialize(Engine.Initialize.Params params) {
        return null;
    }

    /**
     * Curation output: the final media event and shortlisted groups of media paths. The overridden
     * setters cast the superclass return value, which is valid because those setters return this.
     */
    public static class CurationResult extends StartResult implements CurationEngine.Curation.Result {

        private MediaEvent mediaEvent;
        private List<List<String>> shortListedMediaGroups;

        public MediaEvent getMediaEvent() {
            return mediaEvent;
        }

        public CurationResult setMediaEvent(MediaEvent mediaEvent) {
            this.mediaEvent = mediaEvent;
            return this;
        }

        @Override
        public CurationResult setError(Engine.Start.Error error) {
            return (CurationResult)super.setError(error);
        }

        @Override
        public CurationResult setParams(Engine.Start.Params<?> params) {
            return (CurationResult) super.setParams(params);
        }

        @Override
        public List<List<String>> getShortListedMediaGroups() {
            return shortListedMediaGroups;
        }

        public CurationResult setShortListedMediaGroups(List<List<String>> shortListedMediaGroups) {
            this.shortListedMediaGroups = shortListedMediaGroups;
            return this;
        }
    }

    /**
     * Input for a curation run. The file and folder lists start as empty mutable lists so callers
     * can add to them directly; the setters replace the list instances rather than copying them.
     */
    public static class CurationParams extends StartParams<CurationEngine.Curation.CallBack> implements CurationEngine.Curation.Params {

        private Context context;
        private List<String> fileList = new ArrayList<>();
        private List<String> folderList = new ArrayList<>();
        private com.dranoto.as.api.event.EventEngine.Find.Result eventEngineResult;
        /**
         * Set this to an event returned by InternalEventEngine to reuse it in start; other event
         * types lead to an event built from the files.
         */
        private com.dranoto.as.api.event.EventEngine.MediaEvent mediaEvent;

        @Override
        public Curation.Params setCallBack(Curation.CallBack callBack) {
            return (CurationEngine.Curation.Params)super.setCallBack(callBack);
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public CurationParams setContext(Context context) {
            this.context = context;
            return this;
        }

        @Override
        public List<String> getFileList() {
            return fileList;
        }

        @Override
        public CurationParams setFileList(List<String> fileList) {
            this.fileList = fileList;
            return this;
        }

        @Override
        public List<String> getFolderList() {
            return folderList;
        }

        @Override
        public CurationParams setFolderList(List<String> folderList) {
            this.folderList = folderList;
            return this;
        }

        @Override
        public com.dranoto.as.api.event.EventEngine.Find.Result getEventEngineResult() {
            return eventEngineResult;
        }

        @Override
        public CurationParams setEventEngineResult(com.dranoto.as.api.event.EventEngine.Find.Result eventEngineResult) {
            this.eventEngineResult = eventEngineResult;
            return this;
        }

        @Override
        public com.dranoto.as.api.event.EventEngine.MediaEvent getMediaEvent() {
            return mediaEvent;
        }

        @Override
        public CurationParams setMediaEvent(com.dranoto.as.api.event.EventEngine.MediaEvent mediaEvent) {
            this.mediaEvent = mediaEvent;
            return this;
        }
    }
}
