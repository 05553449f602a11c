/*
 * Turns book text into transparent PNG files: page numbers, captions, and the cover, spine,
 * title-page and colophon titles. Each text is laid out with StaticLayout, its font is shrunk
 * until it fits, and it is centred vertically, turned 90 or 270 degrees when asked, and compressed
 * to a file path. The context-based render loads the IxriTra, renders title sets through
 * renderTitleTextForSarah and/or renderTitleTextForGps as the RenderStrategy asks, then walks the
 * queried pages and renders PAGE_NUMBER and CAPTION pages through Parameters. Each saved file is
 * reported through an optional CallBack. Fonts and caption colour come from static state shared by
 * every caller, so they must be set before rendering; renderAsync runs the same work on the
 * AsyncTask thread pool.
 */
package com.dranoto.v3.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;

import com.dranoto.jb.JsonBuilder.Frame;
import com.dranoto.jb.JsonBuilder.SizeList;
import com.dranoto.lb.NativeLayoutBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page.Rect;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PhotoBooks;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v2.ixritra.CoverLayoutEngine.CoverLayout;
import com.dranoto.v2.ixritra.CoverLayoutEngine.Element;
import com.dranoto.v2.ixritra.CoverLayoutEngine.Text;
import com.dranoto.v2.ixritra.LayoutEngine;
import com.dranoto.v3.gps.model.Product;
import com.dranoto.v3.gps.model.Template;
import com.dranoto.v3.ixritra.JsonEngine;
import com.dranoto.v3.theme.ThemeEngine;
import com.dranoto.v3.theme.ThemeEngine.Theme;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class TextRenderer
{
    private static final String TAG = TextRenderer.class.getName();
    /**
     * Default target page size in pixels that Parameters starts with. Page layout rects are
     * multiplied by these unless a RenderStrategy supplies a positive page width or height.
     */
    public static final int TARGET_WIDTH  = 1724;
    public static final int TARGET_HEIGHT = 1724;
    /**
     * Points to pixels at 96 pixels per inch over 72 points per inch, about 1.333. The Sarah title
     * path multiplies frame font sizes by it, so 24 pt becomes 32 px.
     */
    public static final float PT_TO_PX = 96.0f / 72.0f;

    /**
     * Type keys passed to CallBack.onCoverTextBitmapSaved so the receiver can tell which title a
     * file holds.
     */
    public static final String TYPE_COLOPHON_PAGE_SUB_TITLE = "colophon.page.sub.title";
    public static final String TYPE_COLOPHON_PAGE_TITLE = "colophon.page.title";
    public static final String TYPE_FRONT_COVER_SUB_TITLE = "front.cover.sub.title";
    public static final String TYPE_FRONT_COVER_TITLE = "front.cover.title";
    public static final String TYPE_SPINE_TITLE = "spine.title";
    public static final String TYPE_TITLE_PAGE_SUB_TITLE = "title.page.sub.title";
    public static final String TYPE_TITLE_PAGE_TITLE = "title.page.title";
    /**
     * Created eagerly and returned by getInstance; the class keeps no instance fields, so sharing
     * it carries no per-call state.
     */
    private static final TextRenderer INSTANCE = new TextRenderer();

    /**
     * Shared, mutable font lookup read by key: pages_font, title1, subtitle1, spine1 and
     * cover_font. A missing key yields a null Typeface, which the paint treats as the default
     * font.
     */
    private static Map<String, Typeface> bookFontsMap = new HashMap<String, Typeface>();
    /**
     * Colour used only for caption text; other texts pick their own colour.
     */
    private static int pageTextColor = Color.BLACK;

    public static TextRenderer getInstance()
    {
        return INSTANCE;
    }

    /**
     * Turns a Page into pixel sizes. The layout rect is scaled by the target size, with the width
     * doubled. A rect from 0.1 to 0.4 across and 0.9 to 0.95 down on the default 1724 page gives
     * width (int)(1724*0.3*2) = 1034 and height (int)(1724*0.05) = 86. Text is never rotated here.
     * The Parameters fontSize is 0 unless set, which lets getStaticLayout size the text from the
     * height.
     */
    public void render(Parameters parameters)
    {
        String text = parameters.getPage().getText();
        String filePath = parameters.getFilePath();
        Alignment alignment = parameters.getAlignment();
        Rect rect = parameters.getPage().getLayoutRect();

        int width = (int) (parameters.getTargetWidth() * (rect.getRight() - rect.getLeft()) * 2.0);
        int height = (int) (parameters.getTargetHeight() * (rect.getBottom() - rect.getTop()));

        int rotateAngle = 0;
        Typeface typeface = parameters.getTypeface();
        float fontSize = parameters.getFontSize();
        int color = parameters.getTextColor();
        render(text, filePath, alignment, width, height, rotateAngle, typeface, fontSize, color);
    }


    /**
     * Renders text into a PNG at filePath. The font shrinks until the layout is under 78% of
     * height, and the layout is drawn centred across its lines. For 90 or 270 degrees the bitmap
     * is created height wide and width tall, while the layout is still wrapped at width. Any
     * Throwable from writing the file is printed and not rethrown, so callers get no failure
     * signal.
     */
    public void render(String text, String filePath, Alignment alignment, int width, int height, int rotateAngle, Typeface typeface, float fontSize, int color)
    {
        // Flipped spine titles are prefixed with a right-to-left mark
        if (filePath.contains("_spine_title") && NativeLayoutBuilder.getFlip()) {
            text = Html.fromHtml("&#8207") + text;
        }
        // Uses the shorter getStaticLayout overload: line spacing multiplier 0.9 and no horizontal
        // text scaling (1.0).
        StaticLayout staticLayout = getStaticLayout(text, alignment, width, height, typeface, fontSize,color, 1.0f, 0.78f);

        Bitmap output;
        if (rotateAngle == 90 || rotateAngle == 270) {
            output = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);

        } else {
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        }
        // Clears to transparent so only the glyphs are opaque in the saved PNG.
        output.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(output);
        // The save here and the restore after drawing bracket the rotation and translation.
        canvas.save();
        canvas.rotate(rotateAngle);

        // At 90 degrees, layout x maps to bitmap y and layout y to minus bitmap x. Since the
        // canvas width equals height, the y shift of -height + width/2 - layoutHeight/2 centres
        // the lines across the bitmap: height 100 and layout 40 give a shift of -70, so the text
        // fills columns 30 to 70 and reads top to bottom. At 270, the -width shift brings the text
        // back into the bitmap reading bottom to top, centred the same way. Otherwise the layout
        // moves down by half the spare height.
        switch (rotateAngle) {
            case 270:
                Log.d(TAG, "render: " + canvas.getWidth() + " " + staticLayout.getHeight());
                canvas.translate(-1 * width,
                        canvas.getWidth()/2 - staticLayout.getHeight()/2 );
                break;
            case 90:
                Log.d(TAG, "render: " + canvas.getWidth() + " " + staticLayout.getHeight());
                canvas.translate(0,
                        -1 * height +  canvas.getWidth()/2 - staticLayout.getHeight()/2);
                break;
            default:
                Log.d(TAG, "render: " + canvas.getHeight() + " " + staticLayout.getHeight());
                canvas.translate(0,
                        canvas.getHeight()/2 - staticLayout.getHeight()/2 );
        }

        staticLayout.draw(canvas);
        canvas.restore();

        // Writes a lossless PNG; the quality value 100 has no effect for that format.
        try {
            FileOutputStream outputStream = new FileOutputStream(filePath);
            output.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    /**
     * Same bitmap sizing, rotation, centring and file output as the overload above; only the line
     * spacing passed to the layout differs.
     */
    public void render(String text, String filePath, Alignment alignment, int width, int height, int rotateAngle, Typeface typeface, float fontSize, int color, float lineSpacingMultiplier)
    {
        if (filePath.contains("_spine_title") && NativeLayoutBuilder.getFlip()) {
            text = Html.fromHtml("&#8207") + text;
        }
        // The last argument reaches getStaticLayout as the line spacing multiplier. The fit height
        // share stays 0.78 as in the other overload.
        StaticLayout staticLayout = getStaticLayout(text, alignment, width, height, typeface, fontSize,color, 1.0f, 0.78f, lineSpacingMultiplier);

        Bitmap output;
        if (rotateAngle == 90 || rotateAngle == 270) {
            output = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);

        } else {
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        }
        output.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(output);
        canvas.save();
        canvas.rotate(rotateAngle);

        switch (rotateAngle) {
            case 270:
                Log.d(TAG, "render: " + canvas.getWidth() + " " + staticLayout.getHeight());
                canvas.translate(-1 * width,
                        canvas.getWidth()/2 - staticLayout.getHeight()/2);
                break;
            case 90:
                Log.d(TAG, "render: " + canvas.getWidth() + " " + staticLayout.getHeight());
                canvas.translate(0,
                        -1 * height +  canvas.getWidth()/2 - staticLayout.getHeight()/2);
                break;
            default:
                Log.d(TAG, "render: " + canvas.getHeight() + " " + staticLayout.getHeight());
                canvas.translate(0,
                        canvas.getHeight()/2 - staticLayout.getHeight()/2);
        }

        staticLayout.draw(canvas);
        canvas.restore();

        try
        {
            FileOutputStream outputStream = new FileOutputStream(filePath);
            output.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Keeps the 0.9 line spacing multiplier used by the shorter render overload.
     */
    public static StaticLayout getStaticLayout(String text, Alignment alignment, int width, int height, Typeface typeface, float fontSize, int color, float textScaleX, float textHeightPercent)
    {
        return getStaticLayout(text, alignment, width, height, typeface, fontSize, color, textScaleX, textHeightPercent, 0.9f);
    }

    /**
     * Builds a layout wrapped at width with a fresh paint, so no state is shared between calls. A
     * fontSize of zero or less starts the font at height * textHeightPercent, e.g. 86 * 0.78 =
     * 67.08 px; otherwise the given size is the start. The size then drops one pixel per pass
     * until the fit test passes, so a given size is only an upper bound. The loop has no minimum
     * size and ends only when the test passes.
     */
    public static StaticLayout getStaticLayout(String text, Alignment alignment, int width, int height, Typeface typeface, float fontSize, int color, float textScaleX, float textHeightPercent, float lineSpacingMultiplier) {
        TextPaint myTextPaint = new TextPaint();
        myTextPaint.setAntiAlias(true);

        Log.i(TAG, "getStaticLayout: text: " + text +", width: " + width + ", height: " + height + ", factor: " + textHeightPercent + ", fontSize: " + fontSize + ", (height * factor): " + (height * textHeightPercent));
        myTextPaint.setTextSize(fontSize <= 0 ? (height * textHeightPercent) : fontSize);
        myTextPaint.setColor(color);
        myTextPaint.setFilterBitmap(true);
        myTextPaint.setTypeface(typeface);
        myTextPaint.setTextScaleX(textScaleX);

        // Shrink the text until the layout fits into the allowed height
        StaticLayout rst = buildStaticLayout(text, alignment, width, myTextPaint, lineSpacingMultiplier);
        while (true) {
            // The top padding is added and the bottom padding subtracted before comparing. The
            // test is strict, so a layout exactly at the limit shrinks once more.
            if ((rst.getHeight() + rst.getTopPadding() - rst.getBottomPadding()) < (height * textHeightPercent)) {
                break;
            }
            // Each shrink rebuilds the whole layout, so every pixel removed costs one more layout
            // build.
            myTextPaint.setTextSize(myTextPaint.getTextSize() - 1);
            Log.i(TAG, "getStaticLayout: myTextPaint.getTextSize(): " + myTextPaint.getTextSize());
            rst = buildStaticLayout(text, alignment, width, myTextPaint, lineSpacingMultiplier);
            Log.d(TAG, "getStaticLayout: " + rst.getHeight() + " " + text + " " + rst.getTopPadding() + " " + rst.getBottomPadding());
        }
        return rst;
    }

    /**
     * No extra line spacing is added; only the multiplier scales lines. Other builder options keep
     * their defaults.
     */
    private static StaticLayout buildStaticLayout(String text, Alignment alignment, int width, TextPaint myTextPaint, float lineSpacingMultiplier) {
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, text.length(), myTextPaint, width);
        builder.setAlignment(alignment);
        builder.setLineSpacing(0.0f, lineSpacingMultiplier);
        return builder.build();
    }

    /**
     * Returns at once and runs the context-based render on the shared AsyncTask pool. Callbacks
     * then arrive on that background thread, and the last callback is the only sign that work has
     * finished.
     */
    public void renderAsync(final Context context, final String ixriTraId, final String filePrefix, final RenderStrategy strategy, final CallBack callBack)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                render(context, ixriTraId, filePrefix, strategy, callBack);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Renders every text bitmap for one IxriTra synchronously, titles first and then each page in
     * query order. If both title flags are set, both paths write the same _title, _sub_title and
     * _spine_title files, and the GPS files, written later, are the ones left.
     */
    public void render(Context context, String ixriTraId, String filePrefix, RenderStrategy strategy, CallBack callBack) {
        IxriTra ixriTra = PhotoBooks.query(context, ixriTraId);
        Typeface typeface = ixriTra.getTypeface(context);

        ixriTra.editor().prepareAllPages(context);
        // The count is narrowed to int for the array size. The array starts with count minus one
        // slots. It loses one more when the book does not start with a single page, which also
        // shifts the first index to 1, and one more when it does not end with one. With 10 pages
        // and neither single, pageCount becomes 7 and delta 1, so map[1..7] hold 1..7 while
        // map[0], map[8] and map[9] stay 0.
        int numberOfPages = (int) (long) ixriTra.getNumberOfPages();
        int[] map = new int[numberOfPages];
        long pageCount = ixriTra.getNumberOfPages() - 1;
        int delta = 0;
        if (!ixriTra.isStartWithSinglePage()) {
            pageCount--;
            delta++;
        }
        if (!ixriTra.isEndWithSinglePage()) {
            pageCount--;
        }
        for (int i = delta; i < pageCount + delta; i++) {
            map[i] = i;
        }

        // typeface here is the book's own font from getTypeface and is passed to the title paths
        // as is.
        if (strategy.isSarahTitle()) {
            renderTitleTextForSarah(context, filePrefix, callBack, ixriTra, typeface);
        }

        if (strategy.isGpsTitle()) {
            renderTitleTextForGps(context, filePrefix, callBack, ixriTra, typeface);
        }

        // Pages with no type are skipped; only PAGE_NUMBER and CAPTION pages produce files.
        for (Page page : Pages.queryAll(context, ixriTra.getIxriTraId(), map)) {
            if (page.getPageType() == null) {
                continue;
            }

            switch (page.getPageType()) {
                case PAGE_NUMBER:
                    // When the book hides page numbers, this page produces no file and no
                    // callback.
                    if (!ixriTra.showPageNumber()) {
                        break;
                    }
                    Parameters parameters = new Parameters();

                    // The page's own text is replaced with the formatted number and title before
                    // rendering, so the Page given to the callback carries that text.
                    FormulaTextResult formulaTextResult = TextRenderer.getFormulaTextResult(ixriTra, page);
                    page.setText(formulaTextResult.getResult());

                    parameters.setAlignment(formulaTextResult.getAlignment());
                    parameters.setFilePath(filePrefix + "_" + page.getId() + ".png");
                    parameters.setPage(page);
                    // This reassigns the local typeface, so later iterations also see pages_font;
                    // if the key is missing it becomes null.
                    try {
                        typeface = getBookFontsMap().get("pages_font");
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    parameters.setTypeface(typeface);
                    // Non-positive strategy sizes, such as the -1 default, keep the 1724 defaults
                    // from Parameters.
                    if (strategy.getPageWidth() > 0) {
                        parameters.setTargetWidth(strategy.getPageWidth());
                    }
                    if (strategy.getPageHeight() > 0) {
                        parameters.setTargetHeight(strategy.getPageHeight());
                    }
                    // Page numbers use the default black and a zero font size, so the size comes
                    // from the rect height.
                    render(parameters);

                    if (callBack != null) {
                        callBack.onTextBitmapSaved(page, parameters.getFilePath());
                    }
                    break;
                case CAPTION:
                    // Skips captions with null or empty text, no layout rect, or a rect whose top
                    // equals its bottom, which would make the bitmap height zero.
                    if (page.getText() == null || page.getText().isEmpty() || page == null || page.getLayoutRect() == null || (page.getLayoutRect().top == page.getLayoutRect().bottom)) {
                        break;
                    }

                    // Caption alignment stays the Parameters default, centred.
                    Parameters parametersCaption = new Parameters();
                    parametersCaption.setFilePath(filePrefix + "_" + page.getId() + ".png");
                    parametersCaption.setPage(page);

                    try {
                        typeface = getBookFontsMap().get("pages_font");
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    parametersCaption.setTypeface(typeface);
                    // Captions take the shared static page text colour instead of the default
                    // black.
                    try {
                        Log.i(TAG, "render: getPageTextColor(): " + getPageTextColor());
                        parametersCaption.setTextColor(getPageTextColor());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    if (strategy.getPageWidth() > 0) {
                        parametersCaption.setTargetWidth(strategy.getPageWidth());
                    }
                    if (strategy.getPageHeight() > 0) {
                        parametersCaption.setTargetHeight(strategy.getPageHeight());
                    }
                    render(parametersCaption);

                    if (callBack != null) {
                        callBack.onTextBitmapSaved(page, parametersCaption.getFilePath());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Renders the front-cover title, subtitle and spine title into the theme's target rects for
     * the cover template. The text colour is taken from the first Text element of the cover
     * layout, and stays black if there is none or the lookup throws. Rects are scaled by the cover
     * template size of a Product built with 2.0 when bleeding is supported, else 1.0. The font
     * size is -1 throughout, so each text fits its rect height.
     */
    public void renderTitleTextForGps(Context context, String filePrefix, CallBack callBack, IxriTra ixriTra, Typeface typeface) {
        int textColor = Color.BLACK;

        try {
            CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(context, ixriTra.getCoverTemplate());
            Log.i(TAG, "renderTitleTextForGps: textColor 1: " + textColor);
            if (coverLayout != null) {
                for (Element element : coverLayout.getElementList()) {
                    if (element instanceof Text) {
                        textColor = ((Text)element).getColor();
                        Log.i(TAG, "renderTitleTextForGps: textColor 2: " + textColor);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Failures from here on are not caught in this method and reach the caller.
        Theme theme = ThemeEngine.getTheme(context, ixriTra.getCoverTemplate());
        Product product = new Product(LayoutEngine.isSupportBleeding() ? 2.0f : 1.0f);
        Template template = product.getTargetTemplate().get("cover");
        int templateHeight = template.getHeight();
        int templateWidth = template.getWidth();


        Alignment alignment = Alignment.ALIGN_CENTER;
        Alignment alignment2 = Alignment.ALIGN_CENTER;

        // Template names pick the alignment: 01 wrapped aligns to the start, 03 wrapped to the
        // opposite side, and any other name centres. Title and subtitle always share the
        // alignment.
        switch (ixriTra.getCoverTemplate()) {
            case "01 wrapped":
                alignment = Alignment.ALIGN_NORMAL;
                alignment2 = Alignment.ALIGN_NORMAL;
                break;
            case "03 wrapped":
                alignment = Alignment.ALIGN_OPPOSITE;
                alignment2 = Alignment.ALIGN_OPPOSITE;
                break;
            default:
                alignment = Alignment.ALIGN_CENTER;
                alignment2 = Alignment.ALIGN_CENTER;
        }

        // Target rect sizes are multiplied by the template size. A rect 0.4 wide and 0.1 tall on a
        // 2000 by 1000 template gives an 800 by 100 pixel bitmap.
        ThemeEngine.Rect targetRect = theme.get("COVER").get("FRONT_COVER").get("TITLE").getTargetRect();
        String filePath = filePrefix + "_title.png";

        Log.i(TAG, "renderTitleTextForGps: JMPTITLE + typeface: " + typeface);
        // With no book font, title1 is tried first, then cover_font. If both are missing the
        // typeface is null and the default font is used; subtitle and spine follow the same
        // pattern with their own keys.
        if (typeface == null) {
            Typeface coverFont = getBookFontsMap().get("title1");

            if (coverFont == null) {
                coverFont = getBookFontsMap().get("cover_font");
            }
            Log.i(TAG, "renderTitleTextForGps: JMPTITLE ++ titleTypeFace: " + coverFont);
            render(ixriTra.getTitle(), filePath, alignment, (int) (targetRect.width() * templateWidth), (int) (targetRect.height() * templateHeight), 0, coverFont, -1f, textColor);
        } else
        {
            render(ixriTra.getTitle(), filePath, alignment, (int) (targetRect.width() * templateWidth), (int) (targetRect.height() * templateHeight), 0, typeface, -1f, textColor);
        }

        if (callBack != null) {
            callBack.onCoverTextBitmapSaved(ixriTra.getIxriTraId(), TYPE_FRONT_COVER_TITLE, filePath);
        }

        targetRect = theme.get("COVER").get("FRONT_COVER").get("SUB_TITLE").getTargetRect();
        filePath = filePrefix + "_sub_title.png";

        if (typeface == null) {
            Typeface coverFont = getBookFontsMap().get("subtitle1");

            if (coverFont == null) {
                coverFont = getBookFontsMap().get("cover_font");
            }

            render(ixriTra.getSubtitle(), filePath, alignment2, (int) (targetRect.width() * templateWidth), (int) (targetRect.height() * templateHeight), 0, coverFont, -1f, textColor);
        } else
        {
            render(ixriTra.getSubtitle(), filePath, alignment2, (int) (targetRect.width() * templateWidth), (int) (targetRect.height() * templateHeight), 0, typeface, -1f, textColor);
        }

        if (callBack != null) {
            callBack.onCoverTextBitmapSaved(ixriTra.getIxriTraId(), TYPE_FRONT_COVER_SUB_TITLE, filePath);
        }

        targetRect = theme.get("COVER").get("SPINE").get("TITLE").getTargetRect();
        filePath = filePrefix + "_spine_title.png";

        // The spine text is rendered rotated, so width and height are swapped
        if (typeface == null) {
            Typeface coverFont = getBookFontsMap().get("spine1");

            if (coverFont == null) {
                coverFont = getBookFontsMap().get("cover_font");
            }

            // Turned 90 degrees, the bitmap comes out rect width wide and rect height tall,
            // matching the spine rect, with the text reading top to bottom.
            render(ixriTra.getTitle(), filePath, Alignment.ALIGN_NORMAL, (int) (targetRect.height() * templateHeight), (int) (targetRect.width() * templateWidth), 90, coverFont, -1f, textColor);
        } else
        {
            render(ixriTra.getTitle(), filePath, Alignment.ALIGN_NORMAL, (int) (targetRect.height() * templateHeight), (int) (targetRect.width() * templateWidth), 90, typeface, -1f, textColor);
        }

        if (callBack != null) {
            callBack.onCoverTextBitmapSaved(ixriTra.getIxriTraId(), TYPE_SPINE_TITLE, filePath);
        }

    }



    /**
     * Renders the same three cover texts as the GPS path, sized from the cover frames JsonEngine
     * returns, plus title-page and colophon titles. Cover texts start at the frame's point size in
     * pixels and still shrink to fit 78% of the frame height. Title-page and colophon bitmaps use
     * fixed pixel boxes, black text and a size taken from the box height. The passed typeface is
     * used for all seven files, with no fallback to the font map. The cover-layout colour lookup
     * sits outside the try, so its failures reach the caller.
     */
    private void renderTitleTextForSarah(Context context, String filePrefix, CallBack callBack, IxriTra ixriTra, Typeface typeface)
    {
        int textColor = Color.BLACK;

        CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(context, ixriTra.getCoverTemplate());
        if (coverLayout != null)
        {
            for (Element element: coverLayout.getElementList())
            {
                if (element instanceof Text)
                {
                    textColor = ((Text) element).getColor();
                    break;
                }
            }
        }

        try
        {
            // All seven renders share this one try. The first failure skips the remaining files
            // and callbacks, while earlier callbacks have already fired.
            SizeList sizeList = JsonEngine.getCoverSize(context, ixriTra);
            Log.d(TAG, "render: " + sizeList);

            String titleFilePath = filePrefix + "_title.png";
            {
                Frame frame = sizeList.getFrontCoverTitleText();
                render(ixriTra.getTitle(), titleFilePath, Alignment.ALIGN_CENTER, frame.width(), frame.height(), 0, typeface, frame.getFontSize() * PT_TO_PX, textColor);
            }
            if (callBack != null)
            {
                callBack.onCoverTextBitmapSaved(ixriTra.getIxriTraId(), TYPE_FRONT_COVER_TITLE, titleFilePath);
            }

            String subTitleFilePath = filePrefix + "_sub_title.png";
            {
                Frame frame = sizeList.getFrontCoverSubTitleText();
                render(ixriTra.getSubtitle(), subTitleFilePath, Alignment.ALIGN_CENTER, frame.width(), frame.height(), 0, typeface, frame.getFontSize() * PT_TO_PX, textColor);
            }
            if (callBack != null)
            {
                callBack.onCoverTextBitmapSaved(ixriTra.getIxriTraId(), TYPE_FRONT_COVER_SUB_TITLE, subTitleFilePath);
            }

            String spineFilePath = filePrefix + "_spine_title.png";
            {
                Frame frame = sizeList.getSpineText();
                // Frame height and width are passed swapped, as in the GPS spine, so the rotated
                // bitmap has the frame's own width and height.
                render(ixriTra.getTitle(), spineFilePath, Alignment.ALIGN_NORMAL, frame.height(), frame.width(), 90, typeface, frame.getFontSize() * PT_TO_PX, textColor);
            }
            if (callBack != null)
            {
                callBack.onCoverTextBitmapSaved(ixriTra.getIxriTraId(), TYPE_SPINE_TITLE, spineFilePath);
            }

            String titlePageTitleFilePath = filePrefix + "_title_page_title.png";
            // In a fixed 1619 by 103 box with size -1, the text starts at 103 * 0.78 = 80.34 px
            // and shrinks from there.
            render(ixriTra.getTitle(), titlePageTitleFilePath, Alignment.ALIGN_CENTER, 1619, 103, 0, typeface, -1, Color.BLACK);
            if (callBack != null)
            {
                callBack.onCoverTextBitmapSaved(ixriTra.getIxriTraId(), TYPE_TITLE_PAGE_TITLE, titlePageTitleFilePath);
            }

            String titlePageSubTitleFilePath = filePrefix + "_title_page_sub_title.png";
            render(ixriTra.getSubtitle(), titlePageSubTitleFilePath, Alignment.ALIGN_CENTER, 1619, 69, 0, typeface, -1, Color.BLACK);
            if (callBack != null)
            {
                callBack.onCoverTextBitmapSaved(ixriTra.getIxriTraId(), TYPE_TITLE_PAGE_SUB_TITLE, titlePageSubTitleFilePath);
            }

            String colophonPageTitleFilePath = filePrefix + "_colophon_page_title.png";
            // Colophon texts are start-aligned in a 1394 px wide box; here the start size is 75 *
            // 0.78 = 58.5 px.
            render(ixriTra.getTitle(), colophonPageTitleFilePath, Alignment.ALIGN_NORMAL, 1394, 75, 0, typeface, -1, Color.BLACK);
            if (callBack != null)
            {
                callBack.onCoverTextBitmapSaved(ixriTra.getIxriTraId(), TYPE_COLOPHON_PAGE_TITLE, colophonPageTitleFilePath);
            }

            String colophonPageSubTitleFilePath = filePrefix + "_colophon_page_sub_title.png";
            render(ixriTra.getSubtitle(), colophonPageSubTitleFilePath, Alignment.ALIGN_NORMAL, 1394, 56, 0, typeface, -1, Color.BLACK);
            if (callBack != null)
            {
                callBack.onCoverTextBitmapSaved(ixriTra.getIxriTraId(), TYPE_COLOPHON_PAGE_SUB_TITLE, colophonPageSubTitleFilePath);
            }
        }
        catch (Throwable tr)
        {
            tr.printStackTrace();
        }
    }

    /**
     * Looks the book up by the page's IxriTra id. It returns null when page numbers are hidden, so
     * callers must check for null.
     */
    public static FormulaTextResult getFormulaTextResult(Context context, Page page)
    {
        IxriTra ixriTra = PhotoBooks.query(context, page.getIxriTraId());
        if (ixriTra.showPageNumber())
        {
            return getFormulaTextResult(ixriTra, page);
        }

        return null;
    }

    /**
     * Odd indexes put the number before the title and align to the start; even indexes put the
     * title first and align to the end. When the book starts with a single page the shown number
     * is index + 1, otherwise the index itself: index 3 gives "4 Title" or "3 Title", and index 4
     * gives "Title 5" or "Title 4". A negative odd index has remainder -1 and takes the even
     * branch.
     */
    public static FormulaTextResult getFormulaTextResult(IxriTra ixriTra, Page page)
    {
        FormulaTextResult formulaTextResult = new FormulaTextResult();

        if (page.getPageIndex() % 2 == 1)
        {
            if (ixriTra.isStartWithSinglePage())
            {
                formulaTextResult.setResult((page.getPageIndex() + 1) + " " + ixriTra.getTitle());
            }
            else
            {
                formulaTextResult.setResult(page.getPageIndex() + " " + ixriTra.getTitle());
            }
            formulaTextResult.setViewTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            formulaTextResult.setAlignment(Alignment.ALIGN_NORMAL);
        }
        else
        {
            if (ixriTra.isStartWithSinglePage())
            {
                formulaTextResult.setResult(ixriTra.getTitle() + " " + (page.getPageIndex() + 1));
            }
            else
            {
                formulaTextResult.setResult(ixriTra.getTitle() + " " + page.getPageIndex());
            }
            formulaTextResult.setViewTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            formulaTextResult.setAlignment(Alignment.ALIGN_OPPOSITE);
        }

        return formulaTextResult;
    }

    /**
     * Receives saved file paths on whatever thread runs render, one call per saved file.
     */
    public interface CallBack
    {
        /**
         * Called for each rendered page-number or caption page, with that page and its PNG path.
         */
        void onTextBitmapSaved(Page page, String filePath);

        /**
         * Called for cover, spine, title-page and colophon files, with one of the TYPE_ constants
         * as type.
         */
        void onCoverTextBitmapSaved(String ixriTraId, String type, String filePath);
    }

    /**
     * Input for render(Parameters). By default the target is 1724 by 1724, the text centred and
     * black, and the font size 0. Page and filePath have no default and must be set before
     * rendering.
     */
    public static class Parameters
    {
        private int targetWidth = TARGET_WIDTH;
        private int targetHeight = TARGET_HEIGHT;
        private Page page;
        private String filePath;
        private Alignment alignment = Alignment.ALIGN_CENTER;
        private Typeface typeface;
        /**
         * Zero by default; any value at or below zero makes getStaticLayout size the text from the
         * bitmap height.
         */
        private float fontSize;
        private int textColor = Color.BLACK;


        public int getTargetWidth()
        {
            return targetWidth;
        }

        public void setTargetWidth(int targetWidth)
        {
            this.targetWidth = targetWidth;
        }

        public int getTargetHeight()
        {
            return targetHeight;
        }

        public void setTargetHeight(int targetHeight)
        {
            this.targetHeight = targetHeight;
        }

        public Page getPage()
        {
            return page;
        }

        public void setPage(Page page)
        {
            this.page = page;
        }

        public String getFilePath()
        {
            return filePath;
        }

        public void setFilePath(String filePath)
        {
            this.filePath = filePath;
        }

        public Alignment getAlignment()
        {
            return alignment;
        }

        public void setAlignment(Alignment alignment)
        {
            this.alignment = alignment;
        }

        public Typeface getTypeface()
        {
            return typeface;
        }

        public void setTypeface(Typeface typeface)
        {
            this.typeface = typeface;
        }

        public float getFontSize()
        {
            return fontSize;
        }

        public void setFontSize(float fontSize)
        {
            this.fontSize = fontSize;
        }

        public int getTextColor() {
            return textColor;
        }

        public void setTextColor(int textColor) {
            this.textColor = textColor;
        }
    }

    /**
     * Page-number text with its alignment in two forms: a StaticLayout Alignment and a View
     * text-alignment constant. The fields stay null or 0 until getFormulaTextResult sets them.
     */
    public static class FormulaTextResult
    {
        private String result;
        private int viewTextAlignment;
        private Alignment alignment;

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public int getViewTextAlignment() {
            return viewTextAlignment;
        }

        public void setViewTextAlignment(int viewTextAlignment) {
            this.viewTextAlignment = viewTextAlignment;
        }

        public Alignment getAlignment() {
            return alignment;
        }

        public void setAlignment(Alignment alignment) {
            this.alignment = alignment;
        }
    }
    /**
     * Chainable options for the context-based render; each setter returns this. Both title flags
     * default to false, and page sizes default to -1, which render treats as not set.
     */
    public static class RenderStrategy
    {
        private boolean sarahTitle;
        private boolean gpsTitle;
        private int pageWidth = -1;
        private int pageHeight = -1;

        public boolean isSarahTitle() {
            return sarahTitle;
        }

        public RenderStrategy setSarahTitle(boolean sarahTitle) {
            this.sarahTitle = sarahTitle;
            return this;
        }

        public boolean isGpsTitle() {
            return gpsTitle;
        }

        public RenderStrategy setGpsTitle(boolean gpsTitle) {
            this.gpsTitle = gpsTitle;
            return this;
        }

        public int getPageWidth() {
            return pageWidth;
        }

        public RenderStrategy setPageWidth(int pageWidth) {
            this.pageWidth = pageWidth;
            return this;
        }

        public int getPageHeight() {
            return pageHeight;
        }

        public RenderStrategy setPageHeight(int pageHeight) {
            this.pageHeight = pageHeight;
            return this;
        }
    }

    /**
     * Returns the live shared map rather than a copy, so changes made through it affect every
     * later render.
     */
    public static Map<String, Typeface> getBookFontsMap() {
        return bookFontsMap;
    }

    /**
     * Replaces the map for all later lookups, including those of renders already running on the
     * thread pool that have not yet read it.
     */
    public static void setBookFontsMap(Map<String, Typeface> bookFontsMap) {
        TextRenderer.bookFontsMap = bookFontsMap;
    }

    public static int getPageTextColor() {
        return pageTextColor;
    }

    /**
     * Affects captions only; page numbers and titles choose their own colours.
     */
    public static void setPageTextColor(int pageTextColor) {
        TextRenderer.pageTextColor = pageTextColor;
    }
}
