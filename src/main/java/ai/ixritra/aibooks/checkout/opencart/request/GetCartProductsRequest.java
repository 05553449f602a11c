/*
 * Body for listing the products in one cart order for a customer email.
 */
package ai.ixritra.aibooks.checkout.opencart.request;

import com.google.gson.annotations.SerializedName;

public class GetCartProductsRequest {

    @SerializedName("key")
    private String key;

    @SerializedName("env")
    private String env;

    @SerializedName("email")
    private String email;

    /**
     * An unset orderId is sent as 0, not left out.
     */
    @SerializedName("orderId")
    private int orderId;

    public void setKey(String key) {
        this.key = key;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }
}
