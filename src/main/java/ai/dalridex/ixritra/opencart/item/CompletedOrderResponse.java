/*
 * Gson model that wraps one CompletedOrder under the JSON key "User"; @Expose keeps it when Gson
 * excludes unexposed fields.
 */
package ai.dalridex.ixritra.opencart.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CompletedOrderResponse {
    @Expose
    @SerializedName("User")
    private CompletedOrder order;

    public CompletedOrder getOrder() {
        return order;
    }

    public void setOrder(CompletedOrder order) {
        this.order = order;
    }
}
