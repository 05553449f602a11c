package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * What the user may change on a product.
 */
public class UserInput {
    @Expose
    @SerializedName("background")
    private Boolean background;

    public Boolean getBackground() {
        return background;
    }
}
