/*
 * Gson data model for placing an asset: objects of types Mm, Px and Relative, a background color
 * string, a Mask and a resizeForBleeds flag. Asset holds one in its target field, and each
 * accessor only reads or replaces one field.
 */
package ai.dalridex.ixritra.opencart.templates.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Target {

    @SerializedName("mm")
    @Expose
    private Mm mm;
    @SerializedName("px")
    @Expose
    private Px px;
    @SerializedName("backgroundColor")
    @Expose
    private String backgroundColor;
    /**
     * Each nested object is null when its key is absent, so check before reading through it.
     */
    @SerializedName("relative")
    @Expose
    private Relative relative;
    /**
     * The Mask carries its own folderKey, source and crop flag.
     */
    @SerializedName("mask")
    @Expose
    private Mask mask;
    /**
     * Boxed, so an absent key yields null, distinct from false.
     */
    @SerializedName("resizeForBleeds")
    @Expose
    private Boolean resizeForBleeds;

    public Relative getRelative() {
        return relative;
    }

    public void setRelative(Relative relative) {
        this.relative = relative;
    }

    public Mm getMm() {
        return mm;
    }

    public void setMm(Mm mm) {
        this.mm = mm;
    }

    public Px getPx() {
        return px;
    }

    public void setPx(Px px) {
        this.px = px;
    }

    public Mask getMask() {
        return mask;
    }

    public void setMask(Mask mask) {
        this.mask = mask;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * May return null; compare with Boolean.TRUE instead of unboxing.
     */
    public Boolean getResizeForBleeds() {
        return resizeForBleeds;
    }

    public void setResizeForBleeds(Boolean resizeForBleeds) {
        this.resizeForBleeds = resizeForBleeds;
    }
}
