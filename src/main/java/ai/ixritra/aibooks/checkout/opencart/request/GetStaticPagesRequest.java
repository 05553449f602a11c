/*
 * Holds a key and a market id for a static-pages request; without annotations Gson uses the field
 * names as JSON keys, and marketId reads 0 until set.
 */
package ai.ixritra.aibooks.checkout.opencart.request;

public class GetStaticPagesRequest {

    private String key;
    private int marketId;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getMarketId() {
        return marketId;
    }

    public void setMarketId(int marketId) {
        this.marketId = marketId;
    }
}
