/*
 * Gson model for one slot in a layout, which may be a photo, text or barcode area. It holds
 * position, size and z order, plus text limits and styling used for text items. Numeric fields are
 * boxed Integer, so keys missing from the JSON stay null, and unboxing such a value into an int
 * throws a NullPointerException.
 */
package ai.dalridex.ixritra.service.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Item {

    /**
     * These three values are compared against itemType, which comes from the "item_type" key.
     */
    public static final String ITEM_TYPE_PHOTO = "photo";
    public static final String ITEM_TYPE_TEXT = "text";
    /**
     * These values are compared against textType, the "text_type" key, and mark a text item as
     * spine, title or subtitle.
     */
    public static final String TEXT_TYPE_SPINE = "spine_title";
    public static final String TEXT_TYPE_TITLE = "title";
    public static final String TEXT_TYPE_SUBTITLE = "sub_title";
    public static final String ITEM_TYPE_BARCODE = "barcode";

    @SerializedName("item_type")
    @Expose
    private String itemType;
    /**
     * Declared as Object, so Gson fills it with whatever JSON shape arrives, such as a string, a
     * Double, a map or null. Readers must check its type before casting.
     */
    @SerializedName("photo_direction")
    @Expose
    private Object photoDirection;
    /**
     * x, y, width, height and radius are read as integers, so a fractional JSON number fails to
     * parse.
     */
    @SerializedName("x")
    @Expose
    private Integer x;
    @SerializedName("y")
    @Expose
    private Integer y;
    @SerializedName("width")
    @Expose
    private Integer width;
    @SerializedName("height")
    @Expose
    private Integer height;
    @SerializedName("radius")
    @Expose
    private Integer radius;
    @SerializedName("text_type")
    @Expose
    private String textType;
    /**
     * maxTextLength and maxTextLines are null when the server omits them.
     */
    @SerializedName("max_text_length")
    @Expose
    private Integer maxTextLength;
    @SerializedName("max_text_lines")
    @Expose
    private Integer maxTextLines;
    @SerializedName("text_placeholder")
    @Expose
    private String textPlaceholder;
    @SerializedName("text_align")
    @Expose
    private String textAlign;
    @SerializedName("text_valign")
    @Expose
    private String textValign;
    @SerializedName("text_direction")
    @Expose
    private String textDirection;
    @SerializedName("font_size")
    @Expose
    private Integer fontSize;
    @SerializedName("font_color")
    @Expose
    private String fontColor;
    /**
     * Like photoDirection, this is untyped, and any JSON number arrives as a Double.
     */
    @SerializedName("font_leading")
    @Expose
    private Object fontLeading;
    /**
     * zIndex and sort are separate values taken from "z_index" and "sort", so drawing order and
     * list order are read independently.
     */
    @SerializedName("z_index")
    @Expose
    private Integer zIndex;
    @SerializedName("sort")
    @Expose
    private Integer sort;

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public Object getPhotoDirection() {
        return photoDirection;
    }

    public void setPhotoDirection(Object photoDirection) {
        this.photoDirection = photoDirection;
    }

    public Integer getX() {
        return x;
    }

    public void setX(Integer x) {
        this.x = x;
    }

    public Integer getY() {
        return y;
    }

    public void setY(Integer y) {
        this.y = y;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getRadius() {
        return radius;
    }

    public void setRadius(Integer radius) {
        this.radius = radius;
    }

    public String getTextType() {
        return textType;
    }

    public void setTextType(String textType) {
        this.textType = textType;
    }

    public Integer getMaxTextLength() {
        return maxTextLength;
    }

    public void setMaxTextLength(Integer maxTextLength) {
        this.maxTextLength = maxTextLength;
    }

    public Integer getMaxTextLines() {
        return maxTextLines;
    }

    public void setMaxTextLines(Integer maxTextLines) {
        this.maxTextLines = maxTextLines;
    }

    public String getTextPlaceholder() {
        return textPlaceholder;
    }

    public void setTextPlaceholder(String textPlaceholder) {
        this.textPlaceholder = textPlaceholder;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public String getTextValign() {
        return textValign;
    }

    public void setTextValign(String textValign) {
        this.textValign = textValign;
    }

    public String getTextDirection() {
        return textDirection;
    }

    public void setTextDirection(String textDirection) {
        this.textDirection = textDirection;
    }

    public Integer getFontSize() {
        return fontSize;
    }

    public void setFontSize(Integer fontSize) {
        this.fontSize = fontSize;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public Object getFontLeading() {
        return fontLeading;
    }

    public void setFontLeading(Object fontLeading) {
        this.fontLeading = fontLeading;
    }

    /**
     * The getter and setter names use ZIndex for the zIndex field, mapped from "z_index".
     */
    public Integer getZIndex() {
        return zIndex;
    }

    public void setZIndex(Integer zIndex) {
        this.zIndex = zIndex;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }
}
