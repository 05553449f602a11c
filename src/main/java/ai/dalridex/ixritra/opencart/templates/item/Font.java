/*
 * Gson data model for text styling: family, color, PostScript name and source as strings, plus a
 * nested PrettyName object. Both Pages and Source embed one in their font field.
 */
package ai.dalridex.ixritra.opencart.templates.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Font {

    @SerializedName("family")
    @Expose
    private String family;
    /**
     * Kept as the raw JSON string; nothing here parses or checks the color format.
     */
    @SerializedName("color")
    @Expose
    private String color;
    @SerializedName("postScriptName")
    @Expose
    private String postScriptName;
    @SerializedName("source")
    @Expose
    private String source;
    /**
     * A nested object, not a string; it is null when the key is absent.
     */
    @SerializedName("prettyName")
    @Expose
    private PrettyName prettyName;

    public String getFamily() {
        return family;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getPostScriptName() {
        return postScriptName;
    }

    public void setPostScriptName(String postScriptName) {
        this.postScriptName = postScriptName;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public PrettyName getPrettyName() {
        return prettyName;
    }

    public void setPrettyName(PrettyName prettyName) {
        this.prettyName = prettyName;
    }
}
