package com.dranoto.asset.ixritra.ui.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextPaint;
import android.util.Log;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.athena.AutoCorrect;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.effect.MvEffects;
import com.dranoto.v3.ixritra.JsonEngine;
import java.util.Iterator;

/**
 * Draws a photo book's cover layout onto a canvas. It fills the background, then handles each
 * layout element in order: images, cover colours, title and subtitle text, and graphics.
 */
public class CoverControlBuilder {
    final private static String TAG = CoverControlBuilder.class.getSimpleName();

    private CoverLayoutEngine.CoverLayout coverLayout;

    float coverMarginLeft = 180f;
    float coverMarginTop = 180f;
    float coverMarginRight = 180f;
    float coverMarginBottom = 180f;
    float coverSpine = 96f;
    int coverCanvasWidth = 5399;
    int coverCanvasHeight = 2819;
    int coverWidth = 206; // width of a single cover side

    /**
     * When true, saveLayout copies the updated values below over this instance's cover geometry
     * before drawing. It also changes how text is placed and turns off the photo rect and bottom
     * margin adjustments.
     */
    public static boolean isUpdatedCoverInformation = false;
    public static float updatedCoverMarginLeft = 0;
    public static float updatedCoverMarginTop = 0;
    public static float updatedCoverMarginRight = 0;
    public static float updatedCoverMarginBottom = 0;
    public static float updatedCoverSpine = 0;
    public static int updatedCoverWidth = 0;
    public static int updatedCoverCanvasWidth = 0;
    public static int updatedCoverCanvasHeight = 0;

    // Cover default background color
    int backgroundColor = 0xFF000000;
    // extra bottom margin removed from graphics, as a fraction of coverCanvasHeight
    public float coverExtraTopMargin = 0f;
    // text baseline offset as a fraction of the canvas height
    public float textTopMargin = 0f;
    // optional crop applied to the cover graphics bitmap
    public static RectF cropRectF;
    // when positive, the cover photo is drawn again after the other elements
    private float photoElevation = 0f;

    /**
     * Draws the cover of ixriTra into canvas. A null book draws nothing. width is the x where
     * the front cover starts, used for the graphics' x and the default layout's clip. shadowSize
     * is a border kept free around non-default layouts. Failures are caught, so the canvas may end
     * up only partly drawn.
     */
    public void saveLayout(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, Canvas canvas, int width, int height, int shadowSize) {
        if (ixriTra == null)
            return;

        try {
            Log.d(TAG, "saveLayout: ");
            Log.d(TAG, "saveLayout: left: " + width + " height: " + height);
            Log.d(TAG, "saveLayout: canvas2: " + canvas.getClipBounds());


            loadCoverLayoutSetting(context);
            // The square book type is always used here, whatever the book's own shape.
            CoverLayoutEngine.setLayoutSetting(getDefaultLayoutSetting(CoverLayoutEngine.BOOK_TYPE.SQUARE));
            CoverLayoutEngine.loadCoverList(context);
            coverLayout = getCoverLayout(context, ixriTra.getCoverTemplate());

            try {
                Log.d(TAG, "saveLayout: " + ixriTra.getCoverTemplate() + " " + coverLayout);
                Log.d(TAG, "saveLayout: cover: " + ixriTra.getBookCoverPhoto(context, 0));
                Log.d(TAG, "saveLayout: title: " + ixriTra.getTitle() + " " + ixriTra.getSubtitle());
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // An unknown template falls back to the default layout. Later checks compare against
            // COVER_LAYOUT_DEFAULT by identity.
            if (coverLayout == null) {
                Log.i(TAG, "saveLayout: coverLayout is null!");
                coverLayout = CoverLayoutEngine.COVER_LAYOUT_DEFAULT;
            } else {
                Log.i(TAG, "saveLayout: coverLayout.getName: " + coverLayout.getName());
            }

            try {
                //initialize the cover information
                if (!isUpdatedCoverInformation) {
                    Log.i(TAG, "saveLayout: preinstalled cover, coverMarginLeft: " + coverMarginLeft + ", coverCanvasWidth: " + coverCanvasWidth);
                } else {
                    // This overwrites the instance fields. A later call on the same builder with
                    // the flag cleared keeps these values instead of the defaults.
                    coverMarginLeft = updatedCoverMarginLeft;
                    coverMarginTop = updatedCoverMarginTop;
                    coverMarginRight = updatedCoverMarginRight;
                    coverMarginBottom = updatedCoverMarginBottom;
                    coverSpine = updatedCoverSpine;
                    coverWidth = updatedCoverWidth;
                    coverCanvasWidth = updatedCoverCanvasWidth;
                    coverCanvasHeight = updatedCoverCanvasHeight;
                    Log.i(TAG, "saveLayout: downloaded cover, coverMarginLeft: " + coverMarginLeft + ", coverCanvasWidth: " + coverCanvasWidth);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // The background is drawn first so every element goes on top of it.
            String[] titles = {ixriTra.getTitle(), ixriTra.getSubtitle()};
            canvas.drawColor(backgroundColor);
            int textNum = 0;
            for (CoverLayoutEngine.Element element : coverLayout.getElementList()) {
                if (element instanceof CoverLayoutEngine.Image) {
                    CoverLayoutEngine.Image image = (CoverLayoutEngine.Image) element;

                    RectF rectF = image.getRect();
                    Log.d(TAG, "saveLayout: image rect " + rectF.toString());
                    // adjust the photo rect of downloaded DALRIDEX/PRINTO covers
                    try {
                        // Each edge moves by a share of its own value, not of the rect size.
                        // Example: left 0.5 becomes 0.475, top 0.1 becomes 0.077 and right 0.9
                        // becomes 0.909. This is skipped whenever updated cover information is in
                        // use.
                        if (!isUpdatedCoverInformation && (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) && isCoverInDownloadsList(coverLayout.getName())) {
                            Log.i(TAG, "saveLayout: >> new rect");
                            float left = rectF.left - rectF.left * 0.05f;
                            float top = rectF.top - rectF.top * 0.23f;
                            float right = rectF.right + rectF.right * 0.01f;
                            float bottom = rectF.bottom + rectF.bottom * 0.01f;
                            rectF = new RectF(left, top, right, bottom);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // Image elements are skipped when the book has no cover photo.
                    if (ixriTra != null && ixriTra.getBookCoverPhoto(context, 0) != null) {
                        Rect dst;
                        // The default layout maps fractions onto a virtual canvas twice its height
                        // wide, pinned to the right edge. Example: a square 1000x500 canvas gives
                        // a width of 1000 and no shift. A non-square 800x500 canvas gives 1600 and
                        // a shift of -800, so a left of 0.6 lands at x = 160.
                        if (coverLayout == CoverLayoutEngine.COVER_LAYOUT_DEFAULT) {
                            int dstCanvasHeight = canvas.getHeight();
                            int dstCanvasWidth = dstCanvasHeight * 2;
                            try {
                                // Only an aspect ratio of exactly 1.0f counts as square. If the
                                // ratio can't be read, the square width computed above is kept.
                                if (ixriTra.getIxriTraParameters().getCoverAspectRatio() != 1.0f)
                                    dstCanvasWidth = canvas.getWidth() * 2;
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            dst = new Rect((int) (dstCanvasWidth * rectF.left), (int) (dstCanvasHeight * rectF.top),
                                    (int) (dstCanvasWidth * rectF.right), (int) (dstCanvasHeight * rectF.bottom));
                            dst.offset(canvas.getWidth() - dstCanvasWidth, 0);
                        } else {
                            // Other layouts keep shadowSize free on every side. Example: canvas
                            // height 520 with shadow 10 gives a height of 500 and a width of 1000.
                            // The rect then starts 10 px from the right and top edges.
                            int dstCanvasHeight = canvas.getHeight() - shadowSize * 2;
                            int dstCanvasWidth = dstCanvasHeight * 2;
                            try {
                                if (ixriTra.getIxriTraParameters().getCoverAspectRatio() != 1.0f)
                                    dstCanvasWidth = canvas.getWidth() * 2;
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            dst = new Rect((int) (dstCanvasWidth * rectF.left), (int) (dstCanvasHeight * rectF.top),
                                    (int) (dstCanvasWidth * rectF.right), (int) (dstCanvasHeight * rectF.bottom));
                            dst.offset(canvas.getWidth() - dstCanvasWidth - shadowSize, shadowSize);
                        }
                        Log.d(TAG, "saveLayout: image dst " + dst.toString());
                        CollectionMediaDescriptorDatabase.Page coverPage = IxriTraUiEngine.getInstance().getCoverPage(context, ixriTra, 0);
                        Bitmap bitmap = null;
                        if (ixriTra != null && ixriTra.getBookCoverPhoto(context, 0) != null) {
                            // The photo is decoded only as large as the longer side of its target
                            // rect.
                            bitmap = MediaUtils.decodeImageFile(context, ixriTra.getBookCoverPhoto(context, 0), Math.max(dst.width(), dst.height()));
                        }
                        if (bitmap != null) {
                            try {
                                // DALRIDEX and PRINTO use the cover page's own filter name. An
                                // unmatched name leaves the photo unfiltered. Other layout types
                                // use only the global AUTO filter.
                                if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {
                                    // apply the cover page's colour filter
                                    String filterName = coverPage.getFilter();
                                    Log.d(TAG, "saveLayout: filterName: " + filterName);
                                    if (filterName != null) {
                                        Bitmap bitmap2 = null;
                                        if (filterName.equalsIgnoreCase(MvEffects.Type.AUTOFIX.getName())) {
                                            Log.d(TAG, "saveLayout: AUTO MvEffects: start");
                                            long start = System.currentTimeMillis();
                                            bitmap2 = MvEffects.applyFilter(bitmap, MvEffects.Type.AUTOFIX);
                                            Log.d(TAG, "saveLayout: AUTO MvEffects: timeTaken: " + (System.currentTimeMillis() - start) + " ms");
                                        } else if (filterName.equalsIgnoreCase(MvEffects.Type.GRAYSCALE.getName())) {
                                            Log.d(TAG, "saveLayout: GRAYSCALE MvEffects: start");
                                            long start = System.currentTimeMillis();
                                            bitmap2 = MvEffects.applyFilter(bitmap, MvEffects.Type.GRAYSCALE);
                                            Log.d(TAG, "saveLayout: GRAYSCALE MvEffects: timeTaken: " + (System.currentTimeMillis() - start) + " ms");
                                        } else if (filterName.equalsIgnoreCase(MvEffects.Type.SEPIA.getName())) {
                                            Log.d(TAG, "saveLayout: SEPIA MvEffects: start");
                                            long start = System.currentTimeMillis();
                                            bitmap2 = MvEffects.applyFilter(bitmap, MvEffects.Type.SEPIA);
                                            Log.d(TAG, "saveLayout: SEPIA MvEffects: timeTaken: " + (System.currentTimeMillis() - start) + " ms");
                                        }

                                        if (bitmap2 != null) {
                                            // This keeps an immutable copy and frees the filter
                                            // output unless copy returned the same object.
                                            Bitmap bm = bitmap2.copy(bitmap2.getConfig(), false);
                                            if (!bitmap2.isRecycled() && bitmap2 != bm) {
                                                bitmap2.recycle();
                                            }
                                            bitmap = bm;
                                        }
                                    }
                                } else if (IxriTraUiEngine.getInstance().getFilter(context, null) == CollectionMediaDescriptorDatabase.Filter.AUTO) {
                                    Bitmap bitmap3 = AutoCorrect.process(bitmap, AutoCorrect.Method.Default, true, true);
                                    if (bitmap3 != null) {
                                        Bitmap bm = bitmap3.copy(bitmap3.getConfig(), false);
                                        if (!bitmap3.isRecycled() && bitmap3 != bm) {
                                            bitmap3.recycle();
                                        }
                                        bitmap = bm;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                JsonEngine.PageX pageX = new JsonEngine.PageX(coverPage);
                                RectF srcRect = pageX.getSourceRect();
                                // The photo is drawn only when the page has a source rect.
                                if (srcRect != null) {
                                    if ((IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX ||
                                            IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) &&
                                            getCoverType(context, ixriTra.getCoverTemplate()) == CoverLayoutEngine.COVER_TYPE.WRAPPED) {
                                        // On a wrapped cover the left part of the source rect is
                                        // trimmed by the spine's share of the full width (spine
                                        // plus two sides). With the defaults that is 96 / (96 +
                                        // 2*206) ≈ 0.189. So a source rect from 0 to 1 then starts
                                        // at about 0.189.
                                        float fWidthRatio = coverSpine / (coverSpine + 2 * coverWidth);
                                        srcRect = new RectF(srcRect.left + srcRect.width() * fWidthRatio,
                                                srcRect.top, srcRect.right, srcRect.bottom);
                                        Log.d(TAG, "saveLayout: sourceRect new " + srcRect);
                                    }
                                    RectF sourceRect = IxriTraUiEngine.prepareSourceRect(srcRect,
                                            bitmap.getWidth(), bitmap.getHeight(), pageX.getUserRotation(), 1.0f * dst.width() / dst.height());
                                    // Save and restore keep both clips from reaching later
                                    // elements.
                                    canvas.save();
                                    if (coverLayout == CoverLayoutEngine.COVER_LAYOUT_DEFAULT) {
                                        // In the default layout nothing is drawn left of width.
                                        Rect clipRect = new Rect(width, 0, canvas.getWidth(), canvas.getHeight());
                                        canvas.clipRect(clipRect);
                                    }
                                    Matrix matrix = IxriTraUiEngine.prepareMatrix(sourceRect, bitmap.getWidth(), bitmap.getHeight(),
                                            pageX.getUserRotation(), pageX.getFlip(), dst.width(), dst.height());
                                    // The matrix fills a dst-sized box at the origin, so it is
                                    // moved to dst here.
                                    matrix.postTranslate(dst.left, dst.top);
                                    canvas.clipRect(dst);
                                    canvas.drawBitmap(bitmap, matrix, null);
                                    canvas.restore();

                                    // The photo is freed after drawing. The elevation pass decodes
                                    // it again.
                                    if (!bitmap.isRecycled()) {
                                        bitmap.recycle();
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (element instanceof CoverLayoutEngine.Color) {
                    CoverLayoutEngine.Color color = (CoverLayoutEngine.Color) element;
                    // Only colours aimed at the cover are drawn.
                    if (color.getTarget() == CoverLayoutEngine.Color.Type.COVER) {
                        RectF rectF = color.getRect();
                        RectF dst = null;
                        if (coverLayout == CoverLayoutEngine.COVER_LAYOUT_DEFAULT) {
                            int dstCanvasHeight = canvas.getHeight();
                            int dstCanvasWidth = dstCanvasHeight * 2;
                            try {
                                if (ixriTra.getIxriTraParameters().getCoverAspectRatio() != 1.0f)
                                    dstCanvasWidth = canvas.getWidth() * 2;
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            dst = new RectF((int) (dstCanvasWidth * rectF.left), (int) (dstCanvasHeight * rectF.top),
                                    (int) (dstCanvasWidth * rectF.right), (int) (dstCanvasHeight * rectF.bottom));
                            dst.offset(canvas.getWidth() + shadowSize - dstCanvasWidth, 0);
                        } else {
                            int dstCanvasHeight = canvas.getHeight() - shadowSize * 2;
                            int dstCanvasWidth = dstCanvasHeight * 2;
                            try {
                                if (ixriTra.getIxriTraParameters().getCoverAspectRatio() != 1.0f)
                                    dstCanvasWidth = canvas.getWidth() * 2;
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            dst = new RectF(dstCanvasWidth * rectF.left, dstCanvasHeight * rectF.top, dstCanvasWidth * rectF.right, dstCanvasHeight * rectF.bottom);
                            dst.offset(canvas.getWidth() - dstCanvasWidth - shadowSize, shadowSize);
                        }

                        Log.d(TAG, "saveLayout: color " + dst.toString());
                        Log.d(TAG, "saveLayout: color " + color.getColor());
                        // This local shadows the field, so the cover's default background colour
                        // is not changed.
                        int backgroundColor = color.getColor();
                        Paint paint = new Paint();
                        paint.setColor(backgroundColor);
                        canvas.drawRect(dst, paint);
                    }
                } else if (element instanceof CoverLayoutEngine.Text) {
                    CoverLayoutEngine.Text text = (CoverLayoutEngine.Text) element;
                    RectF rectF = text.getRect();
                    Log.d(TAG, "saveLayout: text " + rectF.toString());
                    // This is 80% of the text rect's height, measured on the full canvas height.
                    // Example: canvas 500 and rect height 0.1 give 40 px.
                    float baseline = canvas.getHeight() * rectF.height() * 0.8f;

                    // Text always uses the shadow-inset mapping, even in the default layout.
                    int dstCanvasHeight = canvas.getHeight() - shadowSize * 2;
                    int dstCanvasWidth = dstCanvasHeight * 2;
                    try {
                        if (ixriTra.getIxriTraParameters().getCoverAspectRatio() != 1.0f)
                            dstCanvasWidth = canvas.getWidth() * 2;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    RectF dst = new RectF(dstCanvasWidth * rectF.left, dstCanvasHeight * rectF.top, dstCanvasWidth * rectF.right, dstCanvasHeight * rectF.bottom);
                    dst.offset(canvas.getWidth() - dstCanvasWidth - shadowSize, shadowSize);

                    Log.d(TAG, "saveLayout: text dst " + dst.toString());
                    Paint paint;
                    TextPaint textPaint = new TextPaint();
                    textPaint.setAntiAlias(true);
                    textPaint.setColor(text.getColor());
                    Paint.Align align = Paint.Align.CENTER;
                    float textPosX = dst.left + dst.width() / 2;
                    switch (text.getAlignment()) {
                        case LEFT:
                            align = Paint.Align.LEFT;
                            textPosX = dst.left;
                            break;
                        case CENTER:
                            align = Paint.Align.CENTER;
                            textPosX = dst.left + dst.width() / 2;
                            break;
                        case RIGHT:
                            align = Paint.Align.RIGHT;
                            textPosX = dst.left + dst.width();
                            break;
                    }
                    textPaint.setTextAlign(align);
                    // The font size is a fraction of the rect height. Example: 0.8 of a 50 px rect
                    // gives 40 px.
                    textPaint.setTextSize(text.getFontSize() * dst.height());
                    Typeface textTypeface = text.getTypeface(context);
                    if (textTypeface != null) {
                        try {
                            textPaint.setTypeface(text.getTypeface(context));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // DALRIDEX/PRINTO: use the typeface chosen for the photo book
                    Typeface typeface = null;
                    try {
                        if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO)
                            typeface = IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(context, ixriTra);
                        if (typeface != null) {
                            Log.i(TAG, "saveLayout: set typeface from ixritra ");
                            textPaint.setTypeface(typeface);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    paint = textPaint;
                    Log.d(TAG, "saveLayout: text color " + text.getColor());
                    Log.d(TAG, "saveLayout: text font size " + text.getFontSize());
                    // Only the first two Text elements get text: the title and then the subtitle.
                    // With updated cover information the baseline is dst.top plus 3% of the canvas
                    // height, ignoring the rect height. Otherwise textTopMargin, when non-zero,
                    // replaces the 2% default. Example on a 500 px canvas: 15 px versus 10 px.
                    if(textNum < 2) {
                        Log.d(TAG,"saveLayout: text: " + titles[textNum] + ", isUpdatedCoverInformation: " + isUpdatedCoverInformation + ", textTopMargin: " + textTopMargin);
                        if(isUpdatedCoverInformation)
                            canvas.drawText(titles[textNum], textPosX, dst.top + canvas.getHeight() * 0.03f, paint);
                        else if(textTopMargin != 0f){
                            Log.i(TAG, "saveLayout: textTopMargin before: " + (canvas.getHeight() * 0.02f) + ", after: " + (canvas.getHeight() * textTopMargin));
                            canvas.drawText(titles[textNum], textPosX, dst.top + baseline + canvas.getHeight() * textTopMargin, paint);
                        }
                        else
                            canvas.drawText(titles[textNum], textPosX, dst.top + baseline + canvas.getHeight() * 0.02f, paint);
                    }

                    // This counts every Text element, including those past the second, which draw
                    // nothing.
                    textNum++;
                } else if (element instanceof CoverLayoutEngine.Graphics) {
                    CoverLayoutEngine.Graphics graphics = (CoverLayoutEngine.Graphics) element;
                    // These graphic types are never drawn on this cover.
                    if(graphics.getGraphicType() == CoverLayoutEngine.Element.Type.LOGO
                            || graphics.getGraphicType() == CoverLayoutEngine.Element.Type.ICON
                            || graphics.getGraphicType() == CoverLayoutEngine.Element.Type.SPINE
                            || graphics.getGraphicType() == CoverLayoutEngine.Element.Type.PAGE_BG){
                        Log.d(TAG, "saveLayout: skip graphic: " + graphics.getGraphicType());
                        continue;
                    }
                    RectF rectF = graphics.getRect();
                    Log.d(TAG, "saveLayout: graphics " + rectF.toString());

                    // Only the left edge is shifted by width, and it is measured from the layout's
                    // middle. Example: canvas width 1000, width 500, rect left 0.5 and right 1.0
                    // gives x from 500 to 1000. The right edge is scaled by the canvas width
                    // alone.
                    Rect dst = new Rect(width + (int) ((rectF.left - 0.5f) * canvas.getWidth()), (int) (rectF.top * canvas.getHeight()),
                            (int) (rectF.right * canvas.getWidth()), (int) (rectF.bottom * canvas.getHeight()));
                    Log.d(TAG, "saveLayout: graphics dst " + dst.toString());

                    Bitmap bitmap = null;
                    // The cast assumes every graphic source is an AssetsSource. Any other source
                    // throws here, and the outer catch then stops the whole layout, so none of the
                    // later elements are drawn.
                    CoverLayoutEngine.AssetsSource source = (CoverLayoutEngine.AssetsSource) graphics.getSource();
                    Log.d(TAG, "saveLayout: graphics source " + source.getAssetName());
                    switch (source.getType()) {
                        case DRAWABLE:
                            Drawable drawable = context.getResources().getDrawable(source.getDrawableID());
                            int drawableWidth = drawable.getIntrinsicWidth();
                            int drawableHeight = drawable.getIntrinsicHeight();
                            Log.d(TAG, "saveLayout: drawable size " + drawableWidth + " " + drawableHeight);
                            float dstRatio = (float) dst.width() / (float) dst.height();
                            float drawableRatio = (float) drawableWidth / (float) drawableHeight;
                            canvas.save();
                            canvas.clipRect(dst);
                            Log.d(TAG, "saveLayout: canvas2 clipRect: " + canvas.getClipBounds());
                            RectF srcRect = graphics.getSourceRect();
                            if (srcRect != null) {
                                Log.d(TAG, "saveLayout: canvas2 srcRect: " + srcRect);
                                // Each edge of dst is multiplied by the matching srcRect field, so
                                // these are scale factors on absolute coordinates. Example: dst
                                // (500,0,1000,500) with srcRect (1,0,1,1) comes out unchanged. The
                                // clip set above still uses the original dst.
                                Rect tmpRect = new Rect((int) (srcRect.left * dst.left), (int) (srcRect.top * dst.top),
                                        (int) (srcRect.right * dst.right), (int) (srcRect.bottom * dst.bottom));
                                Log.d(TAG, "saveLayout: canvas2 dst2: " + tmpRect);
                                dst = tmpRect;
                            }
                            // A drawable wider than dst is stretched horizontally about the centre
                            // of dst, and a taller one vertically. The stretch undoes the
                            // distortion setBounds would cause, and the overflow is cropped by the
                            // clip. Example: a 2:1 drawable in a square dst is scaled x2 in width.
                            if (drawableRatio > dstRatio) {
                                canvas.translate((float) (dst.width()) * 0.5f + dst.left, 0);
                                float clipWidth = canvas.getClipBounds().right - canvas.getClipBounds().left;
                                canvas.scale(drawableRatio / dstRatio, 1.0f);
                                Rect tmpRect = canvas.getClipBounds();
                                float newClipWidth = tmpRect.right - tmpRect.left;
                                float offsetXLeft = (clipWidth - newClipWidth) * 0.5f;
                                canvas.translate((float) (-tmpRect.width()) * 0.5f - dst.left - offsetXLeft, 0);
                            } else {
                                canvas.translate(0, (float) (dst.height()) * 0.5f);
                                float clipHeight = canvas.getClipBounds().bottom - canvas.getClipBounds().top;
                                canvas.scale(1.0f, dstRatio / drawableRatio);
                                Rect tmpRect = canvas.getClipBounds();
                                float newClipHeight = tmpRect.bottom - tmpRect.top;
                                float offsetYTop = (clipHeight - newClipHeight) * 0.5f;
                                canvas.translate(0, (float) (-tmpRect.height()) * 0.5f - offsetYTop);
                            }
                            drawable.setBounds(dst);
                            drawable.draw(canvas);
                            canvas.restore();
                            // This returns to the loop directly, so nothing after the switch runs
                            // for drawables.
                            continue;
                        case ASSETS:
                        default:
                            try {
                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                opts.inSampleSize = 1;
                                // Paths that contain the external storage root or the package name
                                // are read as files. Anything else is opened from the app's
                                // assets.
                                if (source.getAssetName().contains(Environment.getExternalStorageDirectory().getAbsolutePath()) ||
                                        source.getAssetName().contains(context.getPackageName()))
                                    bitmap = BitmapFactory.decodeFile(source.getAssetName(), opts);
                                else
                                    bitmap = BitmapFactory.decodeStream(context.getAssets().open(source.getAssetName()), new Rect(), opts);

                                try {
                                    // The crop is in the decoded bitmap's pixels. If it fails, the
                                    // uncropped bitmap is used.
                                    if (cropRectF != null)
                                        bitmap = Bitmap.createBitmap(bitmap, (int)cropRectF.left, (int)cropRectF.top, (int)cropRectF.width(), (int)cropRectF.height());
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                if (bitmap != null) {
                                    Log.d(TAG, "saveLayout: graphics bitmap size " + bitmap.getWidth() + " " + bitmap.getHeight());
                                    // The margins are cut off the source bitmap, and what is left
                                    // is scaled to the full canvas height and pinned to the right
                                    // edge. Example with the default values: a 5399x2819 bitmap
                                    // keeps 5039x2459. On a 1000x500 canvas that is 5039*500/2459
                                    // ≈ 1024 wide, so it starts at x = -24.
                                    int loffset = (int) coverMarginLeft;
                                    int roffset = (int) coverMarginRight;
                                    int toffset = (int) coverMarginTop;
                                    int boffset = (int) coverMarginBottom;
                                    // A positive extra margin lowers the bottom cut, so more of
                                    // the bitmap's bottom is kept. Example: 0.02 * 2819 gives 56,
                                    // and the bottom cut goes from 180 to 124. This applies only
                                    // when no updated cover information is in use.
                                    if(!isUpdatedCoverInformation && coverExtraTopMargin > 0f)
                                        boffset -= (int) (coverCanvasHeight * coverExtraTopMargin);
                                    int canvasHeight = canvas.getHeight();
                                    int bitmapHeight = bitmap.getHeight() - toffset - boffset;
                                    int bitmapWidth = bitmap.getWidth() - loffset - roffset;
                                    Rect src = new Rect(loffset, toffset, loffset + bitmapWidth, bitmapHeight + toffset);
                                    Rect resized = new Rect(canvas.getWidth() - (int) (bitmapWidth * 1.0f * canvasHeight / bitmapHeight), 0,
                                            canvas.getWidth(), canvasHeight);
                                    canvas.drawBitmap(bitmap, src, resized, null);

                                    if (!bitmap.isRecycled()) {
                                        bitmap.recycle();
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("Error", e.getMessage());
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            }
            Log.i(TAG, "saveLayout: photoElevation: " + photoElevation);
            // draw the cover photo again on top of the other elements
            if(photoElevation > 0) {
                for (CoverLayoutEngine.Element element : coverLayout.getElementList()) {
                    if (element instanceof CoverLayoutEngine.Image) {
                        CoverLayoutEngine.Image image = (CoverLayoutEngine.Image) element;
                        Log.i(TAG, "saveLayout: draw photo one more time! ");
                        RectF rectF = image.getRect();
                        Log.d(TAG, "saveLayout: image rect " + rectF.toString());

                        // adjust the photo rect of downloaded DALRIDEX/PRINTO covers
                        try {
                            if (!isUpdatedCoverInformation && ((IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) && isCoverInDownloadsList(coverLayout.getName()))) {
                                Log.i(TAG, "saveLayout: >> new rect");
                                float left = rectF.left - rectF.left * 0.05f;
                                float top = rectF.top - rectF.top * 0.23f;
                                float right = rectF.right + rectF.right * 0.01f;
                                float bottom = rectF.bottom + rectF.bottom * 0.01f;
                                rectF = new RectF(left, top, right, bottom);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        if (ixriTra != null && ixriTra.getBookCoverPhoto(context, 0) != null) {
                            Rect dst;
                            if (coverLayout == CoverLayoutEngine.COVER_LAYOUT_DEFAULT) {
                                int dstCanvasHeight = canvas.getHeight();
                                int dstCanvasWidth = dstCanvasHeight * 2;
                                try {
                                    if (ixriTra.getIxriTraParameters().getCoverAspectRatio() != 1.0f)
                                        dstCanvasWidth = canvas.getWidth() * 2;
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                dst = new Rect((int) (dstCanvasWidth * rectF.left), (int) (dstCanvasHeight * rectF.top),
                                        (int) (dstCanvasWidth * rectF.right), (int) (dstCanvasHeight * rectF.bottom));
                                dst.offset(canvas.getWidth() - dstCanvasWidth, 0);
                            } else {
                                int dstCanvasHeight = canvas.getHeight() - shadowSize * 2;
                                int dstCanvasWidth = dstCanvasHeight * 2;
                                try {
                                    if (ixriTra.getIxriTraParameters().getCoverAspectRatio() != 1.0f)
                                        dstCanvasWidth = canvas.getWidth() * 2;
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                dst = new Rect((int) (dstCanvasWidth * rectF.left), (int) (dstCanvasHeight * rectF.top),
                                        (int) (dstCanvasWidth * rectF.right), (int) (dstCanvasHeight * rectF.bottom));
                                dst.offset(canvas.getWidth() - dstCanvasWidth - shadowSize, shadowSize);
                            }
                            Log.d(TAG, "saveLayout: image dst " + dst.toString());
                            CollectionMediaDescriptorDatabase.Page coverPage = IxriTraUiEngine.getInstance().getCoverPage(context, ixriTra, 0);
                            Bitmap bitmap = null;
                            if (ixriTra != null && ixriTra.getBookCoverPhoto(context, 0) != null) {
                                bitmap = MediaUtils.decodeImageFile(context, ixriTra.getBookCoverPhoto(context, 0), Math.max(dst.width(), dst.height()));
                            }
                            if (bitmap != null) {
                                try {
                                    if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {
                                        // apply the cover page's colour filter
                                        String filterName = coverPage.getFilter();
                                        Log.d(TAG, "saveLayout: filterName: " + filterName);
                                        if (filterName != null) {
                                            Bitmap bitmap2 = null;
                                            if (filterName.equalsIgnoreCase(MvEffects.Type.AUTOFIX.getName())) {
                                                Log.d(TAG, "saveLayout: AUTO MvEffects: start");
                                                long start = System.currentTimeMillis();
                                                bitmap2 = MvEffects.applyFilter(bitmap, MvEffects.Type.AUTOFIX);
                                                Log.d(TAG, "saveLayout: AUTO MvEffects: timeTaken: " + (System.currentTimeMillis() - start) + " ms");
                                            } else if (filterName.equalsIgnoreCase(MvEffects.Type.GRAYSCALE.getName())) {
                                                Log.d(TAG, "saveLayout: GRAYSCALE MvEffects: start");
                                                long start = System.currentTimeMillis();
                                                bitmap2 = MvEffects.applyFilter(bitmap, MvEffects.Type.GRAYSCALE);
                                                Log.d(TAG, "saveLayout: GRAYSCALE MvEffects: timeTaken: " + (System.currentTimeMillis() - start) + " ms");
                                            } else if (filterName.equalsIgnoreCase(MvEffects.Type.SEPIA.getName())) {
                                                Log.d(TAG, "saveLayout: SEPIA MvEffects: start");
                                                long start = System.currentTimeMillis();
                                                bitmap2 = MvEffects.applyFilter(bitmap, MvEffects.Type.SEPIA);
                                                Log.d(TAG, "saveLayout: SEPIA MvEffects: timeTaken: " + (System.currentTimeMillis() - start) + " ms");
                                            }

                                            if (bitmap2 != null) {
                                                Bitmap bm = bitmap2.copy(bitmap2.getConfig(), false);
                                                if (!bitmap2.isRecycled() && bitmap2 != bm) {
                                                    bitmap2.recycle();
                                                }
                                                bitmap = bm;
                                            }
                                        }
                                    } else if (IxriTraUiEngine.getInstance().getFilter(context, null) == CollectionMediaDescriptorDatabase.Filter.AUTO) {
                                        Bitmap bitmap3 = AutoCorrect.process(bitmap, AutoCorrect.Method.Default, true, true);
                                        if (bitmap3 != null) {
                                            Bitmap bm = bitmap3.copy(bitmap3.getConfig(), false);
                                            if (!bitmap3.isRecycled() && bitmap3 != bm) {
                                                bitmap3.recycle();
                                            }
                                            bitmap = bm;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    JsonEngine.PageX pageX = new JsonEngine.PageX(coverPage);
                                    RectF srcRect = pageX.getSourceRect();
                                    if (srcRect != null) {
                                        if ((IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX ||
                                                IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) &&
                                                getCoverType(context, ixriTra.getCoverTemplate()) == CoverLayoutEngine.COVER_TYPE.WRAPPED) {
                                            float fWidthRatio = coverSpine / (coverSpine + 2 * coverWidth);
                                            srcRect = new RectF(srcRect.left + srcRect.width() * fWidthRatio,
                                                    srcRect.top, srcRect.right, srcRect.bottom);
                                            Log.d(TAG, "saveLayout: sourceRect new " + srcRect);
                                        }
                                        RectF sourceRect = IxriTraUiEngine.prepareSourceRect(srcRect,
                                                bitmap.getWidth(), bitmap.getHeight(), pageX.getUserRotation(), 1.0f * dst.width() / dst.height());
                                        canvas.save();
                                        if (coverLayout == CoverLayoutEngine.COVER_LAYOUT_DEFAULT) {
                                            Rect clipRect = new Rect(width, 0, canvas.getWidth(), canvas.getHeight());
                                            canvas.clipRect(clipRect);
                                        }
                                        Matrix matrix = IxriTraUiEngine.prepareMatrix(sourceRect, bitmap.getWidth(), bitmap.getHeight(),
                                                pageX.getUserRotation(), pageX.getFlip(), dst.width(), dst.height());
                                        matrix.postTranslate(dst.left, dst.top);
                                        canvas.clipRect(dst);
                                        canvas.drawBitmap(bitmap, matrix, null);
                                        canvas.restore();

                                        if (!bitmap.isRecycled()) {
                                            bitmap.recycle();
                                        }
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure not caught above ends drawing here. Elements already drawn stay on the
            // canvas.
            e.printStackTrace();
        }

    }
}
