/*
 * Runs one of two background collection engines, chosen by engineVersion, and relays their
 * progress to a single registered Callback. A caller sets the context and callback, optionally the
 * version, then calls start. Progress readings move currentState from INIT to STARTED to
 * COMPLETED. At 100 or more, the stored collections are read from
 * CollectionMediaDescriptorDatabase, handed to onComplete and cached for getCollectionList.
 */
package com.dranoto.internal.as.ai.api.collection;

import android.content.Context;

import com.dranoto.as.ai.api.collection.MvCollectionEngine;
import com.dranoto.as.ai.api.common.MvCollection;
import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.internal.as.ai.api.common.Collection;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ee.EventEngine;
import com.dranoto.v2.ee.service.EventEngineServiceEventsOnlyV3;

import java.util.List;

public class CollectionEngine
            implements MvCollectionEngine {
    private static final String TAG = CollectionEngine.class.getName();

    /**
     * The three constants are static, so the progress set on them is shared by every
     * CollectionEngine instance, not kept per engine.
     */
    private static final class EngineState implements State {
        private static final EngineState INIT = new EngineState(0, "INIT");
        private static final EngineState STARTED = new EngineState(1, "STARTED");
        private static final EngineState COMPLETED = new EngineState(2, "COMPLETED");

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
            return this.name;
        }

        @Override
        public float getProgress() {
            return progress;
        }

        public EngineState setProgress(float progress) {
            this.progress = progress;
            return this;
        }
    }

    public final static boolean SCOPE_ENABLE_IN_MEMORY_ENGINE = true;

    private Context context;
    private Callback callback;
    /**
     * Starts as INIT and is moved to STARTED and COMPLETED by start and its progress handlers; no
     * code here sets it back to INIT.
     */
    private EngineState currentState = EngineState.INIT;
    private List<MvCollection> collectionList;
    /**
     * Selects the branch in start; a value that matches neither version constant makes start skip
     * both engines and report only the initial progress of 0.
     */
    private int engineVersion = 100;

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public CollectionEngine setEngineVersion(int engineVersion) {
        this.engineVersion = engineVersion;
        return this;
    }

    @Override
    public void start() {
        // STARTED is set before onStart fires, so the callback already sees the new state.
        currentState = EngineState.STARTED;

        if (callback != null) {
            callback.onStart();
        }

        // The initial reading is reported after the switch; it stays 0 when no branch assigns it,
        // as in the version 200 branch.
        int progress = 0;

        switch (engineVersion) {
            case MvCollectionEngine.ENGINE_VERSION_V_100:
                EventEngine.startAlbumEngineEventsOnly(context, EngineUtils.getSpecialCaseProcessorSaveExParams(context), "ALBUM_STORY_DEMO_TRIGGER");
                // The first reading is returned directly; the Runnable re-reads progress and
                // passes itself back to getCurrentProgress each time it runs.
                progress = EventEngineServiceEventsOnlyV3.getCurrentProgress(context, new Runnable() {
                    @Override
                    public void run() {
                        int progress = EventEngineServiceEventsOnlyV3.getCurrentProgress(context, this);
                        currentState.setProgress(progress);
                        if (callback != null) {
                            callback.onProgressUpdate(progress);
                        }
                        // At 100 or more the state switches to COMPLETED, but the collection list
                        // is loaded only when a callback exists, so without one collectionList
                        // stays null.
                        if (progress >= 100) {
                            currentState = EngineState.COMPLETED;
                            currentState.setProgress(progress);
                            if (callback != null) {
                                List<CollectionMediaDescriptorDatabase.Collection> list = CollectionMediaDescriptorDatabase.Collections.queryAll(context);
                                collectionList = Collection.fromCollectionList(list);
                                callback.onComplete(collectionList);
                            }
                        }
                    }
                });
                break;
            case MvCollectionEngine.ENGINE_VERSION_V_200:
                // The newer engine reports through onProgress instead of a returned value, with
                // the same completion handling as the branch above.
                new com.dranoto.v3.collection.CollectionEngine().perform(context, new com.dranoto.v3.collection.CollectionEngine.Callback() {
                    @Override
                    public void onProgress(int progress) {
                        currentState.setProgress(progress);
                        if (callback != null) {
                            callback.onProgressUpdate(progress);
                        }
                        if (progress >= 100) {
                            currentState = EngineState.COMPLETED;
                            currentState.setProgress(progress);
                            if (callback != null) {
                                List<CollectionMediaDescriptorDatabase.Collection> list = CollectionMediaDescriptorDatabase.Collections.queryAll(context);
                                collectionList = Collection.fromCollectionList(list);
                                callback.onComplete(collectionList);
                            }
                        }
                    }
                });

                break;
        }

        // Reports the initial reading to the state and callback once, after the chosen engine has
        // been launched.
        currentState.setProgress(progress);
        if (callback != null) {
            callback.onProgressUpdate(progress);
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void stop() {

    }

    @Override
    public State getCurrentState() {
        return currentState;
    }

    /**
     * Null until a completion with a callback set has loaded the list.
     */
    @Override
    public List<MvCollection> getCollectionList() {
        return collectionList;
    }
}
