package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Base print resolution of a product.
 */
public class Base {
    @Expose
    @SerializedName("dpi")
    private int dpi;

    public int getDpi() {
        return dpi;
    }
}
