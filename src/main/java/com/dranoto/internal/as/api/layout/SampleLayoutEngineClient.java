/*
 * Runs a LayoutEngine twice after initializing it: first with explicit media groups and a
 * callback, then from a curation result. The results of start are not kept, and every callback
 * method is empty.
 */
package com.dranoto.internal.as.api.layout;

import android.app.Activity;

import com.dranoto.as.api.common.Engine;
import com.dranoto.as.api.curation.CurationEngine;
import com.dranoto.as.api.layout.LayoutEngine;

import java.util.ArrayList;

public class SampleLayoutEngineClient extends Activity {
    public void sample() {
        LayoutEngine engine = LayoutEngine.BUILDER.create();
        engine.initialize(Engine.Initialize.Params.BUILDER.create());

        LayoutEngine.Layout.Params p = LayoutEngine.Layout.Params.BUILDER.create();
        p.setContext(this);
        // The group must be added before get(0) is used below; it goes into the params' own list,
        // and the next three lines fill it with three paths.
        p.getMediaGroupList().add(new ArrayList<String>());
        p.getMediaGroupList().get(0).add("/sdcard/Image_001.jpg");
        p.getMediaGroupList().get(0).add("/sdcard/Image_002.jpg");
        p.getMediaGroupList().get(0).add("/sdcard/Image_003.jpg");
        p.setCallBack(new LayoutEngine.Layout.CallBack() {
            @Override
            public void onComplete(LayoutEngine.Layout.Result result) {

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onPause() {

            }

            @Override
            public void onResume() {

            }

            @Override
            public void onProgressUpdate(Engine.Start.Progress progress) {

            }

            @Override
            public void onError(Engine.Start.Error error) {

            }
        });
        engine.start(p);

        //Start layout from a curation result
        CurationEngine curationEngine = CurationEngine.BUILDER.create();
        CurationEngine.Curation.Params cp = CurationEngine.Curation.Params.BUILDER.create();
        CurationEngine.Curation.Result cr = curationEngine.start(cp);

        // Only the curation result is set here, with no context, callback or media groups. The
        // other fields keep whatever defaults the builder's params have.
        LayoutEngine.Layout.Params startLayoutParam = LayoutEngine.Layout.Params.BUILDER.create().setCurationResult(cr);
        engine.start(startLayoutParam);
    }
}
