/*
 * Body for listing a customer's orders by email, with only the key alongside it. There is no
 * environment field.
 */
package ai.ixritra.aibooks.checkout.opencart.request;

import com.google.gson.annotations.SerializedName;

public class GetOrderListRequest {

    @SerializedName("key")
    private String key;

    @SerializedName("email")
    private String email;

    public void setKey(String key) {
        this.key = key;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
