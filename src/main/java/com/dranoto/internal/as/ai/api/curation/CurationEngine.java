/*
 * Runs a curation pass over one collection and reports the resulting pages. The setters store the
 * context, callback, collection and parameter list, and start() reads them, so all of them must be
 * set first. start() signals onStart and hands these inputs to the shared IxriTraEngine with a
 * progress listener. Each update is forwarded as progress. A COMPLETED status makes the listener
 * reload the collection, pick its entry with the highest id, load that entry's pages and pass
 * them, converted through Page.fromPageList, to onComplete. With no callback set, the engine still
 * runs but nothing is reported.
 */
package com.dranoto.internal.as.ai.api.curation;

import android.content.Context;

import com.dranoto.as.ai.api.collection.MvCollectionEngine;
import com.dranoto.as.ai.api.common.MvPage;
import com.dranoto.as.ai.api.curation.MvCurationEngine;
import com.dranoto.internal.as.ai.api.common.Page;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.IxriTraEngine;

import java.util.List;

public class CurationEngine {

    private Context context;
    private MvCurationEngine.Callback callback;
    private CollectionMediaDescriptorDatabase.Collection collection;
    private List<CollectionMediaDescriptorDatabase.IxriTraParameters> ixriTraParametersList;

    public void setContext(Context context) {

        this.context = context;
    }

    public void setCallback(MvCurationEngine.Callback callback) {

        this.callback = callback;
    }

    public void setCollection(CollectionMediaDescriptorDatabase.Collection collection) {

        this.collection = collection;
    }

    public void setIxriTraParametersList(List<CollectionMediaDescriptorDatabase.IxriTraParameters> ixriTraParametersList) {

        this.ixriTraParametersList = ixriTraParametersList;
    }

    public void start() {

        if (callback != null) {
            callback.onStart();
        }

        // Progress and completion arrive through this listener rather than as a return value, so
        // they are reported from wherever IxriTraEngine invokes it.
        IxriTraEngine.getInstance().start(context, collection, ixriTraParametersList, new IxriTraEngine.OnProgressUpdateCallback() {
            @Override
            public void onProgressUpdate(float progress, CollectionMediaDescriptorDatabase.Status status) {

                // The callback is checked on every update, so clearing it mid-run drops progress
                // and the completion delivery alike.
                if (callback != null) {
                    callback.onProgressUpdate(progress);
                    if (status == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                        // The collection is reloaded after completion so that its list of entries
                        // includes the one this run produced.
                        CollectionMediaDescriptorDatabase.CollectionWithIxriTra converted = CollectionMediaDescriptorDatabase.Collections.query(context, collection.getCollectionId(), true);
                        // The book just built is the collection's newest one.
                        CollectionMediaDescriptorDatabase.IxriTra ixriTra = null;
                        // Keeps the entry with the largest _id; for ids 3, 7 and 5 the loop ends
                        // holding 7.
                        for (CollectionMediaDescriptorDatabase.IxriTra candidate : converted.getIxriTraList()) {
                            if (ixriTra == null || candidate.get_id() > ixriTra.get_id()) {
                                ixriTra = candidate;
                            }
                        }
                        // Only pages of the single chosen entry are loaded; pages of older entries
                        // are not delivered.
                        List<CollectionMediaDescriptorDatabase.Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTra.getIxriTraId());
                        callback.onComplete(Page.fromPageList(pageList));
                    }
                }
            }
        });
    }

    public void stop() {

    }

    public void pause() {

    }

    public void resume() {

    }

    public List<MvPage> getPageList() {

        return null;
    }

    /**
     * Named state value carrying an id, a name and a mutable progress; the three constants are
     * shared instances.
     */
    private static class EngineState implements MvCollectionEngine.State {

        private static final EngineState INIT = new EngineState(0, "INIT");
        private static final EngineState STARTED = new EngineState(0, "STARTED");
        private static final EngineState COMPLETED = new EngineState(0, "COMPLETED");

        private int id;
        private String name;
        private float progress;

        public EngineState(int id, String name) {

            this.id = id;
            this.name = name;
        }

        @Override
        public int getId() {

            return id;
        }

        @Override
        public String getName() {

            return name;
        }

        @Override
        public float getProgress() {

            return progress;
        }

        /**
         * Returns this so a state can be updated and passed on in one expression, and because the
         * constants are static, this changes progress for every holder of that instance.
         */
        @SuppressWarnings("WeakerAccess")
        public EngineState setProgress(float progress) {

            this.progress = progress;
            return this;
        }
    }
}
