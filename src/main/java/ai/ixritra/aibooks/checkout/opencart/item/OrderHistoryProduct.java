/*
 * Holds the product details of one order-history line, read by Gson from the product object nested
 * in OrderHistoryOrder.
 */
package ai.ixritra.aibooks.checkout.opencart.item;

import com.google.gson.annotations.SerializedName;

public class OrderHistoryProduct {

    /**
     * A primitive int, so it reads as 0 when the JSON omits it.
     */
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("sku")
    private String sku;

    @SerializedName("printType")
    private String printType;

    @SerializedName("preview")
    private String preview;

    public String getName() {
        return name;
    }

    public String getSku() {
        return sku;
    }

    public String getPreview() {
        return preview;
    }
}
