/*
 * Turns a parsed markup node into a text overlay and renders it once as a bitmap sized to the
 * segment's target rectangle. `parse` collects text pieces, color, alignment, font and shadow from
 * the node's attributes and children. On `onDraw`, if the collection has no bitmap for this
 * segment, the text pieces are joined and the largest text size that fits one line is chosen. The
 * text is then drawn into a new bitmap and stored in the collection's text bitmap map before the
 * superclass draw runs.
 */
package com.dranoto.dsg.text.custom.seqment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.dranoto.common.xml.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TextSegment extends Seqment {
    private static final String TAG = "TextSegment";

    private String font;
    private List<Text> textList = new ArrayList<>();
    /**
     * Opaque white in ARGB form; `parse` can replace it.
     */
    private int color = 0xffFFFFFF;
    /**
     * Both values are upper-cased in `parse` and matched in `onDraw`. An unknown horizontal value
     * leaves the text left-aligned, and an unknown vertical value keeps it centred.
     */
    private String hAlignment = "LEFT", vAlignment = "CENTER";
    private Shadow textShadow = null;

    public TextSegment() {
        super();
        this.paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public Seqment parse(Node summary) {
        super.parse(summary);
        // Attributes are read in the map's key order, so when both "text" and "textId" are
        // present, their order in `textList` follows that iteration.
        Set<String> keys = summary.attributes.keySet();
        for (String key : keys) {
            switch (key) {
                case "vAlignment":
                    vAlignment = summary.attributes.get(key);
                    vAlignment = vAlignment.toUpperCase();
                    break;
                case "hAlignment":
                    hAlignment = summary.attributes.get(key);
                    hAlignment = hAlignment.toUpperCase();
                    break;
                case "textId":
                    textList.add(new Text().setTextId(summary.attributes.get(key)));
                    break;
                case "text":
                    textList.add(new Text().setText(summary.attributes.get(key)));
                    break;
                case "color":
                    // Parsed as a decimal long and cut to an int, so full ARGB values fit; for
                    // example, 4294901760 becomes 0xFFFF0000, opaque red.
                    color = Long.valueOf(summary.attributes.get(key)).intValue();
                    break;
                case "colorHex":
                    // Parsed as bare hexadecimal digits, for example "FF00FF00" for opaque green;
                    // a "0x" prefix makes `Long.valueOf` throw `NumberFormatException`.
                    color = Long.valueOf(summary.attributes.get(key), 16).intValue();
                    break;
                case "font":
                    font = summary.attributes.get(key);
                    break;
            }
        }
        // Child text nodes are appended after any attribute text, so they follow it in the
        // rendered string.
        List<Node> children = summary.childNodes;
        for (Node child : children) {
            switch (child.name) {
                case "text":
                    textList.add(new Text().parse(child));
                    break;
                case "textShadow":
                    // If several textShadow children are present, the last one wins.
                    textShadow = new Shadow().parse(child);
                    break;
            }
        }
        return this;
    }

    @Override
    public void onDraw(BitmapCollection bitmapCollection, int textureId, Canvas canvas, float offset) {
        // A bitmap already in the collection skips all rendering, so layout and font loading
        // happen once per collection.
        Bitmap backBitmap = bitmapCollection.getBitmap(this);
        if (backBitmap == null) {
            TextPaint paint = (TextPaint) this.paint;
            StringBuilder sb = new StringBuilder();
            for (Text text : textList) {
                String t = text.getText(bitmapCollection);
                // Pieces that resolve to null, such as an id missing from the text map, are left
                // out.
                if (t != null)
                    sb.append(t);
            }
            // The target rectangle is in fractions of the canvas; a 1000 px canvas with a rect
            // height of 0.1 gives 100 px.
            int avaHeight = (int) (canvas.getHeight() * getTarget().getRect().height());
            paint.setColor(color);
            if (font != null) {
                Map<String, String> fontFilePathMap = bitmapCollection.getFontFilePathMap();
                String path = fontFilePathMap.get(font);
                // If there is no path for this font key, the paint keeps its current typeface.
                if (path != null) {
                    Typeface typeface = Typeface.createFromFile(path);
                    if (typeface != null) {
                        paint.setTypeface(typeface);
                    }
                }
            }
            if (textShadow != null) {
                paint.setShadowLayer(textShadow.getRadius(), textShadow.getDx(), textShadow.getDy(), textShadow.getShadowColor());
            }
            StaticLayout textLayout = null;
            String text = sb.toString();
            Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
            int length = sb.length();
            Bitmap bitmap = null;
            // Shrink the text size until it fits on a single line (or the minimum size is reached)
            for (int percent = 90; percent >= 10; percent -= 10) {
                int textWidth = (int) (canvas.getWidth() * getTarget().getRect().width());
                paint.setTextSize(percent * 1.f / 100 * avaHeight);
                textLayout = new StaticLayout(text, 0, length, paint, textWidth, align, 1.0f, 1.0f, false);
                // At 10% the text is drawn even if it still wraps, so a bitmap is always produced.
                if (textLayout.getLineCount() <= 1 || percent == 10) {
                    Rect targetBound = new Rect();
                    int lineNum = 0;
                    textLayout.getLineBounds(lineNum, targetBound);

                    bitmap = Bitmap.createBitmap(textWidth, avaHeight, Bitmap.Config.ARGB_8888);
                    Canvas cv = new Canvas(bitmap);
                    cv.save();
                    // This centres the layout vertically using integer halves; with 100 px
                    // available and a 40 px layout, the offset is 50 - 20 = 30.
                    final float paddingTop = cv.getHeight() / 2 - textLayout.getHeight() / 2;
                    float paddingLeft = 0;
                    switch (hAlignment) {
                        case "RIGHT":
                            // Only the first line's width is used; with a 300 px bitmap and a 120
                            // px line, the offset is 180.
                            paddingLeft = cv.getWidth()
                                    - textLayout.getLineWidth(lineNum);
                            break;
                        case "CENTER":
                            // With the same numbers, 150 - 60 gives a 90 px offset.
                            paddingLeft = (cv.getWidth() / 2) - textLayout.getLineWidth(lineNum) / 2;
                            break;
                    }
                    float y = paddingTop;
                    switch (vAlignment) {
                        case "TOP":
                            y = 0;
                            break;
                        case "CENTER":
                            y = paddingTop;
                            break;
                        case "BOTTOM":
                            // With a 100 px bitmap and a 40 px layout, the text starts at 60.
                            y = cv.getHeight() - textLayout.getHeight();
                            break;
                    }
                    // `StaticLayout` draws from the origin, so the translation places it.
                    cv.translate(paddingLeft, y);
                    textLayout.draw(cv);
                    cv.restore();
                    break;
                }
            }
            // Cached under this segment, so later frames skip the rendering above.
            bitmapCollection.getTextBitmapMap().put(this, bitmap);
        }
        super.onDraw(bitmapCollection, textureId, canvas, offset);
    }

    @Override
    public boolean canDraw() {
        // Text segments always report that they can be drawn.
        return true;
    }

    /**
     * A text piece is either a literal string or an id looked up in the collection's text map when
     * drawn.
     */
    public static class Text {
        private String text;
        private String textId;

        public String getText() {
            return text;
        }

        public Text setText(String text) {
            this.text = text;
            return this;
        }

        public String getTextId() {
            return textId;
        }

        public Text setTextId(String textId) {
            this.textId = textId;
            return this;
        }

        public Text parse(Node summary) {
            Set<String> strings = summary.attributes.keySet();
            for (String key : strings) {
                switch (key) {
                    case "text":
                        text = summary.attributes.get(key);
                        break;
                    case "textId":
                        textId = summary.attributes.get(key);
                        break;
                }
            }
            return this;
        }

        /**
         * An id takes precedence over the literal text; an id missing from the map yields null.
         */
        public String getText(BitmapCollection collection) {
            if (textId != null) {
                Map<String, String> textMap = collection.getTextMap();
                return textMap.get(textId);
            }
            return text;
        }
    }
}
