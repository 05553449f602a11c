/*
 * Holds a box read from JSON as four floats, x, y, width and height, exposed through getters only.
 * Target and TargetV2 each carry one under the key relative.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A box given in fractions of its parent.
 */
public class Relative {
    /**
     * A key absent from the JSON leaves its field at 0.
     */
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

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
