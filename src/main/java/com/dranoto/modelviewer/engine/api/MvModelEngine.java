package com.dranoto.modelviewer.engine.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.dranoto.modelviewer.engine.ModelType;
import com.dranoto.modelviewer.engine.ModelViewerEngine;
import com.dranoto.modelviewer.engine.RenderCallback;

/**
 * One-call rendering of a product model with an image on it, off screen.
 */
public class MvModelEngine {

    private MvModelEngine() {
    }

    /**
     * Renders the given part of the bitmap on the model, on a background thread, and hands the
     * 1024x1024 result to the callback.
     */
    public static void getModelBitmap(Context context, Bitmap bitmap, int x, int y, int width, int height,
                                      ModelType modelType, ModelType.MugFace mugFace,
                                      float photoWidthMM, float photoHeightMM, float diameterMM,
                                      RenderCallback callback) {
        ModelViewerEngine engine = new ModelViewerEngine()
                .setContext(context)
                .setModelType(modelType)
                .setMugParams(mugFace, photoWidthMM, photoHeightMM, diameterMM)
                .setRenderCallback(callback);
        engine.setImage(bitmap, x, y, width, height, false);
        engine.renderBitmap();
    }
}
