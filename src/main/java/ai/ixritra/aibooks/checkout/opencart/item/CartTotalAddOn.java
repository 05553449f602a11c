/*
 * Setter-only add-on entry of a cart-total request: Gson writes the product id, quantity and
 * amount set on it, and a field left unset goes out as 0.
 */
package ai.ixritra.aibooks.checkout.opencart.item;

import com.google.gson.annotations.SerializedName;

public class CartTotalAddOn {

    @SerializedName("productId")
    private int productId;

    @SerializedName("quantity")
    private int quantity;

    @SerializedName("amount")
    private int amount;

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
