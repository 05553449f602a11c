/*
 * Gson model that wraps one OrderPhotoPrint under the JSON key "User", kept by @Expose when
 * unexposed fields are excluded.
 */
package ai.dalridex.ixritra.opencart.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OrdersPhotoPrint {
    @Expose
    @SerializedName("User")
    private OrderPhotoPrint order;

    public OrderPhotoPrint getOrder() {
        return order;
    }

    public void setOrder(OrderPhotoPrint order) {
        this.order = order;
    }
}
