package ai.ixritra.api.collection;

import ai.ixritra.api.common.PEngineState;
import ai.ixritra.api.common.PError;
import ai.ixritra.internal.collection.CollectionEngine;
import ai.ixritra.internal.common.Builder;

import android.content.Context;

import java.util.List;

/**
 * A scanning engine driven by start, pause, resume and stop. It reports progress, found
 * collections and completion through Callback, and stores results through the store set with
 * setCollectionStore.
 */
public interface PCollectionEngine {

    /**
     * Each create() constructs a new CollectionEngine. The store builder, by contrast, hands back
     * CollectionStore.getInstance().
     */
    Builder<PCollectionEngine> BUILDER = new Builder<PCollectionEngine>() {
        @Override
        public PCollectionEngine create() {
            return new CollectionEngine();
        }
    };

    /**
     * Sets the context.
     *
     * @param context Context.
     */
    void setContext(Context context);

    /**
     * Asks the engine to start its work.
     */
    void start();

    /**
     * Asks the engine to temporarily stop its work.
     */
    void pause();

    /**
     * Asks the engine to resume its work after a call to
     * {@link PCollectionEngine#pause()}.
     */
    void resume();

    /**
     * Asks the engine to stop its work.
     */
    void stop();

    /**
     * @return The current state of the engine.
     */
    PEngineState getCurrentState();

    /**
     * Sets a callback which the engine calls after its operation.
     *
     * @param collectionCallback : An instance of the {@link Callback} interface.
     */
    void setCallback(Callback collectionCallback);

    /**
     * Sets a list of {@link String String} which this engine should scan.
     *
     * @param mediaList : {@link List List} of {@link String String}.
     */
    void setMediaList(List<String> mediaList);

    /**
     * Sets the minimum size of a collection which the engine must find.
     *
     * @param minSize : Minimum size of a collection to be found.
     */
    void setMinimumCollectionSize(int minSize);

    /**
     * Asks the engine to scan for collections of the given types.
     *
     * @param scanTypeList List of {@link PCollectionType PCollectionTypes} with respect to which the
     *                     engine should find {@link PCollection PCollections}.
     */
    void setScanTypeList(List<PCollectionType> scanTypeList);

    /**
     * Asks the engine to scan the media in a certain order.
     *
     * @param scanOrder Order of scanning the media.
     */
    void setScanningOrder(PScanOrder scanOrder);

    /**
     * Sets the collection store.
     * @param collectionStore The store to use.
     */
    void setCollectionStore(PCollectionStore collectionStore);

    /**
     * Values accepted by setScanningOrder.
     */
    enum PScanOrder {
        CHRONOLOGICAL,
        REVERSE_CHRONOLOGICAL
    }

    /**
     * Receives engine events. onCollectionFound can fire many times before onComplete delivers the
     * full list, and failures arrive through onError as a PError.
     */
    interface Callback {
        /**
         * When engine starts its work, it calls this function.
         */
        void onStart();

        /**
         * Called when the engine pauses.
         */
        void onPause();

        /**
         * Called when the engine resumes after being paused.
         */
        void onResume();

        /**
         * This function gets called when a {@link PCollection} is found.
         * It may be called multiple times.
         *
         * @param collection A found collection.
         */
        void onCollectionFound(PCollection collection);

        /**
         * This function gets called to show the progress of the underlying engine.
         *
         * @param progress A float number, which represents the overall progress of the engine.
         */
        void onProgressUpdate(float progress);

        /**
         * Called when an error happens in the engine.
         *
         * @param error : An {@link PError PError} which happened in the engine.
         */
        void onError(PError error);

        /**
         * Called when the engine stops.
         */
        void onStop();

        /**
         * @param collectionList List of collections which the engine could find once it completes.
         */
        void onComplete(List<? extends PCollection> collectionList);
    }

    /**
     * This function returns the {@link List List} of {@link PCollection PCollections}
     * which the engine has found.
     * Can be called while engine is running, but the collectionList can be incomplete
     * depending on the phase of the work of the engine.
     *
     * @return List of {@link PCollection PCollections}
     */
    List<? extends PCollection> getCollectionList();
}
