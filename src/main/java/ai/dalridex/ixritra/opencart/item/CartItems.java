package ai.dalridex.ixritra.opencart.item;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Simple XML root <Users> wrapping exactly one <User> element.
 */
@Root(name = "Users")
public class CartItems {
    @Element(name = "User")
    private CartItem cartItem;

    public void setCartItem(CartItem cartItem) {
        this.cartItem = cartItem;
    }
}
