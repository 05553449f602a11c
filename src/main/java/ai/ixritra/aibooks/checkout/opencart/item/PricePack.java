/*
 * One named price tier of a Product, read from JSON with a base price and a discount.
 */
package ai.ixritra.aibooks.checkout.opencart.item;

import com.google.gson.annotations.SerializedName;

public class PricePack {

    @SerializedName("name")
    private String name;

    /**
     * discount is kept as the raw string sent. basePrice is a float, so a value such as 0.1 is not
     * stored exactly.
     */
    @SerializedName("discount")
    private String discount;

    @SerializedName("basePrice")
    private float basePrice;

    public String getName() {
        return name;
    }

    public String getDiscount() {
        return discount;
    }

    public float getBasePrice() {
        return basePrice;
    }
}
