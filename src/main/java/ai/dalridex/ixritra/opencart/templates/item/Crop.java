/*
 * Holds the four edges of a crop, read from the JSON fields left, top, right and bottom; they are
 * boxed Integers, so an edge missing from the JSON reads as null rather than 0, and a caller that
 * unboxes it must check first.
 */
package ai.dalridex.ixritra.opencart.templates.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The crop of a source image, in pixels of the image.
 */
public class Crop {
    @SerializedName("left")
    @Expose
    private Integer left;
    @SerializedName("top")
    @Expose
    private Integer top;
    @SerializedName("right")
    @Expose
    private Integer right;
    @SerializedName("bottom")
    @Expose
    private Integer bottom;

    public Integer getLeft() {
        return left;
    }

    public Integer getTop() {
        return top;
    }

    public Integer getRight() {
        return right;
    }

    public Integer getBottom() {
        return bottom;
    }
}
