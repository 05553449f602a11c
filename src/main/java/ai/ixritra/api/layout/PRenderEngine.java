/*
 * Renders to a Bitmap either one page or a left and right page pair. It has a Context, a callback
 * and a bitmap that can be set and read. Progress, errors and the rendered Bitmap come back
 * through its Callback, and getCurrentState reports a PEngineState.
 */
package ai.ixritra.api.layout;

import ai.ixritra.api.common.PEngineState;
import ai.ixritra.api.common.PError;
import ai.ixritra.api.ixritra.PPage;
import ai.ixritra.internal.common.Builder;

import android.content.Context;
import android.graphics.Bitmap;

public interface PRenderEngine {

    Builder<PRenderEngine> BUILDER = new Builder<PRenderEngine>() {
        @Override
        public PRenderEngine create() {
            return null;
        }
    };

    PEngineState getCurrentState();

    Bitmap getBitmap();

    void setCallback    (final Callback callback  );
    void setContext     (final Context  context   );
    void setPage        (PPage          page );
    /**
     * The left page comes first and the right page second.
     */
    void setPageSpread  (PPage          pageLeft,
                         PPage          pageRight);
    void setBitmap(final Bitmap bitmap);


    /**
     * onComplete hands over the rendered Bitmap, and onError returns void.
     */
    interface Callback
    {
        void onStart();
        void onPause();
        void onResume();
        void onStop();
        void onComplete(Bitmap bitmap);
        void onProgressUpdate(final float progress);
        void onError(final PError error);
    }


}
