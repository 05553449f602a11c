package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The price points of a product.
 */
public class Payment {
    @Expose
    @SerializedName("prices")
    private List<Price> prices;
    /**
     * The price point the user picked; not part of the catalogue JSON.
     */
    @Expose
    @SerializedName("selectedPrice")
    private Price selectedPrice;

    public List<Price> getPrices() {
        return prices;
    }

    public Price getSelectedPrice() {
        return selectedPrice;
    }

    public void setSelectedPrice(Price selectedPrice) {
        this.selectedPrice = selectedPrice;
    }
}
