/*
 * Holds the upsell data as two lists read from JSON: items, of plain integers, and products, of
 * UpsellProduct entries. Either list is null when its key is missing.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Products offered beside a product in the cart.
 */
public class Upsells {
    @Expose
    @SerializedName("items")
    private List<Integer> items;
    @Expose
    @SerializedName("products")
    private List<UpsellProduct> products;

    public List<Integer> getItems() {
        return items;
    }

    public List<UpsellProduct> getProducts() {
        return products;
    }
}
