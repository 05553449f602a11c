/*
 * Body for listing markets, carrying only a key and an environment string.
 */
package ai.ixritra.aibooks.checkout.opencart.request;

import com.google.gson.annotations.SerializedName;

public class GetMarketsRequest {

    @SerializedName("key")
    private String key;

    @SerializedName("env")
    private String env;

    public void setKey(String key) {
        this.key = key;
    }

    public void setEnv(String env) {
        this.env = env;
    }
}
