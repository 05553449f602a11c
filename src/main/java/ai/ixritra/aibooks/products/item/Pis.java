/*
 * Gson fills a store pick-up price band from the JSON, and no setters change it afterwards. A
 * missing lowerLimit reads as 0 because it is a primitive int, whereas a missing price or
 * upperLimit reads as null.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Pick-up-in-store price for lowerLimit to upperLimit items.
 */
public class Pis {
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("price")
    private Double price;
    @Expose
    @SerializedName("lowerLimit")
    private int lowerLimit;
    /**
     * Null when there is no upper limit.
     */
    @Expose
    @SerializedName("upperLimit")
    private Integer upperLimit;

    public String getName() {
        return name;
    }

    public Double getPrice() {
        return price;
    }

    public int getLowerLimit() {
        return lowerLimit;
    }

    public Integer getUpperLimit() {
        return upperLimit;
    }
}
