/*
 * Engine that builds a PIxritra from a collection. A caller sets a Context, a callback, the
 * collection, a store and the selection, page, sweet spot and presentation options, then drives it
 * with start, pause, resume and stop. Progress, each added page, errors and the finished PIxritra
 * come back through the Callback, and getCurrentState reports a PEngineState at any point. BUILDER
 * hands out a new engine on every create() call.
 */
package ai.ixritra.api.ixritra;

import ai.ixritra.api.collection.PCollection;
import ai.ixritra.api.common.PEngineState;
import ai.ixritra.api.common.PError;
import ai.ixritra.api.common.PResult;
import ai.ixritra.internal.common.Builder;
import ai.ixritra.internal.ixritra.IxritraEngine;

import android.content.Context;

public interface PIxritraEngine
{
    /**
     * Each create() call builds a new IxritraEngine.
     */
    Builder<PIxritraEngine> BUILDER = new Builder<PIxritraEngine>() {
        @Override
        public PIxritraEngine create() {
            return new IxritraEngine();
        }
    };


    PEngineState                    getCurrentState    ();
    PIxritra                      getIxritra       ();

    void setCallback     (final Callback callback    );
    void setContext      (final Context context     );

    void setCollection           (PCollection collection);
    void setSelectionMode        (PSelectionMode selectionMode);
    void setIxritraStore       (PIxritraStore ixritraStore);
    void setAveragePhotosPerPage (int averagePhotosPerPage);
    void setPageMode             (PPageMode pageMode);
    /**
     * Takes a single sweet spot and a page count, while setSweetSpotPages takes a minimum, a sweet
     * spot and a maximum.
     */
    void setPageRange            (int sweetSpot, int pageCount);
    /**
     * Arguments run minimum, sweet spot, maximum, and PIxritraEngineParameters reads them back
     * through matching getters.
     */
    void setSweetSpotPages       (int minimumSweetSpot, int sweetSpot, int maximumSweetSpot);
    /**
     * The PPresentationMode passed here is the type PIxritraEngineParameters.getPresentationMode
     * returns.
     */
    void setStoryMode            (PPresentationMode presentationMode);



    void start ();
    void pause ();
    void resume();
    void stop  ();


    /**
     * AUTO => Auto selection
     * USE_ALL => Use all media
     */
    enum PSelectionMode
    {
        AUTO,
        USE_ALL
    }


    enum PPresentationMode
    {
        TIME,
        MOOD
    }
    enum PPageMode
    {
        HIGHLIGHT,
        REVENUE,

        FIXED
    }


    /**
     * Events mirror the engine lifecycle calls. onComplete delivers the built PIxritra, and
     * onPageAdded passes each page as it is made.
     */
    interface Callback
    {
        void onStart        ()                                                        ;
        void onPause        ()                                                        ;
        void onResume       ()                                                        ;
        void onStop         ()                                                        ;
        void onComplete     (PIxritra ixritra)                                   ;
        void onProgressUpdate(final float   progress      )                              ;
        /**
         * Unlike the other callbacks, this one returns a PResult, so the handler answers the
         * engine. The onError callbacks of PLayoutEngine and PRenderEngine return void instead.
         */
        PResult onError        (final PError   error         )                              ;
        void onPageAdded    (PPage p);
    }
}
