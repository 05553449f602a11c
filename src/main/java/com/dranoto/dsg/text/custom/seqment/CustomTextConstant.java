package com.dranoto.dsg.text.custom.seqment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Helpers of the text renderer: rectangles given in fractions of the canvas turned into pixels,
 * and a bitmap drawn into a target rectangle.
 */
public interface CustomTextConstant {

    class Utils {
        private Utils() {
        }

        public static Seqment.RectEx createRect(Canvas canvas, Seqment.RectFEx rect) {
            return rect == null ? null : createRect(canvas, rect.getRect(), rect.getRotation());
        }

        /** Scales a rectangle of fractions (0..1 spans the canvas) to canvas pixels. */
        public static Seqment.RectEx createRect(Canvas canvas, RectF fraction, Seqment.Rotation rotation) {
            RectF pixels = new RectF(fraction.left * canvas.getWidth(), fraction.top * canvas.getHeight(),
                    fraction.right * canvas.getWidth(), fraction.bottom * canvas.getHeight());
            return new Seqment.RectEx(pixels, rotation);
        }

        /**
         * Draws the bitmap so that it covers the target (cropped to its aspect ratio, centred on the
         * source description's centre when there is one), zoomed by sourceZoom and scaled by
         * viewScale about the target's centre. A pan target, when given, is used instead of the
         * target for the placement; clip limits the drawing to the target.
         */
        public static void drawBitmap(Canvas canvas, Bitmap bitmap, Seqment.RectEx target, Seqment.RectEx panTarget,
                                      Paint paint, float viewScale, float sourceZoom, boolean clip,
                                      BitmapCollection.SourceDescription sourceDescription) {
            if (bitmap == null || bitmap.isRecycled() || target == null) {
                return;
            }
            RectF place = panTarget != null ? panTarget.getRect() : target.getRect();
            float scale = Math.max(place.width() / bitmap.getWidth(), place.height() / bitmap.getHeight()) * sourceZoom;
            float centerX = bitmap.getWidth() / 2f, centerY = bitmap.getHeight() / 2f;
            if (sourceDescription != null) {
                centerX = sourceDescription.getCenterX() * bitmap.getWidth();
                centerY = sourceDescription.getCenterY() * bitmap.getHeight();
            }
            Matrix matrix = new Matrix();
            matrix.postTranslate(-centerX, -centerY);
            matrix.postScale(scale * viewScale, scale * viewScale);
            matrix.postTranslate(place.centerX(), place.centerY());
            canvas.save();
            if (clip) {
                canvas.clipRect(target.getRect());
            }
            canvas.drawBitmap(bitmap, matrix, paint);
            canvas.restore();
        }
    }
}
