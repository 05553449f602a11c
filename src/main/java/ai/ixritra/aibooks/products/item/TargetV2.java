/*
 * Places a photo on a preview with the same settable box as Target, plus a rotation, a shadow
 * flag, a mask and a relative box, all read from JSON. Only the box has setters, so rotate,
 * addShadows, mask and relative keep their parsed values. A missing mask or relative reads as
 * null.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Where a photo goes on a preview, in fractions of the preview background.
 */
public class TargetV2 {
    @Expose
    @SerializedName("x")
    private float x;
    @Expose
    @SerializedName("y")
    private float y;
    @Expose
    @SerializedName("width")
    private float width;
    @Expose
    @SerializedName("height")
    private float height;
    @Expose
    @SerializedName("rotate")
    private float rotate;
    /**
     * Gson builds this class through its implicit no-argument constructor, so when the JSON has no
     * addShadows key the field keeps this true. Only an explicit false turns it off.
     */
    @Expose
    @SerializedName("addShadows")
    private boolean addShadows = true;
    @Expose
    @SerializedName("mask")
    private Mask mask;
    @Expose
    @SerializedName("relative")
    private Relative relative;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getRotate() {
        return rotate;
    }

    public boolean isAddShadows() {
        return addShadows;
    }

    public Mask getMask() {
        return mask;
    }

    public Relative getRelative() {
        return relative;
    }
}
