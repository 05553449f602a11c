package ai.ixritra.aibooks.checkout.opencart.response;

import ai.ixritra.aibooks.checkout.opencart.item.OrderListOrder;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetOrderListResponse {

    /**
     * The JSON key is capitalised "Orders"; Gson matches keys case-sensitively, so "orders" in a
     * reply would leave this null.
     */
    @SerializedName("Orders")
    @Expose
    private List<OrderListOrder> orders = null;

    /**
     * Get the order list
     * @return the order list
     */
    public List<OrderListOrder> getOrders() {
        return orders;
    }

    /**
     * Set the order list
     * @param orders the order list
     */
    public void setOrders(List<OrderListOrder> orders) {
        this.orders = orders;
    }

}
