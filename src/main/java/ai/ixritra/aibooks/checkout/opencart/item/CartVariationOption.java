/*
 * One option of a cart variation as Gson reads it; of its type, name and price, only the name has
 * a getter.
 */
package ai.ixritra.aibooks.checkout.opencart.item;

import com.google.gson.annotations.SerializedName;

public class CartVariationOption {

    @SerializedName("type")
    private String type;

    @SerializedName("name")
    private String name;

    @SerializedName("price")
    private Double price;

    public String getName() {
        return name;
    }
}
