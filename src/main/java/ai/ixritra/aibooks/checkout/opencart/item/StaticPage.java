/*
 * Links a page slug to its URL for one market, read from JSON.
 */
package ai.ixritra.aibooks.checkout.opencart.item;

import com.google.gson.annotations.SerializedName;

public class StaticPage {

    @SerializedName("slug")
    private String slug;

    @SerializedName("url")
    private String url;

    /**
     * An int, so a page whose JSON lacks marketId reads as market 0.
     */
    @SerializedName("marketId")
    private int marketId;

    public String getSlug() {
        return slug;
    }

    public String getUrl() {
        return url;
    }

    public int getMarketId() {
        return marketId;
    }
}
