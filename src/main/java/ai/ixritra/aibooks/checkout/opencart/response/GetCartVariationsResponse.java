package ai.ixritra.aibooks.checkout.opencart.response;

import ai.ixritra.aibooks.checkout.opencart.item.CartVariationResponseItem;
import ai.ixritra.aibooks.checkout.opencart.item.CartVariationType;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Both lists start null and stay null when the reply leaves them out, unlike GetCartTotalResponse,
 * whose items default to an empty list.
 */
public class GetCartVariationsResponse {

    /**
     * Kept as a plain string; this class does not check it against any fixed set of values.
     */
    @SerializedName("method")
    @Expose
    private String method;
    @SerializedName("types")
    @Expose
    private List<CartVariationType> types = null;
    @SerializedName("items")
    @Expose
    private List<CartVariationResponseItem> items = null;

    /**
     * Get get cart vartiation's method field
     * @return get cart vartiation's method field
     */
    public String getMethod() {
        return method;
    }

    /**
     * Set get cart vartiation's method field
     * @param method get cart vartiation's method field
     */
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Get cart vartiation's types
     * @return cart vartiation's types
     */
    public List<CartVariationType> getTypes() {
        return types;
    }

    /**
     * Set cart vartiation's types
     * @param types cart vartiation's types
     */
    public void setTypes(List<CartVariationType> types) {
        this.types = types;
    }

    /**
     * Get cart vartiation's items
     * @return cart vartiation's items
     */
    public List<CartVariationResponseItem> getItems() {
        return items;
    }

    /**
     * Set cart vartiation's items
     * @param items cart vartiation's items
     */
    public void setItems(List<CartVariationResponseItem> items) {
        this.items = items;
    }

}
