package com.dranoto.dsg.mmap.api.boom.image;

import android.graphics.Bitmap;

/** A decoded image with the texture made from it. */
public class BitmapImageTexture {
    private final Bitmap bitmap;
    private ImageTexture imageTexture;

    public BitmapImageTexture(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public ImageTexture getImageTexture() {
        return imageTexture;
    }

    public void setImageTexture(ImageTexture imageTexture) {
        this.imageTexture = imageTexture;
    }

    /** Width over height; 1 when there is no bitmap. */
    public float getAspecRatio() {
        return bitmap == null || bitmap.getHeight() == 0 ? 1f : (float) bitmap.getWidth() / bitmap.getHeight();
    }
}
