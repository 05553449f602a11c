package com.dranoto.asset.ixritra.ui.items;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * One template image laid over or under a page: the drawable and its source bounds, in fractions
 * of the drawable (PageViewBuilder crops by the part outside 0..1).
 */
public class ImageItem {
    private Drawable drawable;
    private RectF sourceBounds;

    public ImageItem(){}

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public RectF getSourceBounds() {
        return sourceBounds;
    }

    public void setSourceBounds(RectF sourceBounds) {
        this.sourceBounds = sourceBounds;
    }
}
