/*
 * Gson data model for a page: a list of Asset elements, a background color string and a Font.
 */
package ai.dalridex.ixritra.opencart.templates.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Pages {
    /**
     * Null rather than empty when the key is missing. Each Asset may nest further assets, so a
     * full scan must recurse.
     */
    @SerializedName("assets")
    @Expose
    private List<Asset> assets = null;
    @SerializedName("backgroundColor")
    @Expose
    private String backgroundColor;
    /**
     * The same Font type as Source.font; the two are separate objects.
     */
    @SerializedName("font")
    @Expose
    private Font font;

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public List<Asset> getAssets() {
        return assets;
    }

    public void setAssets(List<Asset> assets) {
        this.assets = assets;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }
}
