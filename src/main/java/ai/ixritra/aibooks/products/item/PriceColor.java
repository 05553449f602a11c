/*
 * Pairs one colour string with the list of display price values it applies to, as Gson parses
 * them. A missing values key leaves the list null.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Colour of the given parts of a display price.
 */
public class PriceColor {
    @Expose
    @SerializedName("color")
    private String color;
    @Expose
    @SerializedName("values")
    private List<String> values;

    public String getColor() {
        return color;
    }

    public List<String> getValues() {
        return values;
    }
}
