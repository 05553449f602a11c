/*
 * Simple XML model for a root element named "Users" that wraps a single CartItemRequest, held in a
 * child element named "User".
 */
package ai.dalridex.ixritra.opencart.item;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="Users")
public class CartItemRequests {
    @Element(name = "User")
    private CartItemRequest cartItem;

    public CartItemRequest getCartItem() {
        return cartItem;
    }

    public void setCartItem(CartItemRequest cartItem) {
        this.cartItem = cartItem;
    }
}
