/*
 * Read-only reply holding the new cart's orderId, which is 0 if the reply lacks that key.
 */
package ai.ixritra.aibooks.checkout.opencart.response;

import com.google.gson.annotations.SerializedName;

public class CreateCartResponse {

    @SerializedName("orderId")
    private int orderId;

    public int getOrderId() {
        return orderId;
    }
}
