/*
 * Body for a customer-deletion call. It identifies the customer by email within a market and also
 * carries a language and a key.
 */
package ai.ixritra.aibooks.checkout.opencart.request;

import com.google.gson.annotations.SerializedName;

public class DeleteCustomerRequest {

    @SerializedName("key")
    private String key;

    @SerializedName("env")
    private String env;

    @SerializedName("email")
    private String email;

    @SerializedName("language")
    private String language;

    /**
     * An int, so if it is never set the request names market 0.
     */
    @SerializedName("marketId")
    private int marketId;

    public void setKey(String key) {
        this.key = key;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setMarketId(int marketId) {
        this.marketId = marketId;
    }
}
