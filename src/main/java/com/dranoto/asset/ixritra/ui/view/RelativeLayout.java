/*
 * Keeps a RelativeLayout at one fixed shape by forcing its height to its width divided by a
 * constant ratio, whatever height the parent offers.
 */
package com.dranoto.asset.ixritra.ui.view;

import android.content.Context;
import android.util.AttributeSet;

public class RelativeLayout extends android.widget.RelativeLayout {

    private float aspectRatio = 1.7763158f;

    public RelativeLayout(Context context) {
        super(context);
    }

    public RelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(widthMeasureSpec, LayoutParams.MATCH_PARENT);
        // The quotient is truncated to whole pixels and measured EXACTLY, so the incoming height
        // spec is ignored.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width / aspectRatio), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


}
