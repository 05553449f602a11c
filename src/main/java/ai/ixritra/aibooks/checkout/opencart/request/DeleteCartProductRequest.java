/*
 * Body naming one product line to remove from one cart order.
 */
package ai.ixritra.aibooks.checkout.opencart.request;

import com.google.gson.annotations.SerializedName;

public class DeleteCartProductRequest {

    @SerializedName("key")
    private String key;

    @SerializedName("env")
    private String env;

    @SerializedName("orderId")
    private int orderId;

    /**
     * Both ids are ints with no unset state, so skipping either setter sends 0 rather than
     * omitting the key.
     */
    @SerializedName("orderProductId")
    private int orderProductId;

    public void setKey(String key) {
        this.key = key;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setOrderProductId(int orderProductId) {
        this.orderProductId = orderProductId;
    }
}
