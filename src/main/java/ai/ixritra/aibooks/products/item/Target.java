/*
 * Places a photo on a surface using x, y, width and height read from JSON, which callers can
 * overwrite through the setters. The nested relative box and mask have getters only. A key missing
 * from the JSON leaves its float at 0 and the relative box or mask null, so callers of getRelative
 * or getMask must allow for null.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Where a photo goes on a surface, in fractions of the surface.
 */
public class Target {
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
    @SerializedName("relative")
    private Relative relative;
    @Expose
    @SerializedName("mask")
    private Mask mask;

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

    public Relative getRelative() {
        return relative;
    }

    public Mask getMask() {
        return mask;
    }
}
