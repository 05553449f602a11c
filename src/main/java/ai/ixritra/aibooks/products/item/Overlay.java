/*
 * Gson fills an overlay's name, source and list of Asset images from the JSON. There are no
 * setters, and a missing assets key leaves the list null rather than empty.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An overlay drawn over a print; source is relative to ProductUtils.getBaseURL().
 */
public class Overlay {
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("source")
    private String source;
    @Expose
    @SerializedName("assets")
    private List<Asset> assets;

    public String getName() {
        return name;
    }

    public String getSource() {
        return source;
    }

    public List<Asset> getAssets() {
        return assets;
    }
}
