/*
 * Shows two ways to drive the curation engine from an Activity: with explicit files, a folder and
 * a callback, or with the result of an event-engine find.
 */
package com.dranoto.internal.as.api.curation;

import android.app.Activity;

import com.dranoto.as.api.common.Engine;
import com.dranoto.as.api.curation.CurationEngine;
import com.dranoto.as.api.event.EventEngine;

public class SampleCurationEngineClient extends Activity {

    public void sample() {
        CurationEngine engine = CurationEngine.BUILDER.create();
        engine.initialize(Engine.Initialize.Params.BUILDER.create());

        CurationEngine.Curation.Params params = CurationEngine.Curation.Params.BUILDER.create();
        // The Activity itself serves as the Context.
        params.setContext(this);
        // The default lists are mutable, so paths are appended rather than set.
        params.getFileList().add("/sdcard/Test/Image_001.jpg");
        params.getFileList().add("/sdcard/Test/Image_002.jpg");
        params.getFolderList().add("/sdcard/DCIM");
        params.setCallBack(new CurationEngine.Curation.CallBack() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(Engine.Start.Error error) {

            }

            @Override
            public void onComplete(CurationEngine.Curation.Result result) {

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

        // The returned result is ignored here; outcomes reach the callback set above.
        engine.start(params);

        EventEngine.Find.Result eventFindResult =
                EventEngine.BUILDER.create().start(EventEngine.Find.Params.BUILDER.create());

        // This second run sets only the find result, with no context, files or callback.
        engine.start(CurationEngine.Curation.Params.BUILDER.create()
                .setEventEngineResult(eventFindResult));

    }
}
