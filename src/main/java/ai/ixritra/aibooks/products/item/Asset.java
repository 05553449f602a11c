/*
 * Gson fills source, type and target from the matching JSON keys. With no setters, the values are
 * read-only once parsed, and a missing key leaves its field null.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An image of an overlay; source is relative to ProductUtils.getBaseURL().
 */
public class Asset {
    @Expose
    @SerializedName("source")
    private String source;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("target")
    private Target target;

    public String getSource() {
        return source;
    }

    public String getType() {
        return type;
    }

    public Target getTarget() {
        return target;
    }
}
