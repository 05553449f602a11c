/*
 * Read-only answer row of a cart total; id and basePrice are boxed, so each is null when the JSON
 * lacks it.
 */
package ai.ixritra.aibooks.checkout.opencart.item;

import com.google.gson.annotations.SerializedName;

public class CartTotalCartItem {

    @SerializedName("id")
    private Integer id;

    @SerializedName("basePrice")
    private Double basePrice;

    public Integer getId() {
        return id;
    }

    public Double getBasePrice() {
        return basePrice;
    }
}
