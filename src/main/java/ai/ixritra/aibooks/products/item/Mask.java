package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A mask image; source is relative to ProductUtils.getBaseURL().
 */
public class Mask {
    @Expose
    @SerializedName("source")
    private String source;

    public String getSource() {
        return source;
    }
}
