/*
 * One address entry inside a cart-total request item, with its id, quantity and add-ons; Gson
 * skips addOns when it is null, while unset ints are sent as 0.
 */
package ai.ixritra.aibooks.checkout.opencart.item;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public class CartTotalAddress {

    @SerializedName("id")
    private int id;

    @SerializedName("quantity")
    private int quantity;

    @SerializedName("addOns")
    private List<CartTotalAddOn> addOns;

    public void setId(int id) {
        this.id = id;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setAddOns(List<CartTotalAddOn> addOns) {
        this.addOns = addOns;
    }
}
