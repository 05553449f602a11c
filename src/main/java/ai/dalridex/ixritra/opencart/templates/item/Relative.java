/*
 * Read from JSON, it can give a place in two forms: as the edges left, top, right and bottom, and
 * as a corner x, y with a width and height. All eight are boxed Floats with getters only, so any
 * field absent from the JSON reads as null.
 */
package ai.dalridex.ixritra.opencart.templates.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A target's place on its surface, as fractions of the surface size.
 */
public class Relative {
    @SerializedName("left")
    @Expose
    private Float left;
    @SerializedName("top")
    @Expose
    private Float top;
    @SerializedName("right")
    @Expose
    private Float right;
    @SerializedName("bottom")
    @Expose
    private Float bottom;
    /**
     * The two forms sit side by side; nothing here derives one from the other, so each getter
     * returns exactly what the JSON held.
     */
    @SerializedName("x")
    @Expose
    private Float x;
    @SerializedName("y")
    @Expose
    private Float y;
    @SerializedName("width")
    @Expose
    private Float width;
    @SerializedName("height")
    @Expose
    private Float height;

    public Float getLeft() {
        return left;
    }

    public Float getTop() {
        return top;
    }

    public Float getRight() {
        return right;
    }

    public Float getBottom() {
        return bottom;
    }

    public Float getX() {
        return x;
    }

    public Float getY() {
        return y;
    }

    public Float getWidth() {
        return width;
    }

    public Float getHeight() {
        return height;
    }
}
