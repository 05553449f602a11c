/*
 * Gson-mapped pair of string settings, "productId" and "psp", each stored and returned without
 * validation; both are null when their key is missing from the parsed JSON.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RenderOptions {

    @Expose
    @SerializedName("productId")
    private String productId;

    @Expose
    @SerializedName("psp")
    private String psp;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPsp() {
        return psp;
    }

    public void setPsp(String psp) {
        this.psp = psp;
    }
}
