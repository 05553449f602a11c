/*
 * Renders square page bitmaps for a paged viewer from one IxriTra record and offers static helpers
 * that draw its cover onto a caller's canvas. getPageDetail chooses by page number: page 1 is a
 * crop of the engine's table-top drawable, page 2 is the cover, and later pages are one half of a
 * two-page bitmap from IxriTraUiEngine. Most drawCover overloads set options on a fresh
 * CoverControlBuilder before it lays out the cover. The overloads that take a Canvas and one int,
 * or a path with titles, paint the cover here: the photo, a band and the title text. getMaxPages
 * counts the same record, which setIxriTra can swap for later calls.
 */
package com.dranoto.asset.ixritra.ui.screen;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.util.Log;

import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.view.PageAdapter;

public class IxriTraPageAdapterV3 implements PageAdapter {
    private static final String TAG = IxriTraPageAdapterV3.class.getName();
    /**
     * Read on every getPageDetail and getMaxPages call; setIxriTra replaces it for all later
     * calls.
     */
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;

    public IxriTraPageAdapterV3(CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        this.ixriTra = ixriTra;
    }

    @Override
    public PageAdapter.PageDetail getPageDetail(Context context, int pageNumber, int width, int height) {
        try {
            if (pageNumber == 1) {
                Bitmap bitmap = Bitmap.createBitmap(720, 720, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at a quarter of each dimension, so the crop below is measured in sampled
                // pixels.
                options.inSampleSize = 4;
                Bitmap umDrawable = BitmapFactory.decodeResource(context.getResources(), IxriTraUiEngine.getInstance().getResourceStore().getDrawableTableTop(), options);
                if (umDrawable != null) {
                    // Example: a sampled height of 400 gives margin (int)(400 * 0.73 / 2) = 146,
                    // so the source is a 292 x 292 square that ends at the image's horizontal
                    // center and is stretched over the whole 720 x 720 canvas.
                    int margin = (int) (umDrawable.getHeight() * 0.73f / 2);
                    canvas.drawBitmap(umDrawable, new Rect(umDrawable.getWidth() / 2 - margin * 2, umDrawable.getHeight() / 2 - margin, umDrawable.getWidth() / 2, umDrawable.getHeight() / 2 + margin),
                            new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);

                    // 1.8 * 16 = 28.8, so the left edge is (int) 691.2 = 691 and a 29 px strip at
                    // the right edge is filled with a default Paint, which is opaque black.
                    canvas.drawRect(new Rect((int) (canvas.getWidth() - 1.8f * 16), 0, canvas.getWidth(), canvas.getHeight()), new Paint());
                    // The pixels are already drawn onto bitmap, so the decoded source can be
                    // freed.
                    umDrawable.recycle();
                }
                return new PageAdapter.PageDetail(
                        bitmap,
                        new Rect(0, 0, 720, 720),
                        false
                );
            } else if (pageNumber == 2) {
                Bitmap bitmap = Bitmap.createBitmap(720, 720, Bitmap.Config.ARGB_8888);
                if (bitmap != null) {
                    Canvas canvas = new Canvas(bitmap);
                    // An int offset of 0 resolves to the overload taking one int, which paints the
                    // photo, band and titles here rather than through CoverControlBuilder.
                    drawCover(context, ixriTra, canvas, 0);
                    return new PageAdapter.PageDetail(
                            bitmap,
                            new Rect(0, 0, 720, 720),
                            false
                    );
                }
            }
            Log.d(TAG, "getPageDetail: " + pageNumber);
            // From page 3 on, two viewer pages share one engine bitmap: an odd pageID asks for
            // that bitmap and an even one asks for pageID - 1.
            int pageID = pageNumber - 4;
            Log.d(TAG, "getPageDetail: --- " + pageID);
            Bitmap bitmap1 = IxriTraUiEngine.getInstance().createPageBitmapSync(context, ixriTra.getIxriTraId(), (pageID % 2 == 0) ? pageID - 1 : pageID, new boolean[]{false, false}, null, null);
            if (bitmap1 != null) {
                // Java keeps the sign in %, so -1 % 2 is -1: page 3 gives pageID -1 and the left
                // half of bitmap -1, and page 4 gives pageID 0 and its right half. Likewise pages
                // 5 and 6 are the halves of bitmap 1.
                if (pageID % 2 != 0) {
                    return new PageAdapter.PageDetail(
                            bitmap1,
                            new Rect(0, 0, bitmap1.getWidth() / 2, bitmap1.getHeight()),
                            false
                    );
                } else {
                    return new PageAdapter.PageDetail(
                            bitmap1,
                            new Rect(bitmap1.getWidth() / 2, 0, bitmap1.getWidth(), bitmap1.getHeight()),
                            false
                    );
                }
            }
        } catch (Exception e) {
            // Any failure is logged and falls through to the null return, as does a null engine
            // bitmap.
            e.printStackTrace();
        }
        return null;
    }

    public static void drawCoverSpread(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, Canvas canvas, int offsetX, int offsetY, int dimension) {
        CoverControlBuilder coverControlBuilder = new CoverControlBuilder();
        // Passes 0 as the final argument of saveLayoutSpread.
        coverControlBuilder.saveLayoutSpread(context, ixriTra, canvas, offsetX, offsetY, dimension, 0);
    }

    public static void drawCover(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, Canvas canvas, int offsetX, int offsetY) {
        CoverControlBuilder coverControlBuilder = new CoverControlBuilder();
        coverControlBuilder.saveLayout(context, ixriTra, canvas, offsetX, offsetY, 0);
    }

    public static void drawCover(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, Canvas canvas, int offsetX, int offsetY, int width, int height) {
        CoverControlBuilder coverControlBuilder = new CoverControlBuilder();

        // The static flag picks the download-template layout, which gets width and height but no
        // offsets. Otherwise saveLayout gets the offsets and width, and height goes unused.
        if (CoverControlBuilder.isUpdatedCoverInformation) {
            coverControlBuilder.saveLayoutForDownloadTemplate(context, ixriTra, canvas, width, height);
        } else {
            coverControlBuilder.saveLayout(context, ixriTra, canvas, offsetX, offsetY, width);
        }
    }

    public static void drawCover(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, Canvas canvas, int offsetX, int offsetY, int width, int height, float textTopMargin) {
        CoverControlBuilder coverControlBuilder = new CoverControlBuilder();
        // Same choice as the overload above, but the text top margin is set on the builder first.
        coverControlBuilder.setTextTopMargin(textTopMargin);

        if (CoverControlBuilder.isUpdatedCoverInformation) {
            coverControlBuilder.saveLayoutForDownloadTemplate(context, ixriTra, canvas, width, height);
        } else {
            coverControlBuilder.saveLayout(context, ixriTra, canvas, offsetX, offsetY, width);
        }
    }

    public static void drawCover(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, Canvas canvas, int offsetX, int offsetY, float topMargin) {
        CoverControlBuilder coverControlBuilder = new CoverControlBuilder();
        // Always takes the saveLayout path with 0 as its last argument, whatever the static flag
        // holds.
        coverControlBuilder.setCoverExtraTopMargin(topMargin);

        coverControlBuilder.saveLayout(context, ixriTra, canvas, offsetX, offsetY, 0);
    }

    public static void drawCover(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, Canvas canvas, int offsetX, int offsetY, int offsetYBottom, int offsetYCenter, RectF cropRect) {

        CoverControlBuilder coverControlBuilder = new CoverControlBuilder();
        // offsetYCenter becomes the photo elevation and offsetYBottom is passed as saveLayout's
        // last argument. The crop rect goes through a static setter on the class, not on this
        // builder.
        coverControlBuilder.setPhotoElevation(offsetYCenter);
        CoverControlBuilder.setCropRectF(cropRect);
        coverControlBuilder.saveLayout(context, ixriTra, canvas, offsetX, offsetY, offsetYBottom);
    }

    public static void drawCover(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, Canvas canvas, int offsetY) {
        // Uses cover photo index 0 and the canvas height as the side of the square cover.
        String imagePath = ixriTra.getBookCoverPhoto(context, 0);
        drawCover(context, imagePath, ixriTra.getIxriTraId(), ixriTra.getTitle(), ixriTra.getSubtitle(), canvas, offsetY, canvas.getHeight());
    }

    public static void drawCover(Context context, String imagePath, String ixriTraId, String ixriTraTitle, String ixriTraSubtitle, Canvas canvas, int offsetY, int newH) {

        // Black first, so the canvas outside the square and a missing or undecodable photo stay
        // black.
        canvas.drawColor(Color.BLACK);
        if (imagePath != null) {
            // A square of side newH whose left edge is at offsetY: the offset is horizontal
            // despite its name.
            Rect dst = new Rect(offsetY, 0, offsetY + newH, newH);

            // Decodes no larger than needed for the square's side.
            Bitmap image = MediaUtils.decodeImageFile(context, imagePath, Math.max(dst.width(), dst.height()));
            if (image != null) {
                int minLen = Math.min(image.getWidth(), image.getHeight());
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                // Pan factors are stored per id under keys such as id + "translateXFactor". The
                // default of 0 keeps the crop centered.
                float translateXFactor = pref.getFloat(ixriTraId + "translateXFactor", 0.0f);
                float translateYFactor = pref.getFloat(ixriTraId + "translateYFactor", 0.0f);
                int translateX = (int) (translateXFactor * (float) minLen);
                int translateY = (int) (translateYFactor * (float) minLen);

                // Example: a 1000 x 800 image has minLen 800. An X factor of 0.1 gives translateX
                // 80 and a source span of 20..820, so a positive factor moves the crop left (or up
                // for Y).
                Rect src = new Rect(
                        image.getWidth() / 2 - minLen / 2 - translateX,
                        image.getHeight() / 2 - minLen / 2 - translateY,
                        image.getWidth() / 2 + minLen / 2 - translateX,
                        image.getHeight() / 2 + minLen / 2 - translateY
                );
                canvas.drawBitmap(image, src, dst, null);
                image.recycle();
            }
        }

        TextPaint p = new TextPaint();
        p.setShadowLayer(4.0f, 4.0f, 4.0f, Color.BLACK);
        p.setStyle(Paint.Style.STROKE);
        p.setAntiAlias(true);

        // Outlines the square with the paint's default black and the shadow layer set above.
        canvas.drawRect(new Rect(offsetY, 0, offsetY + newH, newH), p);

        p.setStyle(Paint.Style.FILL);
        p.setColor(0x8f000000);
        // 0x8f000000 is translucent black. Positions scale from an 850 px design, so with newH 720
        // the band runs over y 482..635, using integer division.
        canvas.drawRect(new Rect(offsetY, newH * 570 / 850, offsetY + newH, newH * 750 / 850), p);

        p.setColor(Color.WHITE);
        p.setTextAlign(Paint.Align.CENTER);
        // Integer division as well: newH 720 gives size 44 for the title and 27 for the subtitle
        // below.
        p.setTextSize(newH * 52 / 850);
        Typeface typeface = null;
        // On API 26 and up the font comes from resources, below that from assets. Any failure
        // leaves typeface null, so the default face is drawn.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                typeface = context.getResources().getFont(R.font.anton);
            } else {
                typeface = Typeface.createFromAsset(context.getAssets(), "anton.ttf");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        p.setTypeface(typeface);
        Log.i(TAG, "getPageDetail: textSize = " + p.getTextSize());
        // Text is centered on the square's middle, with baselines at 668/850 and, below, 711/850
        // of newH.
        canvas.drawText(ixriTraTitle, offsetY + newH / 2, newH * 668 / 850, p);

        typeface = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                typeface = context.getResources().getFont(R.font.josefin_sans_light);
            } else {
                typeface = Typeface.createFromAsset(context.getAssets(), "josefin_sans_light.ttf");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        p.setTypeface(typeface);
        p.setTextSize(newH * 32 / 850);
        canvas.drawText(ixriTraSubtitle, offsetY + newH / 2, newH * 711 / 850, p);
    }

    private int getLayoutNumber(int pageNumber) {
        // Pairs pages: 1 and 2 give 1, 3 and 4 give 2.
        return (pageNumber + 1) / 2;
    }


    @Override
    public int getMaxPages() {
        // A missing page count counts as 0. COMPLETED records get 2 extra pages, and others get 4.
        if (ixriTra.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
            return (ixriTra.getNumberOfPages() != null) ? 2 + ixriTra.getNumberOfPages().intValue() : 2;
        } else {
            return (ixriTra.getNumberOfPages() != null) ? 4 + ixriTra.getNumberOfPages().intValue() : 4;
        }
    }

    /**
     * Returns this so the call can be chained.
     */
    public IxriTraPageAdapterV3 setIxriTra(CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        this.ixriTra = ixriTra;
        return this;
    }

}
