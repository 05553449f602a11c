/*
 * Holds one market read from JSON by Gson. Its equality and hash code both rest on the market id
 * alone, so markets can key hash sets and maps.
 */
package ai.ixritra.aibooks.checkout.opencart.item;

import com.google.gson.annotations.SerializedName;

/**
 * A store market. Two markets are equal when their ids are.
 */
public class Market {

    @SerializedName("marketId")
    private int marketId;

    @SerializedName("storeName")
    private String storeName;

    public int getMarketId() {
        return marketId;
    }

    public String getStoreName() {
        return storeName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Two markets with id 5 but different store names compare equal. The getClass check keeps
        // a subclass instance from matching.
        return marketId == ((Market) o).marketId;
    }

    @Override
    public int hashCode() {
        return marketId;
    }
}
