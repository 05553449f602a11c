/*
 * Gson fills the four side values from the JSON keys left, top, right and bottom. They are
 * primitive floats, so a missing side reads as 0 rather than null, and there are no setters.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Bleed in millimetres on each side.
 */
public class Bleed {
    @Expose
    @SerializedName("left")
    private float left;
    @Expose
    @SerializedName("top")
    private float top;
    @Expose
    @SerializedName("right")
    private float right;
    @Expose
    @SerializedName("bottom")
    private float bottom;

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }
}
