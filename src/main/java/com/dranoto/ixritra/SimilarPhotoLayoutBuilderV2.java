/*
 * Sets the first rectangle to the full 16x9 area and sizes each later one to width 4 (landscape)
 * or height 2.25 (portrait), then offsets it by its cell's centre minus half its size. The final
 * scale(rects) call runs on the whole array.
 */
package com.dranoto.ixritra;

import android.graphics.RectF;
import android.util.Log;

public class SimilarPhotoLayoutBuilderV2 extends LayoutBuilder{
    private static final String TAG = SimilarPhotoLayoutBuilderV2.class.getCanonicalName() + "1554";

    public SimilarPhotoLayoutBuilderV2(RectF[] rects) {
        super(rects);
    }

    @Override
    public LayoutBuilder build() {
        Log.d(TAG, "build: ");
        if (rects == null || rects.length<=0) {
            this.scale(rects);
            return this;
        }
        rects[0].set(0f, 0f, 16f, 9f);

        for(int i=1;i<rects.length;i++){
            if (rects[i].width() > rects[i].height()) {
                this.scale(rects[i], 4 / rects[i].width());
            }else{
                this.scale(rects[i], 2.25f / rects[i].height());
            }
            // Cells fill backwards from the bottom right: i=1 gives count 3, x=1, y=1, centre (12,
            // 6.75); i=2 gives (4, 6.75); i=3 gives (12, 2.25); i=4 gives (4, 2.25).
            int count = 4 - i;
            int x = count % 2;
            int y = count / 2;
            Log.d(TAG, "build: " + x + " " + y + " " + rects[i]);
            this.offset(rects[i],4f +  16f * (float)x/2f - rects[i].width()/2 , 2.25f + 9f * (float)y/2f - rects[i].height()/2);
        }
        this.scale(rects);
        return this;
    }
}
