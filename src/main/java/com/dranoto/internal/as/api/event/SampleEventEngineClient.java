/*
 * Shows how to set up and start the event engine from an Activity: fill params with a context,
 * files, a directory and event types, attach a callback, then call start.
 */
package com.dranoto.internal.as.api.event;

import android.app.Activity;

import com.dranoto.as.api.common.Engine;
import com.dranoto.as.api.event.EventEngine;

public class SampleEventEngineClient extends Activity {

    public void sample() {
        EventEngine engine = EventEngine.BUILDER.create();
        engine.initialize(Engine.Initialize.Params.BUILDER.create());

        EventEngine.Find.Params params = EventEngine.Find.Params.BUILDER.create();
        params.setContext(this);
        // The default lists are mutable, so entries are appended in place.
        params.getMediaFilePathList().add("/sdcard/Test/Image_001.jpg");
        params.getMediaFilePathList().add("/sdcard/Test/Image_002.jpg");
        params.getMediaDirectoryPathList().add("/sdcard/DCIM");
        params.getEventTypeList().add("event_type_basic");
        // Replaces the list filled on the previous line with the all-types list, so only this list
        // reaches the engine.
        params.setEventTypeList(EventEngine.EVENT_TYPE_ALL_LIST);
        // The interface requires every callback method, including the pause and resume
        // notifications; here they are all left empty.
        params.setCallBack(new EventEngine.Find.CallBack() {
            @Override
            public void onFoundNewEvent(EventEngine.MediaEvent mediaEvent) {

            }

            @Override
            public void onComplete(EventEngine.Find.Result result) {

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onError(Engine.Start.Error error) {

            }

            @Override
            public void onProgressUpdate(Engine.Start.Progress progress) {

            }

            @Override
            public void onPause() {

            }

            @Override
            public void onResume() {

            }
        });

        // The returned result is not kept; outcomes are seen only through the callback.
        engine.start(params);
    }
}
