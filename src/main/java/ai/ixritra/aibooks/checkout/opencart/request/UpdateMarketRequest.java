/*
 * Write-only request body carrying email, language and marketId under their @SerializedName keys.
 */
package ai.ixritra.aibooks.checkout.opencart.request;

import com.google.gson.annotations.SerializedName;

public class UpdateMarketRequest {

    @SerializedName("key")
    private String key;

    @SerializedName("email")
    private String email;

    @SerializedName("language")
    private String language;

    /**
     * An unset marketId is serialized as 0, since a primitive int has no empty state.
     */
    @SerializedName("marketId")
    private int marketId;

    public void setKey(String key) {
        this.key = key;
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
