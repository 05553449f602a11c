/*
 * Four Float edges read from the JSON fields left, top, right and bottom, with getters only; a
 * missing edge reads as null, so a caller must check before unboxing it to a float.
 */
package ai.dalridex.ixritra.opencart.templates.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A target's place on its surface, in pixels.
 */
public class Px {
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
}
