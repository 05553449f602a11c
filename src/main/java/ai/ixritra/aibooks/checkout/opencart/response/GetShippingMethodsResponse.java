/*
 * Read-only reply wrapping the "shippingMethods" array; getShippingMethods returns that list
 * itself, not a copy, or null when the key is absent.
 */
package ai.ixritra.aibooks.checkout.opencart.response;

import ai.ixritra.aibooks.checkout.opencart.item.ShippingMethod;
import com.google.gson.annotations.SerializedName;
import java.util.List;

public class GetShippingMethodsResponse {

    @SerializedName("shippingMethods")
    private List<ShippingMethod> shippingMethods;

    public List<ShippingMethod> getShippingMethods() {
        return shippingMethods;
    }
}
