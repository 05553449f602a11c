/*
 * Engine that lays out a PIxritra. A caller gives it a Context, a callback, the ixritra and a
 * PLayoutStore, then drives it with start, pause, resume and stop while getCurrentState reports a
 * PEngineState. The result arrives as a PIxritraLayout through Callback.onComplete. BUILDER
 * creates a new LayoutEngine on each call.
 */
package ai.ixritra.api.layout;

import ai.ixritra.api.common.PEngineState;
import ai.ixritra.api.common.PError;
import ai.ixritra.api.ixritra.PIxritra;
import ai.ixritra.internal.common.Builder;
import ai.ixritra.internal.layout.LayoutEngine;

import android.content.Context;

public interface PLayoutEngine
{
    Builder<PLayoutEngine> BUILDER = new Builder<PLayoutEngine>() {
        @Override
        public PLayoutEngine create() {
            return new LayoutEngine();
        }
    };

    PEngineState        getCurrentState  ();
    PIxritraLayout    getIxritraLayout();

    void setCallback          (final Callback         callback        );
    void setContext           (final Context          context         );
    void setIxritra         (final PIxritra   ixritra   );
    void setLayoutStore(final PLayoutStore layoutStore);

    void start ();
    void pause ();
    void resume();
    void stop  ();


    /**
     * Here onError returns void, so the handler cannot answer with a PResult as PIxritraEngine's
     * callback does.
     */
    interface Callback
    {
        void onStart        ()                                 ;
        void onPause        ()                                 ;
        void onResume       ()                                 ;
        void onStop         ()                                 ;
        void onComplete     (PIxritraLayout layout)      ;
        void onProgressUpdate(final float   progress   )       ;
        void onError        (final PError   error      )       ;
    }
}
