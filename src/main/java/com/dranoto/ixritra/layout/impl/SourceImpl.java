/*
 * Describes an image source placed into a layout rect. parse reads its draw type and id from an
 * XML node, and the bitmap subclasses either paint the bitmap onto a Canvas or add an ImageView to
 * a FrameLayout. Both paths call prepare first, so ResourceSourceImpl can decode its bitmap
 * lazily. They then call calculateSourceRect, which picks the bitmap region to show and may shrink
 * the destination rect in place. CROP fills the destination by cutting the bitmap to the
 * destination's aspect ratio, while BOX keeps the whole bitmap and narrows the destination
 * instead.
 */
package com.dranoto.ixritra.layout.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dranoto.common.xml.Node;
import com.dranoto.ixritra.layout.Rect;
import com.dranoto.ixritra.layout.Source;

import java.util.Set;

public class SourceImpl implements Source {
    private static final String TAG = SourceImpl.class.getName();

    /**
     * CROP stays in effect whenever parse finds no drawType attribute.
     */
    private DrawType drawType = DrawType.CROP;
    private int id = 0;
    /**
     * Bitmap region that CROP tries to keep inside the cropped window; while it is null, CROP
     * simply centres the crop.
     */
    private Rect salienceRect = null;

    @Override
    public DrawType getDrawType() {
        return drawType;
    }

    public SourceImpl setDrawType(DrawType drawType) {
        this.drawType = drawType;
        return this;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public SourceImpl parse(Node node) {
        Set<String> keys = node.attributes.keySet();
        for (String key : keys) {
            switch (key) {
                case "drawType":
                    this.drawType = DrawType.valueOf(node.attributes.get(key).toUpperCase());
                    break;
                case "id":
                    this.id = Integer.valueOf(node.attributes.get(key));
                    break;
                default:
                    break;
            }
        }
        return this;
    }

    public SourceImpl setId(int id) {
        this.id = id;
        return this;
    }

    public Rect getSalienceRect() {
        return salienceRect;
    }

    /**
     * Hook run before every draw and view creation. It does nothing here, and ResourceSourceImpl
     * overrides it to load its bitmap.
     */
    public void prepare(Context context) {

    }

    /**
     * Returns the rect unchanged. BitmapSourceImpl adds an overload taking android.graphics.Rect,
     * and it does not override this method.
     */
    public Rect calculateSourceRect(Rect pixelRect) {
        return pixelRect;
    }

    @Override
    public String toString() {
        return "SourceImpl{" +
                "drawType=" + drawType +
                ", id=" + id +
                '}';
    }

    /**
     * The base source paints nothing; onDraw and onCreateView only do work in the bitmap subclass.
     */
    @Override
    public void onDraw(Context context, Canvas canvas, Rect.PixelRect pixelRect) {

    }

    @Override
    public void onCreateView(Context context, FrameLayout frameLayout, Rect.PixelRect pixelRect) {
    }

    /**
     * Source backed by an in-memory Bitmap. The bitmap must be non-null by the time
     * calculateSourceRect runs, because that method reads its width and height.
     */
    public static class BitmapSourceImpl extends SourceImpl {
        private Bitmap bitmap;

        public BitmapSourceImpl(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public BitmapSourceImpl setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        // Returns the bitmap region to draw; may also shrink pixelRect to keep the aspect ratio.
        public android.graphics.Rect calculateSourceRect(android.graphics.Rect pixelRect) {
            // Starts from the full bitmap. Both ratios are width over height, so a larger
            // requiredRatio means the destination is wider than the bitmap.
            android.graphics.Rect rect = new android.graphics.Rect(0, 0, this.bitmap.getWidth(), bitmap.getHeight());
            float requiredRatio = pixelRect.width() * 1f / pixelRect.height();
            float ratio = rect.width() * 1f / rect.height();
            switch (getDrawType()) {
                case CROP:
                    // The destination is wider, so the source is cut to a centred band of rows.
                    // For example, a 400x300 bitmap drawn into 200x100 gives ch = 400*100/200 =
                    // 200 and a centre of 150, so rows 50..250 are used, which is a 2:1 region.
                    if (requiredRatio > ratio) {
                        int yCenter = rect.centerY();
                        int ch = (int) (rect.width() * 1f * pixelRect.height() / pixelRect.width());
                        int bh = ch / 2;
                        rect.top = yCenter - bh;
                        rect.bottom = yCenter + bh;
                        Rect salienceRect = getSalienceRect();
                        if (salienceRect != null) {
                            Rect.PixelRect pixelRect1 = salienceRect.getPixelRect(new SizeImpl.PixelSizeImpl(bitmap.getWidth(), bitmap.getHeight()));
                            android.graphics.Rect aosRect = pixelRect1.getAosRect();
                            // A salient band shorter than ch moves the window just far enough to
                            // cover it while the height stays ch. For example, window 50..250 with
                            // salience 20..120 becomes 20..220.
                            if (aosRect.height() < ch) {
                                if (aosRect.top < rect.top) {
                                    rect.top = aosRect.top;
                                    rect.bottom = rect.top + ch;
                                }
                                if (aosRect.bottom > rect.bottom) {
                                    rect.bottom = aosRect.bottom;
                                    rect.top = rect.bottom - ch;
                                }
                            } else {
                                // A salient band at least ch tall becomes the source rows itself.
                                // The destination is then narrowed around its horizontal centre so
                                // that its width over height matches the new source ratio.
                                rect.top = aosRect.top;
                                rect.bottom = aosRect.bottom;
                                yCenter = pixelRect.centerX();
                                bh = (int) (pixelRect.height() * 1f * rect.width() / rect.height()) / 2;
                                pixelRect.left = yCenter - bh;
                                pixelRect.right = yCenter + bh;
                            }
                        }
                    } else {
                        // The destination is taller or equal in ratio, so the source is cut to a
                        // centred band of columns. For example, a 400x300 bitmap drawn into
                        // 100x100 gives cw = 300*100/100 = 300 and a centre of 200, so columns
                        // 50..350 are used.
                        int xCenter = rect.centerX();
                        int cw = (int) (rect.height() * 1f * pixelRect.width() / pixelRect.height());
                        int bw = cw / 2;
                        rect.left = xCenter - bw;
                        rect.right = xCenter + bw;
                        Rect salienceRect = getSalienceRect();
                        if (salienceRect != null) {
                            Rect.PixelRect pixelRect1 = salienceRect.getPixelRect(new SizeImpl.PixelSizeImpl(bitmap.getWidth(), bitmap.getHeight()));
                            android.graphics.Rect aosRect = pixelRect1.getAosRect();
                            // These are the same sliding and narrowing steps as the row case,
                            // applied to columns, with the destination shortened vertically around
                            // its centre when the salient band is wider than cw.
                            if (aosRect.width() < cw) {
                                if (aosRect.left < rect.left) {
                                    rect.left = aosRect.left;
                                    rect.right = rect.left + cw;
                                }
                                if (aosRect.right > rect.right) {
                                    rect.right = aosRect.right;
                                    rect.left = rect.right - cw;
                                }
                            } else {
                                rect.left = aosRect.left;
                                rect.right = aosRect.right;
                                xCenter = pixelRect.centerY();
                                bw = (int) (pixelRect.width() * 1f * rect.height() / rect.width()) / 2;
                                pixelRect.top = xCenter - bw;
                                pixelRect.bottom = xCenter + bw;
                            }
                        }
                    }
                    break;
                // BOX keeps the whole bitmap as the source and shrinks the destination to the
                // bitmap's ratio. For example, a 400x300 bitmap in a 200x100 rect centred at x=100
                // gets half-width (int)(133.3)/2 = 66, giving a destination from 34 to 166.
                case BOX:
                    if (requiredRatio > ratio) {
                        int xCenter = pixelRect.centerX();
                        int bw = (int) (pixelRect.height() * 1f * rect.width() / rect.height()) / 2;
                        pixelRect.left = xCenter - bw;
                        pixelRect.right = xCenter + bw;
                    } else {
                        int yCenter = pixelRect.centerY();
                        int bh = (int) (pixelRect.width() * 1f * rect.height() / rect.width()) / 2;
                        pixelRect.top = yCenter - bh;
                        pixelRect.bottom = yCenter + bh;
                    }
                default:
                    break;
            }
            // Callers rely on both the returned source region and the in-place changes made to
            // pixelRect.
            return rect;
        }

        @Override
        public void onDraw(Context context, Canvas canvas, Rect.PixelRect pixelRect) {
            super.onDraw(context, canvas, pixelRect);
            // prepare has to run before calculateSourceRect, so that a resource-backed bitmap is
            // decoded before its size is read.
            prepare(context);
            android.graphics.Rect rect = pixelRect.getAosRect();
            // Computing the source region may shrink rect, so the bitmap is drawn into the
            // adjusted destination.
            android.graphics.Rect sourceRect = calculateSourceRect(rect);
            Log.d(TAG, "onDraw: " + rect + " " + sourceRect);
            canvas.drawBitmap(bitmap, sourceRect, rect, new Paint());
        }

        @Override
        public void onCreateView(Context context, FrameLayout frameLayout, Rect.PixelRect pixelRect) {
            super.onCreateView(context, frameLayout, pixelRect);
            prepare(context);
            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(bitmap);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick: " + v.getWidth() + " " + v.getHeight());
                    // Clicking tints the clicked view with a translucent black background.
                    v.setBackgroundColor(0x77000000);
                }
            });
            android.graphics.Rect rect = pixelRect.getAosRect();
            // The returned region is discarded and only the side effect on rect is used. The view
            // is sized and positioned from the possibly narrowed destination, and the crop region
            // is not applied to the ImageView.
            calculateSourceRect(rect);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(rect.width(), rect.height());
            layoutParams.leftMargin = rect.left;
            layoutParams.topMargin = rect.top;
            frameLayout.addView(imageView, layoutParams);
        }
    }

    /**
     * Starts with no bitmap and decodes one from resourceId on the first prepare.
     */
    public static class ResourceSourceImpl extends BitmapSourceImpl {
        private int resourceId;

        public ResourceSourceImpl(int resourceId) {
            super(null);
            this.resourceId = resourceId;
        }

        @Override
        public void prepare(Context context) {
            super.prepare(context);
            // Decoding happens only while no bitmap is set, so later prepares reuse the cached
            // bitmap.
            if (getBitmap() == null)
                setBitmap(BitmapFactory.decodeResource(context.getResources(), resourceId));
        }
    }
}
