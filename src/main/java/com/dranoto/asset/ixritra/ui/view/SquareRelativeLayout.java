/*
 * Keeps a RelativeLayout square: with aspectRatio 1 its height is measured EXACTLY to the width it
 * is given.
 */
package com.dranoto.asset.ixritra.ui.view;

import android.content.Context;
import android.util.AttributeSet;

public class SquareRelativeLayout extends android.widget.RelativeLayout {

    private float aspectRatio = 1.0f;

    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getSize reads the width straight from the spec, so an UNSPECIFIED spec of size 0 gives a
        // 0 × 0 layout.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width / aspectRatio), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


}
