/*
 * Public contract for an engine that produces MvCollection lists. It is driven through start,
 * pause, resume and stop, and it reports to a registered Callback that finishes with the
 * collection list. BUILDER hands out a new internal CollectionEngine on every create call.
 */
package com.dranoto.as.ai.api.collection;

import android.content.Context;

import com.dranoto.as.ai.api.common.MvCollection;
import com.dranoto.as.api.common.Builder;
import com.dranoto.internal.as.ai.api.collection.CollectionEngine;

import java.util.List;

public interface MvCollectionEngine {

    /**
     * Version numbers that can be passed to setEngineVersion.
     */
    int ENGINE_VERSION_V_100 = 100;
    int ENGINE_VERSION_V_200 = 200;

    interface State {
        int getId();

        String getName();

        float getProgress();
    }

    interface Callback {
        void onStart();

        void onProgressUpdate(float progress);

        void onPause();

        void onResume();

        void onStop();

        void onError();

        void onComplete(List<MvCollection> collectionList);
    }

    Builder<MvCollectionEngine> BUILDER = new Builder<MvCollectionEngine>() {

        @Override
        public MvCollectionEngine create() {
            return new CollectionEngine();
        }
    };

    void setContext(Context context);

    void setCallback(Callback callback);

    void start();

    void pause();

    void resume();

    void stop();

    MvCollectionEngine.State getCurrentState();

    List<MvCollection> getCollectionList();

    /**
     * Returns the concrete CollectionEngine type rather than this interface.
     */
    CollectionEngine setEngineVersion(int version);
}
