/*
 * Gson fills the source, a Target and the rotate value for one orientation, with no setters.
 * rotate is a primitive float, so a missing key reads as 0.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Preview background for one orientation of the photo.
 */
public class PreviewOrientation {
    @Expose
    @SerializedName("source")
    private String source;
    @Expose
    @SerializedName("target")
    private Target target;
    @Expose
    @SerializedName("rotate")
    private float rotate;

    public String getSource() {
        return source;
    }

    public Target getTarget() {
        return target;
    }

    public float getRotate() {
        return rotate;
    }
}
