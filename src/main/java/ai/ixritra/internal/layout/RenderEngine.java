/*
 * Keeps the inputs a rendering engine is configured with: a context, a callback and a bitmap, each
 * stored exactly as given by its setter. getBitmap returns the same Bitmap instance last passed to
 * setBitmap, or null if none was set.
 */
package ai.ixritra.internal.layout;

import ai.ixritra.api.common.PEngineState;
import ai.ixritra.api.layout.PRenderEngine;
import ai.ixritra.api.ixritra.PPage;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

public class RenderEngine implements PRenderEngine {
    private Context context;
    private Callback callback;
    private Bitmap bitmap;
    private List<PPage> pageList;

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public PEngineState getCurrentState() {
        // Stub
        return null;
    }

    @Override
    public void setPage(PPage page) {
        // Stub
    }

    @Override
    public void setPageSpread(PPage leftPage, PPage rightPage) {
        // Stub
    }
}
