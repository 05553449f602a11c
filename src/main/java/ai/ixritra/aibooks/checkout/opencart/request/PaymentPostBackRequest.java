/*
 * Write-only request body reporting a payment result for an order, serialized under the
 * @SerializedName keys.
 */
package ai.ixritra.aibooks.checkout.opencart.request;

import com.google.gson.annotations.SerializedName;

public class PaymentPostBackRequest {

    @SerializedName("key")
    private String key;

    @SerializedName("env")
    private String env;

    /**
     * orderId is an int here, the same type CreateCartResponse.getOrderId returns.
     */
    @SerializedName("orderId")
    private int orderId;

    @SerializedName("paymentCode")
    private String paymentCode;

    /**
     * A boolean defaults to false, so a request whose setSuccess was never called is sent with
     * success false.
     */
    @SerializedName("success")
    private boolean success;

    public void setKey(String key) {
        this.key = key;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setPaymentCode(String paymentCode) {
        this.paymentCode = paymentCode;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
