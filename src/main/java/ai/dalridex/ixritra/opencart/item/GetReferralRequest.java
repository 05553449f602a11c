/*
 * Carries the store key, the customer's email, the referral code and the order number of a
 * referral check, each written under the JSON name on its field; only setters exist, so nothing in
 * the class reads the values back.
 */
package ai.dalridex.ixritra.opencart.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Asks the store whether a referral code holds for an order.
 */
public class GetReferralRequest {
    @SerializedName("key")
    @Expose
    private String key;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("code")
    @Expose
    private String code;
    /**
     * An int, so an order id that was never set goes out as 0.
     */
    @SerializedName("orderId")
    @Expose
    private int orderId;

    public void setKey(String key) {
        this.key = key;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }
}
