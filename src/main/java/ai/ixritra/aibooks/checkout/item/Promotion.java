/*
 * Describes one promotion as Gson reads it: the print category it applies to, a tag, a name, an
 * original and a discounted price, and a description, with only getters and setters.
 */
package ai.ixritra.aibooks.checkout.item;

import ai.ixritra.aibooks.item.PrintCategory;
import com.google.gson.annotations.SerializedName;

public class Promotion {

    /**
     * Gson maps this from the JSON by the PrintCategory type; a missing key leaves it null, so
     * callers must allow for a promotion with no category.
     */
    @SerializedName("category")
    private PrintCategory category;

    @SerializedName("promoTag")
    private String promoTag;

    @SerializedName("name")
    private String name;

    /**
     * Both prices are text as received; the saving is not computed here, and nothing checks that
     * the discounted price is the lower one.
     */
    @SerializedName("originalPrice")
    private String originalPrice;

    @SerializedName("discountedPrice")
    private String discountedPrice;

    @SerializedName("description")
    private String description;

    public PrintCategory getCategory() {
        return category;
    }

    public void setCategory(PrintCategory category) {
        this.category = category;
    }

    public String getPromoTag() {
        return promoTag;
    }

    public void setPromoTag(String promoTag) {
        this.promoTag = promoTag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(String originalPrice) {
        this.originalPrice = originalPrice;
    }

    public String getDiscountedPrice() {
        return discountedPrice;
    }

    public void setDiscountedPrice(String discountedPrice) {
        this.discountedPrice = discountedPrice;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
