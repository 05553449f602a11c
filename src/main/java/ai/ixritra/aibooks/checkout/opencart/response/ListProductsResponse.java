/*
 * Read-only reply for the product list: catalogue data (categories, products, titles) together
 * with shop settings such as currency, tax display, in-store payment and home page style. Fields
 * are filled only by deserialization and read through getters.
 */
package ai.ixritra.aibooks.checkout.opencart.response;

import ai.ixritra.aibooks.products.item.Category;
import ai.ixritra.aibooks.products.item.Currency;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Titles;
import com.google.gson.annotations.SerializedName;
import java.util.List;

public class ListProductsResponse {

    @SerializedName("baseUrl")
    private String baseUrl;

    @SerializedName("currency")
    private Currency currency;

    @SerializedName("pricesIncludeTax")
    private boolean pricesIncludeTax;

    @SerializedName("payInStore")
    private boolean payInStore;

    @SerializedName("homePageDisplayStyle")
    private String homePageDisplayStyle;

    @SerializedName("categories")
    private List<Category> categories;

    @SerializedName("products")
    private List<Product> products;

    @SerializedName("titles")
    private Titles titles;

    public String getBaseUrl() {
        return baseUrl;
    }

    public Currency getCurrency() {
        return currency;
    }

    /**
     * Named getPricesIncludeTax rather than with an is prefix, unlike isPayInStore; both booleans
     * are false when their keys are absent.
     */
    public boolean getPricesIncludeTax() {
        return pricesIncludeTax;
    }

    public boolean isPayInStore() {
        return payInStore;
    }

    public String getHomePageDisplayStyle() {
        return homePageDisplayStyle;
    }

    /**
     * categories and products come back as the parsed lists themselves, null when missing, so
     * callers must check before iterating.
     */
    public List<Category> getCategories() {
        return categories;
    }

    public List<Product> getProducts() {
        return products;
    }

    public Titles getTitles() {
        return titles;
    }
}
