/*
 * Gson data model for an asset's content, with image fields (orientation, rotate, flips,
 * assetName, original, resized, crop, folderKey) and text fields (text, align, font, hint) side by
 * side. Nothing here ties the two groups together, so the JSON decides which fields are filled and
 * the rest stay null. Asset refers to one through its source field, and the accessors only read or
 * replace fields.
 */
package ai.dalridex.ixritra.opencart.templates.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Source {
    /**
     * Raw Integers with no range or unit checks; both are null when absent.
     */
    @SerializedName("orientation")
    @Expose
    private Integer orientation;
    @SerializedName("rotate")
    @Expose
    private Integer rotate;
    /**
     * Boxed flags: null means the key was absent, distinct from false.
     */
    @SerializedName("flipHorizontal")
    @Expose
    private Boolean flipHorizontal;
    @SerializedName("flipVertical")
    @Expose
    private Boolean flipVertical;
    @SerializedName("assetName")
    @Expose
    private String assetName;
    @SerializedName("original")
    @Expose
    private String original;
    /**
     * Null rather than empty when the key is missing; its entries are stored as given.
     */
    @SerializedName("resized")
    @Expose
    private List<String> resized = null;
    /**
     * Crop is a separate nested object, null when absent.
     */
    @SerializedName("crop")
    @Expose
    private Crop crop;
    @SerializedName("text")
    @Expose
    private String text;
    @SerializedName("folderKey")
    @Expose
    private String folderKey;
    /**
     * Independent of Asset.align; both can be set, and nothing here merges them.
     */
    @SerializedName("align")
    @Expose
    private String align;
    /**
     * Shares the Font type with Pages, but each holds its own instance.
     */
    @SerializedName("font")
    @Expose
    private Font font;
    @SerializedName("hint")
    @Expose
    private String hint;


    /**
     * May return null; unboxing it into a boolean throws NullPointerException.
     */
    public Boolean getFlipHorizontal() {
        return flipHorizontal;
    }

    public void setFlipHorizontal(Boolean flipHorizontal) {
        this.flipHorizontal = flipHorizontal;
    }

    public Boolean getFlipVertical() {
        return flipVertical;
    }

    public void setFlipVertical(Boolean flipVertical) {
        this.flipVertical = flipVertical;
    }



    /**
     * May return null; check before using it in arithmetic.
     */
    public Integer getOrientation() {
        return orientation;
    }

    public void setOrientation(Integer orientation) {
        this.orientation = orientation;
    }

    public Integer getRotate() {
        return rotate;
    }

    public void setRotate(Integer rotate) {
        this.rotate = rotate;
    }

    public String getAlign() {
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public Crop getCrop() {
        return crop;
    }

    public void setCrop(Crop crop) {
        this.crop = crop;
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public String getOriginal() {
        return original;
    }

    public void setOriginal(String original) {
        this.original = original;
    }

    /**
     * Returns the live list, so changes by the caller alter this source.
     */
    public List<String> getResized() {
        return resized;
    }

    public void setResized(List<String> resized) {
        this.resized = resized;
    }

    public String getFolderKey() {
        return folderKey;
    }

    public void setFolderKey(String folderKey) {
        this.folderKey = folderKey;
    }

    /**
     * Null when the asset carries no "text" key, as image sources may.
     */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }
}
