/*
 * Pairs a product id with its variation options from the answer; id and options are each null when
 * their key is missing from the JSON.
 */
package ai.ixritra.aibooks.checkout.opencart.item;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public class CartVariationResponseItem {

    @SerializedName("id")
    private Integer id;

    @SerializedName("options")
    private List<CartVariationOption> options;

    public Integer getId() {
        return id;
    }

    public List<CartVariationOption> getOptions() {
        return options;
    }
}
