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

    public String getSource() {
        return source;
    }
}
