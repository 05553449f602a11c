/*
 * Gson model for one layout: a side value, an orientation identifier, and the list of Item slots
 * placed on it.
 */
package ai.dalridex.ixritra.service.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LayoutPattern {

    /**
     * These values are compared against layoutIdentifier, the "layout_identifier" key, for
     * landscape, portrait and square.
     */
    public static final String LAYOUT_IDENTIFIER_LANDSCAPE = "L";
    public static final String LAYOUT_IDENTIFIER_PORTRAIT = "P";
    public static final String LAYOUT_IDENTIFIER_SQUARE = "S";


    @SerializedName("side")
    @Expose
    private Object side;
    @SerializedName("layout_identifier")
    @Expose
    private String layoutIdentifier;
    @SerializedName("items")
    @Expose
    private List<Item> items = null;

    public Object getSide() {
        return side;
    }

    public void setSide(Object side) {
        this.side = side;
    }

    public String getLayoutIdentifier() {
        return layoutIdentifier;
    }

    public void setLayoutIdentifier(String layoutIdentifier) {
        this.layoutIdentifier = layoutIdentifier;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }


}
