package com.dranoto.dsg.mmap.api.boom.image;

import android.graphics.Bitmap;

/* Stand-in for the boom image engine's GL and encoder parts (the video engine is not part of this app). */
/** A bitmap's GL texture; this stand-in keeps the bitmap and makes no texture. */
public class ImageTexture {
    private Bitmap bitmap;

    public void create(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getTextureId() {
        return 0;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static void releaseAll() {
    }
}
