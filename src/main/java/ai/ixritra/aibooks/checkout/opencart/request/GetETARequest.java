/*
 * Body for an estimated-delivery lookup on one order in one market, with key, environment, email
 * and language.
 */
package ai.ixritra.aibooks.checkout.opencart.request;

import com.google.gson.annotations.SerializedName;

public class GetETARequest {

    @SerializedName("key")
    private String key;

    @SerializedName("env")
    private String env;

    @SerializedName("email")
    private String email;

    /**
     * The order and market ids are ints, so unset ones go out as 0 rather than being left out.
     */
    @SerializedName("orderId")
    private int orderId;

    @SerializedName("marketId")
    private int marketId;

    @SerializedName("language")
    private String language;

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

    public void setLanguage(String language) {
        this.language = language;
    }
}
