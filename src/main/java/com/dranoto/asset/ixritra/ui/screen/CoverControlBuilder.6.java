package com.dranoto.asset.ixritra.ui.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.Log;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.athena.AutoCorrect;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import java.io.InputStream;

/**
 * Renders a photo book cover spread onto a canvas from a CoverLayoutEngine layout. Element rects
 * are normalized 0..1 over a box twice as wide as it is high.
 */
public class CoverControlBuilder {

    private static final String TAG = CoverControlBuilder.class.getSimpleName();


    /**
     * Margin, in pixels, that asset cover art is assumed to include.
     */
    float coverMarginLeft = 180.0F;
    float coverMarginTop = 180.0F;
    /**
     * Reference canvas height for scaling the text baseline.
     */
    int coverCanvasHeight = 2819;

    private CoverLayoutEngine.CoverLayout coverLayout;

    int backgroundColor = Color.BLACK;

    /**
     * Draws the background, then each layout element in list order, so later elements paint over
     * earlier ones. left is used only to clip the photo in the default layout, and bleedSize is
     * only logged.
     */
    public void saveLayoutSpread(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, Canvas canvas, int left, int spreadHeight, int marginSize, int bleedSize) {
       Log.d(TAG, "saveLayoutSpread: left: "+left+" height: "+spreadHeight);
        Log.d(TAG, "saveLayoutSpread: canvas2: "+canvas.getClipBounds());
        Log.d(TAG, "saveLayoutSpread: margin: "+ marginSize +" bleed: "+bleedSize);

        // The layout setting is set before the cover list is loaded, and both happen before
        // getCoverLayout looks up the template.
        loadCoverLayoutSetting(context);
        CoverLayoutEngine.setLayoutSetting(getDefaultLayoutSetting(CoverLayoutEngine.BOOK_TYPE.SQUARE));
        CoverLayoutEngine.loadCoverList(context);

        coverLayout = getCoverLayout(context, ixriTra.getCoverTemplate());
        Log.d(TAG, "saveLayoutSpread: "+ixriTra.getCoverTemplate()+" "+coverLayout);
        Log.d(TAG,"saveLayoutSpread: cover: "+ixriTra.getBookCoverPhoto(context,0));
        Log.d(TAG, "saveLayoutSpread: title: " + ixriTra.getTitle() + " " + ixriTra.getSubtitle());
        // From here on, identity checks against COVER_LAYOUT_DEFAULT pick the default-layout
        // geometry.
        if(coverLayout==null){
            //set default cover layout
            coverLayout = CoverLayoutEngine.COVER_LAYOUT_DEFAULT;
        }
        String[] text = new String[]{ixriTra.getTitle(), ixriTra.getSubtitle()};
        Log.d(TAG, "saveLayoutSpread: cover name: "+coverLayout.getName());
        // Non-default layouts get backgroundColor. The default layout, or any layout named
        // "Default", gets black.
        if(coverLayout!=CoverLayoutEngine.COVER_LAYOUT_DEFAULT && !coverLayout.getName().equals("Default"))
            canvas.drawColor(backgroundColor);
        else{
            canvas.drawColor(Color.BLACK);
        }

        // Text elements take the title, then the subtitle, in list order. Further Text elements
        // are counted but draw nothing.
        int textIndex = 0;
        for(CoverLayoutEngine.Element element : coverLayout.getElementList()){
            //find photo
            if(element instanceof CoverLayoutEngine.Image){
                CoverLayoutEngine.Image image = (CoverLayoutEngine.Image) element;
                RectF rect = image.getRect();
                Log.d(TAG, "saveLayoutSpread: image rect "+rect.toString());

                // Without a cover photo, image elements are skipped and the background shows.
                if(ixriTra.getBookCoverPhoto(context,0)==null) continue;

                Rect dstPos;
                if(coverLayout==CoverLayoutEngine.COVER_LAYOUT_DEFAULT){
                    // The default layout uses a box twice as wide as the canvas is high, at full
                    // height and right-aligned with no margin. On a 3000x1000 canvas the box is
                    // 2000 wide, starting at x 1000.
                    int width = canvas.getHeight()*2;
                    dstPos =  new Rect((int)(rect.left*width), (int)(rect.top*canvas.getHeight()), (int)((rect.right)*width), (int)((rect.bottom)*canvas.getHeight()));
                    dstPos.offset(canvas.getWidth()-width,0);
                    Log.d(TAG, "saveLayoutSpread: image dst "+dstPos.toString());
                }else {
                    // Other layouts inset the 2:1 box by marginSize at the top, bottom and right.
                    // With a height of 1000 and a margin of 50, the box is 1800x900 at (1150, 50).
                    int width = (canvas.getHeight() - marginSize * 2) * 2;
                    int height = canvas.getHeight()-marginSize*2;
                    dstPos = new Rect((int) (rect.left * width), (int) (rect.top * height), (int) ((rect.right) * width), (int) ((rect.bottom) * height));
                    dstPos.offset(canvas.getWidth()-marginSize-width,marginSize);
                    Log.d(TAG, "saveLayoutSpread: image dst "+dstPos.toString());
                }


                Bitmap photoBitmap = MediaUtils.decodeImageFile(context, ixriTra.getBookCoverPhoto(context,0), Math.max(dstPos.width(),dstPos.height()));
                // A failed decode skips this element.
                if(photoBitmap==null) continue;
                Log.d(TAG, "saveLayoutSpread: image bitmap size " + photoBitmap.getWidth() + " " + photoBitmap.getHeight());

                // 仅在auto correct情况下才需要考虑自动美化设置
                try{
                    if (IxriTraUiEngine.getInstance().getFilter(context, null) == CollectionMediaDescriptorDatabase.Filter.AUTO) {
                        Bitmap bmb = AutoCorrect.process(photoBitmap, AutoCorrect.Method.Default, true, true);
                        if (bmb != null) {
                            // The corrected result is copied into an immutable bitmap, and the
                            // intermediate is recycled. Any exception leaves the uncorrected photo
                            // in use.
                            photoBitmap = bmb.copy(bmb.getConfig(), false);
                            if (!bmb.isRecycled() && bmb != photoBitmap) {
                                bmb.recycle();
                            }
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

                Log.d(TAG, "saveLayoutSpread: image get sourceRect: "+image.getSourceRect());

                // The returned normalized crop matches the destination aspect ratio.
                RectF sourceRect = IxriTraUiEngine.prepareSourceRect(image.getSourceRect(), photoBitmap.getWidth(), photoBitmap.getHeight(),0.0f, 1.0f * dstPos.width() / dstPos.height());

                // Every field starts as the full bitmap width or height and is then multiplied by
                // the matching normalized edge. Compound assignment truncates to int, so with a
                // width of 2000 and sourceRect.left 0.25, left becomes 500.
                Rect srcCropRect = new Rect(photoBitmap.getWidth(), photoBitmap.getHeight(), photoBitmap.getWidth(), photoBitmap.getHeight());
                srcCropRect.left *= sourceRect.left;
                srcCropRect.top *= sourceRect.top;
                srcCropRect.right *= sourceRect.right;
                srcCropRect.bottom *= sourceRect.bottom;
                canvas.save();
                // In the default layout the photo is clipped to x ≥ left.
                if(coverLayout==CoverLayoutEngine.COVER_LAYOUT_DEFAULT)
                    canvas.clipRect(new Rect(left, 0, canvas.getWidth(), canvas.getHeight()));
                canvas.drawBitmap(photoBitmap, srcCropRect, dstPos, null);
                canvas.restore();
                // The decoded photo is only needed for this one draw.
                if (!photoBitmap.isRecycled())
                    photoBitmap.recycle();
            }
            if(element instanceof CoverLayoutEngine.Color){
                CoverLayoutEngine.Color color = (CoverLayoutEngine.Color) element;
                // Only colours targeted at the cover are drawn here.
                if(color.getTarget()== CoverLayoutEngine.Color.Type.COVER){
                    RectF r = color.getRect();
                    RectF dstPos;
                    // In the default layout a cover colour spans the full canvas width, with only
                    // the top and bottom inset by marginSize.
                    if(coverLayout==CoverLayoutEngine.COVER_LAYOUT_DEFAULT){
                        int height = canvas.getHeight()-marginSize*2;
                        dstPos = new RectF((int) (r.left * canvas.getWidth()), (int) (r.top * height), (int) ((r.right) * canvas.getWidth()), (int) ((r.bottom) * height));
                        dstPos.offset(0,marginSize);
                    }else {
                        int height = canvas.getHeight()-marginSize*2;
                        int width = (canvas.getHeight()-marginSize*2)*2;
                        dstPos = new RectF((int) (r.left * width), (int) (r.top * height), (int) ((r.right) * width), (int) ((r.bottom) * height));
                        dstPos.offset(canvas.getWidth()-marginSize-width,marginSize);
                    }
                    Log.d(TAG, "saveLayoutSpread: color "+dstPos.toString());
                    Log.d(TAG, "saveLayoutSpread: color "+color.getColor());
                    Paint paint = new Paint();
                    paint.setColor(color.getColor());
                    canvas.drawRect(dstPos,paint);
                }
            }
            if(element instanceof CoverLayoutEngine.Text){
                CoverLayoutEngine.Text t = (CoverLayoutEngine.Text) element;
                RectF rect = t.getRect();
                Log.d(TAG, "saveLayoutSpread: text "+rect.toString());
                // Text always uses the inset 2:1 box, whatever the layout.
                int height = canvas.getHeight()-marginSize*2;
                int width = height*2;
                RectF dstPos = new RectF((int) (rect.left * width), (int) (rect.top * height), (int) ((rect.right) * width), (int) ((rect.bottom) * height));
                dstPos.offset(canvas.getWidth()-marginSize-width,marginSize);
                // canvasOffset is the reference height 2819 times 0.85 over the actual canvas
                // height. On a 2819-pixel canvas it is 0.85, so the baseline sits at 0.85 × 0.85 =
                // 72.25% of the box height. On a 1409-pixel canvas it is about 1.70, which puts
                // the baseline near 145% of the box height.
                float canvasOffset = coverCanvasHeight*0.85f/canvas.getHeight();
                Log.d(TAG, "saveLayoutSpread: canvasOffset: "+canvasOffset);
                // baseline at 85% of the text box height, scaled by the canvas ratio
                float textHeight = dstPos.height() * 0.85f *canvasOffset;
                Log.d(TAG, "saveLayoutSpread: text dst "+dstPos.toString());
                Log.d(TAG, "saveLayoutSpread: textHeight "+textHeight);
                TextPaint paint = new TextPaint();
                paint.setAntiAlias(true);
                paint.setColor(t.getColor());
                // CENTER covers every alignment other than LEFT and RIGHT.
                Paint.Align align = Paint.Align.CENTER;
                float baseX = dstPos.left+dstPos.width()/2.0f;
                switch(t.getAlignment()){
                    default: {
                        break;
                    }
                    case LEFT: {
                        align = Paint.Align.LEFT;
                        baseX = dstPos.left;
                        break;
                    }
                    case RIGHT: {
                        align = Paint.Align.RIGHT;
                        baseX = dstPos.left+dstPos.width();
                        break;
                    }
                }
                paint.setTextAlign(align);
                // Font size is a fraction of the box height: 0.5 on a 200-pixel box gives 100
                // pixels.
                paint.setTextSize(t.getFontSize()*(dstPos.height()));
                // If setting the typeface throws, the error is printed and the default typeface
                // stays.
                if (t.getTypeface(context) != null) {
                    try{paint.setTypeface(t.getTypeface(context));}catch (Exception e){e.printStackTrace();}
                }
                Log.d(TAG, "saveLayoutSpread: text color "+t.getColor());
                Log.d(TAG, "saveLayoutSpread: text font size "+t.getFontSize());

                // Keeps textIndex within the two-entry text array.
                if(textIndex<2) {
                    Log.d(TAG, "saveLayoutSpread: text: "+text[textIndex]);
                    canvas.drawText(text[textIndex], baseX, dstPos.top + textHeight, paint);
                }
                textIndex++;
            }
            if(element instanceof CoverLayoutEngine.Graphics){
                CoverLayoutEngine.Graphics g = (CoverLayoutEngine.Graphics) element;
                // Icons, spine and page-background graphics are not drawn on this spread.
                if(g.getGraphicType()== CoverLayoutEngine.Element.Type.ICON || g.getGraphicType()== CoverLayoutEngine.Element.Type.SPINE || g.getGraphicType()== CoverLayoutEngine.Element.Type.PAGE_BG) continue;
                // Non-logo graphics cover the whole canvas.
                RectF r = new RectF(0.0f,0.0f,1.0f,1.0f);
                RectF srcR = g.getSourceRect();
                Rect dstPos = new Rect((int) (r.left * canvas.getWidth()), (int) (r.top * canvas.getHeight()), (int) ((r.right) * canvas.getWidth()), (int) ((r.bottom) * canvas.getHeight()));

                if(g.getGraphicType()== CoverLayoutEngine.Element.Type.LOGO){
                    r = g.getRect();
                    int width = (canvas.getHeight()-marginSize*2)*2;
                    int height = canvas.getHeight()-marginSize*2;
                    dstPos = new Rect((int) (r.left * width), (int) (r.top * height), (int) ((r.right) * width), (int) ((r.bottom) * height));
                    // Logos are placed from the left margin, unlike images and text, which are
                    // right-aligned.
                    dstPos.offset(marginSize,marginSize);

                    Log.d(TAG, "saveLayoutSpread: graphics logo rect: "+r.toString());
                }

                Log.d(TAG, "saveLayoutSpread: graphics " + r.toString());
                Log.d(TAG, "saveLayoutSpread: graphics dst " + dstPos.toString());
                // Graphics sources must be AssetsSource. Any other type fails this cast outside
                // the try block.
                CoverLayoutEngine.AssetsSource source = (CoverLayoutEngine.AssetsSource) g.getSource();
                Log.d(TAG, "saveLayoutSpread: graphics source " + source.getAssetName());
                CoverLayoutEngine.AssetsSource.Type type = source.getType();
                switch(type){
                    case DRAWABLE: {
                        Drawable drawable = context.getResources().getDrawable(source.getDrawableID());
                        int w = drawable.getIntrinsicWidth();
                        int h = drawable.getIntrinsicHeight();
                        Log.d(TAG, "saveLayoutSpread: graphics drawable size " + w + " " + h);

                        float rAspect = 1.0f * dstPos.width() / dstPos.height();
                        float gAspect = 1.0f * w / h;

                        // save/restore keeps this element's clip, translate and scale from
                        // affecting later elements.
                        canvas.save();
                        canvas.clipRect(dstPos);
                        Log.d(TAG, "saveLayoutSpread: graphics clipRect: "+canvas.getClipBounds());
                        if(srcR!=null) {
                            Log.d(TAG, "saveLayoutSpread: graphics srcRect: " + srcR);
                            // Each edge of the clipped box is multiplied by the matching srcR
                            // field in absolute canvas coordinates. A left edge of 100 with
                            // srcR.left 0.5 becomes 50. The clip set above still bounds the
                            // result.
                            dstPos = new Rect((int) (srcR.left*dstPos.left), (int) (srcR.top*dstPos.top), (int) (srcR.right * dstPos.right), (int) (srcR.bottom * dstPos.bottom));
                            Log.d(TAG, "saveLayoutSpread: graphics dst2: "+dstPos);
                        }
                        // When the drawable is wider than the box, the canvas is stretched
                        // horizontally by gAspect/rAspect around the box, and the clip crops the
                        // overflow. A 2:1 drawable in a 1:1 box gives value 2.
                        if (gAspect > rAspect) {
                            float value = gAspect/rAspect;
                            canvas.translate(dstPos.left + dstPos.width() * 0.5f, 0f);
                            Log.d(TAG, "saveLayoutSpread: graphics 1: "+canvas.getClipBounds());
                            float size = canvas.getClipBounds().right - canvas.getClipBounds().left;
                            Log.d(TAG, "saveLayoutSpread: graphics widthBefore: "+size);
                            canvas.scale(value, 1.0f);
                            Rect rect2 = canvas.getClipBounds();
                            Log.d(TAG, "saveLayoutSpread: graphics 2: "+rect2);
                            float size2 = rect2.right - rect2.left;
                            Log.d(TAG, "saveLayoutSpread: graphics widthAfter: "+size2);
                            float offsetByInterval = (size - size2)*0.5f;
                            Log.d(TAG, "saveLayoutSpread: graphics widthOffsetHalf: "+offsetByInterval);
                            canvas.translate(-rect2.width() * 0.5f-dstPos.left-offsetByInterval, 0f);
                            Log.d(TAG, "saveLayoutSpread: graphics 3: "+canvas.getClipBounds());
                            Log.d(TAG, "saveLayoutSpread: graphics ratio: "+value);
                        } else {
                            // Otherwise the canvas is stretched vertically by rAspect/gAspect.
                            // Equal aspects give a value of 1, and nothing is stretched.
                            float value = rAspect / gAspect;
                            canvas.translate(0f, dstPos.height() * 0.5f);
                            Log.d(TAG, "saveLayoutSpread: graphics 1: "+canvas.getClipBounds());
                            float heightBefore = canvas.getClipBounds().bottom - canvas.getClipBounds().top;
                            canvas.scale(1.0f, value);
                            Rect rect2 = canvas.getClipBounds();
                            Log.d(TAG, "saveLayoutSpread: graphics 2: "+rect2);
                            float heightOffsetHalf = (heightBefore-(rect2.bottom - rect2.top))*0.5f;
                            Log.d(TAG, "saveLayoutSpread: graphics heightOffsetHalf: "+heightOffsetHalf);
                            canvas.translate(0f,-rect2.height() * 0.5f-heightOffsetHalf);
                            Log.d(TAG, "saveLayoutSpread: graphics 3: "+canvas.getClipBounds());
                            Log.d(TAG, "saveLayoutSpread: graphics ratio: "+value);
                        }
                        drawable.setBounds(dstPos);
                        drawable.draw(canvas);
                        canvas.restore();


                    }
                    break;
                    default:{
                        InputStream in;
                        try {
                            in = context.getAssets().open(source.getAssetName());
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // A sample size of 1 decodes the asset at full resolution.
                            options.inSampleSize = 1;
                            Bitmap bmp = android.graphics.BitmapFactory.decodeStream(in, new Rect(), options);
                            if (bmp != null) {
                                Log.d(TAG, "saveLayoutSpread: graphics bitmap size " + bmp.getWidth() + " " + bmp.getHeight());
                                // Asset art carries coverMarginLeft/coverMarginTop pixels of
                                // margin. The difference from marginSize is cut from the top and
                                // bottom and from the right edge. For example, a 4000x2000 asset
                                // with marginSize 60 gives a 3880x1760 source. On a
                                // 1000-pixel-high canvas that becomes 2204 pixels wide, drawn
                                // flush with the canvas's right edge.
                                int marginDiffWidth = (int)(coverMarginLeft-marginSize);
                                int marginDiffHeight = (int)(coverMarginTop-marginSize);
                                Log.d(TAG, "saveLayoutSpread: graphics marginDiffWidth: "+marginDiffWidth);
                                Log.d(TAG, "saveLayoutSpread: graphics marginDiffHeight: "+marginDiffHeight);

                                int canvasHeight = canvas.getHeight();
                                int sourceHeight = bmp.getHeight() - marginDiffHeight * 2;
                                int sourceWidth = bmp.getWidth() - marginDiffWidth;

                                int targetWidth = (int) (sourceWidth  * 1.0f * canvasHeight / sourceHeight);
                                Log.d(TAG, "saveLayoutSpread: graphics: canvas: "+canvas.getWidth() + " "+canvas.getHeight());
                                Log.d(TAG, "saveLayoutSpread: graphics: target: "+targetWidth + " "+canvasHeight);
                                canvas.drawBitmap(bmp, new Rect(0,marginDiffHeight,sourceWidth,sourceHeight+marginDiffHeight), new Rect(canvas.getWidth()-targetWidth,0,canvas.getWidth(),canvasHeight), null);
                                if(!bmp.isRecycled()){
                                    bmp.recycle();
                                }
                            }


                        } catch (Exception e) {
                            Log.e("Error",e.getMessage());
                            e.printStackTrace();

                        }
                    }
                }


            }
        }

    }


    /**
     * 通过缩放和裁剪, 将原始的bitmap处理成dst指定的大小的bitmap
     * 若srcRect为null, srcBitmap将按照dst宽高比例进行裁剪
     */
    private Bitmap getCroppedBitmap(Bitmap srcBitmap, int dstWidth, int dstHeight, RectF sourceRatio, boolean isRightPage) {
        // Intermediate bitmaps are recycled. When sourceRatio is null and scaling makes a new
        // bitmap, srcBitmap itself is recycled, so callers must not reuse it.
        Log.d(TAG, "getCroppedBitmap: dst " + dstWidth + " " + dstHeight);
        Bitmap ret = srcBitmap;
        if (sourceRatio != null) {
            Log.d(TAG, "getCroppedBitmap: srcRect " + sourceRatio.toString());
            ret = Bitmap.createBitmap(ret, (int) (sourceRatio.left * ret.getWidth()), (int) (sourceRatio.top * ret.getHeight()), (int) ((sourceRatio.right - sourceRatio.left) * ret.getWidth()), (int) ((sourceRatio.bottom - sourceRatio.top) * ret.getHeight()));
        }

        // 先裁剪，再缩放 srcBitmap为竖向或者方形的按宽度缩放
        if (ret != null) {
            Bitmap scaleBmp;
            int srcWidth = ret.getWidth();
            int srcHeight = ret.getHeight();
            // Landscape sources are scaled to dstHeight and cropped horizontally. Portrait or
            // square sources are scaled to dstWidth and cropped vertically. The result can be
            // smaller than requested: 4000x3000 into 1000x500 scales to 666x500, and the clamp
            // below leaves it 666 wide.
            boolean baseOnWidth = ret.getWidth() > ret.getHeight();
            int scaleToSrcWidth;
            int scaleToSrcHeight;
            if (baseOnWidth) {
                float ratio = srcHeight / (float) dstHeight;
                scaleToSrcWidth = (int) (srcWidth / ratio);
                scaleToSrcHeight = (int)dstHeight;
            } else {
                float ratio = srcWidth / (float)dstWidth;
                scaleToSrcWidth = (int)dstWidth;
                scaleToSrcHeight = (int) (srcHeight / ratio);
            }
            scaleBmp = Bitmap.createScaledBitmap(ret, scaleToSrcWidth, scaleToSrcHeight, false);
            if (scaleBmp != null) {
                if (scaleBmp != ret)
                    ret.recycle();
                ret = scaleBmp;
            } else {
                ret = null;
            }

            Bitmap croppedBmp = null;
            if (ret != null) {
                if (baseOnWidth) {
                    int startX = (int) (ret.getWidth() - dstWidth) / 2;
                    // A right page takes the rightmost slice instead of the centre.
                    if (isRightPage)
                    startX = (int) (ret.getWidth() - dstWidth);
                    Log.d(TAG, "getCroppedBitmap:  start: "+startX);
                    // A negative start from an undersized scale is clamped to 0.
                    startX = startX < 0 ? 0 : startX;
                    croppedBmp = Bitmap.createBitmap(ret, startX, 0, (startX + dstWidth) > ret.getWidth() ? ret.getWidth() : dstWidth, dstHeight);
                } else {
                    int startY = (int) (ret.getHeight() - dstHeight) / 2;
                    startY = startY < 0 ? 0 : startY;
                    croppedBmp = Bitmap.createBitmap(ret, 0, startY, dstWidth, (startY + dstHeight) > ret.getHeight() ? ret.getHeight() : dstHeight);
                }
                if (croppedBmp != null) {
                    if (ret != croppedBmp) {
                        ret.recycle();
                    }
                    ret = croppedBmp;
                } else {
                    ret = null;
                }
            }
        }
        return ret;
    }


    /**
     * Applies the same crop to every image of the current layout. It does nothing before a layout
     * is loaded.
     */
    private void setImageSourceRect(RectF rect) {
        Log.d(TAG, "setImageSourceRect: "+rect);
        if (coverLayout != null) {
            for (CoverLayoutEngine.Element element : coverLayout.getElementList()) {
                if (element instanceof CoverLayoutEngine.Image) {
                    Log.d(TAG, "coverLayout: Image");
                    ((CoverLayoutEngine.Image) element).setSourceRect(rect);
                }
            }
        }
    }

    public void setValues(String[] texts, String[] subtexts, boolean AutoCorrectOn, CollectionMediaDescriptorDatabase.IxriTra ixritra) {
        setValues(texts, subtexts, AutoCorrectOn, ixritra, false);
    }



}
