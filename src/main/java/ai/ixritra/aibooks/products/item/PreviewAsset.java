package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A file of a preview; name is relative to the catalogue base URL.
 */
public class PreviewAsset {
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("type")
    private String type;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
