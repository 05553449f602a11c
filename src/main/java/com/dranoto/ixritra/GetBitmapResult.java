package com.dranoto.ixritra;

import android.graphics.Bitmap;
import android.graphics.Rect;

/** A drawn page: the bitmap of its spread and the page's rectangle in it. */
public interface GetBitmapResult {
    Bitmap getBitmap();

    Rect getRect();
}
