/*
 * Gson-mapped holder for a displayed price. It holds the "value" string plus optional "colors" and
 * "strikethrough" lists. These are read and replaced only through plain getters and setters, with
 * no checks and no copying.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DisplayPrice {
    /**
     * Both lists stay null when the JSON omits their key, so callers must null-check them before
     * iterating.
     */
    @Expose
    @SerializedName("colors")
    private List<PriceColor> colors = null;
    @Expose
    @SerializedName("strikethrough")
    private List<String> strikethrough = null;
    @Expose
    @SerializedName("value")
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<PriceColor> getColors() {
        return colors;
    }

    public void setColors(List<PriceColor> colors) {
        this.colors = colors;
    }

    public List<String> getStrikethrough() {
        return strikethrough;
    }

    public void setStrikethrough(List<String> strikethrough) {
        this.strikethrough = strikethrough;
    }

}
