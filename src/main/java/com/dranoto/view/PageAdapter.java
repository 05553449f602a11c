package com.dranoto.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Supplies the pages a PageFlipView shows, numbered from 1.
 */
public interface PageAdapter {

    /**
     * The page drawn at the given size, or null when it can't be drawn.
     */
    PageDetail getPageDetail(Context context, int pageNumber, int width, int height);

    int getMaxPages();

    /**
     * A page: the part rect of bitmap. With recycle set, the view recycles the bitmap once it no
     * longer shows it.
     */
    class PageDetail {
        private final Bitmap bitmap;
        private final Rect rect;
        private final boolean recycle;

        public PageDetail(Bitmap bitmap, Rect rect, boolean recycle) {
            this.bitmap = bitmap;
            this.rect = rect;
            this.recycle = recycle;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Rect getRect() {
            return rect;
        }

        public boolean isRecycle() {
            return recycle;
        }
    }
}
