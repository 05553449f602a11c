/*
 * Provides a Java front end to a native layout library, loaded when the class is initialised.
 * Callers fill a BuildParams with Image entries and mode settings. build serialises it to JSON,
 * hands that text and the static isFlip flag to the native build call, and parses the reply back
 * into the same BuildParams object. parseLayout and getSmallestPossibleRect are thinner wrappers
 * that pass JSON text to native calls and turn the reply into RectF values. setFlip must be called
 * before build for its flag to apply, because the flag is read from shared static state on each
 * call.
 */
package com.dranoto.lb;

import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeLayoutBuilder {

    private static final String TAG = NativeLayoutBuilder.class.getName();

    /**
     * Scale factor used by Rect.fromJson to round coordinates to four decimal places.
     */
    public static final float ROUND_FLOAT = 10000;

    /**
     * Sent to the native side as its ordinal, so reordering or inserting constants changes the
     * number the library receives.
     */
    public enum DrawMode {
        FULL, RIGHT_HALF_ONLY, LEFT_HALF_ONLY,
    }

    /**
     * Serialised by ordinal in BuildParams.toJsonObject, so new constants must go at the end to
     * keep existing numbers stable.
     */
    public enum BuilderMode {
        PHOTO_BOOK,
        COLLAGE_PACKED,
        COLLAGE_BRIC_BOX,
        COLLAGE_BRIC_CROP,
        GOLDEN_RATIO_LAYOUT,
        GOLDEN_RATIO_LAYOUT_V2,
        GOLDEN_RATIO_LAYOUT_V3,
        LAY_FLAT_LAYOUT_V1,
        COLLAGE_BRIC_V2,
        LAY_FLAT_LAYOUT_V2,
        GOLDEN_RATIO_LAYOUT_V3_EXT ,
        COLLAGE_BRIC_V2_EXT,
        COLLAGE_BRIC_V3,
        COLLAGE_BRIC_V3_NO_TXT,
        COLLAGE_BRIC_LAYFLAT,
        COLLAGE_BRIC_LAYFLAT_NO_TXT,
    }

    /**
     * Decoded in build by indexing TextType.values() with the native integer, so constant order
     * must match the numbers the library returns.
     */
    public enum TextType {
        CAPTION, PAGE_NUMBER
    }

    /**
     * Mutable float rectangle whose setters and scale return this, so calls can be chained on one
     * instance.
     */
    public static class Rect {

        private float left;
        private float top;
        private float right;
        private float bottom;

        public float getLeft() {
            return left;
        }

        public Rect setLeft(float left) {
            this.left = left;
            return this;
        }

        public float getTop() {
            return top;
        }

        public Rect setTop(float top) {
            this.top = top;
            return this;
        }

        public float getRight() {
            return right;
        }

        public Rect setRight(float right) {
            this.right = right;
            return this;
        }

        public float getBottom() {
            return bottom;
        }

        public Rect setBottom(float bottom) {
            this.bottom = bottom;
            return this;
        }

        public JSONObject toJsonObject() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("left", left);
            jsonObject.put("top", top);
            jsonObject.put("right", right);
            jsonObject.put("bottom", bottom);
            return jsonObject;
        }

        // Reads a number as double, falling back to int, and to 0 if neither works
        private double getDouble(JSONObject jsonObject, String name) {
            double result;
            try {
                result = jsonObject.getDouble(name);
            } catch (Throwable ignored) {
                try {
                    result = jsonObject.getInt(name);
                } catch (Throwable ignored1) {
                    return 0d;
                }
            }
            return result;
        }

        /**
         * Overwrites this instance in place and returns it, so build can create and fill a Rect in
         * one expression.
         */
        public Rect fromJson(JSONObject jsonObject) throws JSONException {
            left = new Double(getDouble(jsonObject, "left")).floatValue();
            top = new Double(getDouble(jsonObject, "top")).floatValue();
            right = new Double(getDouble(jsonObject, "right")).floatValue();
            bottom = new Double(getDouble(jsonObject, "bottom")).floatValue();

            // Multiplying by ROUND_FLOAT, rounding to an int, then dividing by ROUND_FLOAT as a
            // float keeps four decimals. For example, 0.123456 becomes 1234.56, rounds to 1235,
            // and ends as 0.1235.
            left = Math.round(left * ROUND_FLOAT) / ROUND_FLOAT;
            top = Math.round(top * ROUND_FLOAT) / ROUND_FLOAT;
            right = Math.round(right * ROUND_FLOAT) / ROUND_FLOAT;
            bottom = Math.round(bottom * ROUND_FLOAT) / ROUND_FLOAT;

            Log.d(TAG, "fromJson: " + this);
            return this;
        }

        @Override
        public String toString() {
            return "Rect{" +
                    "left=" + left +
                    ", top=" + top +
                    ", right=" + right +
                    ", bottom=" + bottom +
                    '}';
        }

        /**
         * Scales in place rather than returning a copy. x factors apply to left and right, y
         * factors to top and bottom, so width and height scale by the same factors.
         */
        public Rect scale(float xScale, float yScale) {
            this.left = this.left * xScale;
            this.top = this.top * yScale;
            this.right = this.right * xScale;
            this.bottom = this.bottom * yScale;
            return this;
        }

        /**
         * Can be negative if right is less than left, since no ordering between the edges is
         * enforced.
         */
        public float width() {
            return right - left;
        }

        public float height() {
            return bottom - top;
        }
    }

    public static class Size {

        private float width;
        private float height;

        public Size() {
        }

        public Size(float width, float height) {
            this.width = width;
            this.height = height;
        }

        public float getWidth() {
            return width;
        }

        public Size setWidth(float width) {
            this.width = width;
            return this;
        }

        public float getHeight() {
            return height;
        }

        public Size setHeight(float height) {
            this.height = height;
            return this;
        }

        public JSONObject toJsonObject() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("width", width);
            jsonObject.put("height", height);
            return jsonObject;
        }

        /**
         * Unlike Rect.fromJson, this uses getDouble directly and does no rounding. A missing or
         * non-numeric key throws JSONException to the caller.
         */
        public Size fromJson(JSONObject jsonObject) throws JSONException {
            this.width = new Double(jsonObject.getDouble("width")).floatValue();
            this.height = new Double(jsonObject.getDouble("height")).floatValue();
            return this;
        }

        @Override
        public String toString() {
            return "Size{" +
                    "width=" + width +
                    ", height=" + height +
                    '}';
        }
    }

    /**
     * Per-photo record. The size, aoi and other input fields are sent to the native builder, while
     * targetRect and sourceRect are overwritten by build from its reply.
     */
    public static class Image {

        private Size size;
        private Rect aoi;
        private Rect targetRect;
        private Rect sourceRect;
        private Rect photoRect;
        /**
         * Defaults of 0 for pageIndex and 1 for spread are serialised unless a caller changes
         * them.
         */
        private int pageIndex = 0;
        private int spread = 1;
        private int layoutHint;
        private float qualityScore = 0f;

        public Size getSize() {
            return size;
        }

        public Image setSize(Size size) {
            this.size = size;
            return this;
        }

        public Rect getAoi() {
            return aoi;
        }

        public Image setAoi(Rect aoi) {
            this.aoi = aoi;
            return this;
        }

        public Rect getTargetRect() {
            return targetRect;
        }

        public Image setTargetRect(Rect targetRect) {
            this.targetRect = targetRect;
            return this;
        }

        public Rect getSourceRect() {
            return sourceRect;
        }

        public Image setSourceRect(Rect sourceRect) {
            this.sourceRect = sourceRect;
            return this;
        }

        public Rect getPhotoRect() {
            return photoRect;
        }

        public Image setPhotoRect(Rect photoRect) {
            this.photoRect = photoRect;
            return this;
        }

        public float getQualityScore() {
            return qualityScore;
        }

        public Image setQualityScore(float qualityScore) {
            this.qualityScore = qualityScore;
            return this;
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public Image setPageIndex(int pageIndex) {
            this.pageIndex = pageIndex;
            return this;
        }

        public int getSpread() {
            return spread;
        }

        public Image setSpread(int spread) {
            this.spread = spread;
            return this;
        }

        public int getLayoutHint() {
            return layoutHint;
        }

        public void setLayoutHint(int layoutHint) {
            this.layoutHint = layoutHint;
        }

        /**
         * Rectangles that are null are left out of the JSON rather than written as null. The four
         * scalar fields are always written, even at their default values.
         */
        public JSONObject toJsonObject() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            if (size != null) {
                jsonObject.put("size", size.toJsonObject());
            }
            if (aoi != null) {
                jsonObject.put("aoi", aoi.toJsonObject());
            }
            if (targetRect != null) {
                jsonObject.put("targetRect", targetRect.toJsonObject());
            }
            if (sourceRect != null) {
                jsonObject.put("sourceRect", sourceRect.toJsonObject());
            }
            if (photoRect != null) {
                jsonObject.put("photoRect", photoRect.toJsonObject());
            }
            jsonObject.put("pageIndex", pageIndex);
            jsonObject.put("spread", spread);
            jsonObject.put("layoutHint", layoutHint);
            jsonObject.put("qualityScore", qualityScore);
            return jsonObject;
        }

        /**
         * Only size and the rectangles appear here; the page, spread, hint and score fields are
         * left out of the log text.
         */
        @Override
        public String toString() {
            return "Image{" +
                    "size=" + size +
                    ", aoi=" + aoi +
                    ", targetRect=" + targetRect +
                    ", sourceRect=" + sourceRect +
                    ", photoRect=" + photoRect +
                    '}';
        }
    }

    /**
     * Filled only from the native reply in build. BuildParams.toJsonObject does not serialise the
     * text list, so Text values never travel to the native side.
     */
    public static class Text {
        private Rect targetRect;
        private int pageIndex = 0;
        private TextType textType;
        private int order = 0;

        public Rect getTargetRect() {
            return targetRect;
        }

        public void setTargetRect(Rect targetRect) {
            this.targetRect = targetRect;
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public void setPageIndex(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        public TextType getTextType() {
            return textType;
        }

        public void setTextType(TextType textType) {
            this.textType = textType;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        @Override
        public String toString() {
            return "Text{" +
                    "targetRect=" + targetRect +
                    ", pageIndex=" + pageIndex +
                    ", textType=" + textType +
                    ", order=" + order +
                    '}';
        }
    }

    /**
     * Carries both the input to build and its output. The images' rectangles, textList, targetSize
     * and alternativeSizeList are updated in place after a build call.
     */
    public static class BuildParams {

        private Image[] images;
        /**
         * build calls fromJson on this same Size object, so any Size instance passed to
         * setTargetSize is mutated by the result.
         */
        private Size targetSize = new Size(2160, 1080);
        private float borderWidth = 10;
        private DrawMode drawMode = DrawMode.FULL;
        private BuilderMode builderMode = BuilderMode.PHOTO_BOOK;
        private int alternativeIndex = 0;
        /**
         * Serialised element by element; a null array here makes toJsonObject throw.
         */
        private int alternativeIndexList[] = {0, 0};
        /**
         * build writes indices 0 and 1 of this array from the reply, so a replacement array must
         * have at least two elements. Otherwise build stops at that point, leaving earlier updates
         * in place.
         */
        private int alternativeSizeList[] = {0, 0};
        private int goldenRatioColumns = 4;
        private int goldenRatioRows = 4;
        private boolean supportBleeding = false;
        private float pageAspectRatio = 1.f;
        public int useAlternativeSet = 0;
        /**
         * build appends to this list without clearing it, so repeated builds on one BuildParams
         * accumulate Text entries.
         */
        private List<Text> textList = new ArrayList<>();

        public Image[] getImages() {
            return images;
        }

        public BuildParams setImages(Image[] images) {
            this.images = images;
            return this;
        }

        public Size getTargetSize() {
            return targetSize;
        }

        public BuildParams setTargetSize(Size targetSize) {
            this.targetSize = targetSize;
            return this;
        }

        public float getBorderWidth() {
            return borderWidth;
        }

        public BuildParams setBorderWidth(float borderWidth) {
            this.borderWidth = borderWidth;
            return this;
        }

        public DrawMode getDrawMode() {
            return drawMode;
        }

        public BuildParams setDrawMode(DrawMode drawMode) {
            this.drawMode = drawMode;
            return this;
        }

        public BuilderMode getBuilderMode() {
            return builderMode;
        }

        public BuildParams setBuilderMode(BuilderMode builderMode) {
            this.builderMode = builderMode;
            return this;
        }

        public int getAlternativeIndex() {
            return alternativeIndex;
        }

        public BuildParams setAlternativeIndex(int alternativeIndex) {
            this.alternativeIndex = alternativeIndex;
            return this;
        }

        public int getGoldenRatioColumns() {
            return goldenRatioColumns;
        }

        public BuildParams setGoldenRatioColumns(int goldenRatioColumns) {
            this.goldenRatioColumns = goldenRatioColumns;
            return this;
        }

        public int getGoldenRatioRows() {
            return goldenRatioRows;
        }

        public BuildParams setGoldenRatioRows(int goldenRatioRows) {
            this.goldenRatioRows = goldenRatioRows;
            return this;
        }

        public int[] getAlternativeIndexList() {
            return alternativeIndexList;
        }

        public BuildParams setAlternativeIndexList(int[] alternativeIndexList) {
            this.alternativeIndexList = alternativeIndexList;
            return this;
        }

        public int[] getAlternativeSizeList() {
            return alternativeSizeList;
        }

        public void setAlternativeSizeList(int[] alternativeSizeList) {
            this.alternativeSizeList = alternativeSizeList;
        }

        public int getUseAlternativeSet() {
            return useAlternativeSet;
        }

        public void setUseAlternativeSet(int useAlternativeSet) {
            this.useAlternativeSet = useAlternativeSet;
        }

        public List<Text> getTextList() {
            return textList;
        }

        public void setTextList(List<Text> textList) {
            this.textList = textList;
        }

        public boolean isSupportBleeding() {
            return supportBleeding;
        }

        public void setSupportBleeding(boolean supportBleeding) {
            this.supportBleeding = supportBleeding;
        }

        public float getPageAspectRatio() {
            return pageAspectRatio;
        }

        public void setPageAspectRatio(float pageAspectRatio) {
            this.pageAspectRatio = pageAspectRatio;
        }

        /**
         * A null images array yields an empty "images" array and numberOfImages of 0. The enums
         * are written as ordinals, and textList is not written.
         */
        public JSONObject toJsonObject() throws JSONException {
            JSONObject jsonObject = new JSONObject();

            JSONArray imagesJsonObject = new JSONArray();
            if (images != null) {
                for (Image image : images) {
                    // Calls image.toJsonObject a second time only to log it; the object actually
                    // put into the array is built on the next line.
                    Log.d(TAG, "toJsonObject: " + image.toJsonObject().toString());
                    imagesJsonObject.put(image.toJsonObject());
                }
            }
            jsonObject.put("images", imagesJsonObject);
            jsonObject.put("numberOfImages", images != null ? images.length : 0);
            jsonObject.put("targetSize", targetSize.toJsonObject());
            jsonObject.put("borderWidth", borderWidth);
            jsonObject.put("drawMode", drawMode.ordinal());
            jsonObject.put("builderMode", builderMode.ordinal());
            jsonObject.put("alternativeIndex", alternativeIndex);
            jsonObject.put("useAlternativeSet", useAlternativeSet);
            JSONArray alternativeIndexListJsonObject = new JSONArray();
            for (int i : alternativeIndexList) {
                alternativeIndexListJsonObject.put(i);
            }
            jsonObject.put("alternativeIndexList", alternativeIndexListJsonObject);

            JSONArray alternativeSizeListJsonObject = new JSONArray();
            for (int i : alternativeSizeList) {
                alternativeSizeListJsonObject.put(i);
            }
            jsonObject.put("alternativeSizeList", alternativeSizeListJsonObject);

            jsonObject.put("goldenRatioColumns", goldenRatioColumns);
            jsonObject.put("goldenRatioRows", goldenRatioRows);

            jsonObject.put("supportBleeding", supportBleeding);
            jsonObject.put("pageAspectRatio", pageAspectRatio);

            return jsonObject;
        }

        @Override
        public String toString() {
            return "BuildParams{" +
                    "images=" + Arrays.toString(images) +
                    ", targetSize=" + targetSize +
                    ", borderWidth=" + borderWidth +
                    ", drawMode=" + drawMode +
                    '}';
        }
    }


    /**
     * The int casts truncate toward zero, so 10.9 becomes 10 and -0.5 becomes 0. Fractional edges
     * are dropped rather than rounded.
     */
    public static android.graphics.Rect getRect(Rect rect) {
        return new android.graphics.Rect((int) rect.getLeft(), (int) rect.getTop(), (int) rect.getRight(), (int) rect.getBottom());
    }

    /**
     * Any failure is printed and swallowed, whether from serialisation, the native call, JSON
     * parsing, an out-of-range index or a missing key. The same buildParams is then returned with
     * whatever updates happened before the failure, so callers cannot tell success from a partial
     * result by the return value alone.
     */
    public static BuildParams build(BuildParams buildParams){
        try {
            JSONObject inputJsonObject = buildParams.toJsonObject();
            Log.d(TAG, "build: " + inputJsonObject.toString());
            // Reads the static isFlip at call time, so a setFlip call from elsewhere changes the
            // behaviour of every later build.
            String resultString = build(inputJsonObject.toString(), isFlip);
            Log.d(TAG, "build: " + resultString);

            JSONObject jsonObject = new JSONObject(resultString);
            JSONArray images = jsonObject.getJSONArray("images");
            // The reply's images are matched to buildParams.images by position. If the reply has
            // more entries than the input array, the extra index throws and the catch ends
            // processing.
            for(int i=0; i< images.length(); i++){
                JSONObject jsonObject1 = images.getJSONObject(i);

                // Both rectangles pass through Rect.fromJson, so their coordinates are rounded to
                // four decimals, and missing edges inside a present object become 0. A missing
                // targetRect or sourceRect object throws instead.
                buildParams.images[i].setTargetRect(new Rect().fromJson(jsonObject1.getJSONObject("targetRect")));
                buildParams.images[i].setSourceRect(new Rect().fromJson(jsonObject1.getJSONObject("sourceRect")));
            }
            // A missing or JSON null "textList" is skipped, leaving textList unchanged.
            if (jsonObject.has("textList") && !jsonObject.isNull("textList")) {
                JSONArray textList = jsonObject.getJSONArray("textList");
                for (int i = 0; i < textList.length(); i++) {
                    JSONObject jsonObject1 = textList.getJSONObject(i);
                    Text text = new Text();
                    text.setTargetRect(new Rect().fromJson(jsonObject1.getJSONObject("targetRect")));
                    text.setPageIndex(jsonObject1.getInt("pageIndex"));
                    int textTypeValue = jsonObject1.getInt("textType");
                    TextType[] values = TextType.values();
                    // An integer outside the TextType range throws ArrayIndexOutOfBoundsException,
                    // which the outer catch absorbs after the earlier texts have already been
                    // added.
                    text.setTextType(values[textTypeValue]);
                    text.setOrder(jsonObject1.getInt("order"));
                    buildParams.textList.add(text);
                }
            }
            Log.d(TAG, "build: " + buildParams.textList);

            // update targetSize
            buildParams.targetSize.fromJson(jsonObject.getJSONObject("targetSize"));

            // update alternative size list
            JSONArray alternativeSizeJSonArray = jsonObject.getJSONArray("alternativeSizeList");
            // Only the first two entries are read; a reply with fewer than two throws
            // JSONException here, after the rectangles, texts and targetSize have already been
            // updated.
            buildParams.alternativeSizeList[0] = alternativeSizeJSonArray.getInt(0);
            buildParams.alternativeSizeList[1] = alternativeSizeJSonArray.getInt(1);

            Log.i(TAG, "build: alternativeSizeList = " + buildParams.alternativeSizeList[0] + " " + buildParams.alternativeSizeList[1]);
        }catch (Throwable e){
            e.printStackTrace();
        }
        return buildParams;
    }

    /**
     * Each input string is added as a JSON string element, not parsed, so the native call receives
     * an array of strings. The aspect ratio is passed through unchanged.
     */
    public static List<RectF> parseLayout(float aspectRatio, String... layoutJsonStrings) {
        JSONArray inputJSonArray = new JSONArray();
        for (int i = 0; i < layoutJsonStrings.length; i++) {
            inputJSonArray.put(layoutJsonStrings[i]);
        }

        List<RectF> rectList = new ArrayList<>();

        String resultString = parseLayout(aspectRatio, inputJSonArray.toString());
        Log.d(TAG, "parseLayout: " + resultString);

        // A JSONException stops parsing but keeps rectangles already added, so the returned list
        // may be partial or empty. It is never null.
        try {
            JSONArray resultJsonArray = new JSONArray(resultString);
            for (int i = 0; i < resultJsonArray.length(); i++) {
                JSONObject jsonObject = resultJsonArray.getJSONObject(i);
                // Expects each reply element to be an object with numeric left, top, right and
                // bottom. Unlike Rect.fromJson, no rounding or default of 0 applies here.
                rectList.add(new RectF((float)jsonObject.getDouble("left"), (float)jsonObject.getDouble("top"),
                        (float)jsonObject.getDouble("right"), (float)jsonObject.getDouble("bottom")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "parseLayout: " + rectList);

        return rectList;
    }

    /**
     * Returns the fixed rectangle (0, 0, 0.25, 0.5) whenever the native reply cannot be parsed as
     * an object with all four edges.
     */
    public static RectF getSmallestPossibleRect() {
        RectF defaultSmallestPossibleRect = new RectF(0, 0, 0.25f, 0.5f);
        try {
            JSONObject resultJSonObject = new JSONObject(getSmallestPossibleRectJson());
            return new RectF((float) resultJSonObject.getDouble("left"), (float) resultJSonObject.getDouble("top"),
                    (float) resultJSonObject.getDouble("right"), (float) resultJSonObject.getDouble("bottom"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultSmallestPossibleRect;
    }

    /**
     * Shared by every caller of build, since it is static and public and read on each build call.
     */
    public static boolean isFlip;
    public static void setFlip(boolean flip) {
        isFlip = flip;
    }
    public static boolean getFlip(){
        return isFlip;
    }

    /**
     * Public native entry point taking the serialised BuildParams and the flip flag and returning
     * JSON text. build parses that reply for images, textList, targetSize and alternativeSizeList.
     */
    public native static String build(String json, boolean b);

    private native static String parseLayout(float aspectRatio, String layoutJsonString);

    private native static String getSmallestPossibleRectJson();

    static {
        // Runs once at class initialisation. If the library cannot be loaded, the error surfaces
        // on first use of the class, and none of the native methods are usable.
        System.loadLibrary("layout_builder");
    }
}
