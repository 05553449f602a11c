/*
 * Gson-mapped subscription record: a Value, a list of product strings, a list of integer
 * categories, an integer expiry and a display text for it. The accessors return the stored lists
 * themselves, so changes made through a returned list change this object.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Subscription {
    @Expose
    @SerializedName("value")
    private Value value;
    /**
     * Both lists start empty, so a missing key yields an empty list rather than null. A setter
     * call with null, or an explicit JSON null, still replaces them with null.
     */
    @Expose
    @SerializedName("products")
    private List<String> products = new ArrayList<>();
    @Expose
    @SerializedName("categories")
    private List<Integer> categories = new ArrayList<>();
    /**
     * Primitive int, so an absent key reads 0.
     */
    @Expose
    @SerializedName("expiry")
    private int expiry;
    @Expose
    @SerializedName("expiryText")
    private String expiryText;

    public List<String> getProducts() {
        return products;
    }

    public void setProducts(List<String> products) {
        this.products = products;
    }

    public List<Integer> getCategories() {
        return categories;
    }

    public void setCategories(List<Integer> categories) {
        this.categories = categories;
    }

    public int getExpiry() {
        return expiry;
    }

    public void setExpiry(int expiry) {
        this.expiry = expiry;
    }

    public Value getValue() {
        return value;
    }

    public void setValue(Value value) {
        this.value = value;
    }

    public String getExpiryText() {
        return expiryText;
    }

    public void setExpiryText(String expiryText) {
        this.expiryText = expiryText;
    }


}
