/*
 * Arranges up to three rectangles as an overlapping row centred vertically on 4.5, each smaller
 * than the one before. The first rectangle's orientation sets the whole arrangement; sizes shrink
 * by 0.7 and then 0.6 (8, 5.6 and 3.36 wide, or 9, 6.3 and 3.78 high). Rectangles past the third
 * are left to the final scale(rects) call alone.
 */
package com.dranoto.ixritra;

import android.graphics.RectF;

public class SimilarPhotoLayoutBuilder extends LayoutBuilder{
    public SimilarPhotoLayoutBuilder(RectF[] rects) {
        super(rects);
    }

    @Override
    public LayoutBuilder build() {
        if (rects == null || rects.length<=0) {
            this.scale(rects);
            return this;
        }
        // In the landscape case the second rectangle gets an offset of 8 minus 0.9 of its width
        // and the third follows from the second's left edge; the portrait case mirrors this using
        // 0.1 of the width and the right edge.
        if (rects[0].width() > rects[0].height()) {
            this.scale(rects[0], 8 / rects[0].width());
            this.offset(rects[0], 8f, 4.5f - rects[0].centerY());
            if(rects.length>1) {
                this.scale(rects[1], 5.6f / rects[1].width());
                this.offset(rects[1], 8f - rects[1].width()*.9f, 4.5f - rects[1].centerY());
                if(rects.length>2) {
                    this.scale(rects[2], 3.3600001f / rects[2].width());
                    this.offset(rects[2], rects[1].left - rects[2].width()*.9f, 4.5f - rects[2].centerY());
                }
            }
        } else {
            this.scale(rects[0], 9 / rects[0].height());
            this.offset(rects[0], 8f - rects[0].width(), 4.5f - rects[0].centerY());
            if(rects.length>1) {
                this.scale(rects[1], 6.2999997f / rects[1].height());
                this.offset(rects[1], 8f - rects[1].width()*.1f, 4.5f - rects[1].centerY());
                if(rects.length>2) {
                    this.scale(rects[2], 3.78f / rects[2].height());
                    this.offset(rects[2], rects[1].right - rects[2].width()*.1f, 4.5f - rects[2].centerY());
                }
            }
        }
        this.scale(rects);
        return this;
    }
}
