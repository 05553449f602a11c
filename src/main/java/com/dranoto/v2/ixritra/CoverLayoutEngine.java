/*
 * Builds and caches book cover layouts. Each layout is a list of photo slots, color fills,
 * pictures and text boxes, whose rectangles are fractions of a canvas described by the current
 * LayoutSetting. loadCoverList reads a list file from each asset folder and opens each listed
 * cover's properties file. addCoverElements then turns the property keys into elements, using
 * computeTargetRect, golden-ratio insets and NativeLayoutBuilder layout strings, and stores them
 * in static insertion-ordered maps keyed by cover name. All state is static and shared: the book
 * type, layout setting and drawable table must be in place before parsing, because rectangles and
 * drawable ids are fixed when elements are built. Changing the setting or the drawable table
 * empties the maps unless localTargetFromJSON is set. The picture sources decode their bitmap or
 * drawable on the first set or draw call and keep it for later calls.
 */
package com.dranoto.v2.ixritra;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.dranoto.demo.videostory.R;
import com.dranoto.lb.NativeLayoutBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Static-only engine: every map, setting and flag below is shared by all callers, so a change made
 * through one caller is seen by every other and by the next parse.
 */
public class CoverLayoutEngine {

    private static final String TAG = CoverLayoutEngine.class.getName();

    /**
     * File names for template data; the properties.json name is also written as a literal in
     * getOrderFromPropertiesFile and getCodeFromPropertiesFile, so renaming the constant here
     * changes neither of those methods.
     */
    public static final String FILENAME_VERSION_JSON = "version.json";
    public static final String FILENAME_PROPERTIES_JSON = "properties.json";
    public static final String FILENAME_PROPERTIES_PORTRAIT_JSON = "properties.portrait.json";
    public static final String FILENAME_PROPERTIES_PORTRAIT_LARGE_JSON = "properties.portrait.large.json";
    /**
     * When non-null this replaces the default "/cover.properties" suffix that addCoverElements and
     * load append directly to each cover folder path, so it must carry its own leading slash:
     * "covers/Cats 02" plus "/alt.properties" opens "covers/Cats 02/alt.properties".
     */
    public static String coverProertiesName = null;

    public static final String JSONOBJECT_VERSION = "version";
    public static final String JSONOBJECT_REVIRSION = "revision";

    public static final String JSONOBJECT_GPS_ID = "gpsId";
    /**
     * Keys read from each downloaded template's properties.json: getOrderFromPropertiesFile reads
     * JSONOBJECT_ORDER and getCodeFromPropertiesFile reads JSONOBJECT_CODE.
     */
    public static final String JSONOBJECT_ORDER = "order";
    public static final String JSONOBJECT_CODE = "code";
    public static final String JSONOBJECT_GROUP = "group";
    public static final String JSONOBJECT_TITLE_COLOR = "titleColor";
    public static final String JSONOBJECT_SUBTITLE_COLOR = "subtitleColor";
    public static final String JSONOBJECT_SPINE_COLOR = "spineColor";

    public static final boolean USE_TEST_FOLDER = false;

    private static String productId = null;

    /**
     * Asset folder prefixes, each ending in a slash because getCoversList concatenates folder +
     * coverListFile and folder + each list line with no separator, e.g. "covers/" + "covers.csv".
     */
    public static final String WRAPPED_COVERS_FOLDER = "wrapped-covers/";
    public static final String COLOR_COVERS_FOLDER = "color-covers/";
    public static final String COVERS_FOLDER = "covers/";

    /**
     * Growth factor both for building GOLDEN_RATIO_LIST and for each step inside it.
     */
    private static final float GOLDEN_RATIO_R = 1.618f;

    /**
     * Five cumulative inset fractions filled by the static block; a property step n in 1..5 reads
     * entry n - 1, and step 0 means no inset in the photo and color parsers, so steps outside 0..5
     * run past the array.
     */
    private static final float[] GOLDEN_RATIO_LIST = new float[5];

    // cumulative golden-ratio steps; the last entry reaches 0.5
    static {
        // sum ends as 1 + r + r² + r³ + r⁴, about 1 + 1.618 + 2.618 + 4.236 + 6.854 ≈ 16.325 for r
        // = 1.618.
        float sum = 1.0f;
        float scale = 1.0f;
        for (int i = 0; i < 4; i++) {
            scale *= GOLDEN_RATIO_R;
            sum += scale;
        }
        // First step is 0.5 / sum ≈ 0.0306, chosen so that the five geometric steps together total
        // one half.
        GOLDEN_RATIO_LIST[0] = 0.5f / sum;
        // Turns the first step into a geometric series: about 0.0306, 0.0496, 0.0802, 0.1298,
        // 0.2099.
        for (int i = 1; i < GOLDEN_RATIO_LIST.length; i++) {
            GOLDEN_RATIO_LIST[i] = GOLDEN_RATIO_LIST[i - 1] * GOLDEN_RATIO_R;
        }
        // Running sum turns steps into offsets: about 0.0306, 0.0802, 0.1604, 0.2901, 0.5001, so
        // step 1 is a thin inset and step 5 insets by half the unit.
        for (int i = 1; i < GOLDEN_RATIO_LIST.length; i++) {
            GOLDEN_RATIO_LIST[i] += GOLDEN_RATIO_LIST[i - 1];
        }
        Log.d(TAG, "static initializer: " + Arrays.toString(GOLDEN_RATIO_LIST));
    }

    /**
     * Base of every layout item: a rectangle in the canvas-fraction space that computeTargetRect
     * produces, a placement type and a filter string that this class only stores. Color and Text
     * constructors leave the inherited type null.
     */
    public static class Element {
        private RectF rect;
        private String filter;
        private Type type;

        public Element(RectF rect) {
            this.rect = rect;
        }

        public RectF getRect() {
            return rect;
        }

        public Element setRect(RectF rect) {
            this.rect = rect;
            return this;
        }

        public String getFilter() {
            return filter;
        }

        public void setFilter(String filter) {
            this.filter = filter;
        }

        /**
         * Placement kinds used by Image and Graphics and by computeTargetRect; Color and Text
         * declare their own nested Type enums, so inside those classes the bare name Type means
         * theirs, not this one.
         */
        public enum Type {
            FRONT, BACK, WRAPPED, SPINE, SPINE_FULL, LOGO, ICON, PAGE_BG
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }


    }

    /**
     * Photo slot. sourceRect starts as the whole source (0, 0, 1, 1), and the one-argument
     * constructor places it as FRONT; getImageType and setImageType are aliases of the inherited
     * type accessors.
     */
    public static class Image extends Element {
        private RectF sourceRect = new RectF(0, 0, 1, 1);

        public Image(RectF rect) {
            super(rect);
            setType(Type.FRONT);
        }

        public Image(RectF rect, Type type) {
            super(rect);
            setType(type);
        }

        public RectF getSourceRect() {
            return sourceRect;
        }

        public void setSourceRect(RectF sourceRect) {
            this.sourceRect = sourceRect;
        }

        public Type getImageType() {
            return getType();
        }

        public void setImageType(Type imageType) {
            setType(imageType);
        }
    }

    /**
     * Solid ARGB fill. target says whether it paints a cover area (the default COVER) or the page;
     * getPageColor looks for the PAGE one. Inside this class Type means Color.Type.
     */
    public static class Color extends Element {
        private int color;
        private Type target;

        public Color(RectF rect, int color) {
            super(rect);
            this.color = color;
            this.target = Color.Type.COVER;
        }

        public Color(RectF rect, int color, Type target) {
            super(rect);
            this.color = color;
            this.target = target;
        }

        public int getColor() {
            return color;
        }

        public Color setColor(int color) {
            this.color = color;
            return this;
        }

        public Type getTarget() {
            return target;
        }

        public Color setTarget(Type target) {
            this.target = target;
            return this;
        }

        public enum Type {
            COVER, PAGE
        }
    }

    /**
     * Picture drawn from a GraphicsSource into rect. Unlike Image, sourceRect starts null, and the
     * two-argument constructor types the element FRONT whatever rect it gets.
     */
    public static class Graphics extends Element {
        private GraphicsSource source;
        private RectF sourceRect;

        public Graphics(RectF rect, GraphicsSource source) {
            super(rect);
            this.source = source;
            this.sourceRect = null;
            setType(Type.FRONT);
        }

        public Graphics(RectF rect, GraphicsSource source, Type type) {
            super(rect);
            this.source = source;
            this.sourceRect = null;
            setType(type);
        }

        public GraphicsSource getSource() {
            return source;
        }

        public void setSource(GraphicsSource source) {
            this.source = source;
        }

        public RectF getSourceRect() {
            return sourceRect;
        }

        public void setSourceRect(RectF sourceRect) {
            this.sourceRect = sourceRect;
        }

        public Type getGraphicType() {
            return getType();
        }

        public void setGraphicType(Type graphicType) {
            setType(graphicType);
        }
    }

    /**
     * Text slot holding font, color, size, rotation, alignment and pivot. Every constructor starts
     * it as opaque white (0xffffffff) at fontSize 0.80, centered, with a center pivot; the one-
     * and two-argument forms also type it TITLE.
     */
    public static class Text extends Element {

        public enum Type {
            TITLE, SUBTITLE, SPINE
        }

        private String id;
        private String typeFacePath;
        /**
         * Cache filled by getTypeface from typeFacePath; setTypeface stores a font directly and so
         * skips the asset lookup.
         */
        private Typeface typeface;
        private int color;
        /**
         * Relative size; addTextV2 and addSpineTextV2 set it to the size field over the absolute
         * height field, e.g. 300 / 450 ≈ 0.667.
         */
        private float fontSize;
        private Type textType;
        /**
         * Rotation value as written by the parsers; addSpineTextV2 starts it at 90 before an
         * optional field may replace it.
         */
        private float rotation;
        private Alignment align;
        private Pivot pivot;
        private int zIndex;

        public Text(RectF rect) {
            super(rect);
            Log.d(TAG, "Text rect: "+rect.toString());
            this.color = 0xffffffff;
            this.fontSize = 0.80f;
            this.textType = Type.TITLE;
            this.rotation = 0.0f;
            this.align = Alignment.CENTER;
            this.pivot = Pivot.CENTER;
        }

        public Text(RectF rect, String typeFacePath) {
            super(rect);
            this.typeFacePath = typeFacePath;
            this.color = 0xffffffff;
            this.fontSize = 0.80f;
            this.textType = Type.TITLE;
            this.rotation = 0.0f;
            this.align = Alignment.CENTER;
            this.pivot = Pivot.CENTER;
        }

        public Text(RectF rect, String typeFacePath, Type textType, float rotation) {
            super(rect);
            this.typeFacePath = typeFacePath;
            this.color = 0xffffffff;
            this.fontSize = 0.80f;
            this.textType = textType;
            this.rotation = rotation;
            this.align = Alignment.CENTER;
            this.pivot = Pivot.CENTER;
        }

        public String getTypeFacePath() {
            return typeFacePath;
        }

        public void setTypeFacePath(String typeFacePath) {
            this.typeFacePath = typeFacePath;
        }

        /**
         * Loads the font from app assets once and then reuses it. While the cache is still null,
         * because the path is null or creation threw, each call tries again; a failure is printed
         * and null is returned.
         */
        public Typeface getTypeface(Context context) {
            if (typeface == null && typeFacePath != null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), typeFacePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return typeface;
        }

        public void setTypeface(Typeface typeface) {
            this.typeface = typeface;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public float getFontSize() {
            return fontSize;
        }

        public void setFontSize(float fontSize) {
            this.fontSize = fontSize;
        }

        public Type getTextType() {
            return textType;
        }

        public void setTextType(Type textType) {
            this.textType = textType;
        }

        public float getRotation() {
            return rotation;
        }

        public void setRotation(float rotation) {
            this.rotation = rotation;
        }

        public Alignment getAlignment() {
            return align;
        }

        public void setAlignment(Alignment align) {
            this.align = align;
        }

        public Pivot getPivot() {
            return pivot;
        }

        public void setPivot(Pivot pivot) {
            this.pivot = pivot;
        }

        /**
         * Anchor points named by the strings used in cover data; fromName maps those strings back
         * to constants and toString returns them, so logs show "pivot.center" rather than CENTER.
         */
        public enum Pivot {

            CENTER("pivot.center"),
            LEFT_TOP("pivot.left.top"),
            LEFT_CENTER("pivot.left.center"),
            LEFT_BOTTOM("pivot.left.bottom"),
            RIGHT_TOP("pivot.right.top"),
            RIGHT_CENTER("pivot.right.center"),
            RIGHT_BOTTOM("pivot.right.bottom");

            private String name;

            Pivot(String name) {
                this.name = name;
            }

            public String getName() {
                return name;
            }

            /**
             * Case-insensitive match on the data string, so "PIVOT.LEFT.TOP" gives LEFT_TOP.
             * Unknown names, and null (equalsIgnoreCase(null) is false), fall back to CENTER.
             */
            public static Pivot fromName(final String name) {
                for (Pivot pivot : values()) {
                    if (pivot.name.equalsIgnoreCase(name)) {
                        return pivot;
                    }
                }
                return CENTER;
            }

            /**
             * Pixel point inside a width × height box. It starts at the center using integer
             * division, so for 101 × 51 CENTER gives (50, 25) and RIGHT_CENTER gives (101, 25); a
             * null pivot makes the switch throw NullPointerException.
             */
            public static Point getXY(Pivot pivot, int width, int height) {
                Point point = new Point(width / 2, height / 2);
                switch (pivot) {
                    case LEFT_TOP:
                        point.set(0, 0);
                        break;
                    case LEFT_CENTER:
                        point.set(0, height / 2);
                        break;
                    case LEFT_BOTTOM:
                        point.set(0, height);
                        break;
                    case RIGHT_TOP:
                        point.set(width, 0);
                        break;
                    case RIGHT_CENTER:
                        point.set(width, height / 2);
                        break;
                    case RIGHT_BOTTOM:
                        point.set(width, height);
                        break;
                }
                return point;
            }

            @Override
            public String toString() {
                return this.name;
            }
        }

        /**
         * Horizontal alignment named by data strings; fromName falls back to CENTER for unknown or
         * null names.
         */
        public enum Alignment {

            CENTER("align.center"),
            LEFT("align.left"),
            RIGHT("align.right");

            private String name;

            Alignment(String name) {
                this.name = name;
            }

            public String getName() {
                return name;
            }

            public static Alignment fromName(final String name) {
                for (Alignment align : values()) {
                    if (align.name.equalsIgnoreCase(name)) {
                        return align;
                    }
                }
                return CENTER;
            }

            @Override
            public String toString() {
                return this.name;
            }
        }

        /**
         * Translates to View text-alignment constants. LEFT maps to TEXT_START and RIGHT to
         * TEXT_END, which follow text direction in right-to-left layouts; CENTER and any other
         * value give TEXT_ALIGNMENT_CENTER.
         */
        public int getTextAlignment() {
            switch (this.align) {
                case LEFT:
                    return android.view.View.TEXT_ALIGNMENT_TEXT_START;
                case RIGHT:
                    return android.view.View.TEXT_ALIGNMENT_TEXT_END;
                default:
                    return android.view.View.TEXT_ALIGNMENT_CENTER;
            }
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getzIndex() {
            return zIndex;
        }

        public void setzIndex(int zIndex) {
            this.zIndex = zIndex;
        }
    }

    /**
     * Canvas geometry in one arbitrary unit: four margins, total canvas size and the width of one
     * cover. computeTargetRect divides by canvasWidth and canvasHeight, so both must be nonzero,
     * and only ratios matter: canvas 2 × 1 with cover width 1 places back and front side by side.
     */
    public static class LayoutSetting {
        private float marginLeft;
        private float marginTop;
        private float marginRight;
        private float marginBottom;
        private float canvasWidth;
        private float canvasHeight;
        private float coverWidth;

        public LayoutSetting(float marginLeft, float marginTop, float marginRight, float marginBottom, float canvasWidth, float canvasHeight, float coverWidth) {
            this.marginLeft = marginLeft;
            this.marginTop = marginTop;
            this.marginRight = marginRight;
            this.marginBottom = marginBottom;
            this.canvasWidth = canvasWidth;
            this.canvasHeight = canvasHeight;
            this.coverWidth = coverWidth;
        }

        public float getMarginLeft() {
            return marginLeft;
        }

        public void setMarginLeft(float marginLeft) {
            this.marginLeft = marginLeft;
        }

        public float getMarginTop() {
            return marginTop;
        }

        public void setMarginTop(float marginTop) {
            this.marginTop = marginTop;
        }

        public float getMarginRight() {
            return marginRight;
        }

        public void setMarginRight(float marginRight) {
            this.marginRight = marginRight;
        }

        public float getMarginBottom() {
            return marginBottom;
        }

        public void setMarginBottom(float marginBottom) {
            this.marginBottom = marginBottom;
        }

        public float getCanvasWidth() {
            return canvasWidth;
        }

        public void setCanvasWidth(float canvasWidth) {
            this.canvasWidth = canvasWidth;
        }

        public float getCanvasHeight() {
            return canvasHeight;
        }

        public void setCanvasHeight(float canvasHeight) {
            this.canvasHeight = canvasHeight;
        }

        public float getCoverWidth() {
            return coverWidth;
        }

        public void setCoverWidth(float coverWidth) {
            this.coverWidth = coverWidth;
        }

        @Override
        public String toString() {
            return "LayoutSetting{" +
                    "marginLeft='" + marginLeft + '\'' +
                    ", marginTop='" + marginTop + '\'' +
                    ", marginRight='" + marginRight + '\'' +
                    ", marginBottom='" + marginBottom + '\'' +
                    ", canvasWidth='" + canvasWidth + '\'' +
                    ", canvasHeight='" + canvasHeight + '\'' +
                    ", coverWidth='" + coverWidth + '}';
        }
    }

    /**
     * Two ways to show one picture: set fills an ImageView, draw paints it stretched over the
     * whole Canvas. The file and asset subclasses decode on first use and keep the result for both
     * paths.
     */
    public static abstract class GraphicsSource {

        public abstract void set(ImageView imageView);

        public abstract void draw(Context context, Canvas canvas);

    }

    /**
     * Shows an Android resource id in a view; draw paints nothing, so on a canvas this source
     * leaves no mark.
     */
    public static class ResourceSource extends GraphicsSource {

        private int resourceId;

        public ResourceSource(int resourceId) {
            this.resourceId = resourceId;
        }

        @Override
        public void set(ImageView imageView) {
            imageView.setImageResource(resourceId);
        }

        @Override
        public void draw(Context context, Canvas canvas) {

        }
    }

    /**
     * Picture from a file path, decoded once at half size and reused by set and draw; width and
     * height hold the decoded size, not the file's.
     */
    public static class FileSource extends GraphicsSource {
        private String filename;
        private int width, height;
        private Bitmap bitmap;

        public FileSource(String filename) {
            this.filename = filename;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        @Override
        public void set(ImageView imageView) {
            if (bitmap == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                // inSampleSize 2 halves each side: a 2000 × 1500 file decodes to 1000 × 750, a
                // quarter of the pixels.
                options.inSampleSize = 2;
                bitmap = BitmapFactory.decodeFile(filename, options);
                Log.d(TAG, "decodeFile: ++ " + filename + " " + options.outWidth + " " + options.outHeight);
                // A failed decode returns null without throwing, so width and height keep their
                // old values and the next call tries the file again.
                if (bitmap != null) {
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                }
            }
            // A null view still runs the decode above, which fills the cache for a later draw.
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }

        @Override
        public void draw(Context context, Canvas canvas) {
            if (bitmap == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inSampleSize = 2;
                bitmap = BitmapFactory.decodeFile(filename, options);
                Log.d(TAG, "decodeFile: ++ " + filename + " " + options.outWidth + " " + options.outHeight);
                if (bitmap != null) {
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                }
            }
            if (bitmap != null && canvas != null) {
                // A null source rect takes the whole bitmap and the destination is the full
                // canvas, so the picture is stretched to the canvas shape and its aspect ratio is
                // not kept.
                canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            }
        }
    }

    /**
     * Picture from the app's assets; its fields are public and shared with the subclasses, which
     * change loading by overriding setAsset and drawAsset while set and draw only forward. type
     * records which variant built it.
     */
    public static class AssetsSource extends GraphicsSource {

        public enum Type {
            BITMAP, DRAWABLE, ICON, ASSETS
        }

        /**
         * Asset path, or for IconAsset and BitmapAsset possibly an absolute file path;
         * CoverLayout.getPageBG returns it as the page background name.
         */
        public String assetName;
        public Bitmap bitmap;
        public Drawable drawable;
        /**
         * Resource id read by DrawableAsset; 0 when no id was supplied.
         */
        public int drawableID;
        public int width, height;
        private Type type = Type.BITMAP;

        public AssetsSource(String assetName) {
            this.assetName = assetName;
            this.type = Type.BITMAP;
            this.drawableID = 0;
            this.drawable = null;
        }

        public AssetsSource(String assetName, Type type) {
            this.assetName = assetName;
            this.type = type;
            this.drawableID = 0;
            this.drawable = null;
        }

        public AssetsSource(String assetName, Type type, int drawableID) {
            this.assetName = assetName;
            this.type = type;
            this.drawableID = drawableID;
            this.drawable = null;
        }

        public String getAssetName() {
            return assetName;
        }

        public int getDrawableID() {
            return drawableID;
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        /**
         * Decodes at quarter size on first use (inSampleSize 4 turns 1200 × 800 into 300 × 200)
         * and center-crops the result into the view. An IOException is printed, and the view is
         * left unchanged.
         */
        public void setAsset(ImageView imageView) {
            try {
                if (bitmap == null) {
                    InputStream in = imageView.getContext().getAssets().open(assetName);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    // The empty Rect is decodeStream's padding out-parameter; its contents are not
                    // used.
                    bitmap = BitmapFactory.decodeStream(in, new Rect(), options);
                    in.close();
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                }
                if (imageView != null) {
                    // CENTER_CROP scales the bitmap to cover the view while keeping its aspect
                    // ratio and trims what overflows.
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(bitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Same cached quarter-size decode as setAsset, but it takes the Context directly so it
         * works without a view; the bitmap is then stretched over the whole canvas.
         */
        public void drawAsset(Context context, Canvas canvas) {
            try {
                if (bitmap == null) {
                    InputStream in = context.getAssets().open(assetName);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    bitmap = BitmapFactory.decodeStream(in, new Rect(), options);
                    in.close();
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                }
                if (bitmap != null && canvas != null) {
                    canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * set and draw only forward, so a subclass that overrides setAsset or drawAsset changes
         * both public entry points at once.
         */
        @Override
        public void set(ImageView imageView) {
            setAsset(imageView);
        }

        @Override
        public void draw(Context context, Canvas canvas) {

            drawAsset(context, canvas);
        }

    }

    /**
     * Shows a drawable resource. setAsset loads it by drawableID alone and does not read assetName
     * (a name such as "logo_1.xml"), and drawAsset is empty, so drawing this source onto a canvas
     * paints nothing.
     */
    public static class DrawableAsset extends AssetsSource {

        public DrawableAsset(String assetName) {
            super(assetName, Type.DRAWABLE);
        }

        public DrawableAsset(String assetName, int drawableID) {
            super(assetName, Type.DRAWABLE, drawableID);
        }

        @Override
        public void setAsset(ImageView imageView) {
            if (drawable == null) {
                Log.d(TAG, "DrawableAsset:: Drawable id: " + drawableID);
                try {
                    // An id of 0, which addCoverElements passes when the name is missing from
                    // coverDrawableList, throws Resources.NotFoundException. The catch leaves
                    // drawable null, so the view keeps its old content and the lookup is tried
                    // again on the next call.
                    drawable = imageView.getContext().getResources().getDrawable(drawableID);
                    Log.d(TAG, "Drawable asset created: " + drawable);
                    // Intrinsic size is the drawable's own preferred size; it is -1 for drawables
                    // that have none, such as plain color or some shape drawables.
                    width = drawable.getIntrinsicWidth();
                    height = drawable.getIntrinsicHeight();
                    Log.d(TAG, "Drawable size: " + width + " " + height);
                } catch (Resources.NotFoundException e) {
                    Log.w(TAG, "Resource not found. ");
                }
            }
            if (drawable != null && imageView != null) {
                imageView.setImageDrawable(drawable);
            }
        }

        @Override
        public void drawAsset(Context context, Canvas canvas) {

        }
    }

    /**
     * Full-resolution variant (inSampleSize 1). It reads the name as a file path when it points
     * into the app's storage and otherwise opens it from assets, caching the bitmap either way.
     */
    public static class IconAsset extends AssetsSource {

        public IconAsset(String iconPath) {
            super(iconPath, Type.ICON);
        }

        public IconAsset(String iconPath, int drawableID) {
            super(iconPath, Type.ICON, drawableID);
        }

        @Override
        public void setAsset(ImageView imageView) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                Log.i(TAG, "IconAsset: 1 setAsset: assetName: " + assetName + ", bitmap: " + bitmap);
                // A name containing the files directory path or the package name is treated as an
                // absolute file, e.g. an icon downloaded under getFilesDir(); any other name is
                // opened as an asset.
                if (bitmap == null && imageView != null && assetName != null &&
                        (assetName.contains(imageView.getContext().getFilesDir().getAbsolutePath())
                                || assetName.contains(imageView.getContext().getPackageName()))) {
                    // decodeFile returns null instead of throwing for a missing or unreadable
                    // file, so nothing is shown and the next call decodes again.
                    bitmap = BitmapFactory.decodeFile(assetName, options);
                    if(null != bitmap) {
                        width = bitmap.getWidth();
                        height = bitmap.getHeight();
                    }
                    Log.i(TAG, "IconAsset: 2 setAsset: assetName: " + assetName);
                } else if (bitmap == null) {
                    InputStream in = imageView.getContext().getAssets().open(assetName);
                    bitmap = BitmapFactory.decodeStream(in, new Rect(), options);
                    in.close();
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                }
                if (bitmap != null && imageView != null) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(bitmap);
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Same choice between file and asset as setAsset, driven by the passed Context, then the
         * bitmap is stretched over the whole canvas.
         */
        @Override
        public void drawAsset(Context context, Canvas canvas) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                Log.i(TAG, "IconAsset: 1 drawAsset: assetName: " + assetName + ", bitmap: " + bitmap);
                if (bitmap == null && assetName != null &&
                        (assetName.contains(context.getFilesDir().getAbsolutePath())
                                || assetName.contains(context.getPackageName()))) {
                    bitmap = BitmapFactory.decodeFile(assetName, options);
                    if(null != bitmap) {
                        width = bitmap.getWidth();
                        height = bitmap.getHeight();
                    }
                    Log.i(TAG, "IconAsset: 2 drawAsset: assetName: " + assetName);
                } else if (bitmap == null) {
                    InputStream in = context.getAssets().open(assetName);
                    bitmap = BitmapFactory.decodeStream(in, new Rect(), options);
                    in.close();
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                }
                if (bitmap != null && canvas != null) {
                    canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Quarter-size variant with IconAsset's choice between file and asset. setAsset adds two
     * special cases keyed on the asset name: names containing "frame" may be decoded at the shared
     * inSampleSize and cropped to cropRectF, and spine shadow names get padding from
     * spineShadowMarginRect.
     */
    public static class BitmapAsset extends AssetsSource {

        public BitmapAsset(String assetName) {
            super(assetName, Type.BITMAP);
        }

        public BitmapAsset(String assetName, int drawableID) {
            super(assetName, Type.BITMAP, drawableID);
        }

        @Override
        public void setAsset(ImageView imageView) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;
                Log.i(TAG, "BitmapAsset: 1 setAsset: assetName: " + assetName + ", bitmap: " + bitmap);
                if (bitmap == null && imageView != null && assetName != null &&
                        (assetName.contains(imageView.getContext().getFilesDir().getAbsolutePath())
                                || assetName.contains(imageView.getContext().getPackageName()))) {
                    bitmap = BitmapFactory.decodeFile(assetName, options);
                    if(null != bitmap) {
                        width = bitmap.getWidth();
                        height = bitmap.getHeight();
                    }
                    Log.i(TAG, "BitmapAsset: 2 setAsset: assetName: " + assetName);
                } else if (bitmap == null) {
                    // Cropping applies only to this assets branch; absolute-file names above are
                    // decoded uncropped.
                    InputStream in = imageView.getContext().getAssets().open(assetName);

                    try {
                        // cropRectF is read in pixels of the bitmap decoded at the shared
                        // inSampleSize, so the two statics must agree: with inSampleSize 2 a
                        // 2000-pixel-wide frame decodes 1000 wide and the crop must fit inside
                        // that.
                        if(null != assetName && assetName.contains("frame")) {
                            if(null != cropRectF) {
                                options.inSampleSize = inSampleSize;
                            }
                        }
                    } catch(Throwable e) {
                        e.printStackTrace();
                    }

                    bitmap = BitmapFactory.decodeStream(in, new Rect(), options);
                    in.close();
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();

                    try {
                        if(null != assetName && assetName.contains("frame")) {
                            if (null != cropRectF) {
                                Log.i(TAG, "setAsset: CROP COVER bitmap == null, width: " + width + ", height: " + height);
                                Log.i(TAG, "setAsset: CROP COVER bitmap == null, cropRect: (" + (int) cropRectF.left + ", " + (int) cropRectF.top + ", " + (int) cropRectF.right + ", " + (int) cropRectF.bottom + "), cropWidth: " + (int) cropRectF.width() + ", cropHeight: " + (int) cropRectF.height());
                                // createBitmap copies the region starting at (left, top) with the
                                // rect's width and height, each truncated to int: crop (10.7, 0,
                                // 510.9, 400) gives x 10 and width 500. A region past the bitmap
                                // edge throws; the catch then leaves the uncropped bitmap in
                                // place.
                                bitmap = Bitmap.createBitmap(bitmap, (int) cropRectF.left, (int) cropRectF.top, (int) cropRectF.width(), (int) cropRectF.height());
                                Log.i(TAG, "setAsset: CROP COVER bitmap.getWidth: " + bitmap.getWidth() + ", bitmap.getHeight: " + bitmap.getHeight());
                            }
                        }
                    } catch(Throwable e) {
                        e.printStackTrace();
                    }
                }
                if (bitmap != null && imageView != null) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(bitmap);

                    try {
                        // Padding takes pixels away on the spine side: the left shadow loses
                        // spineShadowMarginRect.left pixels at its right edge, and the right
                        // shadow loses .right pixels at its left edge. It is applied on every
                        // call, including calls that reuse the cached bitmap.
                        if(null != assetName && assetName.contains("spine_shadow_left") && null != spineShadowMarginRect) {
                            Log.i(TAG, "setAsset: LEFT spineShadowMarginRect.left: " + spineShadowMarginRect.left);
                            imageView.setPadding(0, 0, spineShadowMarginRect.left, 0);
                        }
                        if(null != assetName && assetName.contains("spine_shadow_right") && null != spineShadowMarginRect) {
                            Log.i(TAG, "setAsset: RIGHT spineShadowMarginRect.right: " + spineShadowMarginRect.right);
                            imageView.setPadding(spineShadowMarginRect.right, 0, 0, 0);
                        }
                    } catch(Throwable e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Canvas path with the same quarter-size cached decode; it applies neither the frame crop
         * nor the spine-shadow padding.
         */
        @Override
        public void drawAsset(Context context, Canvas canvas) {

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;
                Log.i(TAG, "BitmapAsset: 1 drawAsset: assetName: " + assetName + ", bitmap: " + bitmap);
                if (bitmap == null && assetName != null &&
                        (assetName.contains(context.getFilesDir().getAbsolutePath())
                                || assetName.contains(context.getPackageName()))) {
                    bitmap = BitmapFactory.decodeFile(assetName, options);
                    if(null != bitmap) {
                        width = bitmap.getWidth();
                        height = bitmap.getHeight();
                    }
                    Log.i(TAG, "BitmapAsset: 2 drawAsset: assetName: " + assetName);
                } else if (bitmap == null) {
                    InputStream in = context.getAssets().open(assetName);
                    bitmap = BitmapFactory.decodeStream(in, new Rect(), options);
                    in.close();
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                }
                if (bitmap != null && canvas != null) {
                    canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One cover: its element list plus catalog data (name, which serves as the map key, gps id,
     * code, order, download flags, star status and photo ratio). new CoverLayout() goes to the
     * varargs constructor and so starts with an empty ArrayList, which addCoverElements and load
     * append to.
     */
    public static class CoverLayout {
        /**
         * Public and kept by reference: the List constructor stores the caller's list itself, and
         * addCoverElements and the text helpers append to it directly.
         */
        public List<Element> elementList;
        private String name;
        private String gpsId;
        /**
         * Sort key read by updateCoverLayoutInDownloadList; sortCover ignores it and reads order
         * from each template's properties.json instead.
         */
        private int order;
        private String code;
        private boolean needToDownload;
        private int downloadProgress;
        /**
         * Starts HIDE; addCoverElements switches it to SHOW_ICON for names in the star list.
         */
        private STAR_STATUS starStatus = STAR_STATUS.HIDE;
        private String coverPhotoRatio;

        public CoverLayout(List<Element> elementList) {
            this.elementList = elementList;
        }

        public CoverLayout(Element... element) {
            this.elementList = new ArrayList<>();
            for (Element element1 : element) {
                elementList.add(element1);
            }
        }

        public List<Element> getElementList() {
            return elementList;
        }

        public CoverLayout setElementList(List<Element> elementList) {
            this.elementList = elementList;
            return this;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getGpsId() {
            return gpsId;
        }

        public CoverLayout setGpsId(String gpsId) {
            this.gpsId = gpsId;
            return this;
        }

        public int getOrder() {
            return order;
        }

        public CoverLayout setOrder(int order) {
            this.order = order;
            return this;
        }

        public String getCode() {
            return code;
        }

        public CoverLayout setCode(String code) {
            this.code = code;
            return this;
        }

        public boolean isNeedToDownload() {
            return needToDownload;
        }

        public CoverLayout setNeedToDownload(boolean needToDownload) {
            this.needToDownload = needToDownload;
            return this;
        }

        public int getDownloadProgress() {
            return downloadProgress;
        }

        public CoverLayout setDownloadProgress(int downloadProgress) {
            this.downloadProgress = downloadProgress;
            return this;
        }

        public STAR_STATUS getStarStatus() {
            return starStatus;
        }

        public CoverLayout setStarStatus(STAR_STATUS starStatus) {
            this.starStatus = starStatus;
            return this;
        }

        public String getCoverPhotoRatio() {
            return coverPhotoRatio;
        }

        public void setCoverPhotoRatio(String coverPhotoRatio) {
            this.coverPhotoRatio = coverPhotoRatio;
        }

        /**
         * Returns the color of the first Color element whose target is PAGE, as built from a
         * page-color.1 key; cover fills are skipped, and opaque white is returned when none
         * exists.
         */
        public int getPageColor() {
            for (Element element : getElementList()) {
                if (element instanceof Color) {
                    Color color = (Color) element;
                    if (color.getTarget() == Color.Type.PAGE) {
                        return color.getColor();
                    }
                }
            }
            return android.graphics.Color.WHITE;
        }

        /**
         * Returns the asset name of the first PAGE_BG graphic, or null. The cast expects that
         * graphic's source to be an AssetsSource, which holds for the DrawableAsset or BitmapAsset
         * built for page-bg.1.
         */
        public String getPageBG() {
            for (Element element : getElementList()) {
                if (element instanceof Graphics) {
                    Graphics graphic = (Graphics) element;
                    if (graphic.getGraphicType() == Element.Type.PAGE_BG) {
                        AssetsSource asset = (AssetsSource) graphic.getSource();
                        if (asset != null) {
                            return asset.assetName;
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Square book: canvas 2 × 1 with cover width 1, so back and front each take half the width and
     * the SPINE gap between them is zero.
     */
    public static final LayoutSetting LAYOUT_SETTING_DEFAULT_SQUARE = new LayoutSetting(
            0.0f, 0.0f, 0.0f, 0.0f, 2.0f, 1.0f, 1.0f);

    /**
     * Portrait book: canvas 1.5 × 1 with cover width 0.75, which again gives two half-width
     * covers, each 0.75 wide and 1 high.
     */
    public static final LayoutSetting LAYOUT_SETTING_DEFAULT_PORTRAIT = new LayoutSetting(
            0.0f, 0.0f, 0.0f, 0.0f, 1.5f, 1.0f, 0.75f);

    /**
     * Fixed fallback in canvas fractions: photo on the right half, a band with alpha 0x8f across
     * its lower part, title and subtitle boxes inside that band in the fonts named by asset path,
     * and the default logo drawable on the left half.
     */
    public static final CoverLayout COVER_LAYOUT_DEFAULT = new CoverLayout(
            new Image(new RectF(0.5f, 0f, 1f, 1f)),
            new Color(new RectF(0.5f, 0.67058825f, 1f, 0.88235295f), 0x8f000000),
            new Text(new RectF(0.5f, 0.71705884f, 1f, 0.7935294f), "anton.ttf"),
            new Text(new RectF(0.5f, 0.7941176f, 1f, 0.84117645f), "josefin_sans_light.ttf"),
            new Graphics(new RectF(0f, 0f, 0.5f, 1f), new DrawableAsset("logo_default.xml", R.drawable.logo_default), Element.Type.LOGO));

    /**
     * Current geometry read by computeTargetRect. It stays null until setLayoutSetting or
     * setDefaultLayoutSetting runs, so one of them must run before any cover is parsed;
     * loadCoverList ensures this.
     */
    private static LayoutSetting setting;

    /**
     * Fixed cover folders read only by load(); loadCoverList takes its folder lists from the list
     * file instead.
     */
    public static final String[] COVER_LIST = {
            COVERS_FOLDER + "Babies 01",
            COVERS_FOLDER + "Babies 03",
            COVERS_FOLDER + "Brush Frame 01",
            COVERS_FOLDER + "Cats 02",
            COVERS_FOLDER + "Cats 04",
            COVERS_FOLDER + "Filigree 18",
            COVERS_FOLDER + "Filigree 21",
            COVERS_FOLDER + "Filigree 22",
            COVERS_FOLDER + "Toddlers 02",
            COVERS_FOLDER + "Toddlers 03",
            COVERS_FOLDER + "Toddlers 04",
    };

    /**
     * Insertion-ordered maps keyed by cover name; iteration order is the order produced by loading
     * and by sortCover.
     */
    private static final Map<String, CoverLayout> COVER_LAYOUT_LIST = new LinkedHashMap<>();
    private static final Map<String, CoverLayout> COVER_LAYOUT_DOWNLOADS_LIST = new LinkedHashMap<>();
    private static final Map<String, CoverLayout> COLOR_COVER_LAYOUT_LIST = new LinkedHashMap<>();
    private static final Map<String, CoverLayout> WRAPPED_COVER_LAYOUT_LIST = new LinkedHashMap<>();

    /**
     * Merged view rebuilt by loadCoverList and updateCoverLayoutInDownloadList: templates first,
     * then downloads.
     */
    private static final Map<String, CoverLayout> COVER_LAYOUT_LIST_WITH_DOWNLOADS = new LinkedHashMap<>();

    /**
     * Shared guard for both loaders: set by loadCoverList and load, cleared by clearCoverList, so
     * whichever loader runs first makes the other skip its parse.
     */
    private static boolean loaded = false;
    /**
     * Names of covers that have a featured icon file; addCoverElements adds each name once, and
     * clearCoverList does not empty this list.
     */
    private static List<String> starIconCoverList = new ArrayList<>();

    /**
     * Maps drawable file names such as "logo_1.xml" to resource ids; addCoverElements resolves
     * every .xml property value through it and uses id 0 when a name is absent.
     */
    public static Map<String, Integer> coverDrawableList = new HashMap<>();

    /**
     * Picks which map getCoverList() returns.
     */
    private static COVER_TYPE coverType = COVER_TYPE.TEMPLATE;
    private static BOOK_TYPE bookType = BOOK_TYPE.SQUARE;

    /**
     * Shared settings for BitmapAsset.setAsset on frame and spine-shadow assets. They affect only
     * bitmaps decoded or views padded after they are set; frame bitmaps already cached keep their
     * old crop.
     */
    public static RectF cropRectF = null;
    public static Rect spineShadowMarginRect = null;
    public static int inSampleSize = 4;
    /**
     * Name of the list file read from each cover folder by getCoversList.
     */
    public static String coverListFile = "covers.csv";

    /**
     * When true, loadCoverList, clearCoverList, reloadCoverList and getCoverLayout skip loading
     * and clearing, and setLayoutSetting and setCoverDrawableList stop emptying the maps, so
     * layouts added through addLayoutToLocalList or addLayoutToDownloadsList are kept.
     */
    public static boolean localTargetFromJSON = false;

    /**
     * Selects one of the maps; the declaration order is also the search order in getCoverLayout
     * and getCoverLayoutV2.
     */
    public enum COVER_TYPE {
        TEMPLATE, COLOR, WRAPPED, DOWNLOAD, TEMPLATE_WITH_DOWNLOAD
    }

    public enum BOOK_TYPE {
        SQUARE, PORTRAIT
    }

    public static BOOK_TYPE getBookType() {
        return bookType;
    }

    /**
     * Changes geometry only through a later setDefaultLayoutSetting; layouts already parsed keep
     * their rectangles.
     */
    public static void setBookType(BOOK_TYPE type) {
        Log.d(TAG, "setBookType:: " + type);
        bookType = type;
    }

    public static COVER_TYPE getCoverType() {
        return coverType;
    }

    public static void setCoverType(COVER_TYPE type) {
        Log.d(TAG, "setCoverType:: " + type);
        coverType = type;
    }

    /**
     * Returns the live map for the current coverType, so the caller's changes alter engine state;
     * the default label shares the TEMPLATE case.
     */
    public static Map<String, CoverLayout> getCoverList() {
        Log.d(TAG, "getCoverList:: " + coverType);
        switch (coverType) {
            default:
            case TEMPLATE:
                return COVER_LAYOUT_LIST;
            case COLOR:
                return COLOR_COVER_LAYOUT_LIST;
            case WRAPPED:
                return WRAPPED_COVER_LAYOUT_LIST;
            case DOWNLOAD:
                return COVER_LAYOUT_DOWNLOADS_LIST;
            case TEMPLATE_WITH_DOWNLOAD:
                return COVER_LAYOUT_LIST_WITH_DOWNLOADS;
        }
    }

    /**
     * Same as the no-argument form but for a given type, with logging. TEMPLATE_WITH_DOWNLOAD has
     * no case here and falls to default, so it returns the template map rather than the merged
     * one.
     */
    public static Map<String, CoverLayout> getCoverList(COVER_TYPE coverType) {
        Log.i(TAG, "getCoverList: type: " + coverType);
        switch (coverType) {
            case TEMPLATE:
            default: {
                try {
                    printoutCoverList(COVER_LAYOUT_LIST);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                return COVER_LAYOUT_LIST;
            }
            case COLOR: {
                Map<String, CoverLayout> coverLayoutList = COLOR_COVER_LAYOUT_LIST;
                Log.i(TAG, "getCoverList: COLOR_COVER_LAYOUT_LIST.size: " + coverLayoutList.size());
                return coverLayoutList;
            }
            case WRAPPED: {
                Map<String, CoverLayout> coverLayoutList = WRAPPED_COVER_LAYOUT_LIST;
                Log.i(TAG, "getCoverList: WRAPPED_COVER_LAYOUT_LIST.size: " + coverLayoutList.size());
                return coverLayoutList;
            }
            case DOWNLOAD: {
                Map<String, CoverLayout> coverLayoutList = COVER_LAYOUT_DOWNLOADS_LIST;
                Log.i(TAG, "getCoverList: COVER_LAYOUT_DOWNLOADS_LIST.size: " + coverLayoutList.size());
                try {
                    printoutCoverList(coverLayoutList);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                return COVER_LAYOUT_DOWNLOADS_LIST;
            }
        }
    }

    /**
     * Reports the first map that holds the name, checked in the order template, color, wrapped,
     * download; null when none does. A name found in several maps reports the earliest.
     */
    public static COVER_TYPE getCoverType(String coverName) {
        if (getCoverList(COVER_TYPE.TEMPLATE).containsKey(coverName)) {
            return COVER_TYPE.TEMPLATE;
        } else if (getCoverList(COVER_TYPE.COLOR).containsKey(coverName)) {
            return COVER_TYPE.COLOR;
        } else if (getCoverList(COVER_TYPE.WRAPPED).containsKey(coverName)) {
            return COVER_TYPE.WRAPPED;
        } else if (getCoverList(COVER_TYPE.DOWNLOAD).containsKey(coverName)) {
            return COVER_TYPE.DOWNLOAD;
        }
        return null;
    }

    /**
     * New map of template covers followed by color covers. A color cover with a template's name
     * replaces that value but keeps the template's position, because re-inserting an existing key
     * does not move it in a LinkedHashMap.
     */
    public static Map<String, CoverLayout> getAllCovers() {
        Map<String, CoverLayout> all = new LinkedHashMap<>();
        all.putAll(getCoverList(COVER_TYPE.TEMPLATE));
        all.putAll(getCoverList(COVER_TYPE.COLOR));
        return all;
    }

    public static void setDefaultLayoutSetting() {
        if (BOOK_TYPE.PORTRAIT == getBookType()) {
            setLayoutSetting(LAYOUT_SETTING_DEFAULT_PORTRAIT);
        } else {
            setLayoutSetting(LAYOUT_SETTING_DEFAULT_SQUARE);
        }
    }

    /**
     * Compares by reference: passing the same object again does nothing, while an equal but new
     * object counts as a change. On a change the maps are emptied (unless localTargetFromJSON),
     * because every element rect was computed from the old setting; the next loadCoverList
     * rebuilds them.
     */
    public static void setLayoutSetting(LayoutSetting layoutSetting) {
        if (setting != layoutSetting) {
            setting = layoutSetting;
            if(!isLocalTargetFromJSON()) {
                clearCoverList();
            }
            Log.d(TAG, "setLayoutSetting: " + setting.toString());
        }
    }

    public static LayoutSetting getLayoutSetting() {
        return setting;
    }

    /**
     * Adopts the caller's map as the drawable table. The previous map is emptied first, so anyone
     * else holding it sees it empty, and the new one is kept by reference. Parsed layouts are
     * cleared unless localTargetFromJSON, because their ids came from the old table.
     */
    public static void setCoverDrawableList(Map<String, Integer> coverList) {
        Log.d(TAG, "setCoverDrawableList: ");
        if ((coverDrawableList != null) && (coverDrawableList != coverList)) {
            if (!coverDrawableList.isEmpty()) {
                coverDrawableList.clear();
            }
            coverDrawableList = coverList;
            if(!isLocalTargetFromJSON()) {
                clearCoverList();
            }
            Log.d(TAG, "setCoverDrawableList done " + coverList);
        }
    }

    /**
     * Fills the table with the packaged overlay and logo drawables only when it is empty, so a map
     * installed by setCoverDrawableList with at least one entry is left untouched.
     */
    private static void getCoverDrawableList() {
        Log.d(TAG, "getCoverDrawableList: ");
        if ((coverDrawableList != null) && coverDrawableList.isEmpty()) {
            coverDrawableList.put("overlay_1.xml", R.drawable.overlay_1);
            coverDrawableList.put("overlay_2.xml", R.drawable.overlay_2);
            coverDrawableList.put("overlay_3.xml", R.drawable.overlay_3);
            coverDrawableList.put("overlay_4.xml", R.drawable.overlay_4);
            coverDrawableList.put("overlay_5.xml", R.drawable.overlay_5);
            coverDrawableList.put("overlay_6.xml", R.drawable.overlay_6);
            coverDrawableList.put("overlay_7.xml", R.drawable.overlay_7);
            coverDrawableList.put("overlay_8.xml", R.drawable.overlay_8);
            coverDrawableList.put("overlay_9.xml", R.drawable.overlay_9);
            coverDrawableList.put("overlay_10.xml", R.drawable.overlay_10);
            coverDrawableList.put("overlay_11.xml", R.drawable.overlay_11);
            coverDrawableList.put("overlay_12.xml", R.drawable.overlay_12);
            coverDrawableList.put("overlay_13.xml", R.drawable.overlay_13);
            coverDrawableList.put("overlay_14.xml", R.drawable.overlay_14);
            coverDrawableList.put("overlay_15.xml", R.drawable.overlay_15);

            coverDrawableList.put("logo_1.xml", R.drawable.logo_1);
            coverDrawableList.put("logo_2.xml", R.drawable.logo_2);
            coverDrawableList.put("logo_3.xml", R.drawable.logo_3);
            coverDrawableList.put("logo_4.xml", R.drawable.logo_4);
            coverDrawableList.put("logo_5.xml", R.drawable.logo_5);
            coverDrawableList.put("logo_6.xml", R.drawable.logo_6);
            coverDrawableList.put("logo_7.xml", R.drawable.logo_7);
            coverDrawableList.put("logo_8.xml", R.drawable.logo_8);
            coverDrawableList.put("logo_9.xml", R.drawable.logo_9);
            coverDrawableList.put("logo_10.xml", R.drawable.logo_10);
            coverDrawableList.put("logo_11.xml", R.drawable.logo_11);
            coverDrawableList.put("logo_12.xml", R.drawable.logo_12);
            coverDrawableList.put("logo_13.xml", R.drawable.logo_13);
            coverDrawableList.put("logo_14.xml", R.drawable.logo_14);
            coverDrawableList.put("logo_15.xml", R.drawable.logo_15);
            coverDrawableList.put("logo_default.xml", R.drawable.logo_default);

            Log.d(TAG, "getCoverDrawableList done");
        }
    }

    /**
     * Empties the template, color and wrapped maps and resets loaded, so the next loadCoverList
     * parses again. The downloads map and the merged map keep their contents, and nothing happens
     * while localTargetFromJSON is set.
     */
    private static void clearCoverList() {

        Log.i(TAG, "clearCoverList: ");

        if(!isLocalTargetFromJSON()) {

            if (!COVER_LAYOUT_LIST.isEmpty()) {
                COVER_LAYOUT_LIST.clear();
            }

            if (!COLOR_COVER_LAYOUT_LIST.isEmpty()) {
                COLOR_COVER_LAYOUT_LIST.clear();
            }

            if (!WRAPPED_COVER_LAYOUT_LIST.isEmpty()) {
                WRAPPED_COVER_LAYOUT_LIST.clear();
            }

            loaded = false;
        }
    }

    /**
     * Empties only the template map, whatever localTargetFromJSON is, and leaves loaded as it was,
     * so loadCoverList does not refill the map until clearCoverList resets the flag.
     */
    public static void clearLocalCoverList() {

        Log.i(TAG, "clearLocalCoverList: ");

        if (!COVER_LAYOUT_LIST.isEmpty()) {
            COVER_LAYOUT_LIST.clear();
        }
    }

    /**
     * Empties the downloads map; the merged map still holds the downloaded layouts until
     * loadCoverList or updateCoverLayoutInDownloadList rebuilds it.
     */
    public static void clearDownloadCoverList() {

        Log.i(TAG, "clearDownloadCoverList: ");

        if (!COVER_LAYOUT_DOWNLOADS_LIST.isEmpty()) {
            COVER_LAYOUT_DOWNLOADS_LIST.clear();
        }
    }

    /**
     * Main parse entry. An app may name a class in its custom.layout.loader manifest meta-data;
     * that class's static load(Context) runs first. A false result ends this method, while true or
     * any exception continues to the built-in parsing.
     */
    public static void loadCoverList(Context context) {

        if(!isLocalTargetFromJSON()) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (ai.metaData != null) {
                    String layout = ai.metaData.getString("custom.layout.loader");
                    if (layout != null) {
                        Log.d(TAG, "layout: " + layout);
                        // The class is loaded by name from the app's class loader, and load is
                        // invoked with a null receiver, so it must be static, take a Context and
                        // return a Boolean; a null result fails on unboxing and is caught like any
                        // other error.
                        Class<?> LayoutLoader = context.getClassLoader().loadClass(layout);
                        Log.d(TAG, "layout: " + LayoutLoader);
                        Method loader = LayoutLoader.getMethod("load", Context.class);
                        Log.d(TAG, "layout: " + loader);
                        if (!(Boolean) (loader.invoke(null, context)))
                            return;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Order matters: the drawable table and the setting must exist before loadCover,
            // because addCoverElements resolves ids and target rects while it parses.
            if (!loaded) {
                getCoverDrawableList();
                if (setting == null) {
                    setDefaultLayoutSetting();
                }
                loadCover(context, COVERS_FOLDER, COVER_LAYOUT_LIST);
                loadCover(context, COLOR_COVERS_FOLDER, COLOR_COVER_LAYOUT_LIST);
                loadCover(context, WRAPPED_COVERS_FOLDER, WRAPPED_COVER_LAYOUT_LIST);
                loaded = true;
                // Rebuilt from scratch, templates first, then downloads, so a download with a
                // template's name replaces that value in the template's slot.
                COVER_LAYOUT_LIST_WITH_DOWNLOADS.clear();
                COVER_LAYOUT_LIST_WITH_DOWNLOADS.putAll(COVER_LAYOUT_LIST);
                COVER_LAYOUT_LIST_WITH_DOWNLOADS.putAll(COVER_LAYOUT_DOWNLOADS_LIST);
                try {
                    // Only the merged and color maps are sorted here; the template map keeps
                    // list-file order. Each sort has its own guard, so a failure in one still lets
                    // the other run.
                    sortCover(context, COVER_LAYOUT_LIST_WITH_DOWNLOADS);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                try {
                    sortCover(context, COLOR_COVER_LAYOUT_LIST);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
    }

    /**
     * Forces a fresh parse by clearing and then loading; under localTargetFromJSON it does
     * nothing, and any exception is printed and swallowed.
     */
    public static void reloadCoverList(Context context) {

        try {

            Log.i(TAG, "reloadCoverList: ");

            if(!isLocalTargetFromJSON()) {

                clearCoverList();

                loadCoverList(context);

            }
        }
        catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Reads the folder's cover list and parses every entry into coverList; an empty or missing
     * list only logs.
     */
    private static void loadCover(Context context, String folder, Map<String, CoverLayout> coverList) {

        Log.d(TAG, "loadCover: load from " + folder);

        ArrayList<String> covers = getCoversList(context, folder);
        if (covers != null && covers.size() != 0) {
            addCoverElements(context, covers, coverList);
        } else {
            Log.d(TAG, "loadCover: no covers loaded from " + folder);
        }
    }

    /**
     * Reads folder + coverListFile from assets and returns each listed cover as a path prefixed
     * with folder, e.g. line "Cats 02" in "covers/covers.csv" gives "covers/Cats 02". A missing
     * file logs a warning and yields an empty list, so the result is non-null.
     */
    public static ArrayList<String> getCoversList(Context context, String folder) {

        ArrayList<String> coverLst = new ArrayList<>();

        String folderPath = folder + coverListFile;

        Log.i(TAG, "getCoversList: folderPath: " + folderPath);

        try {

            InputStream inputStream = context.getAssets().open(folderPath);

            if(null != inputStream) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                // The first line is dropped as a header, so a file with only one line lists no
                // covers.
                String line = reader.readLine(); // skip the first line
                while ((line = reader.readLine()) != null) {
                    // Empty lines are skipped, but a line of only spaces passes this check and,
                    // after trim, adds the bare folder path.
                    if(!line.isEmpty()) {
                        coverLst.add( folder + line.trim());
                    }
                }
                Log.d(TAG, "getCoversList: covers: " + coverLst);
                inputStream.close();
            }


        } catch (Throwable throwable) {
            Log.w(TAG, "getCoversList: does not exist: " + folderPath);
        }

        return coverLst;
    }

    /**
     * Returns a new rect in canvas fractions: edges are computed from setting in its own units,
     * then divided by canvas width and height. With the square default, FRONT is (0.5, 0, 1, 1),
     * BACK (0, 0, 0.5, 1), WRAPPED and ICON (0, 0, 1, 1), LOGO (0, 0, 0.5, 1) and SPINE_FULL
     * (0.25, 0, 0.75, 1). PAGE_BG goes to the default, the unit rect.
     */
    public static RectF computeTargetRect(Element.Type type) {
        RectF rect;
        switch (type) {
            case FRONT:
                // The front cover sits against the right margin: its right edge is canvasWidth -
                // marginRight, and it extends coverWidth to the left.
                rect = new RectF(setting.canvasWidth - setting.marginRight - setting.coverWidth, setting.marginTop, setting.canvasWidth - setting.marginRight, setting.canvasHeight - setting.marginBottom);
                rect.left = rect.left / setting.canvasWidth;
                rect.top = rect.top / setting.canvasHeight;
                rect.right = rect.right / setting.canvasWidth;
                rect.bottom = rect.bottom / setting.canvasHeight;
                Log.d(TAG, "FRONT: target rect: " + rect.toString());
                return rect;
            case BACK:
                // The back cover sits against the left margin and extends coverWidth to the right.
                rect = new RectF(setting.marginLeft, setting.marginTop, setting.marginLeft + setting.coverWidth, setting.canvasHeight - setting.marginBottom);
                rect.left = rect.left / setting.canvasWidth;
                rect.top = rect.top / setting.canvasHeight;
                rect.right = rect.right / setting.canvasWidth;
                rect.bottom = rect.bottom / setting.canvasHeight;
                Log.d(TAG, "BACK: target rect: " + rect.toString());
                return rect;
            case WRAPPED:
                // Everything inside the four margins, covering back, spine and front together.
                rect = new RectF(setting.marginLeft, setting.marginTop, setting.canvasWidth - setting.marginRight, setting.canvasHeight - setting.marginBottom);
                rect.left = rect.left / setting.canvasWidth;
                rect.top = rect.top / setting.canvasHeight;
                rect.right = rect.right / setting.canvasWidth;
                rect.bottom = rect.bottom / setting.canvasHeight;
                Log.d(TAG, "WRAPPED: target rect: " + rect.toString());
                return rect;
            case SPINE:
                // Gap between the back and front covers. With the defaults the covers meet, so
                // both edges come out at 0.5 and the width is zero; a canvas of 2.1 with cover 1
                // gives 0.476 to 0.524, a spine of about 0.048.
                rect = new RectF(setting.marginLeft + setting.coverWidth, setting.marginTop, setting.canvasWidth - setting.marginRight - setting.coverWidth, setting.canvasHeight - setting.marginBottom);
                rect.left = rect.left / setting.canvasWidth;
                rect.top = rect.top / setting.canvasHeight;
                rect.right = rect.right / setting.canvasWidth;
                rect.bottom = rect.bottom / setting.canvasHeight;
                Log.d(TAG, "SPINE: target rect: " + rect.toString());
                return rect;
            case SPINE_FULL:
                // Band one cover wide, centered on the canvas middle and ignoring the side
                // margins; portrait default: (0.75 - 0.375) / 1.5 = 0.25 up to (0.75 + 0.375) /
                // 1.5 = 0.75.
                rect = new RectF((setting.canvasWidth / 2f) - setting.coverWidth / 2f, setting.marginTop,
                        (setting.canvasWidth / 2f) + setting.coverWidth / 2f, setting.canvasHeight - setting.marginBottom);
                rect.left = rect.left / setting.canvasWidth;
                rect.top = rect.top / setting.canvasHeight;
                rect.right = rect.right / setting.canvasWidth;
                rect.bottom = rect.bottom / setting.canvasHeight;
                Log.d(TAG, "SPINE_FULL: target rect: " + rect.toString());
                return rect;
            case ICON:
                // Whole canvas, ignoring margins.
                rect = new RectF(0, 0, setting.canvasWidth, setting.canvasHeight);
                rect.left = rect.left / setting.canvasWidth;
                rect.top = rect.top / setting.canvasHeight;
                rect.right = rect.right / setting.canvasWidth;
                rect.bottom = rect.bottom / setting.canvasHeight;
                return rect;
            case LOGO:
                // Left half of the canvas, ignoring margins and cover width.
                rect = new RectF(0, 0, setting.canvasWidth / 2f, setting.canvasHeight);
                rect.left = rect.left / setting.canvasWidth;
                rect.top = rect.top / setting.canvasHeight;
                rect.right = rect.right / setting.canvasWidth;
                rect.bottom = rect.bottom / setting.canvasHeight;
                return rect;
            default:
                return new RectF(0, 0, 1, 1);
        }
    }

    /**
     * Parses each cover folder's properties into a CoverLayout and stores it under its name
     * property, replacing an earlier cover of the same name. Elements are appended in the fixed
     * key order of the blocks below, not in the file's order, and every rect is computed now from
     * the current setting.
     */
    private static void addCoverElements(Context context, ArrayList<String> covers, Map<String, CoverLayout> coverList) {

        if (coverList != null) {
            Log.d(TAG, "addCoverElements: covers size: " + covers.size());
            for (int i = 0; i < covers.size(); i++) {
                String path = covers.get(i);
                CoverLayout layout = new CoverLayout();
                Properties properties = new Properties();
                try {

                    String coverPPName = "/cover.properties";
                    if(null != getCoverProertiesName()) {
                        coverPPName = getCoverProertiesName();
                    }

                    Log.i(TAG, "load: coverProertiesName: " + coverPPName);

                    // An IOException here or in a later block jumps to the catch and skips the
                    // remaining graphic keys. The text blocks after it still run, and if the file
                    // could not be read at all the layout is stored under a null name.
                    InputStream defaultProps = context.getAssets().open(path + coverPPName);
                    properties.load(defaultProps);
                    defaultProps.close();

                    layout.setName(properties.getProperty("name"));
                    layout.setGpsId(properties.getProperty("gps.id"));
                    try {
                        layout.setCode(properties.getProperty("code"));
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    try {

                        // Adds the name to the star list once, when a featured icon file exists
                        // for it under the templates folder. The next block then marks every
                        // listed name SHOW_ICON, including names listed during an earlier parse.
                        if ((layout.getName() != null) && (CoverLayoutEngine.getStarTextIconPath(context, layout.getName()) != null)
                                && (getStarIconCoverList().contains(layout.getName()) == false)) {
                            Log.i(TAG, "addCoverElements: >> starIconCover: " + layout.getName());
                            getStarIconCoverList().add(layout.getName());
                        }

                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    try {

                        if ((layout.getName()) != null && (CoverLayoutEngine.getStarIconCoverList() != null)
                                && (CoverLayoutEngine.getStarIconCoverList().size() > 0)
                                && (CoverLayoutEngine.getStarIconCoverList()).contains(layout.getName())) {
                            Log.i(TAG, "addCoverElements: need to show the star icon: " + layout.getName());
                            layout.setStarStatus(STAR_STATUS.SHOW_ICON);
                        }

                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    // shared by all drawable lookups below; reset to 0 before each lookup
                    int drawableID = 0;

                    {
                        // Values ending in .xml are drawable names resolved through
                        // coverDrawableList (id 0 when unknown) and shown as DrawableAsset; any
                        // other value is an asset or file path loaded as a quarter-size
                        // BitmapAsset. The overlay, background and logo keys below follow the same
                        // rule, and icon.1 follows it except for its non-xml case.
                        String key = "overlay-bg-front.1";
                        drawableID = 0;
                        String data = properties.getProperty(key);
                        if (data != null) {
                            RectF target = computeTargetRect(Element.Type.FRONT);
                            if (data.endsWith(".xml") == true) {
                                if ((coverDrawableList.isEmpty() == false)
                                        && (coverDrawableList.get(data) != null)) {
                                    drawableID = coverDrawableList.get(data);
                                }
                                // No type argument, so this background is typed FRONT.
                                layout.elementList.add(new Graphics(target, new DrawableAsset(data, drawableID)));
                            } else {
                                layout.elementList.add(new Graphics(target, new BitmapAsset(data)));
                            }
                        }
                    }

                    {
                        String key = "overlay-bg-back.1";
                        drawableID = 0;
                        String data = properties.getProperty(key);
                        if (data != null) {
                            RectF target = computeTargetRect(Element.Type.BACK);
                            if (data.endsWith(".xml") == true) {
                                if ((coverDrawableList.isEmpty() == false)
                                        && (coverDrawableList.get(data) != null)) {
                                    drawableID = coverDrawableList.get(data);
                                }
                                // Placed on the BACK rect, but the two-argument constructor still
                                // types it FRONT.
                                layout.elementList.add(new Graphics(target, new DrawableAsset(data, drawableID)));
                            } else {
                                layout.elementList.add(new Graphics(target, new BitmapAsset(data)));
                            }
                        }
                    }

                    // WRAPPED
                    {
                        String key = "overlay-bg-wrapped.1";
                        drawableID = 0;
                        String data = properties.getProperty(key);
                        if (data != null) {
                            RectF target = computeTargetRect(Element.Type.WRAPPED);
                            if (data.endsWith(".xml") == true) {
                                if ((coverDrawableList.isEmpty() == false)
                                        && (coverDrawableList.get(data) != null)) {
                                    drawableID = coverDrawableList.get(data);
                                }
                                layout.elementList.add(new Graphics(target, new DrawableAsset(data, drawableID), Element.Type.WRAPPED));
                            } else {
                                layout.elementList.add(new Graphics(target, new BitmapAsset(data), Element.Type.WRAPPED));
                            }
                        }
                    }

                    {
                        String key = "color-bg-front.1";
                        String data = properties.getProperty(key);
                        if (data != null) {
                            // The hex is parsed as a long and narrowed so ARGB values with the top
                            // bit set work: "ff336699" is 4281558681 as a long and becomes the
                            // negative int 0xff336699, which Integer.valueOf with radix 16 would
                            // reject. A malformed value throws NumberFormatException, which the
                            // IOException catch does not handle.
                            int color = Long.valueOf(data, 16).intValue();
                            RectF target = computeTargetRect(Element.Type.FRONT);
                            layout.elementList.add(new Color(target, color));
                        }
                    }

                    {
                        String key = "color-bg-back.1";
                        String data = properties.getProperty(key);
                        if (data != null) {
                            int color = Long.valueOf(data, 16).intValue();
                            RectF target = computeTargetRect(Element.Type.BACK);
                            layout.elementList.add(new Color(target, color));
                        }
                    }

                    {
                        String key = "color-bg-spine.1";
                        String data = properties.getProperty(key);
                        if (data != null) {
                            int color = Long.valueOf(data, 16).intValue();
                            RectF target = computeTargetRect(Element.Type.SPINE);
                            layout.elementList.add(new Color(target, color));
                        }
                    }

                    // Page Color
                    {
                        // Covers the WRAPPED rect but targets PAGE, which is what getPageColor
                        // looks for.
                        String key = "page-color.1";
                        String data = properties.getProperty(key);
                        if (data != null) {
                            int color = Long.valueOf(data, 16).intValue();
                            RectF target = computeTargetRect(Element.Type.WRAPPED);
                            layout.elementList.add(new Color(target, color, Color.Type.PAGE));
                        }
                    }

                    // Page BG
                    {
                        // Page background over the WRAPPED rect, typed PAGE_BG so that getPageBG
                        // finds it.
                        String key = "page-bg.1";
                        drawableID = 0;
                        String data = properties.getProperty(key);
                        if (data != null) {
                            RectF target = computeTargetRect(Element.Type.WRAPPED);
                            if (data.endsWith(".xml") == true) {
                                if ((coverDrawableList.isEmpty() == false)
                                        && (coverDrawableList.get(data) != null)) {
                                    drawableID = coverDrawableList.get(data);
                                }
                                layout.elementList.add(new Graphics(target, new DrawableAsset(data, drawableID), Element.Type.PAGE_BG));
                            } else {
                                Log.i(TAG, "addCoverElements: >> page background: name: " + layout.getName() + ", target: " + target.left + ", " + target.top + ", " + target.right + ", " + target.bottom);
                                layout.elementList.add(new Graphics(target, new BitmapAsset(data), Element.Type.PAGE_BG));
                            }
                        }
                    }

                    // photo front
                    {
                        int left = 0;
                        int top = 0;
                        int right = 0;
                        int bottom = 0;
                        RectF target;
                        // Either a layout string that NativeLayoutBuilder reads, or a comma list
                        // whose fields 1 to 4 are golden-ratio steps for left, top, right and
                        // bottom. Any value containing "b2" takes the layout branch, which also
                        // covers "grb2" and "gb2".
                        String data = properties.getProperty("image.1");
                        if (data != null) {
                            target = computeTargetRect(Element.Type.FRONT);
                            if (data.contains("grb2") || data.contains("gb2") || data.contains("b2")) {
                                // Only the first parsed rect is used, as fractions of the front
                                // target: rect (0.1, 0.1, 0.9, 0.9) on the square FRONT (0.5, 0,
                                // 1, 1) becomes (0.55, 0.1, 0.95, 0.9).
                                RectF rect = NativeLayoutBuilder.parseLayout(1.0f, data).get(0);
                                Log.i(TAG, "addCoverElements: >> 3 cover photo: name: " + layout.getName() + ", target: " + (target.left + rect.left * target.width()) + ", " + (target.top + rect.top * target.height()) + ", " + (target.left + rect.right * target.width()) + ", " + (target.top + rect.bottom * target.height()));
                                layout.elementList.add(new Image(new RectF(target.left + rect.left * target.width(), target.top + rect.top * target.height(), target.left + rect.right * target.width(), target.top + rect.bottom * target.height()), Element.Type.FRONT));
                            } else {
                                // Field 0 is not read. Step n insets by GOLDEN_RATIO_LIST[n - 1],
                                // with horizontal insets halved and vertical ones used as is:
                                // steps 1,2,0,3 on the square front give (0.5153, 0.0802, 1.0,
                                // 0.8396).
                                String[] numbers = data.split(",");
                                left = Integer.valueOf(numbers[1]);
                                top = Integer.valueOf(numbers[2]);
                                right = Integer.valueOf(numbers[3]);
                                bottom = Integer.valueOf(numbers[4]);
                                float tl = (left > 0) ? GOLDEN_RATIO_LIST[left - 1] * 0.5f : 0;
                                float tt = (top > 0) ? GOLDEN_RATIO_LIST[top - 1] : 0;
                                float tr = (right > 0) ? GOLDEN_RATIO_LIST[right - 1] * 0.5f : 0;
                                float tb = (bottom > 0) ? GOLDEN_RATIO_LIST[bottom - 1] : 0;

                                layout.elementList.add(new Image(new RectF(target.left + tl, target.top + tt, target.right - tr, target.bottom - tb)));
                            }
                        }
                    }


                    // photo wrapped
                    {
                        // Only the key's presence matters; its value is not read, and the photo
                        // fills the WRAPPED rect.
                        String key = "image-wrapped.1";
                        String data = properties.getProperty(key);
                        if (data != null) {
                            RectF target = computeTargetRect(Element.Type.WRAPPED);
                            layout.elementList.add(new Image(target, Element.Type.WRAPPED));
                        }
                    }

                    // overlay wrapped
                    {
                        // Overlay across the whole wrapped area, typed WRAPPED, with the same .xml
                        // rule as the other overlays.
                        String key = "overlay-wrapped.1";
                        drawableID = 0;
                        String data = properties.getProperty(key);
                        if (data != null) {
                            RectF target = computeTargetRect(Element.Type.WRAPPED);
                            if (data.endsWith(".xml") == true) {
                                if ((coverDrawableList.isEmpty() == false)
                                        && (coverDrawableList.get(data) != null)) {
                                    drawableID = coverDrawableList.get(data);
                                }
                                Log.i(TAG, "addCoverElements: >> cover background: name: " + layout.getName() + ", target: " + target.left + ", " + target.top + ", " + target.right + ", " + target.bottom);
                                layout.elementList.add(new Graphics(target, new DrawableAsset(data, drawableID), Element.Type.WRAPPED));
                            } else {
                                Log.i(TAG, "addCoverElements: >> cover background: name: " + layout.getName() + ", target: " + target.left + ", " + target.top + ", " + target.right + ", " + target.bottom);
                                layout.elementList.add(new Graphics(target, new BitmapAsset(data), Element.Type.WRAPPED));
                            }
                        }
                    }

                    // photo back
                    {
                        // Same format as image.1, but horizontal insets are scaled by the BACK
                        // target's width rather than a fixed 0.5; the two match while a cover is
                        // half the canvas, as in both defaults. The photo is typed BACK.
                        String key = "image-back.1";
                        String data = properties.getProperty(key);
                        int left = 0;
                        int top = 0;
                        int right = 0;
                        int bottom = 0;
                        if (data != null) {
                            RectF target = computeTargetRect(Element.Type.BACK);
                            if (data.contains("grb2") || data.contains("gb2") || data.contains("b2")) {
                                RectF rect = NativeLayoutBuilder.parseLayout(1.0f, data).get(0);
                                layout.elementList.add(new Image(new RectF(target.left + rect.left * target.width(), target.top + rect.top * target.height(), target.left + rect.right * target.width(), target.top + rect.bottom * target.height()), Element.Type.BACK));
                            } else {
                                String[] numbers = data.split(",");
                                left = Integer.valueOf(numbers[1]);
                                top = Integer.valueOf(numbers[2]);
                                right = Integer.valueOf(numbers[3]);
                                bottom = Integer.valueOf(numbers[4]);
                                float tl = (left > 0) ? GOLDEN_RATIO_LIST[left - 1] * target.width() : 0;
                                float tt = (top > 0) ? GOLDEN_RATIO_LIST[top - 1] : 0;
                                float tr = (right > 0) ? GOLDEN_RATIO_LIST[right - 1] * target.width() : 0;
                                float tb = (bottom > 0) ? GOLDEN_RATIO_LIST[bottom - 1] : 0;

                                layout.elementList.add(new Image(new RectF(target.left + tl, target.top + tt, target.right - tr, target.bottom - tb), Element.Type.BACK));
                            }
                        }
                    }

                    // Color Front
                    {
                        // Field 0 is the hex color. When field 1 holds a layout marker, the color
                        // prefix is cut off and every parsed rect becomes a fill; otherwise fields
                        // 2 to 5 are golden-ratio steps as for photos, with horizontal insets
                        // scaled by the target's width.
                        String key = "color-front.1";
                        String data = properties.getProperty(key);
                        if (data != null) {
                            String[] numbers = data.split(",");
                            int color = Long.valueOf(numbers[0], 16).intValue();
                            RectF target = computeTargetRect(Element.Type.FRONT);
                            if (numbers[1].contains("grb2") || numbers[1].contains("gb2") || numbers[1].contains("b2")) {
                                // String.replace removes every occurrence of the color followed by
                                // a comma, not only the leading one.
                                String rectStr = data.replace(numbers[0] + ",", "");
                                List<RectF> rects = NativeLayoutBuilder.parseLayout(1.0f, rectStr);
                                for (RectF rect: rects) {
                                    Log.d(TAG, "parseLayout: color rect: " + rect.toString());
                                    // x is mapped into the front target, while y is used as parsed
                                    // without adding the target's top: rect (0.2, 0.6, 0.8, 0.7)
                                    // on (0.5, 0, 1, 1) gives (0.6, 0.6, 0.9, 0.7).
                                    layout.elementList.add(new Color(new RectF(target.left + rect.left * target.width(), rect.top, target.left + rect.right * target.width(), rect.bottom), color));
                                }
                            } else {
                                int left = Integer.valueOf(numbers[2]);
                                int top = Integer.valueOf(numbers[3]);
                                int right = Integer.valueOf(numbers[4]);
                                int bottom = Integer.valueOf(numbers[5]);
                                float tl = (left > 0) ? GOLDEN_RATIO_LIST[left - 1] * target.width() : 0;
                                float tt = (top > 0) ? GOLDEN_RATIO_LIST[top - 1] : 0;
                                float tr = (right > 0) ? GOLDEN_RATIO_LIST[right - 1] * target.width() : 0;
                                float tb = (bottom > 0) ? GOLDEN_RATIO_LIST[bottom - 1] : 0;

                                // The top edge is tt itself rather than target.top + tt; the two
                                // agree while the front target starts at 0, as it does with zero
                                // top margin.
                                layout.elementList.add(new Color(new RectF(target.left + tl, tt, target.right - tr, target.bottom - tb), color));
                            }
                        }
                    }

                    // Color Back
                    {
                        // Same format as color-front, for the back. Layout rects are scaled by the
                        // target's width without adding target.left, and the golden-ratio path
                        // starts at tl itself, so both match the BACK rect while its left edge is
                        // 0, as in the defaults.
                        String key = "color-back.1";
                        String data = properties.getProperty(key);
                        if (data != null) {
                            String[] numbers = data.split(",");
                            int color = Long.valueOf(numbers[0], 16).intValue();
                            RectF target = computeTargetRect(Element.Type.BACK);
                            if (numbers[1].contains("grb2") || numbers[1].contains("gb2") || numbers[1].contains("b2")) {
                                String rectStr = data.replace(numbers[0] + ",", "");
                                List<RectF> rects = NativeLayoutBuilder.parseLayout(1.0f, rectStr);
                                for (RectF rect: rects) {
                                    Log.d(TAG, "parseLayout: color rect: " + rect.toString());
                                    layout.elementList.add(new Color(new RectF(rect.left * target.width(), rect.top, rect.right * target.width(), rect.bottom), color));
                                }
                            } else {
                                int left = Integer.valueOf(numbers[2]);
                                int top = Integer.valueOf(numbers[3]);
                                int right = Integer.valueOf(numbers[4]);
                                int bottom = Integer.valueOf(numbers[5]);
                                float tl = (left > 0) ? GOLDEN_RATIO_LIST[left - 1] * target.width() : 0;
                                float tt = (top > 0) ? GOLDEN_RATIO_LIST[top - 1] : 0;
                                float tr = (right > 0) ? GOLDEN_RATIO_LIST[right - 1] * target.width() : 0;
                                float tb = (bottom > 0) ? GOLDEN_RATIO_LIST[bottom - 1] : 0;

                                layout.elementList.add(new Color(new RectF(tl, tt, target.right - tr, target.bottom - tb), color));
                            }
                        }
                    }

                    // Front overlay
                    {
                        // Front overlay over the FRONT rect, typed FRONT by the two-argument
                        // constructor.
                        String key = "overlay.1";
                        drawableID = 0;
                        String data = properties.getProperty(key);
                        if (data != null) {
                            RectF target = computeTargetRect(Element.Type.FRONT);
                            if (data.endsWith(".xml") == true) {
                                if ((coverDrawableList.isEmpty() == false)
                                        && (coverDrawableList.get(data) != null)) {
                                    drawableID = coverDrawableList.get(data);
                                }
                                layout.elementList.add(new Graphics(target, new DrawableAsset(data, drawableID)));
                            } else {
                                layout.elementList.add(new Graphics(target, new BitmapAsset(data)));
                            }
                        }
                    }

                    // Back overlay
                    {
                        // Back overlay over the BACK rect, typed BACK.
                        String key = "overlay-back.1";
                        drawableID = 0;
                        String data = properties.getProperty(key);
                        if (data != null) {
                            RectF target = computeTargetRect(Element.Type.BACK);
                            if (data.endsWith(".xml") == true) {
                                if ((coverDrawableList.isEmpty() == false)
                                        && (coverDrawableList.get(data) != null)) {
                                    drawableID = coverDrawableList.get(data);
                                }
                                layout.elementList.add(new Graphics(target, new DrawableAsset(data, drawableID), Element.Type.BACK));
                            } else {
                                layout.elementList.add(new Graphics(target, new BitmapAsset(data), Element.Type.BACK));
                            }
                        }
                    }

                    // Spine overlay 1
                    {
                        // Spine overlay 1 uses the FRONT rect and overlay 2 the BACK rect, both
                        // typed SPINE, rather than the gap rect that computeTargetRect gives for
                        // SPINE.
                        String key = "overlay-spine.1";
                        drawableID = 0;
                        String data = properties.getProperty(key);
                        if (data != null) {
                            RectF target = computeTargetRect(Element.Type.FRONT);
                            if (data.endsWith(".xml") == true) {
                                if ((coverDrawableList.isEmpty() == false)
                                        && (coverDrawableList.get(data) != null)) {
                                    drawableID = coverDrawableList.get(data);
                                }
                                layout.elementList.add(new Graphics(target, new DrawableAsset(data, drawableID), Element.Type.SPINE));
                            } else {
                                layout.elementList.add(new Graphics(target, new BitmapAsset(data), Element.Type.SPINE));
                            }
                        }
                    }

                    // Spine overlay 2
                    {
                        String key = "overlay-spine.2";
                        drawableID = 0;
                        String data = properties.getProperty(key);
                        if (data != null) {
                            RectF target = computeTargetRect(Element.Type.BACK);
                            if (data.endsWith(".xml") == true) {
                                if ((coverDrawableList.isEmpty() == false)
                                        && (coverDrawableList.get(data) != null)) {
                                    drawableID = coverDrawableList.get(data);
                                }
                                layout.elementList.add(new Graphics(target, new DrawableAsset(data, drawableID), Element.Type.SPINE));
                            } else {
                                layout.elementList.add(new Graphics(target, new BitmapAsset(data), Element.Type.SPINE));
                            }
                        }
                    }

                    // LOGO
                    {
                        // The value is path,percent; the logo shrinks inside the LOGO rect. For
                        // percent 80 on (0, 0, 0.5, 1): scale 0.8, space 0.1, so the rect is
                        // (0.05, 0.1, 0.45, 0.9). Percent 100 gives space 0 and the full rect (0,
                        // 0, 0.5, 1).
                        String key = "logo.1";
                        drawableID = 0;
                        String data = properties.getProperty(key);
                        if (data != null) {
                            RectF target = computeTargetRect(Element.Type.LOGO);
                            String[] numbers = data.split(",");
                            String logoPath = numbers[0];
                            float scale = Integer.valueOf(numbers[1]) / 100f;
                            float space = (target.height() * (1.0f - scale)) / 2.0f;
                            float l = target.left + space * 0.5f;
                            float t = target.top + space;
                            // The right edge is (1 - space) / 2 shifted by how far target.right
                            // sits from 0.5; with the default LOGO rect that shift is zero.
                            float r = ((1.0f - space) * 0.5f) - (0.5f - target.right);
                            float b = target.bottom - space;

                            if (logoPath != null) {
                                if(logoPath.endsWith(".xml")) {
                                    if ((coverDrawableList.isEmpty() == false)
                                            && (coverDrawableList.get(logoPath) != null)) {
                                        drawableID = coverDrawableList.get(logoPath);
                                    }
                                    layout.elementList.add(new Graphics(new RectF(l, t, r, b), new DrawableAsset(logoPath, drawableID), Element.Type.LOGO));
                                } else {
                                    layout.elementList.add(new Graphics(new RectF(l, t, r, b), new BitmapAsset(logoPath), Element.Type.LOGO));
                                }
                            }
                        }
                    }

                    // ICON
                    {
                        // Placed on the FRONT rect. A non-xml icon becomes an IconAsset, which
                        // decodes at full resolution rather than at quarter size.
                        String key = "icon.1";
                        drawableID = 0;
                        String data = properties.getProperty(key);
                        if (data != null) {
                            RectF target = computeTargetRect(Element.Type.FRONT);
                            if (data.endsWith(".xml") == true) {
                                if ((coverDrawableList.isEmpty() == false)
                                        && (coverDrawableList.get(data) != null)) {
                                    drawableID = coverDrawableList.get(data);
                                }
                                layout.elementList.add(new Graphics(target, new DrawableAsset(data, drawableID), Element.Type.ICON));
                            } else {
                                layout.elementList.add(new Graphics(target, new IconAsset(data, 0), Element.Type.ICON));
                            }
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                {
                    // Title from text.1, with an optional layout string in text.layout.v2.1.
                    // Without text.1, a default title box is added at the same fixed square-front
                    // rect as COVER_LAYOUT_DEFAULT's title, not derived from setting. This block
                    // runs even when reading the properties failed.
                    String data = properties.getProperty("text.1");
                    if (data != null) {
                        addTextV2(layout, properties, data, properties.getProperty("text.layout.v2.1"), Text.Type.TITLE);
                    } else {
                        RectF rect = new RectF(0.5f, 0.71705884f, 1f, 0.7935294f);
                        layout.elementList.add(new Text(rect, "anton.ttf", Text.Type.TITLE, 0.0f));
                    }
                }
                {
                    // Subtitle from text.2 and text.layout.v2.2, or a default box just below the
                    // title typed SUBTITLE.
                    String data = properties.getProperty("text.2");
                    if (data != null) {
                        addTextV2(layout, properties, data, properties.getProperty("text.layout.v2.2"), Text.Type.SUBTITLE);
                    } else {
                        RectF rect = new RectF(0.5f, 0.7941176f, 1f, 0.84117645f);
                        layout.elementList.add(new Text(rect, "josefin_sans_light.ttf", Text.Type.SUBTITLE, 0.0f));
                    }
                }
                {
                    // Spine text is added only when text.3 exists; there is no default.
                    String data = properties.getProperty("text.3");
                    if (data != null) {
                        addSpineTextV2(layout, properties, data, properties.getProperty("text.layout.v2.3"), Text.Type.SPINE);
                    }
                }
                // A later cover with the same name replaces this value but keeps the earlier map
                // position; a null name is stored under the null key.
                coverList.put(layout.getName(), layout);

            }
        }

    }

    /**
     * Adds the layout only while no layout is stored under its name, so an existing entry wins,
     * unlike updateCoverLayoutInDownloadList, which replaces it. The merged map is not rebuilt
     * here.
     */
    public static void addLayoutToDownloadsList(CoverLayout coverLayout) {

        if (COVER_LAYOUT_DOWNLOADS_LIST.get(coverLayout.getName()) == null) {

            Log.d(TAG, "addLayoutToDownloadsList: cover: " + coverLayout.getName());

            COVER_LAYOUT_DOWNLOADS_LIST.put(coverLayout.getName(), coverLayout);
        }
    }

    /**
     * Adds to the template map only while the name is free, keeping an existing entry, then logs
     * every entry; the merged map is not rebuilt.
     */
    public static void addLayoutToLocalList(CoverLayout coverLayout) {

        Log.i(TAG, "addLayoutToLocalList: coverLayout.getName(): " + coverLayout.getName());

        if (COVER_LAYOUT_LIST.get(coverLayout.getName()) == null) {

            Log.d(TAG, "addLayoutToLocalList: cover: " + coverLayout.getName());

            COVER_LAYOUT_LIST.put(coverLayout.getName(), coverLayout);
        }

        try {

            Log.i(TAG, "addLayoutToLocalList: COVER_LAYOUT_LIST.size(): " + COVER_LAYOUT_LIST.size());
            for (Map.Entry<String, CoverLayout> entry : COVER_LAYOUT_LIST.entrySet()) {
                String key = entry.getKey();
                CoverLayout coverLayout_ = entry.getValue();
                Log.i(TAG, "addLayoutToLocalList: key: " + key + ", value: " + coverLayout_.getName());
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Inserts or replaces the layout under its name, reorders the downloads map by each layout's
     * order field, and then rebuilds the merged map as templates followed by downloads. A null
     * layout only logs; context is not read.
     */
    public static void updateCoverLayoutInDownloadList(Context context, CoverLayout coverLayout) {

        Log.i(TAG, "updateCoverLayoutInDownloadList: +");

        try {
            if(coverLayout != null) {
                Log.d(TAG, "updateCoverLayoutInDownloadList: cover: " + coverLayout.getName());

                COVER_LAYOUT_DOWNLOADS_LIST.put(coverLayout.getName(), coverLayout);
                List<CoverLayout> coverList = new ArrayList<>();
                if ((COVER_LAYOUT_DOWNLOADS_LIST != null) && (COVER_LAYOUT_DOWNLOADS_LIST.size() > 0)) {
                    for (int i = 0; i < COVER_LAYOUT_DOWNLOADS_LIST.size(); i++) {
                        coverList.add((CoverLayout) COVER_LAYOUT_DOWNLOADS_LIST.values().toArray()[i]);
                    }
                }

                if (coverList.size() > 1) {
                    // Collections.sort is stable, so equal orders keep their current map sequence:
                    // orders 3, 1, 3 become 1, 3, 3 with the two 3s in their original order.
                    // Comparing with < instead of subtracting avoids int overflow on extreme
                    // values.
                    Collections.sort(coverList, new Comparator<CoverLayout>() {
                        @Override
                        public int compare(CoverLayout s1, CoverLayout s2) {
                            int orderA = s1.getOrder();
                            int orderB = s2.getOrder();
                            if (orderA == orderB) return 0;
                            return orderA < orderB ? -1 : 1;
                        }
                    });

                    // Clearing and reinserting is what makes the LinkedHashMap take on the sorted
                    // order.
                    COVER_LAYOUT_DOWNLOADS_LIST.clear();
                    for (CoverLayout sortedLayout : coverList) {
                        COVER_LAYOUT_DOWNLOADS_LIST.put(sortedLayout.getName(), sortedLayout);
                    }
                }

                // The merge runs even when there is only one download, so the merged map always
                // reflects the update just made.
                COVER_LAYOUT_LIST_WITH_DOWNLOADS.clear();
                COVER_LAYOUT_LIST_WITH_DOWNLOADS.putAll(COVER_LAYOUT_LIST);
                COVER_LAYOUT_LIST_WITH_DOWNLOADS.putAll(COVER_LAYOUT_DOWNLOADS_LIST);
            }
            else {
                Log.i(TAG, "updateCoverLayoutInDownloadList: coverLayout is null!");
            }
        }
        catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        Log.i(TAG, "updateCoverLayoutInDownloadList: -");
    }

    /**
     * Older loader over the fixed COVER_LIST. It uses square-only coordinates (front at x 0.5 to
     * 1) instead of computeTargetRect and reads only image.1, overlay.1, text.1 and text.2. It
     * sets the shared loaded flag, so a later loadCoverList skips its own parse.
     */
    public static void load(Context context) {

        if (!loaded) {
            for (String path : COVER_LIST) {
                CoverLayout layout = new CoverLayout();
                Properties properties = new Properties();
                try {
                    String coverPPName = "/cover.properties";
                    if(null != getCoverProertiesName()) {
                        coverPPName = getCoverProertiesName();
                    }

                    Log.i(TAG, "load: coverProertiesName: " + coverPPName);

                    InputStream defaultProps = context.getAssets().open(path + coverPPName);
                    properties.load(defaultProps);
                    defaultProps.close();

                    layout.setName(properties.getProperty("name"));
                    layout.setGpsId(properties.getProperty("gps.id"));
                    try {
                        layout.setCode(properties.getProperty("code"));
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    String data = properties.getProperty("image.1");
                    if (data != null) {
                        // Golden-ratio fields 1 to 4 only, with no layout-string branch, so these
                        // fields must be integers. Steps 2,0,0,5 give (0.5401, 0, 1, 0.4999).
                        String[] numbers = data.split(",");
                        int left = Integer.valueOf(numbers[1]);
                        int top = Integer.valueOf(numbers[2]);
                        int right = Integer.valueOf(numbers[3]);
                        int bottom = Integer.valueOf(numbers[4]);
                        Log.i(TAG, "addCoverElements: >> 1 cover photo: name: " + layout.getName() + ", target: " + (0.5f + ((left > 0) ? GOLDEN_RATIO_LIST[left - 1] * 0.5f : 0f)) + ", " + ((top > 0) ? GOLDEN_RATIO_LIST[top - 1] : 0f) + ", " + (1f - ((right > 0) ? GOLDEN_RATIO_LIST[right - 1] * 0.5f : 0f)) + ", " + (1f - ((bottom > 0) ? GOLDEN_RATIO_LIST[bottom - 1] : 0f)));
                        layout.elementList.add(new Image(new RectF(0.5f + ((left > 0) ? GOLDEN_RATIO_LIST[left - 1] * 0.5f : 0f), ((top > 0) ? GOLDEN_RATIO_LIST[top - 1] : 0f), 1f - ((right > 0) ? GOLDEN_RATIO_LIST[right - 1] * 0.5f : 0f), 1f - ((bottom > 0) ? GOLDEN_RATIO_LIST[bottom - 1] : 0f))));
                    } else {
                        Log.i(TAG, "addCoverElements: >> 2 cover photo: name: " + layout.getName() + ", target: " + 0.5f + ", " + 0f + ", " + 1f + ", " + 1f);
                        // Without image.1 the photo fills the whole right half.
                        layout.elementList.add(new Image(new RectF(0.5f, 0, 1, 1)));
                    }

                    data = properties.getProperty("overlay.1");
                    if (data != null) {
                        // Always a BitmapAsset; .xml names are not looked up in coverDrawableList
                        // on this path.
                        layout.elementList.add(new Graphics(new RectF(0.5f, 0, 1, 1), new BitmapAsset(data)));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                {
                    String data = properties.getProperty("text.1");
                    if (data != null) {
                        // No layout string is passed, so the box is placed from the front target
                        // alone.
                        addTextV2(layout, properties, data, null, Text.Type.TITLE);
                    } else {
                        RectF rect = new RectF(0.5f, 0.71705884f, 1f, 0.7935294f);
                        // The two-argument Text constructor types this default as TITLE.
                        layout.elementList.add(new Text(rect, "anton.ttf"));
                    }
                }
                {
                    String data = properties.getProperty("text.2");
                    if (data != null) {
                        addTextV2(layout, properties, data, null, Text.Type.SUBTITLE);
                    } else {
                        RectF rect = new RectF(0.5f, 0.7941176f, 1f, 0.84117645f);
                        // Also built with the two-argument constructor, so this default subtitle
                        // is typed TITLE, unlike the SUBTITLE default in addCoverElements.
                        layout.elementList.add(new Text(rect, "josefin_sans_light.ttf"));
                    }
                }
                COVER_LAYOUT_LIST.put(layout.getName(), layout);
            }
            loaded = true;
        }
    }

    // numbers: [0] font key, [1] size, [2] color, [4] anchor, [5] golden-ratio step, [6] offset, [7] height (in 1/4500)
    private static void addTextV2(CoverLayout layout, Properties properties, String data, String txtLayout, Text.Type textType) {

        // Comma fields place and style one Text inside the front target. Field 5 is a golden-ratio
        // step counted from the top for 1 to 5, or from the bottom for -1 to -5 (-2 gives 1 -
        // 0.0802 = 0.9198); 0 is out of range. The anchor must be top, center or bottom, and a
        // given layout must contain a marker; otherwise text stays null.
        String[] numbers = data.split(",");
        int top = Integer.valueOf(numbers[5]);
        int lineOffset = Integer.valueOf(numbers[6]);
        int baseOffset = Integer.valueOf(numbers[7]);
        // Text is placed relative to the front cover, whatever textType is.
        RectF target = computeTargetRect(Element.Type.FRONT);

        Text text = null;

        if (txtLayout != null) {
            if (txtLayout.contains("grb2") || txtLayout.contains("gb2") || txtLayout.contains("b2")) {
                RectF rect = NativeLayoutBuilder.parseLayout(1.0f, txtLayout).get(0);
                Log.d(TAG, "addTextV2 parseLayout: text rect: " + rect.toString());

                // The layout rect narrows the front target, moving the horizontal edges by half
                // its fractions and the vertical edges by the full fractions: rect (0.2, 0.1, 0.8,
                // 0.9) on (0.5, 0, 1, 1) gives (0.6, 0.1, 0.9, 0.9).
                RectF textBox = new RectF(target.left + rect.left * 0.5f, target.top + rect.top, target.right - (1.0f - rect.right) * 0.5f, target.bottom - (1.0f - rect.bottom));

                switch (numbers[4]) {
                    case "top":
                        // Top anchor: the offset is lineOffset in 1/4500ths of the box height plus
                        // the golden fraction. The upper edge is that offset minus textBox.top,
                        // and the box extends down by the height field in 1/4500ths of the box
                        // height.
                        float offset_ = textBox.height() * lineOffset / 4500.0f;
                        offset_ += (top >= 0) ? GOLDEN_RATIO_LIST[top - 1] : (1.0f - GOLDEN_RATIO_LIST[-top - 1]);
                        Log.i(TAG, "addCoverElements: >> addTextV2: Subtitle: name: " + layout.getName() + ", target: " + target.left + ", " + (offset_ - textBox.top) + ", " + target.right + ", " + (offset_ - textBox.top + textBox.height() * baseOffset / 4500.0f));
                        text = new Text(new RectF(textBox.left, offset_ - textBox.top, textBox.right, offset_ - textBox.top + textBox.height() * baseOffset / 4500.0f));
                        break;
                    case "center":
                        // Center anchor: half the height term on each side of the offset, with no
                        // textBox.top subtracted; offset 0.5 with height 900 on a box 1 high gives
                        // 0.4 to 0.6.
                        offset_ = textBox.height() * lineOffset / 4500.0f;
                        offset_ += (top >= 0) ? GOLDEN_RATIO_LIST[top - 1] : (1.0f - GOLDEN_RATIO_LIST[-top - 1]);
                        Log.i(TAG, "addCoverElements: >> addTextV2: Spine: name: " + layout.getName() + ", target: " + target.left + ", " + (offset_ - textBox.height() * 0.5f * baseOffset / 4500.0f) + ", " + target.right + ", " + (textBox.height() * 0.5f * baseOffset / 4500.0f + offset_));
                        text = new Text(new RectF(textBox.left, offset_ - textBox.height() * 0.5f * baseOffset / 4500.0f, textBox.right, offset_ + textBox.height() * 0.5f * baseOffset / 4500.0f));
                        break;
                    case "bottom":
                        // Bottom anchor: the upper edge is offset + height term and the lower edge
                        // is offset, so only a negative height field gives an upper edge above the
                        // lower; -450 on height 1 at offset 0.9198 gives 0.8198 to 0.9198.
                        offset_ = textBox.height() * lineOffset / 4500.0f;
                        offset_ += (top >= 0) ? GOLDEN_RATIO_LIST[top - 1] : (1.0f - GOLDEN_RATIO_LIST[-top - 1]);
                        Log.i(TAG, "addCoverElements: >> addTextV2: Title: name: " + layout.getName() + ", target: " + target.left + ", " + (offset_ - textBox.top + textBox.height() * baseOffset / 4500.0f) + ", " + target.right + ", " + (offset_ - textBox.top));
                        text = new Text(new RectF(textBox.left, offset_ - textBox.top + textBox.height() * baseOffset / 4500.0f, textBox.right, offset_ - textBox.top));
                        break;
                }
            }
        } else {

            switch (numbers[4]) {
                case "top":
                    // On the square front (top 0, height 1), with lineOffset 0, step 2 and height
                    // 450, this gives a box from 0.0802 to 0.1802.
                    float offset_ = target.height() * lineOffset / 4500.0f;
                    offset_ += (top >= 0) ? GOLDEN_RATIO_LIST[top - 1] : (1.0f - GOLDEN_RATIO_LIST[-top - 1]);
                    Log.i(TAG, "addCoverElements: >> 2 addTextV2: Subtitle: name: " + layout.getName() + ", target: " + target.left + ", " + (offset_ - target.top) + ", " + target.right + ", " + (offset_ - target.top + target.height() * baseOffset / 4500.0f));
                    text = new Text(new RectF(target.left, offset_ - target.top, target.right, offset_ - target.top + target.height() * baseOffset / 4500.0f));
                    break;
                case "center":
                    offset_ = target.height() * lineOffset / 4500.0f;
                    offset_ += (top >= 0) ? GOLDEN_RATIO_LIST[top - 1] : (1.0f - GOLDEN_RATIO_LIST[-top - 1]);
                    Log.i(TAG, "addCoverElements: >> 2 addTextV2: Spine: name: " + layout.getName() + ", target: " + target.left + ", " + (offset_ - target.height() * 0.5f * baseOffset / 4500.0f) + ", " + target.right + ", " + (target.height() * 0.5f * baseOffset / 4500.0f + offset_));
                    text = new Text(new RectF(target.left, offset_ - target.height() * 0.5f * baseOffset / 4500.0f, target.right, offset_ + target.height() * 0.5f * baseOffset / 4500.0f));
                    break;
                case "bottom":
                    offset_ = target.height() * lineOffset / 4500.0f;
                    offset_ += (top >= 0) ? GOLDEN_RATIO_LIST[top - 1] : (1.0f - GOLDEN_RATIO_LIST[-top - 1]);
                    Log.i(TAG, "addCoverElements: >> 2 addTextV2: Title: name: " + layout.getName() + ", target: " + target.left + ", " + (offset_ - target.top + target.height() * baseOffset / 4500.0f) + ", " + target.right + ", " + (offset_ - target.top));
                    text = new Text(new RectF(target.left, offset_ - target.top + target.height() * baseOffset / 4500.0f, target.right, offset_ - target.top));
                    break;
            }
        }

        String path_ = null;
        // Field 0 names another property that holds the font path; when that property is missing,
        // the path stays null and getTypeface returns null.
        path_ = properties.getProperty(numbers[0]);
        if (path_ != null) {
            text.setTypeFacePath(path_);
        }
        text.setTextType(textType);
        // Color parsed as a long and narrowed, so values with alpha ff work, as in
        // addCoverElements.
        text.setColor(Long.valueOf(numbers[2], 16).intValue());
        // The size field divided by the absolute height field: 300 with 450 or -450 gives 0.667,
        // so the bottom anchor's sign does not flip the size.
        text.setFontSize((1.0f * Integer.valueOf(numbers[1])) / Math.abs(baseOffset));

        Log.d(TAG, "addCoverElements: >> addTextV2: name: " + layout.getName() + ", font size: " + text.getFontSize());

        // Fields 8, 9 and 10 are optional: alignment name, integer rotation and pivot name, with
        // unknown names falling back to CENTER. Field 3 is not read.
        if (numbers.length > 8) {
            Log.d(TAG, "addCoverElements: >> addTextV2: name: " + layout.getName() + ", align: " + Text.Alignment.fromName(numbers[8]));
            text.setAlignment(Text.Alignment.fromName(numbers[8]));
        }

        if (numbers.length > 9) {
            Log.d(TAG, "addCoverElements: >> addTextV2: name: " + layout.getName() + ", rotation: " + Integer.valueOf(numbers[9]));
            text.setRotation(Integer.valueOf(numbers[9]).intValue());
        }

        if (numbers.length > 10) {
            Log.d(TAG, "addCoverElements: >> addTextV2: name: " + layout.getName() + ", pivot: " + Text.Pivot.fromName(numbers[10]));
            text.setPivot(Text.Pivot.fromName(numbers[10]));
        }

        layout.elementList.add(text);
    }

    /**
     * Same placement and styling as the Properties overload, but the font path is passed in
     * directly, so field 0 is not read; a null path leaves the font unset.
     */
    public static void addTextV2(CoverLayout layout, String path, String data, String txtLayout, Text.Type textType) {

        String[] numbers = data.split(",");
        int top = Integer.valueOf(numbers[5]);
        int lineOffset = Integer.valueOf(numbers[6]);
        int baseOffset = Integer.valueOf(numbers[7]);
        // Front target from the current setting, so setting must be set before any call.
        RectF target = computeTargetRect(Element.Type.FRONT);

        Text text = null;

        // With a layout string the box is narrowed first; without one the whole front target is
        // the reference, exactly as in the Properties overload.
        if (txtLayout != null) {
            if (txtLayout.contains("grb2") || txtLayout.contains("gb2") || txtLayout.contains("b2")) {
                RectF rect = NativeLayoutBuilder.parseLayout(1.0f, txtLayout).get(0);
                Log.d(TAG, "addTextV2 parseLayout: text rect: " + rect.toString());

                RectF textBox = new RectF(target.left + rect.left * 0.5f, target.top + rect.top, target.right - (1.0f - rect.right) * 0.5f, target.bottom - (1.0f - rect.bottom));

                switch (numbers[4]) {
                    case "top":
                        float offset_ = textBox.height() * lineOffset / 4500.0f;
                        offset_ += (top >= 0) ? GOLDEN_RATIO_LIST[top - 1] : (1.0f - GOLDEN_RATIO_LIST[-top - 1]);
                        Log.i(TAG, "addCoverElements: >> addTextV2: Subtitle: name: " + layout.getName() + ", target: " + target.left + ", " + (offset_ - textBox.top) + ", " + target.right + ", " + (offset_ - textBox.top + textBox.height() * baseOffset / 4500.0f));
                        text = new Text(new RectF(textBox.left, offset_ - textBox.top, textBox.right, offset_ - textBox.top + textBox.height() * baseOffset / 4500.0f));
                        break;
                    case "center":
                        offset_ = textBox.height() * lineOffset / 4500.0f;
                        offset_ += (top >= 0) ? GOLDEN_RATIO_LIST[top - 1] : (1.0f - GOLDEN_RATIO_LIST[-top - 1]);
                        Log.i(TAG, "addCoverElements: >> addTextV2: Spine: name: " + layout.getName() + ", target: " + target.left + ", " + (offset_ - textBox.height() * 0.5f * baseOffset / 4500.0f) + ", " + target.right + ", " + (textBox.height() * 0.5f * baseOffset / 4500.0f + offset_));
                        text = new Text(new RectF(textBox.left, offset_ - textBox.height() * 0.5f * baseOffset / 4500.0f, textBox.right, offset_ + textBox.height() * 0.5f * baseOffset / 4500.0f));
                        break;
                    case "bottom":
                        offset_ = textBox.height() * lineOffset / 4500.0f;
                        offset_ += (top >= 0) ? GOLDEN_RATIO_LIST[top - 1] : (1.0f - GOLDEN_RATIO_LIST[-top - 1]);
                        Log.i(TAG, "addCoverElements: >> addTextV2: Title: name: " + layout.getName() + ", target: " + target.left + ", " + (offset_ - textBox.top + textBox.height() * baseOffset / 4500.0f) + ", " + target.right + ", " + (offset_ - textBox.top));
                        text = new Text(new RectF(textBox.left, offset_ - textBox.top + textBox.height() * baseOffset / 4500.0f, textBox.right, offset_ - textBox.top));
                        break;
                }
            }
        } else {

            switch (numbers[4]) {
                case "top":
                    float offset_ = target.height() * lineOffset / 4500.0f;
                    offset_ += (top >= 0) ? GOLDEN_RATIO_LIST[top - 1] : (1.0f - GOLDEN_RATIO_LIST[-top - 1]);
                    Log.i(TAG, "addCoverElements: >> 2 addTextV2: Subtitle: name: " + layout.getName() + ", target: " + target.left + ", " + (offset_ - target.top) + ", " + target.right + ", " + (offset_ - target.top + target.height() * baseOffset / 4500.0f));
                    text = new Text(new RectF(target.left, offset_ - target.top, target.right, offset_ - target.top + target.height() * baseOffset / 4500.0f));
                    break;
                case "center":
                    offset_ = target.height() * lineOffset / 4500.0f;
                    offset_ += (top >= 0) ? GOLDEN_RATIO_LIST[top - 1] : (1.0f - GOLDEN_RATIO_LIST[-top - 1]);
                    Log.i(TAG, "addCoverElements: >> 2 addTextV2: Spine: name: " + layout.getName() + ", target: " + target.left + ", " + (offset_ - target.height() * 0.5f * baseOffset / 4500.0f) + ", " + target.right + ", " + (target.height() * 0.5f * baseOffset / 4500.0f + offset_));
                    text = new Text(new RectF(target.left, offset_ - target.height() * 0.5f * baseOffset / 4500.0f, target.right, offset_ + target.height() * 0.5f * baseOffset / 4500.0f));
                    break;
                case "bottom":
                    offset_ = target.height() * lineOffset / 4500.0f;
                    offset_ += (top >= 0) ? GOLDEN_RATIO_LIST[top - 1] : (1.0f - GOLDEN_RATIO_LIST[-top - 1]);
                    Log.i(TAG, "addCoverElements: >> 2 addTextV2: Title: name: " + layout.getName() + ", target: " + target.left + ", " + (offset_ - target.top + target.height() * baseOffset / 4500.0f) + ", " + target.right + ", " + (offset_ - target.top));
                    text = new Text(new RectF(target.left, offset_ - target.top + target.height() * baseOffset / 4500.0f, target.right, offset_ - target.top));
                    break;
            }
        }

        if (path != null) {
            text.setTypeFacePath(path);
        }
        text.setTextType(textType);
        text.setColor(Long.valueOf(numbers[2], 16).intValue());
        text.setFontSize((1.0f * Integer.valueOf(numbers[1])) / Math.abs(baseOffset));

        Log.d(TAG, "addCoverElements: addTextV2: name: " + layout.getName() + ", font size: " + text.getFontSize());

        if (numbers.length > 8) {
            Log.d(TAG, "addCoverElements: >> addTextV2: name: " + layout.getName() + ", align: " + Text.Alignment.fromName(numbers[8]));
            text.setAlignment(Text.Alignment.fromName(numbers[8]));
        }

        if (numbers.length > 9) {
            Log.d(TAG, "addCoverElements: >> addTextV2: name: " + layout.getName() + ", rotation: " + Integer.valueOf(numbers[9]));
            text.setRotation(Integer.valueOf(numbers[9]).intValue());
        }

        if (numbers.length > 10) {
            Log.d(TAG, "addCoverElements: >> addTextV2: name: " + layout.getName() + ", pivot: " + Text.Pivot.fromName(numbers[10]));
            text.setPivot(Text.Pivot.fromName(numbers[10]));
        }

        layout.elementList.add(text);
    }

    /**
     * Spine variant of addTextV2: same fields and anchors, but placed in the SPINE_FULL band
     * centered on the canvas and defaulted to rotation 90 and LEFT alignment before the optional
     * fields.
     */
    private static void addSpineTextV2(CoverLayout layout, Properties properties, String data, String txtLayout, Text.Type textType) {

        String[] numbers = data.split(",");
        int top = Integer.valueOf(numbers[5]);
        int lineOffset = Integer.valueOf(numbers[6]);
        int baseOffset = Integer.valueOf(numbers[7]);
        // With the square default the band is (0.25, 0, 0.75, 1), half a canvas wide and
        // straddling the fold.
        RectF target = computeTargetRect(Element.Type.SPINE_FULL);

        Text text = null;

        if (txtLayout != null) {
            if (txtLayout.contains("grb2") || txtLayout.contains("gb2") || txtLayout.contains("b2")) {
                RectF rect = NativeLayoutBuilder.parseLayout(1.0f, txtLayout).get(0);
                Log.d(TAG, "addSpineTextV2 parseLayout: text rect: " + rect.toString());

                // Narrows the spine band as addTextV2 narrows the front: rect (0, 0, 1, 1) keeps
                // (0.25, 0, 0.75, 1), and rect (0.2, 0.1, 0.8, 0.9) gives (0.35, 0.1, 0.65, 0.9).
                RectF textBox = new RectF(target.left + rect.left * 0.5f, target.top + rect.top, target.right - (1.0f - rect.right) * 0.5f, target.bottom - (1.0f - rect.bottom));

                switch (numbers[4]) {
                    case "top":
                        float offset_ = textBox.height() * lineOffset / 4500.0f;
                        offset_ += (top >= 0) ? GOLDEN_RATIO_LIST[top - 1] : (1.0f - GOLDEN_RATIO_LIST[-top - 1]);
                        Log.i(TAG, "addCoverElements: >> addSpineTextV2: top Spine: name: " + layout.getName() + ", target: " + target.left + ", " + (offset_ - textBox.top) + ", " + target.right + ", " + (offset_ - textBox.top + textBox.height() * baseOffset / 4500.0f));
                        text = new Text(new RectF(textBox.left, offset_ - textBox.top, textBox.right, offset_ - textBox.top + textBox.height() * baseOffset / 4500.0f));
                        break;
                    case "center":
                        offset_ = textBox.height() * lineOffset / 4500.0f;
                        offset_ += (top >= 0) ? GOLDEN_RATIO_LIST[top - 1] : (1.0f - GOLDEN_RATIO_LIST[-top - 1]);
                        Log.i(TAG, "addCoverElements: addSpineTextV2: center Spine: name: " + layout.getName() + ", target: " + textBox.left + ", " + (offset_ - textBox.height() * 0.5f * baseOffset / 4500.0f) + ", " + textBox.right + ", " + (textBox.height() * 0.5f * baseOffset / 4500.0f + offset_));
                        text = new Text(new RectF(textBox.left, offset_ - textBox.height() * 0.5f * baseOffset / 4500.0f, textBox.right, offset_ + textBox.height() * 0.5f * baseOffset / 4500.0f));
                        Log.i(TAG, "addSpineTextV2: textBox: left: " + textBox.left + ", top: " + textBox.top + ", right: " + textBox.right + ", bottom: " + textBox.bottom);
                        Log.i(TAG, "addSpineTextV2: textElement: left: " + textBox.left + ", top: " + (offset_ - textBox.height() * 0.5f * baseOffset / 4500.0f) + ", right: " + textBox.right + ", bottom: " + (offset_ + textBox.height() * 0.5f * baseOffset / 4500.0f));
                        break;
                    case "bottom":
                        offset_ = textBox.height() * lineOffset / 4500.0f;
                        offset_ += (top >= 0) ? GOLDEN_RATIO_LIST[top - 1] : (1.0f - GOLDEN_RATIO_LIST[-top - 1]);
                        Log.i(TAG, "addCoverElements: >> addSpineTextV2: bottom Spine: name: " + layout.getName() + ", target: " + target.left + ", " + (offset_ - textBox.top + textBox.height() * baseOffset / 4500.0f) + ", " + target.right + ", " + (offset_ - textBox.top));
                        text = new Text(new RectF(textBox.left, offset_ - textBox.top + textBox.height() * baseOffset / 4500.0f, textBox.right, offset_ - textBox.top));
                        break;
                }
            }
        } else {

            switch (numbers[4]) {
                case "top":
                    float offset_ = target.height() * lineOffset / 4500.0f;
                    offset_ += (top >= 0) ? GOLDEN_RATIO_LIST[top - 1] : (1.0f - GOLDEN_RATIO_LIST[-top - 1]);
                    Log.i(TAG, "addCoverElements: >> addSpineTextV2: 2 top Spine: name: " + layout.getName() + ", target: " + target.left + ", " + (offset_ - target.top) + ", " + target.right + ", " + (offset_ - target.top + target.height() * baseOffset / 4500.0f));
                    text = new Text(new RectF(target.left, offset_ - target.top, target.right, offset_ - target.top + target.height() * baseOffset / 4500.0f));
                    break;
                case "center":
                    offset_ = target.height() * lineOffset / 4500.0f;
                    offset_ += (top >= 0) ? GOLDEN_RATIO_LIST[top - 1] : (1.0f - GOLDEN_RATIO_LIST[-top - 1]);
                    Log.i(TAG, "addCoverElements: addSpineTextV2: 2 top Spine: name: " + layout.getName() + ", target: " + target.left + ", " + (offset_ - target.height() * 0.5f * baseOffset / 4500.0f) + ", " + target.right + ", " + (target.height() * 0.5f * baseOffset / 4500.0f + offset_));
                    text = new Text(new RectF(target.left, offset_ - target.height() * 0.5f * baseOffset / 4500.0f, target.right, offset_ + target.height() * 0.5f * baseOffset / 4500.0f));
                    break;
                case "bottom":
                    offset_ = target.height() * lineOffset / 4500.0f;
                    offset_ += (top >= 0) ? GOLDEN_RATIO_LIST[top - 1] : (1.0f - GOLDEN_RATIO_LIST[-top - 1]);
                    Log.i(TAG, "addCoverElements: >> addSpineTextV2: 2 bottom Spine: name: " + layout.getName() + ", target: " + target.left + ", " + (offset_ - target.top + target.height() * baseOffset / 4500.0f) + ", " + target.right + ", " + (offset_ - target.top));
                    text = new Text(new RectF(target.left, offset_ - target.top + target.height() * baseOffset / 4500.0f, target.right, offset_ - target.top));
                    break;
            }
        }

        String path_ = null;
        // Font path looked up through the property named by field 0, as in addTextV2.
        path_ = properties.getProperty(numbers[0]);
        if (path_ != null) {
            text.setTypeFacePath(path_);
        }
        text.setTextType(textType);
        // Set before the optional fields, so a rotation in field 9 replaces it.
        text.setRotation(90.0f); // default for spine text
        text.setColor(Long.valueOf(numbers[2], 16).intValue());
        text.setFontSize((1.0f * Integer.valueOf(numbers[1])) / Math.abs(baseOffset));
        // Also set before field 8, so a given alignment name replaces LEFT, and an unknown one
        // becomes CENTER rather than LEFT.
        text.setAlignment(Text.Alignment.LEFT); // default for spine text

        Log.d(TAG, "addCoverElements: >> addSpineTextV2: name: " + layout.getName() + ", font size: " + text.getFontSize());

        if (numbers.length > 8) {
            Log.d(TAG, "addCoverElements: addSpineTextV2: name: " + layout.getName() + ", align: " + Text.Alignment.fromName(numbers[8]));
            text.setAlignment(Text.Alignment.fromName(numbers[8]));
        }

        if (numbers.length > 9) {
            Log.d(TAG, "addCoverElements: addSpineTextV2: name: " + layout.getName() + ", rotation: " + Integer.valueOf(numbers[9]));
            text.setRotation(Integer.valueOf(numbers[9]).intValue());
        }

        if (numbers.length > 10) {
            Log.d(TAG, "addCoverElements: addSpineTextV2: name: " + layout.getName() + ", pivot: " + Text.Pivot.fromName(numbers[10]));
            text.setPivot(Text.Pivot.fromName(numbers[10]));
        }

        layout.elementList.add(text);
    }

    /**
     * Public spine variant that takes the font path directly; field 0 is not read.
     */
    public static void addSpineTextV2(CoverLayout layout, String path, String data, String txtLayout, Text.Type textType) {

        String[] numbers = data.split(",");
        int top = Integer.valueOf(numbers[5]);
        int lineOffset = Integer.valueOf(numbers[6]);
        int baseOffset = Integer.valueOf(numbers[7]);
        // The spine band depends only on canvas and cover width, not on side margins.
        RectF target = computeTargetRect(Element.Type.SPINE_FULL);

        Text text = null;

        if (txtLayout != null) {
            if (txtLayout.contains("grb2") || txtLayout.contains("gb2") || txtLayout.contains("b2")) {
                RectF rect = NativeLayoutBuilder.parseLayout(1.0f, txtLayout).get(0);
                Log.d(TAG, "addSpineTextV2 parseLayout: text rect: " + rect.toString());

                RectF textBox = new RectF(target.left + rect.left * 0.5f, target.top + rect.top, target.right - (1.0f - rect.right) * 0.5f, target.bottom - (1.0f - rect.bottom));

                switch (numbers[4]) {
                    case "top":
                        float offset_ = textBox.height() * lineOffset / 4500.0f;
                        offset_ += (top >= 0) ? GOLDEN_RATIO_LIST[top - 1] : (1.0f - GOLDEN_RATIO_LIST[-top - 1]);
                        Log.i(TAG, "addCoverElements: >> addSpineTextV2: top Spine: name: " + layout.getName() + ", target: " + target.left + ", " + (offset_ - textBox.top) + ", " + target.right + ", " + (offset_ - textBox.top + textBox.height() * baseOffset / 4500.0f));
                        text = new Text(new RectF(textBox.left, offset_ - textBox.top, textBox.right, offset_ - textBox.top + textBox.height() * baseOffset / 4500.0f));
                        break;
                    case "center":
                        offset_ = textBox.height() * lineOffset / 4500.0f;
                        offset_ += (top >= 0) ? GOLDEN_RATIO_LIST[top - 1] : (1.0f - GOLDEN_RATIO_LIST[-top - 1]);
                        Log.i(TAG, "addCoverElements: >> addSpineTextV2: center Spine: name: " + layout.getName() + ", target: " + textBox.left + ", " + (offset_ - textBox.height() * 0.5f * baseOffset / 4500.0f) + ", " + textBox.right + ", " + (textBox.height() * 0.5f * baseOffset / 4500.0f + offset_));
                        text = new Text(new RectF(textBox.left, offset_ - textBox.height() * 0.5f * baseOffset / 4500.0f, textBox.right, offset_ + textBox.height() * 0.5f * baseOffset / 4500.0f));
                        Log.i(TAG, "addSpineTextV2: textBox: left: " + textBox.left + ", top: " + textBox.top + ", right: " + textBox.right + ", bottom: " + textBox.bottom);
                        Log.i(TAG, "addSpineTextV2: textElement: left: " + textBox.left + ", top: " + (offset_ - textBox.height() * 0.5f * baseOffset / 4500.0f) + ", right: " + textBox.right + ", bottom: " + (offset_ + textBox.height() * 0.5f * baseOffset / 4500.0f));
                        break;
                    case "bottom":
                        offset_ = textBox.height() * lineOffset / 4500.0f;
                        offset_ += (top >= 0) ? GOLDEN_RATIO_LIST[top - 1] : (1.0f - GOLDEN_RATIO_LIST[-top - 1]);
                        Log.i(TAG, "addCoverElements: >> addSpineTextV2: bottom Spine: name: " + layout.getName() + ", target: " + target.left + ", " + (offset_ - textBox.top + textBox.height() * baseOffset / 4500.0f) + ", " + target.right + ", " + (offset_ - textBox.top));
                        text = new Text(new RectF(textBox.left, offset_ - textBox.top + textBox.height() * baseOffset / 4500.0f, textBox.right, offset_ - textBox.top));
                        break;
                }
            }
        } else {

            switch (numbers[4]) {
                case "top":
                    float offset_ = target.height() * lineOffset / 4500.0f;
                    offset_ += (top >= 0) ? GOLDEN_RATIO_LIST[top - 1] : (1.0f - GOLDEN_RATIO_LIST[-top - 1]);
                    Log.i(TAG, "addCoverElements: >> addSpineTextV2: 2 top Spine: name: " + layout.getName() + ", target: " + target.left + ", " + (offset_ - target.top) + ", " + target.right + ", " + (offset_ - target.top + target.height() * baseOffset / 4500.0f));
                    text = new Text(new RectF(target.left, offset_ - target.top, target.right, offset_ - target.top + target.height() * baseOffset / 4500.0f));
                    break;
                case "center":
                    offset_ = target.height() * lineOffset / 4500.0f;
                    offset_ += (top >= 0) ? GOLDEN_RATIO_LIST[top - 1] : (1.0f - GOLDEN_RATIO_LIST[-top - 1]);
                    Log.i(TAG, "addCoverElements: >> addSpineTextV2: 2 top Spine: name: " + layout.getName() + ", target: " + target.left + ", " + (offset_ - target.height() * 0.5f * baseOffset / 4500.0f) + ", " + target.right + ", " + (target.height() * 0.5f * baseOffset / 4500.0f + offset_));
                    text = new Text(new RectF(target.left, offset_ - target.height() * 0.5f * baseOffset / 4500.0f, target.right, offset_ + target.height() * 0.5f * baseOffset / 4500.0f));
                    break;
                case "bottom":
                    offset_ = target.height() * lineOffset / 4500.0f;
                    offset_ += (top >= 0) ? GOLDEN_RATIO_LIST[top - 1] : (1.0f - GOLDEN_RATIO_LIST[-top - 1]);
                    Log.i(TAG, "addCoverElements: >> addSpineTextV2: 2 bottom Spine: name: " + layout.getName() + ", target: " + target.left + ", " + (offset_ - target.top + target.height() * baseOffset / 4500.0f) + ", " + target.right + ", " + (offset_ - target.top));
                    text = new Text(new RectF(target.left, offset_ - target.top + target.height() * baseOffset / 4500.0f, target.right, offset_ - target.top));
                    break;
            }
        }

        if (path != null) {
            text.setTypeFacePath(path);
        }
        text.setTextType(textType);
        // Set before the optional fields so field 9 can replace it.
        text.setRotation(90.0f); // default for spine text
        text.setColor(Long.valueOf(numbers[2], 16).intValue());
        text.setFontSize((1.0f * Integer.valueOf(numbers[1])) / Math.abs(baseOffset));
        text.setAlignment(Text.Alignment.LEFT); // default for spine text

        Log.d(TAG, "addCoverElements: addSpineTextV2: name: " + layout.getName() + ", font size: " + text.getFontSize());

        if (numbers.length > 8) {
            Log.d(TAG, "addCoverElements: >> addSpineTextV2: name: " + layout.getName() + ", align: " + Text.Alignment.fromName(numbers[8]));
            text.setAlignment(Text.Alignment.fromName(numbers[8]));
        }

        if (numbers.length > 9) {
            Log.d(TAG, "addCoverElements: >> addSpineTextV2: name: " + layout.getName() + ", rotation: " + Integer.valueOf(numbers[9]));
            text.setRotation(Integer.valueOf(numbers[9]).intValue());
        }

        if (numbers.length > 10) {
            Log.d(TAG, "addCoverElements: >> addSpineTextV2: name: " + layout.getName() + ", pivot: " + Text.Pivot.fromName(numbers[10]));
            text.setPivot(Text.Pivot.fromName(numbers[10]));
        }

        layout.elementList.add(text);
    }

    /**
     * Parses if needed, then looks the name up map by map in COVER_TYPE order and returns the
     * first hit. TEMPLATE_WITH_DOWNLOAD resolves to the template map in getCoverList(type), so
     * downloads are found only through the DOWNLOAD map.
     */
    public static CoverLayout getCoverLayout(Context context, String coverTemplate) {

        if(!isLocalTargetFromJSON()) {
            loadCoverList(context);
        }

        CoverLayout coverLayout = null;

        for (COVER_TYPE coverType_ : COVER_TYPE.values()) {
            coverLayout = getCoverList(coverType_).get(coverTemplate);
            Log.d(TAG, "getCoverLayout: 00 " + coverLayout + " " + coverTemplate);
            if (coverLayout != null)
                break;
        }

        // Reached only when no map holds the name.
        if (coverLayout == null) {
            for (COVER_TYPE coverType_ : COVER_TYPE.values()) {
                Map<String, CoverLayout> covers = getCoverList(coverType_);
                if ((coverLayout == null) && (covers != null) && (covers.isEmpty() == false)) {
                    coverLayout = getCoverList().get(0);
                    Log.d(TAG, "getCoverLayout: 01 " + coverLayout + " " + coverTemplate);
                    if (coverLayout != null) {
                        break;
                    }
                }
            }
        }
        return coverLayout;
    }

    /**
     * Same lookup as getCoverLayout without the fallback: an unknown name returns null.
     */
    public static CoverLayout getCoverLayoutV2(Context context, String coverTemplate) {

        if(!isLocalTargetFromJSON()) {
            loadCoverList(context);
        }

        CoverLayout coverLayout = null;

        for (COVER_TYPE coverType_ : COVER_TYPE.values()) {
            coverLayout = getCoverList(coverType_).get(coverTemplate);
            Log.d(TAG, "getCoverLayout: 00 type: " + coverType_ + ", coverLayout: " + coverLayout + ", coverTemplate: " + coverTemplate);
            if (coverLayout != null)
                break;
        }

        return coverLayout;
    }

    public static String getProductId() {
        return productId;
    }

    public static void setProductId(String id) {
        productId = id;
    }

    public enum STAR_STATUS {HIDE, SHOW_ICON, SHOW_TEXT};

    /**
     * Returns the live list, so adding a name here changes which covers addCoverElements marks on
     * the next parse.
     */
    public static List<String> getStarIconCoverList() {
        Log.i(TAG, "getStarIconCoverList: starIconCoverList.size: " + starIconCoverList.size());
        return starIconCoverList;
    }

    /**
     * Looks for files/templates/<templateId>/featureJaIcon.png when the default locale string
     * contains "ja" (e.g. ja_JP), otherwise for featureEnIcon.png. It returns the file's absolute
     * path, or null when the folder or file is missing or anything throws; the Japanese branch
     * does not try the English file.
     */
    public static String getStarTextIconPath(Context context, String templateId) {

        Log.i(TAG, "getTemplateFolder: templateId: " + templateId);

        String path = null;
        try {
            File templatesFolder = new File(context.getFilesDir(), "templates");
            if (templatesFolder != null) {
                if (templatesFolder.exists()) {
                    File templateFolder = new File(templatesFolder, templateId);
                    if (templateFolder != null) {
                        if (templateFolder.exists()) {

                            Log.i(TAG, "getStarTextIconPath: templateFolder is there.");

                            Locale locale = Locale.getDefault();

                            Log.i(TAG, "getStarTextIconPath: locale.toString(): " + locale.toString());

                            File iconFile = null;

                            // The locale string is lowercased and searched for "ja" anywhere, not
                            // matched to the language code alone.
                            if(locale.toString().toLowerCase().contains("ja")) {
                                iconFile = new File(templateFolder, "featureJaIcon.png");
                                if (iconFile != null) {
                                    if (iconFile.exists()) {
                                        path = iconFile.getAbsolutePath();
                                        Log.i(TAG, "getStarTextIconPath: return featureJaIcon.png");
                                        return iconFile.getAbsolutePath();
                                    }
                                }
                            }
                            else {
                                iconFile = new File(templateFolder, "featureEnIcon.png");
                                if (iconFile != null) {
                                    if (iconFile.exists()) {
                                        path = iconFile.getAbsolutePath();
                                        Log.i(TAG, "getStarTextIconPath: return featureEnIcon.png");
                                        return iconFile.getAbsolutePath();
                                    }
                                }
                            }
                        } else {
                            Log.i(TAG, "getStarTextIconPath: templateFolder is not exist.");
                        }
                    }
                }
            }
        }
        catch(Throwable throwable) {
            throwable.printStackTrace();
        }

        Log.i(TAG, "getStarTextIconPath: return null!");

        return path;
    }

    /**
     * Reorders the map by the order value in each cover's downloaded properties.json, with 0 for
     * missing files. The comparator reads up to two files per comparison, and the sort is stable,
     * so covers with equal order, including all those without a file, keep their current sequence.
     */
    private static void sortCover(final Context context, Map<String, CoverLayout> coverList) {

        Log.i(TAG, "sortCover: ");

        long startTime = System.currentTimeMillis();
        try {
            List<CoverLayout> coverLayoutList = new ArrayList<>();
            if ((coverList != null) && (coverList.size() > 0)) {
                for (int i = 0; i < coverList.size(); i++) {
                    coverLayoutList.add((CoverLayout) coverList.values().toArray()[i]);
                }
            }

            // With zero or one layout there is nothing to reorder, and the map is left untouched.
            if(coverLayoutList.size() > 1) {
                Collections.sort(coverLayoutList, new Comparator<CoverLayout>() {
                    @Override
                    public int compare(CoverLayout s1, CoverLayout s2) {
                        int orderA = getOrderFromPropertiesFile(context, s1.getName());
                        int orderB = getOrderFromPropertiesFile(context, s2.getName());
                        if (s1 != null) {
                            Log.i(TAG, "sortCover: compare: s1: " + s1.getName() + ", order: " + orderA);
                        }
                        if (s2 != null) {
                            Log.i(TAG, "sortCover: compare: s2: " + s2.getName() + ", order: " + orderB);
                        }
                        if (orderA == orderB) return 0;
                        return orderA < orderB ? -1 : 1;
                    }
                });

                // Reinsertion under getName() sets the new order; layouts with the same name
                // collapse into the last one inserted.
                coverList.clear();
                for (CoverLayout coverLayout : coverLayoutList) {
                    coverList.put(coverLayout.getName(), coverLayout);
                }
            }

            long endTime = System.currentTimeMillis();
            long takenTime = (endTime - startTime);
            Log.i(TAG, "sortCover: takenTime: " + takenTime + " ms");
        }
        catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        Log.i(TAG, "sortCover: -");
    }

    /**
     * Returns the integer order from files/templates/<id>/properties.json. It returns 0 when the
     * file is missing, when it has no order key (JSONObject.get throws and the catch keeps 0), or
     * when the value is not an integer string, such as "2.5".
     */
    private static int getOrderFromPropertiesFile(Context context, String templateId) {

        int order = 0;

        Log.i(TAG, "getOrderFromPropertiesFile: + templateId: " + templateId);
        try {
            File templatesFolder = new File(context.getFilesDir(), "templates");
            File templateFolder = new File(templatesFolder, templateId);
            try {
                // For color covers the folder name drops the first three characters of the id, so
                // a ten-character id maps to a folder named by its last seven. An id shorter than
                // three characters throws; the catch keeps the unstripped folder.
                if(getCoverType(templateId) == COVER_TYPE.COLOR) {
                    templateFolder = new File(templatesFolder, templateId.substring(3));
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            File propsFile = new File(templateFolder, "properties.json");
            if (propsFile != null) {
                if (propsFile.exists()) {

                    FileReader reader = new FileReader(propsFile);
                    BufferedReader bufferedReader = new BufferedReader(reader);

                    StringBuilder sb = new StringBuilder();
                    String line = bufferedReader.readLine();
                    while (line != null) {
                        sb.append(line).append("\n");
                        line = bufferedReader.readLine();
                    }
                    bufferedReader.close();
                    String jsonString = sb.toString();
                    JSONObject jsonObject = new JSONObject(jsonString);

                    // The value is read through toString, so a JSON number 3 and a string "3" both
                    // give 3.
                    Object objOrder = jsonObject.get(JSONOBJECT_ORDER);

                    if (objOrder != null) {
                        order = Integer.valueOf(objOrder.toString());
                    }
                }
            }
            Log.i(TAG, "getOrderFromPropertiesFile: order: " + order);
        }
        catch(Throwable throwable) {
            throwable.printStackTrace();
        }

        Log.i(TAG, "getOrderFromPropertiesFile: - order: " + order);

        return order;
    }

    /**
     * Same file reading as getOrderFromPropertiesFile, without stripping color ids, returning the
     * code value as text; null when the file or the key is missing.
     */
    public static String getCodeFromPropertiesFile(Context context, String templateId) {

        String code = null;

        Log.i(TAG, "getCodeFromPropertiesFile: + templateId: " + templateId);
        try {
            File templatesFolder = new File(context.getFilesDir(), "templates");
            File templateFolder = new File(templatesFolder, templateId);
            File propsFile = new File(templateFolder, "properties.json");
            if (propsFile != null) {
                if (propsFile.exists()) {

                    FileReader reader = new FileReader(propsFile);
                    BufferedReader bufferedReader = new BufferedReader(reader);

                    StringBuilder sb = new StringBuilder();
                    String line = bufferedReader.readLine();
                    while (line != null) {
                        sb.append(line).append("\n");
                        line = bufferedReader.readLine();
                    }
                    bufferedReader.close();
                    String jsonString = sb.toString();
                    JSONObject jsonObject = new JSONObject(jsonString);

                    Object objCode = jsonObject.get(JSONOBJECT_CODE);

                    if (objCode != null) {
                        code = objCode.toString();
                    }
                }
            }
            Log.i(TAG, "getCodeFromPropertiesFile: code: " + code);
        }
        catch(Throwable throwable) {
            throwable.printStackTrace();
        }

        Log.i(TAG, "getCodeFromPropertiesFile: - code: " + code);

        return code;
    }

    public static String getCoverProertiesName() {
        return coverProertiesName;
    }

    public static void setCoverProertiesName(String coverProertiesName) {
        CoverLayoutEngine.coverProertiesName = coverProertiesName;
    }

    public static RectF getCropRectF() {
        return cropRectF;
    }

    public static void setCropRectF(RectF cropRectF) {
        CoverLayoutEngine.cropRectF = cropRectF;
    }

    public static Rect getSpineShadowMarginRect() {
        return spineShadowMarginRect;
    }

    public static void setSpineShadowMarginRect(Rect spineShadowMarginRect) {
        CoverLayoutEngine.spineShadowMarginRect = spineShadowMarginRect;
    }

    public static int getInSampleSize() {
        return inSampleSize;
    }

    /**
     * Read only when BitmapAsset decodes a frame asset while cropRectF is set; bitmaps decoded
     * earlier keep their size.
     */
    public static void setInSampleSize(int inSampleSize) {
        CoverLayoutEngine.inSampleSize = inSampleSize;
    }

    public static String getCoverListFile() {
        return coverListFile;
    }

    public static void setCoverListFile(String coverListFile) {
        CoverLayoutEngine.coverListFile = coverListFile;
    }

    public static boolean isLocalTargetFromJSON() {
        return localTargetFromJSON;
    }

    public static void setLocalTargetFromJSON(boolean localTargetFromJSON) {
        CoverLayoutEngine.localTargetFromJSON = localTargetFromJSON;
    }

    /**
     * Logs each key and layout name; a null map does nothing.
     */
    private static void printoutCoverList(Map<String, CoverLayout> coverList) {

        if(null != coverList) {
            try {
                for (Map.Entry<String, CoverLayout> entry : coverList.entrySet()) {
                    String key = entry.getKey();
                    CoverLayout coverLayout_ = entry.getValue();
                    Log.i(TAG, "printoutCoverList: key: " + key + ", value: " + coverLayout_.getName());
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Public entry to sortCover for one map. For TEMPLATE_WITH_DOWNLOAD it sorts the template map,
     * because getCoverList(type) resolves that type there.
     */
    public static void sortCoverList(Context context, COVER_TYPE coverType) {

        try {
            Log.i(TAG, "sortCoverList: coverType: " + coverType);

            Map<String, CoverLayout> coverList = getCoverList(coverType);
            sortCover(context, coverList);
        }
        catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
