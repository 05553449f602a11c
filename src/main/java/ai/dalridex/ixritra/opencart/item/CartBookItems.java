/*
 * Gson model whose only field, a CartBookItem, is read from and written to the JSON key "User".
 */
package ai.dalridex.ixritra.opencart.item;

import com.google.gson.annotations.SerializedName;

public class CartBookItems {
    @SerializedName("User")
    private CartBookItem cartBookItem;

    public CartBookItem getCartBookItem() {
        return cartBookItem;
    }

    public void setCartBookItem(CartBookItem cartBookItem) {
        this.cartBookItem = cartBookItem;
    }
}
