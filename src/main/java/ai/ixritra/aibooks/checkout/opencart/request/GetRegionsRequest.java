/*
 * Body for fetching the regions of one country in a given language.
 */
package ai.ixritra.aibooks.checkout.opencart.request;

import com.google.gson.annotations.SerializedName;

public class GetRegionsRequest {

    @SerializedName("key")
    private String key;

    @SerializedName("language")
    private String language;

    /**
     * An int, so if it is never set the request asks for country 0.
     */
    @SerializedName("countryId")
    private int countryId;

    public void setKey(String key) {
        this.key = key;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }
}
