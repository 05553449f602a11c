/*
 * Renders six JPEG preview images of a book (title page, colophon, front cover, spine, back cover
 * and full jacket) from one IxriTra, and reports each saved file through a callback. The public
 * render fixes each image's size, alignment, element keys and frames, taking the jacket geometry
 * from a SizeList, and passes them to the private render. The private render paints a white
 * bitmap, walks the element keys in order using the frame at the same index, then writes the file.
 * Text goes through the static render overloads, which rotate and centre a StaticLayout in its
 * frame. renderAsync runs the same work on the AsyncTask thread pool.
 */
package com.dranoto.v3.ixritra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.Log;

import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.jb.JsonBuilder.Frame;
import com.dranoto.jb.JsonBuilder.SizeList;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v2.ixritra.CoverLayoutEngine.CoverLayout;
import com.dranoto.v2.ixritra.CoverLayoutEngine.Element;
import com.dranoto.v2.ixritra.CoverLayoutEngine.Graphics;
import com.dranoto.v2.ixritra.CoverLayoutEngine.Text;
import com.dranoto.v3.text.TextRenderer;

import java.io.FileOutputStream;

/**
 * Has no instance fields; the shared instance only groups the render methods.
 */
public class PreviewBuilder {

    private static final String TAG = PreviewBuilder.class.getName();

    private static final PreviewBuilder INSTANCE = new PreviewBuilder();

    /**
     * Keys for the private render's switch, where a key it does not match draws nothing. Each key
     * consumes the frame at its own index, even when that frame is unused, as for the backgrounds.
     */
    private static final String ELEMENT_TYPE_TITLE = "title";
    private static final String ELEMENT_TYPE_SUB_TITLE = "sub.title";
    private static final String ELEMENT_TYPE_COVER_FRONT_BACKGROUND = "cover.front.background";
    private static final String ELEMENT_TYPE_COVER_PHOTO = "cover.photo";
    private static final String ELEMENT_TYPE_COVER_JACKET_BACKGROUND = "cover.jacket.background";

    /**
     * Equals the number of images the public render tries to write, one per TYPE_ constant; the
     * callback can fire fewer times if a save fails.
     */
    public static final int NUMBER_OF_PREVIEW = 6;
    /**
     * Each type is appended to the file prefix before ".jpg" to name its image, and is passed back
     * to CallBack.
     */
    public static final String TYPE_TITLE_PAGE = "title.page";
    public static final String TYPE_COLOPHON = "colophon";
    public static final String TYPE_JACKET_FRONT_COVER = "jacket.front.cover";
    public static final String TYPE_JACKET_SPINE = "spine";
    public static final String TYPE_JACKET_BACK_COVER = "jacket.back.cover";
    public static final String TYPE_JACKET = "jacket";

    public static PreviewBuilder getInstance() {
        return INSTANCE;
    }

    private PreviewBuilder() {
    }

    /**
     * Returns at once; render, and with it every callback, then runs on a pool thread rather than
     * the caller's thread.
     */
    public void renderAsync(final Context context, final IxriTra ixriTra, final String filePrefix, final CallBack callBack) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                render(context, ixriTra, filePrefix, callBack);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * The title page and colophon use fixed 1724 by 1724 canvases and fixed frames, while the four
     * jacket images take their canvas sizes and frames from the SizeList. Images are rendered and
     * saved one after another, so each bitmap is recycled before the next is allocated.
     */
    public void render(Context context, IxriTra ixriTra, String filePrefix, CallBack callBack) {
        // title page
        render(context, ixriTra, filePrefix, callBack,
                TYPE_TITLE_PAGE, Layout.Alignment.ALIGN_CENTER, 1724, 1724,
                new String[]{ELEMENT_TYPE_TITLE, ELEMENT_TYPE_SUB_TITLE},
                new Frame(new Rect(70, 747, 1689, 850)),
                new Frame(new Rect(70, 872, 1689, 941)));
        // colophon
        render(context, ixriTra, filePrefix, callBack,
                TYPE_COLOPHON, Layout.Alignment.ALIGN_NORMAL, 1724, 1724,
                new String[]{ELEMENT_TYPE_TITLE, ELEMENT_TYPE_SUB_TITLE},
                new Frame(new Rect(153, 919, 1547, 994)),
                new Frame(new Rect(153, 1004, 1547, 1060)));
        // jacket preview
        SizeList sizeList = JsonEngine.getCoverSize(context, ixriTra);
        // For the front cover, a null frame sits at index 0 because the background step never
        // reads its frame. The other three frames line up with the title, subtitle and photo keys.
        Frame frontCoverFrame = sizeList.getFrontCover();
        // front cover
        render(context, ixriTra, filePrefix, callBack,
                TYPE_JACKET_FRONT_COVER, Layout.Alignment.ALIGN_CENTER,
                frontCoverFrame.width(), frontCoverFrame.height(),
                new String[]{ELEMENT_TYPE_COVER_FRONT_BACKGROUND, ELEMENT_TYPE_TITLE, ELEMENT_TYPE_SUB_TITLE, ELEMENT_TYPE_COVER_PHOTO},
                null,
                sizeList.getFrontCoverTitleText(),
                sizeList.getFrontCoverSubTitleText(),
                sizeList.getFrontCoverPhoto());
        // spine
        Frame spineFrame = sizeList.getSpine();
        // Only the title is drawn on the spine, in the spine text frame.
        render(context, ixriTra, filePrefix, callBack,
                TYPE_JACKET_SPINE, Layout.Alignment.ALIGN_CENTER,
                spineFrame.width(), spineFrame.height(),
                new String[]{ELEMENT_TYPE_TITLE},
                sizeList.getSpineText());
        // back cover
        Frame backCoverFrame = sizeList.getBackCover();
        // With an empty key list and no frames, the back cover image stays plain white.
        render(context, ixriTra, filePrefix, callBack,
                TYPE_JACKET_BACK_COVER, Layout.Alignment.ALIGN_CENTER,
                backCoverFrame.width(), backCoverFrame.height(),
                new String[]{});
        // full jacket
        Frame jacketFrame = sizeList.getJacket();
        // The first frame starts after the back flap and spans the back cover, spine and front
        // cover widths. For example, widths of 400, 1200, 100 and 1200 give Rect(400, 0, 2900,
        // jacket height). TITLE appears twice, drawing the title once in the front cover frame and
        // once in the spine frame.
        render(context, ixriTra, filePrefix, callBack,
                TYPE_JACKET, Layout.Alignment.ALIGN_CENTER,
                jacketFrame.width(), jacketFrame.height(),
                new String[]{ELEMENT_TYPE_COVER_JACKET_BACKGROUND, ELEMENT_TYPE_TITLE, ELEMENT_TYPE_SUB_TITLE, ELEMENT_TYPE_TITLE, ELEMENT_TYPE_COVER_PHOTO},
                new Frame(
                        new Rect(sizeList.getBackFlap().getRect().width(), 0,
                                sizeList.getBackFlap().getRect().width() + sizeList.getBackCover().getRect().width() + sizeList.getSpine().getRect().width() + sizeList.getFrontCover().getRect().width(),
                                sizeList.getJacket().getRect().height())
                ),
                sizeList.getJacketFrontCoverTitle(),
                sizeList.getJacketFrontCoverSubTitle(),
                sizeList.getJacketSpineTitle(),
                sizeList.getJacketFrontCoverPhoto());
    }

    /**
     * frameList must hold at least as many entries as elementTypeList, since element i reads
     * frameList[i]; an empty key list needs no frames.
     */
    private void render(Context context, IxriTra ixriTra, String filePrefix, CallBack callBack,
                        String type, Layout.Alignment alignment, int width, int height, String[] elementTypeList, Frame... frameList) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Filling with opaque white makes uncovered areas white instead of the new bitmap's
        // transparent pixels.
        bitmap.eraseColor(0xFFFFFFFF);
        Canvas canvas = new Canvas(bitmap);

        Typeface typeface = ixriTra.getTypeface(context);
        CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(context, ixriTra.getCoverTemplate());
        // Text takes the colour of the first Text element in the cover layout; with no layout or
        // no Text element it stays opaque black.
        int textColor = 0xFF000000;
        if (coverLayout != null) {
            for (Element element : coverLayout.getElementList()) {
                if (element instanceof Text) {
                    textColor = ((Text) element).getColor();
                    break;
                }
            }
        }
        for (int i = 0; i < elementTypeList.length; ++i) {
            String elementType = elementTypeList[i];
            switch (elementType) {
                case ELEMENT_TYPE_TITLE:
                    // The frame's font size is multiplied by 4/3, so a size of 18 is drawn at 24.
                    // The shorter text overload fixes the line spacing at 0.9.
                    render(canvas, ixriTra.getTitle(), typeface, frameList[i].getFontSize() * 1.3333333333333334f, alignment, frameList[i].getRect(), frameList[i].getRotation(), textColor, 1f);
                    break;
                case ELEMENT_TYPE_SUB_TITLE:
                    render(canvas, ixriTra.getSubtitle(), typeface, frameList[i].getFontSize() * 1.3333333333333334f, alignment, frameList[i].getRect(), frameList[i].getRotation(), textColor, 1f);
                    break;
                case ELEMENT_TYPE_COVER_FRONT_BACKGROUND:
                    // Only FRONT graphics are drawn, in the layout's order, straight onto the
                    // canvas with no translate or scale.
                    if (coverLayout != null) {
                        for (Element element : coverLayout.getElementList()) {
                            if (element instanceof Graphics) {
                                Graphics graphics = (Graphics) element;
                                if (graphics.getGraphicType() == Element.Type.FRONT) {
                                    graphics.getSource().draw(context, canvas);
                                }
                            }
                        }
                    }
                    break;
                case ELEMENT_TYPE_COVER_PHOTO:
                    // The photo is requested with the frame width as a size hint. It may be null,
                    // in which case nothing is drawn.
                    Bitmap photo = MediaUtils.getImageForRendering(context, ixriTra.getBookCoverPhoto(context, 0), false, frameList[i].getRect().width());
                    if (photo != null) {
                        Rect frame = frameList[i].getRect();
                        // This is a centre crop: zoom is the smaller photo-to-frame ratio, so the
                        // source rect keeps the frame's aspect ratio and fits inside the photo.
                        // For a 1000x800 photo and a 500x250 frame, zoom is min(2, 3.2) = 2, the
                        // crop is 1000x500 and src is (0, 150, 1000, 650).
                        float zoom = Math.min(photo.getWidth() * 1.0f / frame.width(), photo.getHeight() * 1.0f / frame.height());
                        int croppedWidth = (int) Math.min(frame.width() * zoom, photo.getWidth());
                        int croppedHeight = (int) Math.min(frame.height() * zoom, photo.getHeight());
                        Rect src = new Rect(
                                photo.getWidth() / 2 - croppedWidth / 2,
                                photo.getHeight() / 2 - croppedHeight / 2,
                                photo.getWidth() / 2 + croppedWidth / 2,
                                photo.getHeight() / 2 + croppedHeight / 2);
                        canvas.drawBitmap(photo, src, frame, null);
                        // The photo bitmap is recycled as soon as it has been drawn, since nothing
                        // reads it afterwards.
                        photo.recycle();
                    }
                    break;
                case ELEMENT_TYPE_COVER_JACKET_BACKGROUND:
                    if (coverLayout != null) {
                        // Unlike the front background, every Graphics element is drawn here
                        // whatever its type.
                        for (Element element : coverLayout.getElementList()) {
                            Log.d(TAG, "render: ++ ");
                            if (element instanceof Graphics) {
                                Graphics graphics = (Graphics) element;
                                Log.d(TAG, "render: +++ " + graphics.getGraphicType());
                                canvas.save();
                                // translate
                                RectF rect = graphics.getRect();
                                // The element's rect is in fractions of the target frame. A left
                                // of 0.25 on a frame at x 400 with width 2500 moves the origin to
                                // 400 + 625 = 1025.
                                canvas.translate(frameList[i].getRect().left + (rect.left * frameList[i].getRect().width()), frameList[i].getRect().top + (rect.top * frameList[i].getRect().height()));
                                // scale
                                canvas.scale(rect.width() * frameList[i].getRect().width() / canvas.getWidth(),
                                        rect.height() * frameList[i].getRect().height() / canvas.getHeight());
                                graphics.getSource().draw(context, canvas);
                                canvas.restore();
                            }
                        }
                    }
                    break;
            }
        }

        String imageFn = filePrefix + type + ".jpg";
        // Write errors are only printed, and the callback below receives the path only when the
        // image was written completely.
        boolean saved = false;
        try {
            // The stream is closed before saved is set, so a failure while closing also leaves
            // saved false.
            FileOutputStream out = new FileOutputStream(imageFn);
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            saved = compressed;
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (callBack != null && saved) {
            callBack.onCoverPreviewBitmapSaved(ixriTra.getIxriTraId(), type, imageFn);
        }
        // The bitmap is recycled after the callback returns, whether or not the file was saved.
        bitmap.recycle();
    }

    /**
     * Draws text vertically centred in its frame with a fixed line spacing of 0.9; otherwise this
     * matches the overload below.
     */
    public static void render(Canvas canvas, String text, Typeface typeface, float size, Layout.Alignment alignment, Rect frame, int rotation, int textColor, float scale) {
        canvas.save();
        // The canvas is rotated about its origin first, and the translate in each case then moves
        // the rotated origin so the layout lands in the frame.
        canvas.rotate(rotation);
        StaticLayout staticLayout;
        switch (rotation) {
            case 90:
                // For 90 and 270, the frame's height becomes the line width and its width bounds
                // the layout, because the text runs along the frame's vertical side.
                staticLayout = TextRenderer.getStaticLayout(text, alignment, frame.height(), frame.width(),
                        typeface, size, textColor, scale, 0.9f);
                // The canvas width or height in these offsets brings the rotated drawing back onto
                // the bitmap. Half the frame width minus half the layout height centres the text
                // across the frame.
                canvas.translate(-frame.top, frame.left - 1.0f * canvas.getWidth() - frame.width() / 2 + staticLayout.getHeight() / 2);
                break;
            case 270:
                staticLayout = TextRenderer.getStaticLayout(text, alignment, frame.height(), frame.width(),
                        typeface, size, textColor, scale, 0.9f);
                canvas.translate(-frame.top - 1.0f * canvas.getHeight(), frame.left + frame.width() / 2 - staticLayout.getHeight() / 2);
                break;
            // Zero and any rotation other than 90 or 270 land here. The layout is placed at
            // frame.left and centred vertically with integer halves: a frame from 747 to 850
            // (height 103) and a layout 60 tall give y = 747 + 51 - 30 = 768.
            default:
                staticLayout = TextRenderer.getStaticLayout(text, alignment, frame.width(), frame.height(),
                        typeface, size, textColor, scale, 0.9f);
                canvas.translate(frame.left, frame.top + frame.height() / 2 - staticLayout.getHeight() / 2);
                break;
        }
        staticLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * Places text the same way as the overload above, but with the layout's line spacing given by
     * the caller instead of 0.9.
     */
    public static void render(Canvas canvas, String text, Typeface typeface, float size, Layout.Alignment alignment, Rect frame, int rotation, int textColor, float scale, float lineSpacing) {
        canvas.save();
        canvas.rotate(rotation);
        StaticLayout staticLayout;
        switch (rotation) {
            case 90:
                staticLayout = TextRenderer.getStaticLayout(text, alignment, frame.height(), frame.width(),
                        typeface, size, textColor, scale, lineSpacing);
                canvas.translate(-frame.top, frame.left - 1.0f * canvas.getWidth() - frame.width() / 2 + staticLayout.getHeight() / 2);
                break;
            case 270:
                staticLayout = TextRenderer.getStaticLayout(text, alignment, frame.height(), frame.width(),
                        typeface, size, textColor, scale, lineSpacing);
                canvas.translate(-frame.top - 1.0f * canvas.getHeight(), frame.left + frame.width() / 2 - staticLayout.getHeight() / 2);
                break;
            default:
                staticLayout = TextRenderer.getStaticLayout(text, alignment, frame.width(), frame.height(),
                        typeface, size, textColor, scale, lineSpacing);
                canvas.translate(frame.left, frame.top + frame.height() / 2 - staticLayout.getHeight() / 2);
                break;
        }
        staticLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * Called once for each image written in full, on whichever thread ran render. ixriTraId comes
     * from the IxriTra, and type is one of the TYPE_ constants.
     */
    public interface CallBack {
        void onCoverPreviewBitmapSaved(String ixriTraId, String type, String filePath);
    }
}
