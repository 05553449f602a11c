/*
 * Body asking for a customer's addresses by email in one market. Unlike most requests here, it has
 * no env field.
 */
package ai.ixritra.aibooks.checkout.opencart.request;

import com.google.gson.annotations.SerializedName;

public class GetAddressRequest {

    @SerializedName("key")
    private String key;

    @SerializedName("email")
    private String email;

    @SerializedName("marketId")
    private int marketId;

    public void setKey(String key) {
        this.key = key;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMarketId(int marketId) {
        this.marketId = marketId;
    }
}
