/*
 * Gson fills one price point from the JSON: its name, amount, discount tag, prefix and suffix,
 * thumbnail, DisplayPrice and Pack. There are no setters, so callers only read these values.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One price point of a product.
 */
public class Price {
    @Expose
    @SerializedName("name")
    private String name;
    /**
     * Boxed Double, so a missing price reads as null, and unboxing it directly to a double throws
     * NullPointerException.
     */
    @Expose
    @SerializedName("price")
    private Double price;
    /**
     * Shown as the tag of a price point; null when there is none.
     */
    @Expose
    @SerializedName("discount")
    private String discount;
    /**
     * prefix and suffix are null when their keys are missing.
     */
    @Expose
    @SerializedName("prefix")
    private String prefix;
    @Expose
    @SerializedName("suffix")
    private String suffix;
    @Expose
    @SerializedName("thumbnail")
    private String thumbnail;
    @Expose
    @SerializedName("displayPrice")
    private DisplayPrice displayPrice;
    @Expose
    @SerializedName("pack")
    private Pack pack;

    public String getName() {
        return name;
    }

    public Double getPrice() {
        return price;
    }

    public String getDiscount() {
        return discount;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public DisplayPrice getDisplayPrice() {
        return displayPrice;
    }

    public Pack getPack() {
        return pack;
    }
}
