/*
 * Pairs a rendered bitmap with the rectangle of it that holds the requested page.
 * IxriTraEngineImpl fills both through the constructor, and the setters return this for chaining.
 */
package com.dranoto.ixritra.impl;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.dranoto.ixritra.GetBitmapResult;

public class GetBitmapResultImpl implements GetBitmapResult {

    public GetBitmapResultImpl(Bitmap bitmap, Rect rect) {
        this.bitmap = bitmap;
        this.rect = rect;
    }

    private Bitmap bitmap;
    /**
     * In the bitmap's pixel coordinates, and for the engine's double-width bitmaps always either
     * the left or the right half.
     */
    private Rect rect;

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    public GetBitmapResultImpl setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    @Override
    public Rect getRect() {
        return rect;
    }

    public GetBitmapResultImpl setRect(Rect rect) {
        this.rect = rect;
        return this;
    }
}
