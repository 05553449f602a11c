/*
 * Body for a cart-variations call, carrying a method string, a key, an email, an order id and a
 * list of item entries, which Gson writes out as JSON.
 */
package ai.ixritra.aibooks.checkout.opencart.request;

import ai.ixritra.aibooks.checkout.opencart.item.CartVariationRequestItem;
import com.google.gson.annotations.SerializedName;
import java.util.List;

public class GetCartVariationsRequest {

    /**
     * method travels as a field in the body, so the same request type can carry different method
     * names.
     */
    @SerializedName("method")
    private String method;

    @SerializedName("key")
    private String key;

    @SerializedName("email")
    private String email;

    @SerializedName("orderId")
    private int orderId;

    @SerializedName("items")
    private List<CartVariationRequestItem> items;

    public void setMethod(String method) {
        this.method = method;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    /**
     * The list reference is kept as given, so later edits to the caller's list change what is
     * sent.
     */
    public void setItems(List<CartVariationRequestItem> items) {
        this.items = items;
    }
}
