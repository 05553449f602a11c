/*
 * Request body for listing products; callers fill it through setters only, and a serializer writes
 * each field under its @SerializedName key.
 */
package ai.ixritra.aibooks.checkout.opencart.request;

import com.google.gson.annotations.SerializedName;

public class ListProductsRequest {

    @SerializedName("key")
    private String key;

    @SerializedName("env")
    private String env;

    @SerializedName("language")
    private String language;

    /**
     * A primitive has no unset state, so a marketId or version that was never set goes out as 0.
     */
    @SerializedName("marketId")
    private int marketId;

    @SerializedName("version")
    private int version;

    public void setKey(String key) {
        this.key = key;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setMarketId(int marketId) {
        this.marketId = marketId;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
