/*
 * Body for creating or confirming a card payment for one order in one market, filled through
 * setters and serialized by Gson.
 */
package ai.ixritra.aibooks.checkout.opencart.request;

import com.google.gson.annotations.SerializedName;

public class CreateStripePaymentRequest {

    @SerializedName("key")
    private String key;

    @SerializedName("env")
    private String env;

    @SerializedName("email")
    private String email;

    /**
     * An order or market id that is never set stays 0 and is sent as 0.
     */
    @SerializedName("orderId")
    private int orderId;

    @SerializedName("marketId")
    private int marketId;

    /**
     * A primitive boolean, so if setPaymentConfirm is never called the JSON still carries false.
     */
    @SerializedName("paymentConfirm")
    private boolean paymentConfirm;

    /**
     * The payment method id and the method name are separate strings. Under Gson's defaults each
     * goes out only if it was set.
     */
    @SerializedName("paymentMethodId")
    private String paymentMethodId;

    @SerializedName("paymentMethod")
    private String paymentMethod;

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

    public void setMarketId(int marketId) {
        this.marketId = marketId;
    }

    public void setPaymentConfirm(boolean paymentConfirm) {
        this.paymentConfirm = paymentConfirm;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }
}
