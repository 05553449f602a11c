/*
 * Receives the flipped bitmap read back after a render.
 */
package com.dranoto.modelviewer.engine;

import android.graphics.Bitmap;

public interface RenderCallback {
    void onRenderBitmapComplete(Bitmap output);
}
