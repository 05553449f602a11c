/*
 * One product line sent for a cart total, the outer level of a nest in which CartTotalAddress
 * entries hold CartTotalAddOn entries; only id can be read back.
 */
package ai.ixritra.aibooks.checkout.opencart.item;

import ai.ixritra.aibooks.checkout.opencart.item.CartTotalAddress;
import com.google.gson.annotations.SerializedName;
import java.util.List;

public class CartTotalRequestItem {

    @SerializedName("id")
    private int id;

    @SerializedName("quantity")
    private int quantity;

    @SerializedName("amount")
    private int amount;

    /**
     * A null option or null addresses list is left out of the JSON by Gson's default, whereas
     * quantity and amount always go out, as 0 if never set.
     */
    @SerializedName("option")
    private String option;

    @SerializedName("addresses")
    private List<CartTotalAddress> addresses;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public void setAddresses(List<CartTotalAddress> addresses) {
        this.addresses = addresses;
    }
}
