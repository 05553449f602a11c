/*
 * Describes one product offered as an upsell, read from JSON: its product id, name, description
 * and message, and a lowerLimit and upperLimit pair. Upsells keeps a list of these. Both limits
 * read as 0 when the JSON leaves them out, so a reader cannot tell a missing bound from a bound of
 * zero.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpsellProduct {
    /**
     * Product id of the upsell.
     */
    @Expose
    @SerializedName("id")
    private int id;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("lowerLimit")
    private int lowerLimit;
    @Expose
    @SerializedName("upperLimit")
    private int upperLimit;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getMessage() {
        return message;
    }

    public int getLowerLimit() {
        return lowerLimit;
    }

    public int getUpperLimit() {
        return upperLimit;
    }
}
